package trewa.bd.trapi.trapiui.tpo;

import java.io.Serializable;
import java.sql.Timestamp;
import trewa.bd.Campo;
import trewa.bd.tpo.TpoPK;

/**
 * Stand-in for the Trewa library: a plain bean with the members that this project uses.
 */
public class TrExplorador implements Serializable {

	private static final long serialVersionUID = 1L;

	private String ASIGNADO;
	private String CADUCADOS;
	public static final Campo CAMPO_REFSTMA = new Campo("F.STMA_X_STMA");
	public static final Campo CAMPO_RESERVADOS = new Campo("CASE WHEN EF.USUA_C_USUA_BLQ = ? THEN 'S' ELSE 'N' END");
	public static final String EXCL_ASIGNADO = "ASIGNADO";
	public static final String EXCL_CADUCIDADES = "CADUCIDADES";
	public static final String EXCL_DEFPROCEDIMIENTO = "DEFPROCEDIMIENTO";
	public static final String EXCL_METAFASE = "METAFASE";
	public static final String EXCL_PARTICIPA = "PARTICIPA";
	public static final String EXCL_PENDIENTE = "PENDIENTE";
	public static final String EXCL_SISTEMA = "SISTEMA";
	public static final String EXCL_TIPOEXPEDIENTE = "TIPOEXPEDIENTE";
	private TrExpediente EXPEDIENTE;
	private TrFase FASE;
	private Timestamp FECHAASOCIA;
	private Timestamp FECHACADUCIDAD;
	private String OBSERVACIONESASOCIA;
	private String PARTICIPA;
	private String PENDIENTES;
	private TpoPK REFDEFPROCEXPFASE;
	private String RESERVADOS;
	private String USUARIOASOCIA;
	private String USUARIOBLQ;

	public void setASIGNADO(String valor) {
		this.ASIGNADO = valor;
	}

	public void setCADUCADOS(String valor) {
		this.CADUCADOS = valor;
	}

	public void setEXPEDIENTE(TrExpediente valor) {
		this.EXPEDIENTE = valor;
	}

	public void setFASE(TrFase valor) {
		this.FASE = valor;
	}

	public void setFECHAASOCIA(Timestamp valor) {
		this.FECHAASOCIA = valor;
	}

	public void setFECHACADUCIDAD(Timestamp valor) {
		this.FECHACADUCIDAD = valor;
	}

	public void setOBSERVACIONESASOCIA(String valor) {
		this.OBSERVACIONESASOCIA = valor;
	}

	public void setPARTICIPA(String valor) {
		this.PARTICIPA = valor;
	}

	public void setPENDIENTES(String valor) {
		this.PENDIENTES = valor;
	}

	public void setREFDEFPROCEXPFASE(TpoPK valor) {
		this.REFDEFPROCEXPFASE = valor;
	}

	public void setRESERVADOS(String valor) {
		this.RESERVADOS = valor;
	}

	public void setUSUARIOASOCIA(String valor) {
		this.USUARIOASOCIA = valor;
	}

	public void setUSUARIOBLQ(String valor) {
		this.USUARIOBLQ = valor;
	}
}
