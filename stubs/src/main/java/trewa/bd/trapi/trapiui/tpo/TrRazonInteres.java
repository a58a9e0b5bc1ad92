package trewa.bd.trapi.trapiui.tpo;

import java.io.Serializable;
import trewa.bd.tpo.TpoPK;

/**
 * Stand-in for the Trewa library: a plain bean with the members that this project uses.
 */
public class TrRazonInteres implements Serializable {

	private static final long serialVersionUID = 1L;

	private String ABREVIATURA;
	private String CODWANDA;
	private String DESCRIPCION;
	private String OBSOLETO;
	private TpoPK REFRAZONINT;

	public TpoPK getREFRAZONINT() {
		return REFRAZONINT;
	}

	public String getDESCRIPCION() {
		return DESCRIPCION;
	}

	public void setABREVIATURA(String valor) {
		this.ABREVIATURA = valor;
	}

	public void setCODWANDA(String valor) {
		this.CODWANDA = valor;
	}

	public void setDESCRIPCION(String valor) {
		this.DESCRIPCION = valor;
	}

	public void setOBSOLETO(String valor) {
		this.OBSOLETO = valor;
	}

	public void setREFRAZONINT(TpoPK valor) {
		this.REFRAZONINT = valor;
	}
}
