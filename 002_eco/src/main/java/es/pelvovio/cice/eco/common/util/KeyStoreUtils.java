/*
 * Loads a key store from a file and pulls a public and private key pair from it by alias. It is a
 * lazily created singleton with no state besides the logger, and RSAKeyCipher calls getKeyPair
 * through it on every key operation. getKeyStore returns a loaded KeyStore; lookups on one that
 * was never loaded throw KeyStoreException.
 */
package es.pelvovio.cice.eco.common.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyStoreUtils {

	protected static Logger log = LoggerFactory.getLogger(KeyStoreUtils.class);
	
	private static KeyStoreUtils instance;
	
	private synchronized static void createInstance(){
		if(instance==null){
			instance = new KeyStoreUtils();
		}
	}
	
	public static KeyStoreUtils getInstance(){
		if(instance==null){
			createInstance();
		}
		return instance;
	}
	
	
	
	public KeyStore getKeyStore(String keyStorePath, String keyStorePassword, String keystoreType) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		log.info("Obtaining keystore");
		
		KeyStore ks = null;
		
		// A null or empty type falls back to KeyStore.getDefaultType(), so "" selects the platform
		// default.
		if(keystoreType !=null && !keystoreType .equals("")){
			ks = KeyStore.getInstance(keystoreType);
		}else{
			ks	= KeyStore.getInstance(KeyStore.getDefaultType());
		}
		
		FileInputStream fis = new FileInputStream(keyStorePath);
		// load checks the data against the password; a wrong password or a corrupt file throws
		// IOException here.
		ks.load(fis, keyStorePassword.toCharArray());
		fis.close();
		
		log.info("Keystore obtained");
		
		return ks;
	}

	
	/**
	 * The private key is cast from whatever getKey returns; for an entry that holds only a
	 * certificate getKey returns null, so the pair then has a null private key but still a usable
	 * public key, which is enough for RSAKeyCipher steps that only call getPublic().
	 */
	public KeyPair getKeyPair(KeyStore ks, String certificateAlias, String certificatePassword) throws KeyStoreException,
			NoSuchAlgorithmException, UnrecoverableKeyException {
		log.info("Getting keypair from certificate with alias "+certificateAlias);
		Key key = ks.getKey(certificateAlias, certificatePassword.toCharArray());
		// getCertificate returns null for an unknown alias, and the next line then throws
		// NullPointerException.
		Certificate cert = ks.getCertificate(certificateAlias);

		PublicKey publicKey = cert.getPublicKey();

		log.info("Obtained private and public keys");
		return new KeyPair(publicKey, (PrivateKey) key);

	}
	
	

}
