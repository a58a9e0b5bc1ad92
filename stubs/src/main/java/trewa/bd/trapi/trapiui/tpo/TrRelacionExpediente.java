package trewa.bd.trapi.trapiui.tpo;

import java.io.Serializable;
import trewa.bd.tpo.TpoPK;

/**
 * Stand-in for the Trewa library: a plain bean with the members that this project uses.
 */
public class TrRelacionExpediente implements Serializable {

	private static final long serialVersionUID = 1L;

	private TrComponente COMPONENTE;
	private String NUMEXP;
	private String OBSERVACIONES;
	private String PROPIETARIOEXP;
	private TpoPK REFEXPEDIENTE;
	private TpoPK REFRELACIONEXP;
	private String TIPORELACION;
	private String TITULOEXP;

	public TrComponente getCOMPONENTE() {
		return COMPONENTE;
	}

	public String getNUMEXP() {
		return NUMEXP;
	}

	public String getPROPIETARIOEXP() {
		return PROPIETARIOEXP;
	}

	public TpoPK getREFRELACIONEXP() {
		return REFRELACIONEXP;
	}

	public String getTITULOEXP() {
		return TITULOEXP;
	}

	public void setCOMPONENTE(TrComponente valor) {
		this.COMPONENTE = valor;
	}

	public void setNUMEXP(String valor) {
		this.NUMEXP = valor;
	}

	public void setOBSERVACIONES(String valor) {
		this.OBSERVACIONES = valor;
	}

	public void setPROPIETARIOEXP(String valor) {
		this.PROPIETARIOEXP = valor;
	}

	public void setREFEXPEDIENTE(TpoPK valor) {
		this.REFEXPEDIENTE = valor;
	}

	public void setREFRELACIONEXP(TpoPK valor) {
		this.REFRELACIONEXP = valor;
	}

	public void setTIPORELACION(String valor) {
		this.TIPORELACION = valor;
	}

	public void setTITULOEXP(String valor) {
		this.TITULOEXP = valor;
	}

	public TpoPK getREFEXPEDIENTE() {
		return REFEXPEDIENTE;
	}

	public String getTIPORELACION() {
		return TIPORELACION;
	}
}
