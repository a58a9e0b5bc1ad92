package trewa.bd.trapi.trapiui.tpo;

import java.io.Serializable;
import java.sql.Timestamp;
import trewa.bd.tpo.TpoPK;

/**
 * Stand-in for the Trewa library: a plain bean with the members that this project uses.
 */
public class TrCaducidadExpediente implements Serializable {

	private static final long serialVersionUID = 1L;

	private TpoPK REFCADUEXP;

	private Timestamp FECHALIMITE;
	private TpoPK REFCADEXP;

	public TpoPK getREFCADEXP() {
		return REFCADEXP;
	}

	public Timestamp getFECHALIMITE() {
		return FECHALIMITE;
	}

	public void setFECHALIMITE(Timestamp valor) {
		this.FECHALIMITE = valor;
	}

	public void setREFCADEXP(TpoPK valor) {
		this.REFCADEXP = valor;
	}

	public void setREFCADUEXP(TpoPK valor) {
		this.REFCADUEXP = valor;
	}
}
