package trewa.bd.trapi.trapiui.tpo;

import java.io.Serializable;
import trewa.bd.Campo;

/**
 * Stand-in for the Trewa library: a plain bean with the members that this project uses.
 */
public class TrExpedienteCaducado implements Serializable {

	private static final long serialVersionUID = 1L;

	private TrCaducidadExpediente CADUCIDADEXP;
	public static final Campo CAMPO_REFSTMA = new Campo("STMA_X_STMA");
	private TrExpediente EXPEDIENTE;
	private TrFase FASE;

	public TrExpediente getEXPEDIENTE() {
		return EXPEDIENTE;
	}

	public void setCADUCIDADEXP(TrCaducidadExpediente valor) {
		this.CADUCIDADEXP = valor;
	}

	public void setEXPEDIENTE(TrExpediente valor) {
		this.EXPEDIENTE = valor;
	}

	public void setFASE(TrFase valor) {
		this.FASE = valor;
	}
}
