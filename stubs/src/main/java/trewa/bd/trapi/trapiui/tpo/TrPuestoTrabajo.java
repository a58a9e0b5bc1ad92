package trewa.bd.trapi.trapiui.tpo;

import java.io.Serializable;
import trewa.bd.Campo;

/**
 * Stand-in for the Trewa library: a plain bean with the members that this project uses.
 */
public class TrPuestoTrabajo implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final Campo CAMPO_CODPTOTRAB = new Campo("C_PUESTO_TRAB");
	private String CODPTOTRAB;
	private String DESCRIPCION;
	private String NOMBRE;

	public String getCODPTOTRAB() {
		return CODPTOTRAB;
	}

	public void setCODPTOTRAB(String valor) {
		this.CODPTOTRAB = valor;
	}

	public void setDESCRIPCION(String valor) {
		this.DESCRIPCION = valor;
	}

	public void setNOMBRE(String valor) {
		this.NOMBRE = valor;
	}
}
