package trewa.bd.trapi.trapiui.tpo;

import java.io.Serializable;
import trewa.bd.Campo;
import trewa.bd.tpo.TpoPK;

/**
 * Stand-in for the Trewa library: a plain bean with the members that this project uses.
 */
public class TrTipoExpediente implements Serializable {

	private static final long serialVersionUID = 1L;

	private String ABREVIATURA;
	public static final Campo CAMPO_REFSTMA = new Campo("STMA_X_STMA");
	private String DESCRIPCION;
	private TpoPK REFTIPOEXP;
	private String VIGENTE;

	public String getDESCRIPCION() {
		return DESCRIPCION;
	}

	public TpoPK getREFTIPOEXP() {
		return REFTIPOEXP;
	}

	public void setABREVIATURA(String valor) {
		this.ABREVIATURA = valor;
	}

	public void setDESCRIPCION(String valor) {
		this.DESCRIPCION = valor;
	}

	public void setREFTIPOEXP(TpoPK valor) {
		this.REFTIPOEXP = valor;
	}

	public void setVIGENTE(String valor) {
		this.VIGENTE = valor;
	}
}
