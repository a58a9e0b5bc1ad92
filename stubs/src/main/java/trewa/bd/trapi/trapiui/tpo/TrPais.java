package trewa.bd.trapi.trapiui.tpo;

import java.io.Serializable;

/**
 * Stand-in for the Trewa library: a plain bean with the members that this project uses.
 */
public class TrPais implements Serializable {

	private static final long serialVersionUID = 1L;

	private String CODPAIS;
	private String DESCRIPCION;
	private String NOMBRE;

	public String getCODPAIS() {
		return CODPAIS;
	}

	public void setCODPAIS(String valor) {
		this.CODPAIS = valor;
	}

	public void setDESCRIPCION(String valor) {
		this.DESCRIPCION = valor;
	}

	public void setNOMBRE(String valor) {
		this.NOMBRE = valor;
	}
}
