package trewa.bd.trapi.trapiui.tpo;

import java.io.Serializable;
import java.sql.Timestamp;
import trewa.bd.Campo;
import trewa.bd.tpo.TpoPK;

/**
 * Stand-in for the Trewa library: a plain bean with the members that this project uses.
 */
public class TrFaseExpediente implements Serializable {

	private static final long serialVersionUID = 1L;

	private String ABIERTAEVENTO;
	public static final Campo CAMPO_NOMBREUSUBLQ = new Campo("NOMBRE_USU_BLQ");
	private TrFase FASE;
	private Timestamp FECHAENTRADA;
	private Timestamp FECHALIMITE;
	private Timestamp FECHASALIDA;
	private String INFORMADABUS;
	private String INFORMADAFINBUS;
	private String NOMBREUSU;
	private String NOMBREUSUBLQ;
	private String NUMEXP;
	private String OBSERVACIONES;
	private String OBSERVACIONESEXP;
	private String PROPIETARIOEXP;
	private TpoPK REFDEFPROC;
	private TpoPK REFEXPEDIENTE;
	private TpoPK REFEXPXFAS;
	private TpoPK REFEXPXFASPADRE;
	private TpoPK REFFASEPADRE;
	private TpoPK REFORGENVEXP;
	private TpoPK REFORGEXP;
	private String TITULOEXP;
	private TrTransicion TRANSICION;
	private String USUARIO;
	private String USUARIOBLQ;

	public TrFase getFASE() {
		return FASE;
	}

	public String getNUMEXP() {
		return NUMEXP;
	}

	public String getOBSERVACIONES() {
		return OBSERVACIONES;
	}

	public String getOBSERVACIONESEXP() {
		return OBSERVACIONESEXP;
	}

	public String getPROPIETARIOEXP() {
		return PROPIETARIOEXP;
	}

	public TpoPK getREFEXPEDIENTE() {
		return REFEXPEDIENTE;
	}

	public TpoPK getREFEXPXFASPADRE() {
		return REFEXPXFASPADRE;
	}

	public TpoPK getREFORGENVEXP() {
		return REFORGENVEXP;
	}

	public TpoPK getREFORGEXP() {
		return REFORGEXP;
	}

	public String getTITULOEXP() {
		return TITULOEXP;
	}

	public TrTransicion getTRANSICION() {
		return TRANSICION;
	}

	public String getUSUARIO() {
		return USUARIO;
	}

	public String getUSUARIOBLQ() {
		return USUARIOBLQ;
	}

	public void setABIERTAEVENTO(String valor) {
		this.ABIERTAEVENTO = valor;
	}

	public void setFASE(TrFase valor) {
		this.FASE = valor;
	}

	public void setFECHAENTRADA(Timestamp valor) {
		this.FECHAENTRADA = valor;
	}

	public void setFECHALIMITE(Timestamp valor) {
		this.FECHALIMITE = valor;
	}

	public void setFECHASALIDA(Timestamp valor) {
		this.FECHASALIDA = valor;
	}

	public void setINFORMADABUS(String valor) {
		this.INFORMADABUS = valor;
	}

	public void setINFORMADAFINBUS(String valor) {
		this.INFORMADAFINBUS = valor;
	}

	public void setNOMBREUSU(String valor) {
		this.NOMBREUSU = valor;
	}

	public void setNOMBREUSUBLQ(String valor) {
		this.NOMBREUSUBLQ = valor;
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

	public void setREFEXPXFAS(TpoPK valor) {
		this.REFEXPXFAS = valor;
	}

	public void setREFEXPXFASPADRE(TpoPK valor) {
		this.REFEXPXFASPADRE = valor;
	}

	public void setREFFASEPADRE(TpoPK valor) {
		this.REFFASEPADRE = valor;
	}

	public void setREFORGENVEXP(TpoPK valor) {
		this.REFORGENVEXP = valor;
	}

	public void setREFORGEXP(TpoPK valor) {
		this.REFORGEXP = valor;
	}

	public void setTITULOEXP(String valor) {
		this.TITULOEXP = valor;
	}

	public void setTRANSICION(TrTransicion valor) {
		this.TRANSICION = valor;
	}

	public void setUSUARIO(String valor) {
		this.USUARIO = valor;
	}

	public void setUSUARIOBLQ(String valor) {
		this.USUARIOBLQ = valor;
	}
}
