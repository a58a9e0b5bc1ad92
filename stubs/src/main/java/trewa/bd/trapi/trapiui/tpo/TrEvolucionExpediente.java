package trewa.bd.trapi.trapiui.tpo;

import java.io.Serializable;
import java.sql.Timestamp;
import trewa.bd.tpo.TpoPK;

/**
 * Stand-in for the Trewa library: a plain bean with the members that this project uses.
 */
public class TrEvolucionExpediente implements Serializable {

	private static final long serialVersionUID = 1L;

	private String ABIERTAEVENTO;
	private TrFase FASE;
	private Timestamp FECHAENTRADA;
	private Timestamp FECHALIMITE;
	private Timestamp FECHASALIDA;
	private String INFORMADABUS;
	private String INFORMADAFINBUS;
	private String NOMBREUSU;
	private String NOMBREUSUBLQ;
	private String OBSERVACIONES;
	private TpoPK REFDEFPROC;
	private TpoPK REFEXPXFAS;
	private TpoPK REFEXPXFASPADRE;
	private TpoPK REFFASEPADRE;
	private TrTransicion TRANSICION;
	private String USUARIO;
	private String USUARIOBLQ;

	public TrFase getFASE() {
		return FASE;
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

	public void setOBSERVACIONES(String valor) {
		this.OBSERVACIONES = valor;
	}

	public void setREFDEFPROC(TpoPK valor) {
		this.REFDEFPROC = valor;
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

	public void setTRANSICION(TrTransicion valor) {
		this.TRANSICION = valor;
	}

	public void setUSUARIO(String valor) {
		this.USUARIO = valor;
	}

	public void setUSUARIOBLQ(String valor) {
		this.USUARIOBLQ = valor;
	}

	public TpoPK getREFEXPXFAS() {
		return REFEXPXFAS;
	}

	public TpoPK getREFFASEPADRE() {
		return REFFASEPADRE;
	}
}
