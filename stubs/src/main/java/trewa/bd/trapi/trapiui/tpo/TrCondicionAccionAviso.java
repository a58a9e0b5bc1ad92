package trewa.bd.trapi.trapiui.tpo;

import java.io.Serializable;
import trewa.bd.Campo;

/**
 * Stand-in for the Trewa library: a plain bean with the members that this project uses.
 */
public class TrCondicionAccionAviso implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final Campo CAMPO_COMPROBAR = new Campo("V_COMPROBAR");
	public static final Campo CAMPO_OBLIGATORIA = new Campo("L_OBLIGATORIA");
	public static final Campo CAMPO_REFSTMA = new Campo("STMA_X_STMA");
	public static final Campo CAMPO_TIPO = new Campo("V_TIPO");
}
