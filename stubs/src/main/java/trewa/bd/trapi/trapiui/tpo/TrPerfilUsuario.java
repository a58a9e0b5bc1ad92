package trewa.bd.trapi.trapiui.tpo;

import java.io.Serializable;
import trewa.bd.Campo;
import trewa.bd.tpo.TpoPK;

/**
 * Stand-in for the Trewa library: a plain bean with the members that this project uses.
 */
public class TrPerfilUsuario implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final Campo CAMPO_CODSTMA = new Campo("C_SISTEMA");
	public static final Campo CAMPO_NOMBRE = new Campo("C_NOMBRE");
	public static final Campo CAMPO_REFSTMA = new Campo("STMA_X_STMA");
	private String DESCRIPCION;
	private String NOMBRE;
	private TpoPK REFPERFILUSU;
	private TrSistema STMA;

	public TpoPK getREFPERFILUSU() {
		return REFPERFILUSU;
	}

	public TrSistema getSTMA() {
		return STMA;
	}

	public void setDESCRIPCION(String valor) {
		this.DESCRIPCION = valor;
	}

	public void setNOMBRE(String valor) {
		this.NOMBRE = valor;
	}

	public void setREFPERFILUSU(TpoPK valor) {
		this.REFPERFILUSU = valor;
	}

	public void setSTMA(TrSistema valor) {
		this.STMA = valor;
	}
}
