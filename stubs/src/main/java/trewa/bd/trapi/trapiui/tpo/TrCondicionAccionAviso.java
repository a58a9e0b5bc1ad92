package trewa.bd.trapi.trapiui.tpo;

import java.io.Serializable;
import trewa.bd.Campo;
import trewa.bd.tpo.TpoPK;

/**
 * Stand-in for the Trewa library: a plain bean with the members that this project uses.
 */
public class TrCondicionAccionAviso implements Serializable {

	private static final long serialVersionUID = 1L;

	private TpoPK REFCONDACCAVI;
	private String TIPO;

	public static final Campo CAMPO_COMPROBAR = new Campo("V_COMPROBAR");
	public static final Campo CAMPO_OBLIGATORIA = new Campo("L_OBLIGATORIA");
	public static final Campo CAMPO_REFSTMA = new Campo("STMA_X_STMA");
	public static final Campo CAMPO_TIPO = new Campo("V_TIPO");

	public TpoPK getREFCONDACCAVI() {
		return REFCONDACCAVI;
	}

	public void setREFCONDACCAVI(TpoPK valor) {
		this.REFCONDACCAVI = valor;
	}

	public String getTIPO() {
		return TIPO;
	}

	public void setTIPO(String valor) {
		this.TIPO = valor;
	}
}
