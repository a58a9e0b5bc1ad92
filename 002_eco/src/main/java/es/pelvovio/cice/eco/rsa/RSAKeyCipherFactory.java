/*
 * Creates RSAKeyCipher objects through RSAKeyCipher.getInstance, so its non-null, non-empty checks
 * apply and any RSAKeyCipherException reaches the caller unchanged.
 */
package es.pelvovio.cice.eco.rsa;

import es.pelvovio.cice.eco.exception.RSAKeyCipherException;

import java.security.KeyStore;

public class RSAKeyCipherFactory {

	public RSAKeyCipher createRSAKeyCipher(KeyStore keyStore,String publicCertificateAlias, String publicCertificatePassword, String privateCertificateAlias, String privateCertificatePassword) throws RSAKeyCipherException{
		
		return RSAKeyCipher.getInstance(keyStore, publicCertificateAlias, publicCertificatePassword, privateCertificateAlias, privateCertificatePassword);
	}
	
}
