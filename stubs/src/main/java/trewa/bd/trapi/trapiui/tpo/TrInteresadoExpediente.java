package trewa.bd.trapi.trapiui.tpo;

import java.io.Serializable;
import trewa.bd.Campo;
import trewa.bd.tpo.TpoPK;

/**
 * Stand-in for the Trewa library: a plain bean with the members that this project uses.
 */
public class TrInteresadoExpediente implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final Campo CAMPO_REFEXPEDIENTE = new Campo("EXPE_X_EXPE");
	public static final Campo CAMPO_REFINTERESADO = new Campo("INTE_X_INTE");
	public static final Campo CAMPO_REFRAZONINT = new Campo("RAIN_X_RAIN");
	private TrExpediente EXPEDIENTE;
	private TrInteresado INTERESADO;
	private String OBSERVACIONES;
	private TrRazonInteres RAZONINT;
	private TpoPK REFDATOCONT;
	private TpoPK REFEXPEDIENTE;

	public TrExpediente getEXPEDIENTE() {
		return EXPEDIENTE;
	}

	public TrInteresado getINTERESADO() {
		return INTERESADO;
	}

	public TrRazonInteres getRAZONINT() {
		return RAZONINT;
	}

	public void setEXPEDIENTE(TrExpediente valor) {
		this.EXPEDIENTE = valor;
	}

	public void setINTERESADO(TrInteresado valor) {
		this.INTERESADO = valor;
	}

	public void setOBSERVACIONES(String valor) {
		this.OBSERVACIONES = valor;
	}

	public void setRAZONINT(TrRazonInteres valor) {
		this.RAZONINT = valor;
	}

	public void setREFDATOCONT(TpoPK valor) {
		this.REFDATOCONT = valor;
	}

	public void setREFEXPEDIENTE(TpoPK valor) {
		this.REFEXPEDIENTE = valor;
	}
}
