/*
 * Hands out a new AESEncrypter per call through AESEncrypter.getInstance.
 */
package es.pelvovio.cice.eco.aes;

public class AESEncrypterFactory {

	public AESEncrypter createAESEncrypter(){
		
		return AESEncrypter.getInstance();
	}
	
}
