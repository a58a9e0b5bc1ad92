package trewa.bd.trapi.trapiui.tpo;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Objects;
import trewa.bd.Campo;
import trewa.bd.tpo.TpoPK;

/**
 * Stand-in for the Trewa library: a plain bean with the members that this project uses.
 */
public class TrTareaExpediente implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final Campo CAMPO_REFSTMA = new Campo("X_STMA");
	private String CODSTMA;
	private String DESCFASE;
	private String DESCSTMA;
	private String DESCTAREA;
	private String DESCTAREALLAMANTE;
	private String ESTADO;
	private Timestamp FECHACOMIENZO;
	private Timestamp FECHAFINAL;
	private Timestamp FECHALIMITE;
	private String INFORMADABUS;
	private String MULTIPLE;
	private String NOMBREFASE;
	private String NOMBRETAREA;
	private String NOMBRETAREALLAMANTE;
	private String NOMBREUSU;
	private String NUMEXP;
	private String OBSERVACIONES;
	private String OBSERVACIONESEXP;
	private String PROPIETARIOEXP;
	private TpoPK REFDEFPROC;
	private TpoPK REFEXPEDIENTE;
	private TpoPK REFEXPFASE;
	private TpoPK REFFASE;
	private TpoPK REFORGENVEXP;
	private TpoPK REFORGEXP;
	private TpoPK REFSTMA;
	private TpoPK REFTAREA;
	private TpoPK REFTAREAEXP;
	private TpoPK REFTAREALLAMANTE;
	private String TEXTOAUXILIAR;
	private String TIPO;
	private String TITULOEXP;
	private String USUARIO;

	public String getCODSTMA() {
		return CODSTMA;
	}

	public String getDESCFASE() {
		return DESCFASE;
	}

	public String getDESCSTMA() {
		return DESCSTMA;
	}

	public String getDESCTAREA() {
		return DESCTAREA;
	}

	public String getMULTIPLE() {
		return MULTIPLE;
	}

	public String getNOMBREFASE() {
		return NOMBREFASE;
	}

	public String getNOMBRETAREA() {
		return NOMBRETAREA;
	}

	public String getNUMEXP() {
		return NUMEXP;
	}

	public String getOBSERVACIONES() {
		return OBSERVACIONES;
	}

	public String getPROPIETARIOEXP() {
		return PROPIETARIOEXP;
	}

	public TpoPK getREFDEFPROC() {
		return REFDEFPROC;
	}

	public TpoPK getREFEXPEDIENTE() {
		return REFEXPEDIENTE;
	}

	public TpoPK getREFEXPFASE() {
		return REFEXPFASE;
	}

	public TpoPK getREFFASE() {
		return REFFASE;
	}

	public TpoPK getREFORGENVEXP() {
		return REFORGENVEXP;
	}

	public TpoPK getREFORGEXP() {
		return REFORGEXP;
	}

	public TpoPK getREFSTMA() {
		return REFSTMA;
	}

	public TpoPK getREFTAREA() {
		return REFTAREA;
	}

	public String getTEXTOAUXILIAR() {
		return TEXTOAUXILIAR;
	}

	public String getTIPO() {
		return TIPO;
	}

	public String getTITULOEXP() {
		return TITULOEXP;
	}

	public String getUSUARIO() {
		return USUARIO;
	}

	public void setCODSTMA(String valor) {
		this.CODSTMA = valor;
	}

	public void setDESCFASE(String valor) {
		this.DESCFASE = valor;
	}

	public void setDESCSTMA(String valor) {
		this.DESCSTMA = valor;
	}

	public void setDESCTAREA(String valor) {
		this.DESCTAREA = valor;
	}

	public void setDESCTAREALLAMANTE(String valor) {
		this.DESCTAREALLAMANTE = valor;
	}

	public void setESTADO(String valor) {
		this.ESTADO = valor;
	}

	public void setFECHACOMIENZO(Timestamp valor) {
		this.FECHACOMIENZO = valor;
	}

	public void setFECHAFINAL(Timestamp valor) {
		this.FECHAFINAL = valor;
	}

	public void setFECHALIMITE(Timestamp valor) {
		this.FECHALIMITE = valor;
	}

	public void setINFORMADABUS(String valor) {
		this.INFORMADABUS = valor;
	}

	public void setMULTIPLE(String valor) {
		this.MULTIPLE = valor;
	}

	public void setNOMBREFASE(String valor) {
		this.NOMBREFASE = valor;
	}

	public void setNOMBRETAREA(String valor) {
		this.NOMBRETAREA = valor;
	}

	public void setNOMBRETAREALLAMANTE(String valor) {
		this.NOMBRETAREALLAMANTE = valor;
	}

	public void setNOMBREUSU(String valor) {
		this.NOMBREUSU = valor;
	}

	public void setNUMEXP(String valor) {
		this.NUMEXP = valor;
	}

	public void setOBSERVACIONES(String valor) {
		this.OBSERVACIONES = valor;
	}

	public void setOBSERVACIONESEXP(String valor) {
		this.OBSERVACIONESEXP = valor;
	}

	public void setPROPIETARIOEXP(String valor) {
		this.PROPIETARIOEXP = valor;
	}

	public void setREFDEFPROC(TpoPK valor) {
		this.REFDEFPROC = valor;
	}

	public void setREFEXPEDIENTE(TpoPK valor) {
		this.REFEXPEDIENTE = valor;
	}

	public void setREFEXPFASE(TpoPK valor) {
		this.REFEXPFASE = valor;
	}

	public void setREFFASE(TpoPK valor) {
		this.REFFASE = valor;
	}

	public void setREFORGENVEXP(TpoPK valor) {
		this.REFORGENVEXP = valor;
	}

	public void setREFORGEXP(TpoPK valor) {
		this.REFORGEXP = valor;
	}

	public void setREFSTMA(TpoPK valor) {
		this.REFSTMA = valor;
	}

	public void setREFTAREA(TpoPK valor) {
		this.REFTAREA = valor;
	}

	public void setREFTAREAEXP(TpoPK valor) {
		this.REFTAREAEXP = valor;
	}

	public void setREFTAREALLAMANTE(TpoPK valor) {
		this.REFTAREALLAMANTE = valor;
	}

	public void setTEXTOAUXILIAR(String valor) {
		this.TEXTOAUXILIAR = valor;
	}

	public void setTIPO(String valor) {
		this.TIPO = valor;
	}

	public void setTITULOEXP(String valor) {
		this.TITULOEXP = valor;
	}

	public void setUSUARIO(String valor) {
		this.USUARIO = valor;
	}

	public TpoPK getREFTAREAEXP() {
		return REFTAREAEXP;
	}

	/** The same task or document of a file: the same key and type (documents and tasks are keyed apart). */
	@Override
	public boolean equals(Object otro) {
		return otro instanceof TrTareaExpediente && Objects.equals(REFTAREAEXP, ((TrTareaExpediente) otro).REFTAREAEXP)
				&& Objects.equals(TIPO, ((TrTareaExpediente) otro).TIPO);
	}

	@Override
	public int hashCode() {
		return Objects.hash(REFTAREAEXP, TIPO);
	}
}
