package trewa.bd.trapi.trapiui.tpo;

import java.io.Serializable;
import java.sql.Timestamp;
import trewa.bd.Campo;

/**
 * Stand-in for the Trewa library: a plain bean with the members that this project uses.
 */
public class TrVersionDefProcedimiento implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final Campo CAMPO_REFSTMA = new Campo("STMA_X_STMA");
	private TrDefProcedimiento DEFPROC;
	private Timestamp FECHAVIGOR;
	private TrTipoExpediente TIPOEXP;
	private String VERSION;

	public TrDefProcedimiento getDEFPROC() {
		return DEFPROC;
	}

	public TrTipoExpediente getTIPOEXP() {
		return TIPOEXP;
	}

	public void setDEFPROC(TrDefProcedimiento valor) {
		this.DEFPROC = valor;
	}

	public void setFECHAVIGOR(Timestamp valor) {
		this.FECHAVIGOR = valor;
	}

	public void setTIPOEXP(TrTipoExpediente valor) {
		this.TIPOEXP = valor;
	}

	public void setVERSION(String valor) {
		this.VERSION = valor;
	}
}
