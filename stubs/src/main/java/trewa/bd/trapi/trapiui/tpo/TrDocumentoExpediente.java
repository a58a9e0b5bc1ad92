package trewa.bd.trapi.trapiui.tpo;

import java.io.Serializable;
import java.sql.Timestamp;
import trewa.bd.Campo;
import trewa.bd.tpo.TpoPK;

/**
 * Stand-in for the Trewa library: a plain bean with the members that this project uses.
 */
public class TrDocumentoExpediente implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final Campo CAMPO_REFSISTEMA = new Campo("STMA_X_STMA");
	private String CODHASH;
	private String CORRECTO;
	private String ESTADO;
	public static final String EXCL_EXPEDIENTE = "EXPEDIENTE";
	public static final String EXCL_EXPFASE = "EXPFASE";
	public static final String EXCL_FECHAFIRMA = "FECHAFIRMA";
	public static final String EXCL_NOMBREUSU = "NOMBREUSU";
	public static final String EXCL_SISTEMA = "SISTEMA";
	private Timestamp FECHA;
	private Timestamp FECHAARCHIVO;
	private Timestamp FECHACADUCIDAD;
	private Timestamp FECHAFIN;
	private Timestamp FECHAFIRMA;
	private Timestamp FECHAFIRMADIGITAL;
	private Timestamp FECHALIMITE;
	private String FIRMADIG;
	private String FORMATO;
	private String INFORMADO;
	private String MODOGEN;
	private String NOMBREFASE;
	private String NOMBREFICHERO;
	private String NOMBREUSU;
	private String NUMEXP;
	private String OBSERVACIONES;
	private String OBSERVACIONESEXP;
	private String PRESENTADO;
	private String PROPIETARIOEXP;
	private TpoPK REFCOMPONENTE;
	private TpoPK REFDEFPROC;
	private TpoPK REFDOCEXP;
	private TpoPK REFDOCEXPVERS;
	private TpoPK REFEXPEDIENTE;
	private TpoPK REFEXPXFAS;
	private TpoPK REFFASE;
	private TpoPK REFORGENVEXP;
	private TpoPK REFORGEXP;
	private String REFWARDA;
	private String REFWARDAANX;
	private TrRegistroDocumento REGISTRODOC;
	private String REUTILIZABLE;
	private TrTipoDocumento TIPODOC;
	private String TITULOEXP;
	private String USUARIO;
	private String VERSION;

	public TpoPK getREFDOCEXP() {
		return REFDOCEXP;
	}

	public String getUSUARIO() {
		return USUARIO;
	}

	public void setCODHASH(String valor) {
		this.CODHASH = valor;
	}

	public void setCORRECTO(String valor) {
		this.CORRECTO = valor;
	}

	public void setESTADO(String valor) {
		this.ESTADO = valor;
	}

	public void setFECHA(Timestamp valor) {
		this.FECHA = valor;
	}

	public void setFECHAARCHIVO(Timestamp valor) {
		this.FECHAARCHIVO = valor;
	}

	public void setFECHACADUCIDAD(Timestamp valor) {
		this.FECHACADUCIDAD = valor;
	}

	public void setFECHAFIN(Timestamp valor) {
		this.FECHAFIN = valor;
	}

	public void setFECHAFIRMA(Timestamp valor) {
		this.FECHAFIRMA = valor;
	}

	public void setFECHAFIRMADIGITAL(Timestamp valor) {
		this.FECHAFIRMADIGITAL = valor;
	}

	public void setFECHALIMITE(Timestamp valor) {
		this.FECHALIMITE = valor;
	}

	public void setFIRMADIG(String valor) {
		this.FIRMADIG = valor;
	}

	public void setFORMATO(String valor) {
		this.FORMATO = valor;
	}

	public void setINFORMADO(String valor) {
		this.INFORMADO = valor;
	}

	public void setMODOGEN(String valor) {
		this.MODOGEN = valor;
	}

	public void setNOMBREFASE(String valor) {
		this.NOMBREFASE = valor;
	}

	public void setNOMBREFICHERO(String valor) {
		this.NOMBREFICHERO = valor;
	}

	public void setNOMBREUSU(String valor) {
		this.NOMBREUSU = valor;
	}

	public void setNUMEXP(String valor) {
		this.NUMEXP = valor;
	}

	public void setOBSERVACIONES(String valor) {
		this.OBSERVACIONES = valor;
	}

	public void setOBSERVACIONESEXP(String valor) {
		this.OBSERVACIONESEXP = valor;
	}

	public void setPRESENTADO(String valor) {
		this.PRESENTADO = valor;
	}

	public void setPROPIETARIOEXP(String valor) {
		this.PROPIETARIOEXP = valor;
	}

	public void setREFCOMPONENTE(TpoPK valor) {
		this.REFCOMPONENTE = valor;
	}

	public void setREFDEFPROC(TpoPK valor) {
		this.REFDEFPROC = valor;
	}

	public void setREFDOCEXP(TpoPK valor) {
		this.REFDOCEXP = valor;
	}

	public void setREFDOCEXPVERS(TpoPK valor) {
		this.REFDOCEXPVERS = valor;
	}

	public void setREFEXPEDIENTE(TpoPK valor) {
		this.REFEXPEDIENTE = valor;
	}

	public void setREFEXPXFAS(TpoPK valor) {
		this.REFEXPXFAS = valor;
	}

	public void setREFFASE(TpoPK valor) {
		this.REFFASE = valor;
	}

	public void setREFORGENVEXP(TpoPK valor) {
		this.REFORGENVEXP = valor;
	}

	public void setREFORGEXP(TpoPK valor) {
		this.REFORGEXP = valor;
	}

	public void setREFWARDA(String valor) {
		this.REFWARDA = valor;
	}

	public void setREFWARDAANX(String valor) {
		this.REFWARDAANX = valor;
	}

	public void setREGISTRODOC(TrRegistroDocumento valor) {
		this.REGISTRODOC = valor;
	}

	public void setREUTILIZABLE(String valor) {
		this.REUTILIZABLE = valor;
	}

	public void setTIPODOC(TrTipoDocumento valor) {
		this.TIPODOC = valor;
	}

	public void setTITULOEXP(String valor) {
		this.TITULOEXP = valor;
	}

	public void setUSUARIO(String valor) {
		this.USUARIO = valor;
	}

	public void setVERSION(String valor) {
		this.VERSION = valor;
	}
}
