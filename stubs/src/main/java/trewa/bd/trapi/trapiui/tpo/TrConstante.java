package trewa.bd.trapi.trapiui.tpo;

import java.io.Serializable;
import trewa.bd.Campo;

/**
 * Stand-in for the Trewa library: a plain bean with the members that this project uses.
 */
public class TrConstante implements Serializable {

	private static final long serialVersionUID = 1L;

	private String CODCONSTANTE;
	private String VALOR;

	public static final Campo CAMPO_REFSTMA = new Campo("STMA_X_STMA");


	public void setCODCONSTANTE(String valor) {
		this.CODCONSTANTE = valor;
	}

	public String getVALOR() {
		return VALOR;
	}

	public void setVALOR(String valor) {
		this.VALOR = valor;
	}
}
