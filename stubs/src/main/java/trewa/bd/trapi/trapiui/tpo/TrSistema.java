package trewa.bd.trapi.trapiui.tpo;

import java.io.Serializable;
import trewa.bd.Campo;
import trewa.bd.tpo.TpoPK;

/**
 * Stand-in for the Trewa library: a plain bean with the members that this project uses.
 */
public class TrSistema implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final Campo CAMPO_CODSTMA = new Campo("C_SISTEMA");
	public static final Campo CAMPO_REFSTMA = new Campo("X_STMA");
	private String CODSTMA;
	private TrComponente COMPONENTEARCH;
	private TrComponente COMPONENTEAVI;
	private TrComponente COMPONENTEFIRMA;
	private TrComponente COMPONENTEGUAR;
	private TrComponente COMPONENTEINF;
	private TrComponente COMPONENTENOTI;
	private TrComponente COMPONENTEREG;
	private String CONEXIONBUS;
	private String DESCRIPCION;
	private TpoPK REFCOMPARCH;
	private TpoPK REFCOMPAVI;
	private TpoPK REFCOMPFIRMA;
	private TpoPK REFCOMPGUAR;
	private TpoPK REFCOMPINF;
	private TpoPK REFCOMPNOTI;
	private TpoPK REFCOMPREG;
	private TpoPK REFSTMA;

	public String getCODSTMA() {
		return CODSTMA;
	}

	public TrComponente getCOMPONENTEARCH() {
		return COMPONENTEARCH;
	}

	public TrComponente getCOMPONENTEAVI() {
		return COMPONENTEAVI;
	}

	public TrComponente getCOMPONENTEFIRMA() {
		return COMPONENTEFIRMA;
	}

	public TrComponente getCOMPONENTEGUAR() {
		return COMPONENTEGUAR;
	}

	public TrComponente getCOMPONENTEINF() {
		return COMPONENTEINF;
	}

	public TrComponente getCOMPONENTENOTI() {
		return COMPONENTENOTI;
	}

	public TrComponente getCOMPONENTEREG() {
		return COMPONENTEREG;
	}

	public TpoPK getREFSTMA() {
		return REFSTMA;
	}

	public void setCODSTMA(String valor) {
		this.CODSTMA = valor;
	}

	public void setCOMPONENTEARCH(TrComponente valor) {
		this.COMPONENTEARCH = valor;
	}

	public void setCOMPONENTEAVI(TrComponente valor) {
		this.COMPONENTEAVI = valor;
	}

	public void setCOMPONENTEFIRMA(TrComponente valor) {
		this.COMPONENTEFIRMA = valor;
	}

	public void setCOMPONENTEGUAR(TrComponente valor) {
		this.COMPONENTEGUAR = valor;
	}

	public void setCOMPONENTEINF(TrComponente valor) {
		this.COMPONENTEINF = valor;
	}

	public void setCOMPONENTENOTI(TrComponente valor) {
		this.COMPONENTENOTI = valor;
	}

	public void setCOMPONENTEREG(TrComponente valor) {
		this.COMPONENTEREG = valor;
	}

	public void setCONEXIONBUS(String valor) {
		this.CONEXIONBUS = valor;
	}

	public void setDESCRIPCION(String valor) {
		this.DESCRIPCION = valor;
	}

	public void setREFCOMPARCH(TpoPK valor) {
		this.REFCOMPARCH = valor;
	}

	public void setREFCOMPAVI(TpoPK valor) {
		this.REFCOMPAVI = valor;
	}

	public void setREFCOMPFIRMA(TpoPK valor) {
		this.REFCOMPFIRMA = valor;
	}

	public void setREFCOMPGUAR(TpoPK valor) {
		this.REFCOMPGUAR = valor;
	}

	public void setREFCOMPINF(TpoPK valor) {
		this.REFCOMPINF = valor;
	}

	public void setREFCOMPNOTI(TpoPK valor) {
		this.REFCOMPNOTI = valor;
	}

	public void setREFCOMPREG(TpoPK valor) {
		this.REFCOMPREG = valor;
	}

	public void setREFSTMA(TpoPK valor) {
		this.REFSTMA = valor;
	}
}
