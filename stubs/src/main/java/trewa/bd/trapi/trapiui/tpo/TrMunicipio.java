package trewa.bd.trapi.trapiui.tpo;

import java.io.Serializable;

/**
 * Stand-in for the Trewa library: a plain bean with the members that this project uses.
 */
public class TrMunicipio implements Serializable {

	private static final long serialVersionUID = 1L;

	private String CODMUNICIPIO;
	private String CODPROVINCIA;
	private String DESCRIPCION;
	private String NOMBRE;
	private TrProvincia PROVINCIA;

	public String getCODMUNICIPIO() {
		return CODMUNICIPIO;
	}

	public void setCODMUNICIPIO(String valor) {
		this.CODMUNICIPIO = valor;
	}

	public void setCODPROVINCIA(String valor) {
		this.CODPROVINCIA = valor;
	}

	public void setDESCRIPCION(String valor) {
		this.DESCRIPCION = valor;
	}

	public void setNOMBRE(String valor) {
		this.NOMBRE = valor;
	}

	public void setPROVINCIA(TrProvincia valor) {
		this.PROVINCIA = valor;
	}

	public String getNOMBRE() {
		return NOMBRE;
	}
}
