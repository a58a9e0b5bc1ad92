package trewa.bd.trapi.trapiui.tpo;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Objects;
import trewa.bd.Campo;
import trewa.bd.tpo.TpoPK;

/**
 * Stand-in for the Trewa library: a plain bean with the members that this project uses.
 */
public class TrExpediente implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final Campo CAMPO_REFEXP = new Campo("X_EXPE");
	private TrDefProcedimiento DEFPROC;
	public static final String EXCL_ORGANISMO = "ORGANISMO";
	public static final String EXCL_ORGENVIA = "ORGENVIA";
	public static final String EXCL_SISTEMA = "SISTEMA";
	private Timestamp FECHAALTA;
	private Timestamp FECHAARCHIVO;
	private String INFORMADO;
	private String NUMEXP;
	private String OBSERVACIONES;
	private TrOrganismo ORGANISMO;
	private TrOrganismo ORGENVIA;
	private String OTROSDATOS;
	private String PROPIETARIO;
	private TpoPK REFCOMPONENTE;
	private TpoPK REFEXP;
	private TrSistema STMA;
	private TrTipoExpediente TIPOEXP;
	private String TITULOEXP;
	private String URLWANDA;

	public TrDefProcedimiento getDEFPROC() {
		return DEFPROC;
	}

	public TrOrganismo getORGANISMO() {
		return ORGANISMO;
	}

	public TrOrganismo getORGENVIA() {
		return ORGENVIA;
	}

	public TpoPK getREFEXP() {
		return REFEXP;
	}

	public TrSistema getSTMA() {
		return STMA;
	}

	public String getNUMEXP() {
		return NUMEXP;
	}

	public Timestamp getFECHAALTA() {
		return FECHAALTA;
	}

	public TrTipoExpediente getTIPOEXP() {
		return TIPOEXP;
	}

	public void setDEFPROC(TrDefProcedimiento valor) {
		this.DEFPROC = valor;
	}

	public void setFECHAALTA(Timestamp valor) {
		this.FECHAALTA = valor;
	}

	public void setFECHAARCHIVO(Timestamp valor) {
		this.FECHAARCHIVO = valor;
	}

	public void setINFORMADO(String valor) {
		this.INFORMADO = valor;
	}

	public void setNUMEXP(String valor) {
		this.NUMEXP = valor;
	}

	public void setOBSERVACIONES(String valor) {
		this.OBSERVACIONES = valor;
	}

	public void setORGANISMO(TrOrganismo valor) {
		this.ORGANISMO = valor;
	}

	public void setORGENVIA(TrOrganismo valor) {
		this.ORGENVIA = valor;
	}

	public void setOTROSDATOS(String valor) {
		this.OTROSDATOS = valor;
	}

	public void setPROPIETARIO(String valor) {
		this.PROPIETARIO = valor;
	}

	public void setREFCOMPONENTE(TpoPK valor) {
		this.REFCOMPONENTE = valor;
	}

	public void setREFEXP(TpoPK valor) {
		this.REFEXP = valor;
	}

	public void setSTMA(TrSistema valor) {
		this.STMA = valor;
	}

	public void setTIPOEXP(TrTipoExpediente valor) {
		this.TIPOEXP = valor;
	}

	public void setTITULOEXP(String valor) {
		this.TITULOEXP = valor;
	}

	public void setURLWANDA(String valor) {
		this.URLWANDA = valor;
	}

	public String getTITULOEXP() {
		return TITULOEXP;
	}

	/** The same file: the same key. */
	@Override
	public boolean equals(Object otro) {
		return otro instanceof TrExpediente && Objects.equals(REFEXP, ((TrExpediente) otro).REFEXP);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(REFEXP);
	}
}
