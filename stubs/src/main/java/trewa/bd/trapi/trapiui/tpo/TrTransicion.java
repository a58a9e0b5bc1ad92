package trewa.bd.trapi.trapiui.tpo;

import java.io.Serializable;
import trewa.bd.Campo;
import trewa.bd.tpo.TpoPK;

/**
 * Stand-in for the Trewa library: a plain bean with the members that this project uses.
 */
public class TrTransicion implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final Campo CAMPO_ETIQUETA = new Campo("T_ETIQUETA");
	private String DESCFECHA;
	private String DESCRIPCION;
	private String ETIQUETA;
	private String ETIQUETALARGA;
	private TrFase FASEFIN;
	private String INFORMARBUS;
	private Integer ORDEN;
	private TrPlazo PLAZO;
	private TpoPK REFFASEINI;
	private TpoPK REFTRANSICION;
	private TpoPK REFTRANSICIONPADRE;
	private String TIPO;
	private TrTipoActo TIPOACTO;

	public TrFase getFASEFIN() {
		return FASEFIN;
	}

	public TrPlazo getPLAZO() {
		return PLAZO;
	}

	public TpoPK getREFTRANSICION() {
		return REFTRANSICION;
	}

	public void setDESCFECHA(String valor) {
		this.DESCFECHA = valor;
	}

	public void setDESCRIPCION(String valor) {
		this.DESCRIPCION = valor;
	}

	public void setETIQUETA(String valor) {
		this.ETIQUETA = valor;
	}

	public void setETIQUETALARGA(String valor) {
		this.ETIQUETALARGA = valor;
	}

	public void setFASEFIN(TrFase valor) {
		this.FASEFIN = valor;
	}

	public void setINFORMARBUS(String valor) {
		this.INFORMARBUS = valor;
	}

	public void setORDEN(Integer valor) {
		this.ORDEN = valor;
	}

	public void setPLAZO(TrPlazo valor) {
		this.PLAZO = valor;
	}

	public void setREFFASEINI(TpoPK valor) {
		this.REFFASEINI = valor;
	}

	public void setREFTRANSICION(TpoPK valor) {
		this.REFTRANSICION = valor;
	}

	public void setREFTRANSICIONPADRE(TpoPK valor) {
		this.REFTRANSICIONPADRE = valor;
	}

	public void setTIPO(String valor) {
		this.TIPO = valor;
	}

	public void setTIPOACTO(TrTipoActo valor) {
		this.TIPOACTO = valor;
	}
}
