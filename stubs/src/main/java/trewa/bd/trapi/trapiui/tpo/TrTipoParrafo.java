package trewa.bd.trapi.trapiui.tpo;

import java.io.Serializable;
import trewa.bd.Campo;
import trewa.bd.tpo.TpoPK;
import trewa.bd.trapi.trapiui.tpo.editor.TrTipoParrafoEditor;

/**
 * Stand-in for the Trewa library: a plain bean with the members that this project uses.
 */
public class TrTipoParrafo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String ABREVIATURA;
	public static final Campo CAMPO_REFSTMA = new Campo("STMA_X_STMA");
	private String DESCRIPCION;
	private TpoPK REFTIPOPARR;
	private TrTipoParrafoEditor TIPOPARRAFOEDITOR;

	public String getABREVIATURA() {
		return ABREVIATURA;
	}

	public TpoPK getREFTIPOPARR() {
		return REFTIPOPARR;
	}

	public void setABREVIATURA(String valor) {
		this.ABREVIATURA = valor;
	}

	public void setDESCRIPCION(String valor) {
		this.DESCRIPCION = valor;
	}

	public void setREFTIPOPARR(TpoPK valor) {
		this.REFTIPOPARR = valor;
	}

	public void setTIPOPARRAFOEDITOR(TrTipoParrafoEditor valor) {
		this.TIPOPARRAFOEDITOR = valor;
	}
}
