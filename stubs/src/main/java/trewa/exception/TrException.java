package trewa.exception;

/**
 * Stand-in for the Trewa library: the engine's checked exception.
 */
public class TrException extends Exception {

	private static final long serialVersionUID = 1L;

	public TrException(String mensaje) {
		super(mensaje);
	}

	/** The engine's error of the code. */
	public TrException(int codigo) {
		super("Error " + codigo + " del motor de tramitación");
	}

	public TrException(Throwable causa) {
		super(causa.getMessage(), causa);
	}
}
