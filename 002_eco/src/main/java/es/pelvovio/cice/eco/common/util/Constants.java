package es.pelvovio.cice.eco.common.util;

/**
 * Clase con las constantes utilizadas en el paquete
 * 
 */
public class Constants {

	public final static String RSA_CIPHER_STRING = "RSA/ECB/PKCS1Padding"; 
	/**
	 * Algorithm name only; mode and padding are left to the provider's defaults.
	 */
	public final static String AES_CIPHER_STRING = "AES";
}
