package trewa.bd.trapi.trapiui.tpo;

import java.io.Serializable;
import trewa.bd.tpo.TpoPK;

/**
 * Stand-in for the Trewa library: a plain bean with the members that this project uses.
 */
public class TrFirma implements Serializable {

	private static final long serialVersionUID = 1L;

	private byte[] FIRMA;
	private String FORMATO;
	private String NOMBREFICHERO;
	private String NOMBREUSUDIGI;
	private TpoPK REFFIRMA;
	private String USUARIO;

	public void setFIRMA(byte[] valor) {
		this.FIRMA = valor;
	}

	public void setFORMATO(String valor) {
		this.FORMATO = valor;
	}

	public void setNOMBREFICHERO(String valor) {
		this.NOMBREFICHERO = valor;
	}

	public void setNOMBREUSUDIGI(String valor) {
		this.NOMBREUSUDIGI = valor;
	}

	public void setREFFIRMA(TpoPK valor) {
		this.REFFIRMA = valor;
	}

	public void setUSUARIO(String valor) {
		this.USUARIO = valor;
	}

	public byte[] getFIRMA() {
		return FIRMA;
	}

	public String getNOMBREFICHERO() {
		return NOMBREFICHERO;
	}
}
