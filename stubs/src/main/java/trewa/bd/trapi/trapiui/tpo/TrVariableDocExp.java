package trewa.bd.trapi.trapiui.tpo;

import java.io.Serializable;
import trewa.bd.tpo.TpoPK;

/**
 * Stand-in for the Trewa library: a plain bean with the members that this project uses.
 */
public class TrVariableDocExp implements Serializable {

	private static final long serialVersionUID = 1L;

	private String DESCRIPCION;
	private String NOMBRE;
	private TpoPK REFVARIABLE;

	public String getNOMBRE() {
		return NOMBRE;
	}

	public void setDESCRIPCION(String valor) {
		this.DESCRIPCION = valor;
	}

	public void setNOMBRE(String valor) {
		this.NOMBRE = valor;
	}

	public void setREFVARIABLE(TpoPK valor) {
		this.REFVARIABLE = valor;
	}
}
