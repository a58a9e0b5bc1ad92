/*
 * Checked exception for this component; each constructor only forwards an optional message and
 * cause to Exception.
 */
package es.pelvovio.cice.cmi.pct.componentes.trewa.exception;

public class TrewaException extends Exception {

	private static final long serialVersionUID = 1561048190969025262L;
	
	public TrewaException() {
	}

	public TrewaException(String mensaje) {
		super(mensaje);
	}

	public TrewaException(String mensaje, Throwable causa) {
		super(mensaje, causa);
	}

	public TrewaException(Throwable causa) {
		super(causa);
	}
}
