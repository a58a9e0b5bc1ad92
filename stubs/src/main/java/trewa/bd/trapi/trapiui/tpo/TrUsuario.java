package trewa.bd.trapi.trapiui.tpo;

import java.io.Serializable;
import java.sql.Timestamp;
import trewa.bd.Campo;

/**
 * Stand-in for the Trewa library: a plain bean with the members that this project uses.
 */
public class TrUsuario implements Serializable {

	private static final long serialVersionUID = 1L;

	private String ANAGRAMAFISCAL;
	private String APELLIDO1;
	private String APELLIDO2;
	public static final Campo CAMPO_CODUSUARIO = new Campo("C_USUARIO");
	private String CLAVE;
	private String CODUSUARIO;
	private String EMAIL;
	private Timestamp FECHAALTA;
	private Timestamp FECHABAJA;
	private TrFirma FIRMA;
	private String IDENTIFICADOR;
	private String NOMBRE;
	private String SEXO;
	private String TIPOIDENT;

	public String getAPELLIDO1() {
		return APELLIDO1;
	}

	public String getAPELLIDO2() {
		return APELLIDO2;
	}

	public String getCODUSUARIO() {
		return CODUSUARIO;
	}

	public String getNOMBRE() {
		return NOMBRE;
	}

	public void setANAGRAMAFISCAL(String valor) {
		this.ANAGRAMAFISCAL = valor;
	}

	public void setAPELLIDO1(String valor) {
		this.APELLIDO1 = valor;
	}

	public void setAPELLIDO2(String valor) {
		this.APELLIDO2 = valor;
	}

	public void setCLAVE(String valor) {
		this.CLAVE = valor;
	}

	public void setCODUSUARIO(String valor) {
		this.CODUSUARIO = valor;
	}

	public void setEMAIL(String valor) {
		this.EMAIL = valor;
	}

	public void setFECHAALTA(Timestamp valor) {
		this.FECHAALTA = valor;
	}

	public void setFECHABAJA(Timestamp valor) {
		this.FECHABAJA = valor;
	}

	public void setFIRMA(TrFirma valor) {
		this.FIRMA = valor;
	}

	public void setIDENTIFICADOR(String valor) {
		this.IDENTIFICADOR = valor;
	}

	public void setNOMBRE(String valor) {
		this.NOMBRE = valor;
	}

	public void setSEXO(String valor) {
		this.SEXO = valor;
	}

	public void setTIPOIDENT(String valor) {
		this.TIPOIDENT = valor;
	}
}
