package trewa.bd.trapi.trapiui.tpo;

import java.io.Serializable;
import trewa.bd.tpo.TpoPK;

/**
 * Stand-in for the Trewa library: a plain bean with the members that this project uses.
 */
public class TrTareaPermitida implements Serializable {

	private static final long serialVersionUID = 1L;

	private String DESCRIPCION;
	private String ETIQUETA;
	private String OBLIGATORIA;
	private TpoPK REFTAREA;
	private TpoPK REFTAREAFASE;
	private String TAREA;
	private String TIPO;

	public void setDESCRIPCION(String valor) {
		this.DESCRIPCION = valor;
	}

	public void setETIQUETA(String valor) {
		this.ETIQUETA = valor;
	}

	public void setOBLIGATORIA(String valor) {
		this.OBLIGATORIA = valor;
	}

	public void setREFTAREA(TpoPK valor) {
		this.REFTAREA = valor;
	}

	public void setREFTAREAFASE(TpoPK valor) {
		this.REFTAREAFASE = valor;
	}

	public void setTAREA(String valor) {
		this.TAREA = valor;
	}

	public void setTIPO(String valor) {
		this.TIPO = valor;
	}

	public String getETIQUETA() {
		return ETIQUETA;
	}

	public String getOBLIGATORIA() {
		return OBLIGATORIA;
	}

	public String getTAREA() {
		return TAREA;
	}

	public String getTIPO() {
		return TIPO;
	}
}
