package trewa.bd.trapi.trapiui.tpo;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * Stand-in for the Trewa library: a plain bean with the members that this project uses.
 */
public class TrRegistroDocumento implements Serializable {

	private static final long serialVersionUID = 1L;

	private String ASUNTO;
	private String DESTINATARIO;
	private Timestamp FECHAENTRADA;
	private Timestamp FECHASALIDA;
	private String NUMREGENTRADADOC;
	private String NUMREGSALIDADOC;
	private String OFICINAENTRADA;
	private String OFICINASALIDA;
	private String REGISTRO;
	private String REMITENTE;

	public String getASUNTO() {
		return ASUNTO;
	}

	public String getDESTINATARIO() {
		return DESTINATARIO;
	}

	public Timestamp getFECHAENTRADA() {
		return FECHAENTRADA;
	}

	public Timestamp getFECHASALIDA() {
		return FECHASALIDA;
	}

	public String getNUMREGENTRADADOC() {
		return NUMREGENTRADADOC;
	}

	public String getNUMREGSALIDADOC() {
		return NUMREGSALIDADOC;
	}

	public String getOFICINAENTRADA() {
		return OFICINAENTRADA;
	}

	public String getOFICINASALIDA() {
		return OFICINASALIDA;
	}

	public String getREGISTRO() {
		return REGISTRO;
	}

	public String getREMITENTE() {
		return REMITENTE;
	}

	public void setASUNTO(String valor) {
		this.ASUNTO = valor;
	}

	public void setDESTINATARIO(String valor) {
		this.DESTINATARIO = valor;
	}

	public void setFECHAENTRADA(Timestamp valor) {
		this.FECHAENTRADA = valor;
	}

	public void setFECHASALIDA(Timestamp valor) {
		this.FECHASALIDA = valor;
	}

	/** Another name of setNUMREGENTRADADOC. */
	public void setNUMREGENTRADA(String valor) {
		this.NUMREGENTRADADOC = valor;
	}

	public void setNUMREGENTRADADOC(String valor) {
		this.NUMREGENTRADADOC = valor;
	}

	/** Another name of setNUMREGSALIDADOC. */
	public void setNUMREGSALIDA(String valor) {
		this.NUMREGSALIDADOC = valor;
	}

	public void setOFICINAENTRADA(String valor) {
		this.OFICINAENTRADA = valor;
	}

	public void setOFICINASALIDA(String valor) {
		this.OFICINASALIDA = valor;
	}

	public void setREGISTRO(String valor) {
		this.REGISTRO = valor;
	}

	public void setREMITENTE(String valor) {
		this.REMITENTE = valor;
	}
}
