/*
 * Checked exception RSAKeyCipher throws for bad setup arguments, aliases or key state.
 */
package es.pelvovio.cice.eco.exception;

public class RSAKeyCipherException extends Exception {

	private static final long serialVersionUID = 1L;

	public RSAKeyCipherException() {
		super();
	}
	

	public RSAKeyCipherException(String msg){
		super(msg);
	}
	
}
