package es.pelvovio.cice.verifica.integracionhudson.general;

/**
 * Excepcion de VerificA general
 * 
 */

public class ServiceHudsonException extends Exception {
	/**
	 * Kept at 1L so that serialized instances stay compatible while the class layout is unchanged.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor de la clase
	 * 
	 */
	public ServiceHudsonException() {
		super();
	}

	/**
	 * Constructor de la clase
	 * 
	 */
	public ServiceHudsonException(String msg) {
		super(msg);
	}

	/**
	 * Constructor de la clase
	 * 
	 */
	public ServiceHudsonException(String msg, Throwable t) {
		super(msg, t);
	}

	/**
	 * Constructor de la clase
	 * 
	 */
	public ServiceHudsonException(Throwable t) {
		super(t);
	}

}
