package trewa.bd.trapi.trapiui.tpo;

import java.io.Serializable;
import trewa.bd.Campo;
import trewa.bd.tpo.TpoPK;

/**
 * Stand-in for the Trewa library: a plain bean with the members that this project uses.
 */
public class TrVariable implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final Campo CAMPO_REFSTMA = new Campo("STMA_X_STMA");
	private String DESCRIPCION;
	private String FUNCION;
	private String IMPLEMENTACION;
	private String NOMBRE;
	private String PAQUETE;
	private TpoPK REFVARIABLE;
	private TrSistema STMA;
	private TrTipoActo TIPOACTO;

	public String getDESCRIPCION() {
		return DESCRIPCION;
	}

	public TrTipoActo getTIPOACTO() {
		return TIPOACTO;
	}

	public void setDESCRIPCION(String valor) {
		this.DESCRIPCION = valor;
	}

	public void setFUNCION(String valor) {
		this.FUNCION = valor;
	}

	public void setIMPLEMENTACION(String valor) {
		this.IMPLEMENTACION = valor;
	}

	public void setNOMBRE(String valor) {
		this.NOMBRE = valor;
	}

	public void setPAQUETE(String valor) {
		this.PAQUETE = valor;
	}

	public void setREFVARIABLE(TpoPK valor) {
		this.REFVARIABLE = valor;
	}

	public void setSTMA(TrSistema valor) {
		this.STMA = valor;
	}

	public void setTIPOACTO(TrTipoActo valor) {
		this.TIPOACTO = valor;
	}
}
