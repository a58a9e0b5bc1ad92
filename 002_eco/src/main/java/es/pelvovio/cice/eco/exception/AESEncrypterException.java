/*
 * Checked exception AESEncrypter throws for a wrong fileEncoded state or missing key.
 */
package es.pelvovio.cice.eco.exception;

public class AESEncrypterException extends Exception {

	private static final long serialVersionUID = 1L;

	public AESEncrypterException() {
		super();
	}
	

	public AESEncrypterException(String msg){
		super(msg);
	}
	
}
