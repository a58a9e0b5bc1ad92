/*
 * Lazily created singleton that produces random symmetric keys as raw bytes. getInstance calls the
 * synchronized createInstance while the field is null, and that method checks again under the
 * lock, so only one instance is ever constructed.
 */
package es.pelvovio.cice.eco.common.util;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Clase con metodos para generar claves
 * 
 */
public class KeyGeneratorUtils {
	
	private static KeyGeneratorUtils instance = null;
	
	private static synchronized void createInstance(){
		if(instance==null){
			instance = new KeyGeneratorUtils();
		}
	}
	
	public static KeyGeneratorUtils getInstance(){
		if(instance==null){
			createInstance();
		}
		return instance;
	}
	
	
	
	// genera una clave simetrica de 128 bits para el algoritmo indicado
	public byte[] generateKey(String algorithm) throws NoSuchAlgorithmException{
		KeyGenerator keygen = KeyGenerator.getInstance(algorithm); 
		SecureRandom random = new SecureRandom(); 
        // The key size is fixed at 128 bits, so "AES" yields 16 bytes; an algorithm that rejects
        // that size makes init throw InvalidParameterException, and an unknown name already fails
        // above with NoSuchAlgorithmException.
        keygen.init(128, random); 
        SecretKey secretKey = keygen.generateKey(); 
        
		return secretKey.getEncoded();
		 
	}

}
