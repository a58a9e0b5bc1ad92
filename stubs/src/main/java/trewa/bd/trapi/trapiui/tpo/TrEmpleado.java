package trewa.bd.trapi.trapiui.tpo;

import java.io.Serializable;
import java.sql.Timestamp;
import trewa.bd.Campo;

/**
 * Stand-in for the Trewa library: a plain bean with the members that this project uses.
 */
public class TrEmpleado implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final Campo CAMPO_CODPTOTRAB = new Campo("C_PUESTO_TRAB");
	public static final Campo CAMPO_FECHACESE = new Campo("F_CESE");
	public static final Campo CAMPO_REFORGANISMO = new Campo("X_UORG");
	public static final Campo CAMPO_USUARIO = new Campo("USUA_C_USUARIO");
	private Timestamp FECHACESE;
	private Timestamp FECHANOMBRAMIENTO;
	private TrOrganismo ORGANISMO;
	private TrPuestoTrabajo PTOTRABAJO;
	private String TIPO;
	private String TRATAMIENTO;
	private String TXTREFERENCIA;
	private TrUsuario USUARIO;

	public TrOrganismo getORGANISMO() {
		return ORGANISMO;
	}

	public TrPuestoTrabajo getPTOTRABAJO() {
		return PTOTRABAJO;
	}

	public void setFECHACESE(Timestamp valor) {
		this.FECHACESE = valor;
	}

	public void setFECHANOMBRAMIENTO(Timestamp valor) {
		this.FECHANOMBRAMIENTO = valor;
	}

	public void setORGANISMO(TrOrganismo valor) {
		this.ORGANISMO = valor;
	}

	public void setPTOTRABAJO(TrPuestoTrabajo valor) {
		this.PTOTRABAJO = valor;
	}

	public void setTIPO(String valor) {
		this.TIPO = valor;
	}

	public void setTRATAMIENTO(String valor) {
		this.TRATAMIENTO = valor;
	}

	public void setTXTREFERENCIA(String valor) {
		this.TXTREFERENCIA = valor;
	}

	public void setUSUARIO(TrUsuario valor) {
		this.USUARIO = valor;
	}
}
