package trewa.bd.trapi.trapiui.tpo;

import java.io.Serializable;
import java.sql.Timestamp;
import trewa.bd.Campo;
import trewa.bd.tpo.TpoPK;

/**
 * Stand-in for the Trewa library: a plain bean with the members that this project uses.
 */
public class TrOrganismo implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final Campo CAMPO_CODORG = new Campo("C_UNI_ORG");
	private String CIWA;
	private String CODORG;
	private String CODTIPOORGZ;
	private TrDatosContacto DATOSCONTACTO;
	private String DESCRIPCION;
	private String DIGCONTROL;
	private Timestamp FECHAFINVIG;
	private Timestamp FECHAINIVIG;
	private String IDARIES;
	private String IDENTIFICADOR;
	private String NOMBRE;
	private String ORDENPRELACION;
	private TpoPK REFORGANISMO;
	private TpoPK REFORGPADRE;
	private TpoPK REFTIPOORG;
	private String TIPO;

	public TpoPK getREFORGANISMO() {
		return REFORGANISMO;
	}

	public void setCIWA(String valor) {
		this.CIWA = valor;
	}

	public void setCODORG(String valor) {
		this.CODORG = valor;
	}

	public void setCODTIPOORGZ(String valor) {
		this.CODTIPOORGZ = valor;
	}

	public void setDATOSCONTACTO(TrDatosContacto valor) {
		this.DATOSCONTACTO = valor;
	}

	public void setDESCRIPCION(String valor) {
		this.DESCRIPCION = valor;
	}

	public void setDIGCONTROL(String valor) {
		this.DIGCONTROL = valor;
	}

	public void setFECHAFINVIG(Timestamp valor) {
		this.FECHAFINVIG = valor;
	}

	public void setFECHAINIVIG(Timestamp valor) {
		this.FECHAINIVIG = valor;
	}

	public void setIDARIES(String valor) {
		this.IDARIES = valor;
	}

	public void setIDENTIFICADOR(String valor) {
		this.IDENTIFICADOR = valor;
	}

	public void setNOMBRE(String valor) {
		this.NOMBRE = valor;
	}

	public void setORDENPRELACION(String valor) {
		this.ORDENPRELACION = valor;
	}

	public void setREFORGANISMO(TpoPK valor) {
		this.REFORGANISMO = valor;
	}

	public void setREFORGPADRE(TpoPK valor) {
		this.REFORGPADRE = valor;
	}

	public void setREFTIPOORG(TpoPK valor) {
		this.REFTIPOORG = valor;
	}

	public void setTIPO(String valor) {
		this.TIPO = valor;
	}
}
