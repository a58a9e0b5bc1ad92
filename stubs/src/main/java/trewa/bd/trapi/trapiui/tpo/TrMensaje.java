package trewa.bd.trapi.trapiui.tpo;

import java.io.Serializable;
import java.sql.Timestamp;
import trewa.bd.Campo;
import trewa.bd.tpo.TpoPK;

/**
 * Stand-in for the Trewa library: a plain bean with the members that this project uses.
 */
public class TrMensaje implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final Campo CAMPO_NOMBREUSUENV = new Campo("(USU.T_NOMBRE || ' ' || USU.T_APELLIDO1 || ' ' || USU.T_APELLIDO2)");
	private TrExpediente EXPEDIENTE;
	private Timestamp FECHA;
	private String LEIDO;
	private String NOMBREUSUENV;
	private String NOMBREUSUREC;
	private String PRIORIDAD;
	private TpoPK REFMENSAJE;
	private String TEXTOMENSAJE;
	private String USUARIOENV;
	private String USUARIOREC;

	public TrExpediente getEXPEDIENTE() {
		return EXPEDIENTE;
	}

	public String getUSUARIOENV() {
		return USUARIOENV;
	}

	public String getUSUARIOREC() {
		return USUARIOREC;
	}

	public void setEXPEDIENTE(TrExpediente valor) {
		this.EXPEDIENTE = valor;
	}

	public void setFECHA(Timestamp valor) {
		this.FECHA = valor;
	}

	public void setLEIDO(String valor) {
		this.LEIDO = valor;
	}

	public void setNOMBREUSUENV(String valor) {
		this.NOMBREUSUENV = valor;
	}

	public void setNOMBREUSUREC(String valor) {
		this.NOMBREUSUREC = valor;
	}

	public void setPRIORIDAD(String valor) {
		this.PRIORIDAD = valor;
	}

	public void setREFMENSAJE(TpoPK valor) {
		this.REFMENSAJE = valor;
	}

	public void setTEXTOMENSAJE(String valor) {
		this.TEXTOMENSAJE = valor;
	}

	public void setUSUARIOENV(String valor) {
		this.USUARIOENV = valor;
	}

	public void setUSUARIOREC(String valor) {
		this.USUARIOREC = valor;
	}
}
