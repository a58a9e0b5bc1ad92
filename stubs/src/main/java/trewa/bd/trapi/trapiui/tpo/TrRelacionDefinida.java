package trewa.bd.trapi.trapiui.tpo;

import java.io.Serializable;
import trewa.bd.Campo;
import trewa.bd.tpo.TpoPK;

/**
 * Stand-in for the Trewa library: a plain bean with the members that this project uses.
 */
public class TrRelacionDefinida implements Serializable {

	private static final long serialVersionUID = 1L;

	private TpoPK REFRELACION;
	private String ABREVIATURA;

	public static final Campo CAMPO_REFSTMA = new Campo("STMA_X_STMA");

	public TpoPK getREFRELACION() {
		return REFRELACION;
	}

	public void setREFRELACION(TpoPK valor) {
		this.REFRELACION = valor;
	}

	public String getABREVIATURA() {
		return ABREVIATURA;
	}

	public void setABREVIATURA(String valor) {
		this.ABREVIATURA = valor;
	}
}
