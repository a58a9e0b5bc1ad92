package trewa.bd.trapi.trapiui.tpo;

import java.io.Serializable;
import trewa.bd.Campo;
import trewa.bd.tpo.TpoPK;

/**
 * Stand-in for the Trewa library: a plain bean with the members that this project uses.
 */
public class TrTipoDocumento implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final Campo CAMPO_REFSTMA = new Campo("STMA_X_STMA");
	private String CODWANDA;
	private String DESCRIPCION;
	private String ENTRADASALIDA;
	private String ETIQUETA;
	private String FIRMADIGI;
	private String FUSIONARVAR;
	private String INCGEN;
	private String INFORMAR;
	private String MODOGEN;
	private String MULTIPLE;
	private String NOMBRE;
	private String NOTIFICABLE;
	private String OBSOLETO;
	private TrPlantilla PLANTILLA;
	private TpoPK REFTIPODOC;
	private String REGISTRABLE;
	private String REUTILIZABLE;
	private TrSistema STMA;
	private String TEXTOAUXILIAR;
	private String TIPOFIRMA;
	private String VERSIONABLE;

	public void setCODWANDA(String valor) {
		this.CODWANDA = valor;
	}

	public void setDESCRIPCION(String valor) {
		this.DESCRIPCION = valor;
	}

	public void setENTRADASALIDA(String valor) {
		this.ENTRADASALIDA = valor;
	}

	public void setETIQUETA(String valor) {
		this.ETIQUETA = valor;
	}

	public void setFIRMADIGI(String valor) {
		this.FIRMADIGI = valor;
	}

	public void setFUSIONARVAR(String valor) {
		this.FUSIONARVAR = valor;
	}

	public void setINCGEN(String valor) {
		this.INCGEN = valor;
	}

	public void setINFORMAR(String valor) {
		this.INFORMAR = valor;
	}

	public void setMODOGEN(String valor) {
		this.MODOGEN = valor;
	}

	public void setMULTIPLE(String valor) {
		this.MULTIPLE = valor;
	}

	public void setNOMBRE(String valor) {
		this.NOMBRE = valor;
	}

	public void setNOTIFICABLE(String valor) {
		this.NOTIFICABLE = valor;
	}

	public void setOBSOLETO(String valor) {
		this.OBSOLETO = valor;
	}

	public void setPLANTILLA(TrPlantilla valor) {
		this.PLANTILLA = valor;
	}

	public void setREFTIPODOC(TpoPK valor) {
		this.REFTIPODOC = valor;
	}

	public void setREGISTRABLE(String valor) {
		this.REGISTRABLE = valor;
	}

	public void setREUTILIZABLE(String valor) {
		this.REUTILIZABLE = valor;
	}

	public void setSTMA(TrSistema valor) {
		this.STMA = valor;
	}

	public void setTEXTOAUXILIAR(String valor) {
		this.TEXTOAUXILIAR = valor;
	}

	public void setTIPOFIRMA(String valor) {
		this.TIPOFIRMA = valor;
	}

	public void setVERSIONABLE(String valor) {
		this.VERSIONABLE = valor;
	}
}
