package pfirma.ws;

import java.io.Serializable;

/**
 * Stand-in for the Trewa library: a plain bean with the members that this project uses.
 */
public class EntregaWS implements Serializable {

	private static final long serialVersionUID = 1L;

	private String CTRANSACTIONID;
	private String DESTCDNI;
	private String DOCCHASH;

	public String getCTRANSACTIONID() {
		return CTRANSACTIONID;
	}

	public String getDESTCDNI() {
		return DESTCDNI;
	}

	public String getDOCCHASH() {
		return DOCCHASH;
	}

	public void setCTRANSACTIONID(String valor) {
		this.CTRANSACTIONID = valor;
	}

	public void setDESTCDNI(String valor) {
		this.DESTCDNI = valor;
	}

	public void setDOCCHASH(String valor) {
		this.DOCCHASH = valor;
	}
}
