package trewa.bd.trapi.trapiui.tpo;

import java.io.Serializable;
import java.sql.Timestamp;
import trewa.bd.Campo;
import trewa.bd.tpo.TpoPK;

/**
 * Stand-in for the Trewa library: a plain bean with the members that this project uses.
 */
public class TrFirmaDocumentoExpediente implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final Campo CAMPO_REFDOCEXP = new Campo("DOEX_X_DOEX");
	private String CODTRANSACCION;
	private String EDITABLE;
	private Timestamp FECHA;
	private Timestamp FECHAFIRMADIG;
	private TrFirma FIRMA;
	private TrFirmante FIRMANTEDELEG;
	private TrFirmante FIRMANTEPPAL;
	private TrFirmante FIRMANTESUST;
	private String HASH;
	private String NOMBREUSUDIGI;
	private Integer ORDEN;
	private String ORGANISMO;
	private byte[] PKCS7;
	private String PTOTRABANT;
	private String PUESTO;
	private TpoPK REFDOCEXP;
	private TpoPK REFUNIORGANT;
	private String TXTFDO;
	private String TXTPIE;
	private String USUARIO;
	private String USUARIODIG;
	private String USUARIODIGANT;

	public String getNOMBREUSUDIGI() {
		return NOMBREUSUDIGI;
	}

	public String getUSUARIODIG() {
		return USUARIODIG;
	}

	public void setCODTRANSACCION(String valor) {
		this.CODTRANSACCION = valor;
	}

	public void setEDITABLE(String valor) {
		this.EDITABLE = valor;
	}

	public void setFECHA(Timestamp valor) {
		this.FECHA = valor;
	}

	public void setFECHAFIRMADIG(Timestamp valor) {
		this.FECHAFIRMADIG = valor;
	}

	public void setFIRMA(TrFirma valor) {
		this.FIRMA = valor;
	}

	public void setFIRMANTEDELEG(TrFirmante valor) {
		this.FIRMANTEDELEG = valor;
	}

	public void setFIRMANTEPPAL(TrFirmante valor) {
		this.FIRMANTEPPAL = valor;
	}

	public void setFIRMANTESUST(TrFirmante valor) {
		this.FIRMANTESUST = valor;
	}

	public void setHASH(String valor) {
		this.HASH = valor;
	}

	public void setNOMBREUSUDIGI(String valor) {
		this.NOMBREUSUDIGI = valor;
	}

	public void setORDEN(Integer valor) {
		this.ORDEN = valor;
	}

	public void setORGANISMO(String valor) {
		this.ORGANISMO = valor;
	}

	public void setPKCS7(byte[] valor) {
		this.PKCS7 = valor;
	}

	public void setPTOTRABANT(String valor) {
		this.PTOTRABANT = valor;
	}

	public void setPUESTO(String valor) {
		this.PUESTO = valor;
	}

	public void setREFDOCEXP(TpoPK valor) {
		this.REFDOCEXP = valor;
	}

	public void setREFUNIORGANT(TpoPK valor) {
		this.REFUNIORGANT = valor;
	}

	public void setTXTFDO(String valor) {
		this.TXTFDO = valor;
	}

	public void setTXTPIE(String valor) {
		this.TXTPIE = valor;
	}

	public void setUSUARIO(String valor) {
		this.USUARIO = valor;
	}

	public void setUSUARIODIG(String valor) {
		this.USUARIODIG = valor;
	}

	public void setUSUARIODIGANT(String valor) {
		this.USUARIODIGANT = valor;
	}
}
