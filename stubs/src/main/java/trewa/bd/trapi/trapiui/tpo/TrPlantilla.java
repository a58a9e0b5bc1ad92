package trewa.bd.trapi.trapiui.tpo;

import java.io.Serializable;
import trewa.bd.tpo.TpoPK;

/**
 * Stand-in for the Trewa library: a plain bean with the members that this project uses.
 */
public class TrPlantilla implements Serializable {

	private static final long serialVersionUID = 1L;

	private String DESCRIPCION;
	private String NOMBINFORME;
	private String NOMBRE;
	private TpoPK REFPLANTILLA;
	private TpoPK REFSTMA;

	public void setDESCRIPCION(String valor) {
		this.DESCRIPCION = valor;
	}

	public void setNOMBINFORME(String valor) {
		this.NOMBINFORME = valor;
	}

	public void setNOMBRE(String valor) {
		this.NOMBRE = valor;
	}

	public void setREFPLANTILLA(TpoPK valor) {
		this.REFPLANTILLA = valor;
	}

	public void setREFSTMA(TpoPK valor) {
		this.REFSTMA = valor;
	}

	public String getNOMBRE() {
		return NOMBRE;
	}
}
