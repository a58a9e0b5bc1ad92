package trewa.bd.trapi.trapiui.tpo;

import java.io.Serializable;
import trewa.bd.Campo;
import trewa.bd.tpo.TpoPK;

/**
 * Stand-in for the Trewa library: a plain bean with the members that this project uses.
 */
public class TrDefProcedimiento implements Serializable {

	private static final long serialVersionUID = 1L;

	private String ABREVIATURA;
	public static final Campo CAMPO_ABREVIATURA = new Campo("C_ABREVIATURA");
	public static final Campo CAMPO_REFSTMA = new Campo("STMA_X_STMA");
	private String CATEGORIA;
	private String CODWANDA;
	private String COMENTARIOS;
	private String DESCRIPCION;
	private String DESCRIPCIONAMP;
	private String FAMILIA;
	private String INFORMAR;
	private TrOrganismo ORGANISMO;
	private TrOrganismo ORGCOMPETENTE;
	private TrOrganismo ORGRESUELVE;
	private TrOrganismo ORGTRAMITA;
	private String OTROSDATOS;
	private TpoPK REFDEFPROC;
	private TpoPK REFORGANISMO;
	private TpoPK REFORGCOMP;
	private TpoPK REFORGRES;
	private TpoPK REFORGTRAM;
	private TpoPK REFSTMA;
	private TrSistema STMA;
	private String SUBFAMILIA;
	private String USUARIOBLQ;
	private String VIGENTE;

	public String getABREVIATURA() {
		return ABREVIATURA;
	}

	public String getDESCRIPCION() {
		return DESCRIPCION;
	}

	public String getDESCRIPCIONAMP() {
		return DESCRIPCIONAMP;
	}

	public String getFAMILIA() {
		return FAMILIA;
	}

	public TrOrganismo getORGANISMO() {
		return ORGANISMO;
	}

	public TrOrganismo getORGCOMPETENTE() {
		return ORGCOMPETENTE;
	}

	public TrOrganismo getORGRESUELVE() {
		return ORGRESUELVE;
	}

	public TrOrganismo getORGTRAMITA() {
		return ORGTRAMITA;
	}

	public TpoPK getREFDEFPROC() {
		return REFDEFPROC;
	}

	public String getSUBFAMILIA() {
		return SUBFAMILIA;
	}

	public void setABREVIATURA(String valor) {
		this.ABREVIATURA = valor;
	}

	public void setCATEGORIA(String valor) {
		this.CATEGORIA = valor;
	}

	public void setCODWANDA(String valor) {
		this.CODWANDA = valor;
	}

	public void setCOMENTARIOS(String valor) {
		this.COMENTARIOS = valor;
	}

	public void setDESCRIPCION(String valor) {
		this.DESCRIPCION = valor;
	}

	public void setDESCRIPCIONAMP(String valor) {
		this.DESCRIPCIONAMP = valor;
	}

	public void setFAMILIA(String valor) {
		this.FAMILIA = valor;
	}

	public void setINFORMAR(String valor) {
		this.INFORMAR = valor;
	}

	public void setORGANISMO(TrOrganismo valor) {
		this.ORGANISMO = valor;
	}

	public void setORGCOMPETENTE(TrOrganismo valor) {
		this.ORGCOMPETENTE = valor;
	}

	public void setORGRESUELVE(TrOrganismo valor) {
		this.ORGRESUELVE = valor;
	}

	public void setORGTRAMITA(TrOrganismo valor) {
		this.ORGTRAMITA = valor;
	}

	public void setOTROSDATOS(String valor) {
		this.OTROSDATOS = valor;
	}

	public void setREFDEFPROC(TpoPK valor) {
		this.REFDEFPROC = valor;
	}

	public void setREFORGANISMO(TpoPK valor) {
		this.REFORGANISMO = valor;
	}

	public void setREFORGCOMP(TpoPK valor) {
		this.REFORGCOMP = valor;
	}

	public void setREFORGRES(TpoPK valor) {
		this.REFORGRES = valor;
	}

	public void setREFORGTRAM(TpoPK valor) {
		this.REFORGTRAM = valor;
	}

	public void setREFSTMA(TpoPK valor) {
		this.REFSTMA = valor;
	}

	public void setSTMA(TrSistema valor) {
		this.STMA = valor;
	}

	public void setSUBFAMILIA(String valor) {
		this.SUBFAMILIA = valor;
	}

	public void setUSUARIOBLQ(String valor) {
		this.USUARIOBLQ = valor;
	}

	public void setVIGENTE(String valor) {
		this.VIGENTE = valor;
	}
}
