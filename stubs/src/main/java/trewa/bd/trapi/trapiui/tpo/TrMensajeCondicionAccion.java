package trewa.bd.trapi.trapiui.tpo;

import java.io.Serializable;

/**
 * Stand-in for the Trewa library: a plain bean with the members that this project uses.
 */
public class TrMensajeCondicionAccion implements Serializable {

	private static final long serialVersionUID = 1L;

	private String MENSAJE;


	public void setMENSAJE(String valor) {
		this.MENSAJE = valor;
	}
}
