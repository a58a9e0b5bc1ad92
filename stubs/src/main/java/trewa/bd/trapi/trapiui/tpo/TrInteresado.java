package trewa.bd.trapi.trapiui.tpo;

import java.io.Serializable;
import java.sql.Timestamp;
import trewa.bd.Campo;
import trewa.bd.tpo.TpoPK;

/**
 * Stand-in for the Trewa library: a plain bean with the members that this project uses.
 */
public class TrInteresado implements Serializable {

	private static final long serialVersionUID = 1L;

	private String ANAGRAMAFISCAL;
	private String APELLIDO1;
	private String APELLIDO2;
	public static final Campo CAMPO_NUMIDENT = new Campo("T_IDENTIFICADOR");
	public static final Campo CAMPO_REFINTERESADO = new Campo("X_INTE");
	private String CIWA;
	private String COMENTARIOS;
	private String DIGCONTROL;
	private String EPIGRAFECNAE;
	private String EPIGRAFEIAE;
	private Timestamp FECHABAJA;
	private Timestamp FECHANACIM;
	private Timestamp FECHARCA;
	private String NOMBRE;
	private String NUMIDENT;
	private String NUMREGMER;
	private String OTROSDATOS;
	private TpoPK REFDATOCONT;
	private TpoPK REFINTERESADO;
	private String SEXO;
	private String TIPOIDENT;
	private String TIPOORGZ;

	public TpoPK getREFINTERESADO() {
		return REFINTERESADO;
	}

	public void setANAGRAMAFISCAL(String valor) {
		this.ANAGRAMAFISCAL = valor;
	}

	public void setAPELLIDO1(String valor) {
		this.APELLIDO1 = valor;
	}

	public void setAPELLIDO2(String valor) {
		this.APELLIDO2 = valor;
	}

	public void setCIWA(String valor) {
		this.CIWA = valor;
	}

	public void setCOMENTARIOS(String valor) {
		this.COMENTARIOS = valor;
	}

	public void setDIGCONTROL(String valor) {
		this.DIGCONTROL = valor;
	}

	public void setEPIGRAFECNAE(String valor) {
		this.EPIGRAFECNAE = valor;
	}

	public void setEPIGRAFEIAE(String valor) {
		this.EPIGRAFEIAE = valor;
	}

	public void setFECHABAJA(Timestamp valor) {
		this.FECHABAJA = valor;
	}

	public void setFECHANACIM(Timestamp valor) {
		this.FECHANACIM = valor;
	}

	public void setFECHARCA(Timestamp valor) {
		this.FECHARCA = valor;
	}

	public void setNOMBRE(String valor) {
		this.NOMBRE = valor;
	}

	public void setNUMIDENT(String valor) {
		this.NUMIDENT = valor;
	}

	public void setNUMREGMER(String valor) {
		this.NUMREGMER = valor;
	}

	public void setOTROSDATOS(String valor) {
		this.OTROSDATOS = valor;
	}

	public void setREFDATOCONT(TpoPK valor) {
		this.REFDATOCONT = valor;
	}

	public void setREFINTERESADO(TpoPK valor) {
		this.REFINTERESADO = valor;
	}

	public void setSEXO(String valor) {
		this.SEXO = valor;
	}

	public void setTIPOIDENT(String valor) {
		this.TIPOIDENT = valor;
	}

	public void setTIPOORGZ(String valor) {
		this.TIPOORGZ = valor;
	}
}
