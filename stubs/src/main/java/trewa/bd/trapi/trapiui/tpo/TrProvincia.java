package trewa.bd.trapi.trapiui.tpo;

import java.io.Serializable;

/**
 * Stand-in for the Trewa library: a plain bean with the members that this project uses.
 */
public class TrProvincia implements Serializable {

	private static final long serialVersionUID = 1L;

	private String CODPROVINCIA;
	private String DESCRIPCION;
	private String NOMBRE;

	public void setCODPROVINCIA(String valor) {
		this.CODPROVINCIA = valor;
	}

	public void setDESCRIPCION(String valor) {
		this.DESCRIPCION = valor;
	}

	public void setNOMBRE(String valor) {
		this.NOMBRE = valor;
	}
}
