package trewa.bd.trapi.trapiui.tpo;

import java.io.Serializable;
import trewa.bd.Campo;
import trewa.bd.tpo.TpoPK;

/**
 * Stand-in for the Trewa library: a plain bean with the members that this project uses.
 */
public class TrParrafo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String ALINEACION;
	public static final Campo CAMPO_ORDEN = new Campo("N_ORDEN");
	private String EDITABLE;
	private String ESTILO;
	private String ESTILOETIQ;
	private String ETIQUETA;
	private String FORMATO;
	private byte[] IMAGEN;
	private String NOMBREFICHERO;
	private long ORDEN;
	private String PARRAFO;
	private TpoPK REFPARRDOC;
	private TrTipoParrafo TIPOPARRAFO;

	public String getALINEACION() {
		return ALINEACION;
	}

	public String getEDITABLE() {
		return EDITABLE;
	}

	public String getESTILO() {
		return ESTILO;
	}

	public String getESTILOETIQ() {
		return ESTILOETIQ;
	}

	public String getETIQUETA() {
		return ETIQUETA;
	}

	public String getFORMATO() {
		return FORMATO;
	}

	public byte[] getIMAGEN() {
		return IMAGEN;
	}

	public String getNOMBREFICHERO() {
		return NOMBREFICHERO;
	}

	public long getORDEN() {
		return ORDEN;
	}

	public String getPARRAFO() {
		return PARRAFO;
	}

	public TpoPK getREFPARRDOC() {
		return REFPARRDOC;
	}

	public TrTipoParrafo getTIPOPARRAFO() {
		return TIPOPARRAFO;
	}

	public void setALINEACION(String valor) {
		this.ALINEACION = valor;
	}

	public void setEDITABLE(String valor) {
		this.EDITABLE = valor;
	}

	public void setESTILO(String valor) {
		this.ESTILO = valor;
	}

	public void setESTILOETIQ(String valor) {
		this.ESTILOETIQ = valor;
	}

	public void setETIQUETA(String valor) {
		this.ETIQUETA = valor;
	}

	public void setFORMATO(String valor) {
		this.FORMATO = valor;
	}

	public void setIMAGEN(byte[] valor) {
		this.IMAGEN = valor;
	}

	public void setNOMBREFICHERO(String valor) {
		this.NOMBREFICHERO = valor;
	}

	public void setORDEN(long valor) {
		this.ORDEN = valor;
	}

	public void setPARRAFO(String valor) {
		this.PARRAFO = valor;
	}

	public void setREFPARRDOC(TpoPK valor) {
		this.REFPARRDOC = valor;
	}

	public void setTIPOPARRAFO(TrTipoParrafo valor) {
		this.TIPOPARRAFO = valor;
	}
}
