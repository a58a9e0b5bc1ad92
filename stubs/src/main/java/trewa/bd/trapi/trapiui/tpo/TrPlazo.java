package trewa.bd.trapi.trapiui.tpo;

import java.io.Serializable;

/**
 * Stand-in for the Trewa library: a plain bean with the members that this project uses.
 */
public class TrPlazo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String DESCFECHALIMITE;
	private Integer NUMUNIDADES;
	private String UNIDAD;

	public Integer getNUMUNIDADES() {
		return NUMUNIDADES;
	}

	public void setDESCFECHALIMITE(String valor) {
		this.DESCFECHALIMITE = valor;
	}

	public void setNUMUNIDADES(Integer valor) {
		this.NUMUNIDADES = valor;
	}

	public void setUNIDAD(String valor) {
		this.UNIDAD = valor;
	}
}
