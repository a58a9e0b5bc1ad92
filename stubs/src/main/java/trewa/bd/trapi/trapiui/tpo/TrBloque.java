package trewa.bd.trapi.trapiui.tpo;

import java.io.Serializable;
import trewa.bd.Campo;
import trewa.bd.tpo.TpoPK;

/**
 * Stand-in for the Trewa library: a plain bean with the members that this project uses.
 */
public class TrBloque implements Serializable {

	private static final long serialVersionUID = 1L;

	private TpoPK REFBLOQUE;
	private String NOMBRE;

	public static final Campo CAMPO_REFSTMA = new Campo("STMA_X_STMA");

	public TpoPK getREFBLOQUE() {
		return REFBLOQUE;
	}

	public void setREFBLOQUE(TpoPK valor) {
		this.REFBLOQUE = valor;
	}

	public String getNOMBRE() {
		return NOMBRE;
	}

	public void setNOMBRE(String valor) {
		this.NOMBRE = valor;
	}
}
