package trewa.bd.trapi.trapiui.tpo;

import java.io.Serializable;
import trewa.bd.Campo;
import trewa.bd.tpo.TpoPK;

/**
 * Stand-in for the Trewa library: a plain bean with the members that this project uses.
 */
public class TrTransicionDefProcedimiento implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final Campo CAMPO_REFSTMAFASE = new Campo("STMA_X_STMA");
	private TrDefProcedimiento DEFPROC;
	private Integer NUMMAX;
	private TpoPK REFTRANPROV;
	private TrTransicion TRANSICION;

	public TrTransicion getTRANSICION() {
		return TRANSICION;
	}

	public void setDEFPROC(TrDefProcedimiento valor) {
		this.DEFPROC = valor;
	}

	public void setNUMMAX(Integer valor) {
		this.NUMMAX = valor;
	}

	public void setREFTRANPROV(TpoPK valor) {
		this.REFTRANPROV = valor;
	}

	public void setTRANSICION(TrTransicion valor) {
		this.TRANSICION = valor;
	}
}
