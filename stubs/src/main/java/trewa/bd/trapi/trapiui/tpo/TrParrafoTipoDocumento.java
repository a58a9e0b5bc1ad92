package trewa.bd.trapi.trapiui.tpo;

import java.io.Serializable;
import java.math.BigDecimal;
import trewa.bd.tpo.TpoPK;

/**
 * Stand-in for the Trewa library: a plain bean with the members that this project uses.
 */
public class TrParrafoTipoDocumento implements Serializable {

	private static final long serialVersionUID = 1L;

	private BigDecimal ORDEN;
	private String PARRAFO;
	private TpoPK REFPARRAFO;
	private TpoPK REFTIPODOC;

	public BigDecimal getORDEN() {
		return ORDEN;
	}

	public String getPARRAFO() {
		return PARRAFO;
	}

	public TpoPK getREFTIPODOC() {
		return REFTIPODOC;
	}

	public void setORDEN(BigDecimal valor) {
		this.ORDEN = valor;
	}

	public void setPARRAFO(String valor) {
		this.PARRAFO = valor;
	}

	public void setREFPARRAFO(TpoPK valor) {
		this.REFPARRAFO = valor;
	}

	public void setREFTIPODOC(TpoPK valor) {
		this.REFTIPODOC = valor;
	}
}
