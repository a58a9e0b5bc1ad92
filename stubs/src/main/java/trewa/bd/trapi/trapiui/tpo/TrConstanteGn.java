package trewa.bd.trapi.trapiui.tpo;

import java.io.Serializable;
import trewa.bd.Campo;

/**
 * Stand-in for the Trewa library: a plain bean with the members that this project uses.
 */
public class TrConstanteGn implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final Campo CAMPO_CODCONSTANTE = new Campo("C_CONSTANTE");
	private String VALOR;

	public String getVALOR() {
		return VALOR;
	}

	public void setVALOR(String valor) {
		this.VALOR = valor;
	}
}
