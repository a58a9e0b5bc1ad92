package trewa.bd.trapi.trapiui.tpo;

import java.io.Serializable;
import trewa.bd.Campo;
import trewa.bd.tpo.TpoPK;

/**
 * Stand-in for the Trewa library: a plain bean with the members that this project uses.
 */
public class TrCondicionDocumento implements Serializable {

	private static final long serialVersionUID = 1L;

	private TpoPK REFCONDICION;

	public static final Campo CAMPO_REFSTMA = new Campo("STMA_X_STMA");

	public TpoPK getREFCONDICION() {
		return REFCONDICION;
	}

	public void setREFCONDICION(TpoPK valor) {
		this.REFCONDICION = valor;
	}
}
