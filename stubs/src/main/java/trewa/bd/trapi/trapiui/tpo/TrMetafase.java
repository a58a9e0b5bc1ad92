package trewa.bd.trapi.trapiui.tpo;

import java.io.Serializable;
import trewa.bd.tpo.TpoPK;

/**
 * Stand-in for the Trewa library: a plain bean with the members that this project uses.
 */
public class TrMetafase implements Serializable {

	private static final long serialVersionUID = 1L;

	private String DESCRIPCION;
	private String INFORMARBUS;
	private String NOMBRE;
	private long ORDEN;
	private TpoPK REFMETAFASE;
	private TrSistema STMA;

	public TpoPK getREFMETAFASE() {
		return REFMETAFASE;
	}

	public String getNOMBRE() {
		return NOMBRE;
	}

	public void setDESCRIPCION(String valor) {
		this.DESCRIPCION = valor;
	}

	public void setINFORMARBUS(String valor) {
		this.INFORMARBUS = valor;
	}

	public void setNOMBRE(String valor) {
		this.NOMBRE = valor;
	}

	public void setORDEN(long valor) {
		this.ORDEN = valor;
	}

	public void setREFMETAFASE(TpoPK valor) {
		this.REFMETAFASE = valor;
	}

	public void setSTMA(TrSistema valor) {
		this.STMA = valor;
	}
}
