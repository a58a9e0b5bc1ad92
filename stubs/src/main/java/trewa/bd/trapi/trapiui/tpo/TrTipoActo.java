package trewa.bd.trapi.trapiui.tpo;

import java.io.Serializable;
import trewa.bd.Campo;
import trewa.bd.tpo.TpoPK;

/**
 * Stand-in for the Trewa library: a plain bean with the members that this project uses.
 */
public class TrTipoActo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String ABREVIATURA;
	public static final Campo CAMPO_REFSTMA = new Campo("STMA_X_STMA");
	private String DESCRIPCION;
	private TpoPK REFTIPOACTO;

	public TpoPK getREFTIPOACTO() {
		return REFTIPOACTO;
	}

	public void setABREVIATURA(String valor) {
		this.ABREVIATURA = valor;
	}

	public void setDESCRIPCION(String valor) {
		this.DESCRIPCION = valor;
	}

	public void setREFTIPOACTO(TpoPK valor) {
		this.REFTIPOACTO = valor;
	}
}
