package trewa.bd.trapi.trapiui.tpo;

import java.io.Serializable;
import trewa.bd.Campo;
import trewa.bd.tpo.TpoPK;

/**
 * Stand-in for the Trewa library: a plain bean with the members that this project uses.
 */
public class TrDatosContacto implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final Campo CAMPO_PORDEFECTO = new Campo("PORDEFECTO");
	private Integer CODPOSTAL;
	private String CODTIPOVIA;
	private String EMAIL;
	private String ESCALERA;
	private String FAX;
	private String LETRA;
	private TrMunicipio MUNICIPIO;
	private String NOMBREVIA;
	private Integer NUMERO;
	private TrPais PAIS;
	private Integer PISO;
	private String PORDEFECTO;
	private String PUERTA;
	private TpoPK REFDATOCONT;
	private String TELEFONO;
	private TrTipoVia TIPOVIA;
	private String TLFMOVIL;

	public TrMunicipio getMUNICIPIO() {
		return MUNICIPIO;
	}

	public TrPais getPAIS() {
		return PAIS;
	}

	public String getPORDEFECTO() {
		return PORDEFECTO;
	}

	public void setCODPOSTAL(Integer valor) {
		this.CODPOSTAL = valor;
	}

	public void setCODTIPOVIA(String valor) {
		this.CODTIPOVIA = valor;
	}

	public void setEMAIL(String valor) {
		this.EMAIL = valor;
	}

	public void setESCALERA(String valor) {
		this.ESCALERA = valor;
	}

	public void setFAX(String valor) {
		this.FAX = valor;
	}

	public void setLETRA(String valor) {
		this.LETRA = valor;
	}

	public void setMUNICIPIO(TrMunicipio valor) {
		this.MUNICIPIO = valor;
	}

	public void setNOMBREVIA(String valor) {
		this.NOMBREVIA = valor;
	}

	public void setNUMERO(Integer valor) {
		this.NUMERO = valor;
	}

	public void setPAIS(TrPais valor) {
		this.PAIS = valor;
	}

	public void setPISO(Integer valor) {
		this.PISO = valor;
	}

	public void setPORDEFECTO(String valor) {
		this.PORDEFECTO = valor;
	}

	public void setPUERTA(String valor) {
		this.PUERTA = valor;
	}

	public void setREFDATOCONT(TpoPK valor) {
		this.REFDATOCONT = valor;
	}

	public void setTELEFONO(String valor) {
		this.TELEFONO = valor;
	}

	public void setTIPOVIA(TrTipoVia valor) {
		this.TIPOVIA = valor;
	}

	public void setTLFMOVIL(String valor) {
		this.TLFMOVIL = valor;
	}

	public Integer getCODPOSTAL() {
		return CODPOSTAL;
	}

	public String getNOMBREVIA() {
		return NOMBREVIA;
	}
}
