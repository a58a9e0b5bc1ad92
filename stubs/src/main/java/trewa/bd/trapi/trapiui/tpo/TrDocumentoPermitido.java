package trewa.bd.trapi.trapiui.tpo;

import java.io.Serializable;
import trewa.bd.Campo;
import trewa.bd.tpo.TpoPK;

/**
 * Stand-in for the Trewa library: a plain bean with the members that this project uses.
 */
public class TrDocumentoPermitido implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final Campo CAMPO_ETIQUETA = new Campo("T_ETIQUETA");
	private TpoPK REFDOCPER;

	public TpoPK getREFDOCPER() {
		return REFDOCPER;
	}

	public void setREFDOCPER(TpoPK valor) {
		this.REFDOCPER = valor;
	}
}
