package trewa.bd.trapi.trapiui.tpo;

import java.io.Serializable;
import trewa.bd.Campo;
import trewa.bd.tpo.TpoPK;

/**
 * Stand-in for the Trewa library: a plain bean with the members that this project uses.
 */
public class TrFase implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final Campo CAMPO_NOMBRE = new Campo("C_NOMBRE");
	public static final Campo CAMPO_REFSTMA = new Campo("STMA_X_STMA");
	private TrDefProcedimiento DEFPROC;
	private String DESCRIPCION;
	private String INFORMARBUS;
	private TrMetafase METAFASE;
	private String NOMBRE;
	private Integer ORDEN;
	private TpoPK REFFASE;
	private TrSistema STMA;
	private String TEXTOAUXILIAR;

	public TrDefProcedimiento getDEFPROC() {
		return DEFPROC;
	}

	public TrMetafase getMETAFASE() {
		return METAFASE;
	}

	public String getNOMBRE() {
		return NOMBRE;
	}

	public TpoPK getREFFASE() {
		return REFFASE;
	}

	public void setDEFPROC(TrDefProcedimiento valor) {
		this.DEFPROC = valor;
	}

	public void setDESCRIPCION(String valor) {
		this.DESCRIPCION = valor;
	}

	public void setINFORMARBUS(String valor) {
		this.INFORMARBUS = valor;
	}

	public void setMETAFASE(TrMetafase valor) {
		this.METAFASE = valor;
	}

	public void setNOMBRE(String valor) {
		this.NOMBRE = valor;
	}

	public void setORDEN(Integer valor) {
		this.ORDEN = valor;
	}

	public void setREFFASE(TpoPK valor) {
		this.REFFASE = valor;
	}

	public void setSTMA(TrSistema valor) {
		this.STMA = valor;
	}

	public void setTEXTOAUXILIAR(String valor) {
		this.TEXTOAUXILIAR = valor;
	}
}
