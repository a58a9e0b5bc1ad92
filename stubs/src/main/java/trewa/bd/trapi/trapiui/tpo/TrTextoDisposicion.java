package trewa.bd.trapi.trapiui.tpo;

import java.io.Serializable;
import trewa.bd.tpo.TpoPK;

/**
 * Stand-in for the Trewa library: a plain bean with the members that this project uses.
 */
public class TrTextoDisposicion implements Serializable {

	private static final long serialVersionUID = 1L;

	private String DESCRIPCION;
	private TpoPK REFDISPOSICION;
	private String TIPO;

	public TpoPK getREFDISPOSICION() {
		return REFDISPOSICION;
	}

	public String getDESCRIPCION() {
		return DESCRIPCION;
	}

	public String getTIPO() {
		return TIPO;
	}

	public void setDESCRIPCION(String valor) {
		this.DESCRIPCION = valor;
	}

	public void setREFDISPOSICION(TpoPK valor) {
		this.REFDISPOSICION = valor;
	}

	public void setTIPO(String valor) {
		this.TIPO = valor;
	}
}
