package trewa.bd.trapi.trapiui.tpo;

import java.io.Serializable;
import java.sql.Timestamp;
import trewa.bd.Campo;
import trewa.bd.tpo.TpoPK;

/**
 * Stand-in for the Trewa library: a plain bean with the members that this project uses.
 */
public class TrUsuarioAsignado implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final Campo CAMPO_REFEXPEDIENTE = new Campo("EXPE_X_EXPE");
	private TrExpediente EXPEDIENTE;
	private Timestamp FECHAALTA;
	private Timestamp FECHABAJA;
	private String RAZONASIGNACION;
	private TpoPK REFEXPEDIENTE;
	private String TIPO;
	private TrUsuario USUARIO;

	public TpoPK getREFEXPEDIENTE() {
		return REFEXPEDIENTE;
	}

	public TrUsuario getUSUARIO() {
		return USUARIO;
	}

	public void setEXPEDIENTE(TrExpediente valor) {
		this.EXPEDIENTE = valor;
	}

	public void setFECHAALTA(Timestamp valor) {
		this.FECHAALTA = valor;
	}

	public void setFECHABAJA(Timestamp valor) {
		this.FECHABAJA = valor;
	}

	public void setRAZONASIGNACION(String valor) {
		this.RAZONASIGNACION = valor;
	}

	public void setREFEXPEDIENTE(TpoPK valor) {
		this.REFEXPEDIENTE = valor;
	}

	public void setTIPO(String valor) {
		this.TIPO = valor;
	}

	public void setUSUARIO(TrUsuario valor) {
		this.USUARIO = valor;
	}
}
