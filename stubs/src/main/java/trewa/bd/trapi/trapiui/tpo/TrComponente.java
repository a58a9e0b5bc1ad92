package trewa.bd.trapi.trapiui.tpo;

import java.io.Serializable;
import trewa.bd.tpo.TpoPK;

/**
 * Stand-in for the Trewa library: a plain bean with the members that this project uses.
 */
public class TrComponente implements Serializable {

	private static final long serialVersionUID = 1L;

	private String NOMBRE;
	private TpoPK REFCOMPONENTE;

	public TpoPK getREFCOMPONENTE() {
		return REFCOMPONENTE;
	}

	public void setNOMBRE(String valor) {
		this.NOMBRE = valor;
	}

	public void setREFCOMPONENTE(TpoPK valor) {
		this.REFCOMPONENTE = valor;
	}

	public String getNOMBRE() {
		return NOMBRE;
	}
}
