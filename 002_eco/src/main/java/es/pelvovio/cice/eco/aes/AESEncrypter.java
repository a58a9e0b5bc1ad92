/*
 * Encrypts and decrypts the file held in a message with AES, using the raw key bytes already
 * stored in that message. Each encode and decode method first checks the message's fileEncoded
 * flag and key. It then builds a SecretKeySpec and a Cipher for the plain "AES" transformation, so
 * the provider's default mode and padding apply, replaces the file with the result and flips the
 * flag. Byte array messages go through one doFinal call, while stream messages are read through a
 * CipherInputStream into memory and handed back as a ByteArrayInputStream. The message passed in
 * is changed in place and also returned.
 */
package es.pelvovio.cice.eco.aes;

import es.pelvovio.cice.eco.common.Message;
import es.pelvovio.cice.eco.common.MessageByteArray;
import es.pelvovio.cice.eco.common.MessageInputStream;
import es.pelvovio.cice.eco.common.util.Constants;
import es.pelvovio.cice.eco.exception.AESEncrypterException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AESEncrypter {
	
	protected static Logger log = LoggerFactory.getLogger(AESEncrypter.class);
	
	protected AESEncrypter() {
		
	}
	
	/**
	 * No state is kept per instance, so every call simply builds a new one.
	 */
	public static AESEncrypter getInstance(){
		return new AESEncrypter();
	}
	
	
	
	/**
	 * Needs fileEncoded false and a non-empty key whose length AES accepts (16, 24 or 32 bytes),
	 * otherwise init throws InvalidKeyException; a key from KeyGeneratorUtils.generateKey("AES")
	 * is 16 bytes and passes.
	 */
	public Message encode(MessageByteArray msg) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, AESEncrypterException{
		
		// The flag is set only after encryption succeeds below, so a call that throws leaves it
		// false and the file untouched.
		if(msg.isFileEncoded()){
			throw new AESEncrypterException("File is also encrypted");
		}
		
		if(msg.getKey()==null || msg.getKey().length==0){
			throw new AESEncrypterException("Key cannot be null or empty");
		}
		
		log.info("Generating AES key");
		SecretKey sKey = new SecretKeySpec(msg.getKey(), Constants.AES_CIPHER_STRING);
		
		Cipher AESCipher = Cipher.getInstance(Constants.AES_CIPHER_STRING);
		
        AESCipher.init(Cipher.ENCRYPT_MODE, sKey);
        
        // The whole file is encrypted in one doFinal call, so it has to fit in memory as a single
        // array.
        msg.setFile(AESCipher.doFinal(msg.getFile()));
        
        log.info("File encoded");
        
        // Stores back the same key bytes from the spec, so the message still carries the plain AES
        // key, which RSAKeyCipher.encodeKey requires before it will wrap it.
        msg.setKey(sKey.getEncoded());
		msg.setFileEncoded(true);
        
		return msg;
		
	}
	
	
	/**
	 * Same checks as the byte array version; the source stream is read to its end and the whole
	 * ciphertext is held in memory before the message gets its new stream.
	 */
	public Message encode(MessageInputStream msg) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, AESEncrypterException, IOException{
		
		if(msg.isFileEncoded()){
			throw new AESEncrypterException("File is also encrypted");
		}
		
		if(msg.getKey()==null || msg.getKey().length==0){
			throw new AESEncrypterException("Key cannot be null or empty");
		}
		
		log.info("Generating AES key");
		SecretKey sKey = new SecretKeySpec(msg.getKey(), Constants.AES_CIPHER_STRING);
		
		Cipher AESCipherAux = Cipher.getInstance(Constants.AES_CIPHER_STRING);
		
        AESCipherAux.init(Cipher.ENCRYPT_MODE, sKey);
        
        // Nothing is encrypted until the loop below reads from this stream; encryption happens as
        // the bytes are pulled through it.
        CipherInputStream AESCipher = new CipherInputStream(msg.getFile(), AESCipherAux);
        log.info("AESCipher.available(): "+AESCipher.available());
        
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        // A read can return fewer than 1024 bytes, so only leidos bytes are written each round,
        // and -1 ends the loop.
        int leidos = AESCipher.read(buffer);
        while(leidos!=-1){
        	bos.write(buffer, 0, leidos);
        	leidos = AESCipher.read(buffer);
        }
        
        // The original stream is swapped for one over the ciphertext bytes, so later readers start
        // at position 0.
        ByteArrayInputStream bais = new ByteArrayInputStream(bos.toByteArray());
        
        msg.setFile(bais);
        msg.setFileEncoded(true);
        log.info("File encoded: "+bais.available());
        
		bos.close();
        
		return msg;
		
	}
	
	
	
    /**
     * Only a null key is rejected here; an empty array gets past this check and makes the
     * SecretKeySpec constructor throw IllegalArgumentException.
     */
    public Message decode(MessageByteArray msg) throws AESEncrypterException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException{
		
		if(!msg.isFileEncoded()){
			throw new AESEncrypterException("File is not encrypted");
		}
		
		if(msg.getKey()==null ){
			throw new AESEncrypterException("Secret key was not stored");
		}
		
		Cipher AESCipher = Cipher.getInstance(Constants.AES_CIPHER_STRING);
		
		log.debug("Key length: "+msg.getKey().length);
		
		SecretKey secretKey = new SecretKeySpec(msg.getKey(), Constants.AES_CIPHER_STRING);
		
		
		AESCipher.init(Cipher.DECRYPT_MODE, secretKey);
		
		msg.setFile(AESCipher.doFinal(msg.getFile()));
		msg.setFileEncoded(false);
		
		return msg;
		
	}
	
    
    /**
     * Mirrors the stream encode: the ciphertext is decrypted while being read into memory, then
     * the message gets a ByteArrayInputStream over the plain bytes and fileEncoded false.
     */
    public Message decode(MessageInputStream msg) throws AESEncrypterException, NoSuchAlgorithmException, NoSuchPaddingException, IOException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException{
		
		if(!msg.isFileEncoded()){
			throw new AESEncrypterException("File is not encrypted");
		}
		
		if(msg.getKey()==null ){
			throw new AESEncrypterException("Secret key was not stored");
		}
		
		Cipher AESCipherAux = Cipher.getInstance(Constants.AES_CIPHER_STRING);
		
		log.info("Key length: "+msg.getKey().length);
		
		SecretKey secretKey = new SecretKeySpec(msg.getKey(), Constants.AES_CIPHER_STRING);
		
		
		AESCipherAux.init(Cipher.DECRYPT_MODE, secretKey);
		
		CipherInputStream AESCipher = new CipherInputStream(msg.getFile(), AESCipherAux);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int leidos = AESCipher.read(buffer);
        while(leidos!=-1){
        	bos.write(buffer, 0, leidos);
        	leidos = AESCipher.read(buffer);
        }
        
        ByteArrayInputStream bais = new ByteArrayInputStream(bos.toByteArray());
        msg.setFile(bais);
        
        log.info("File Avalible: "+bais.available());
		msg.setFileEncoded(false);
		
		log.info("File decoded");
		
		bos.close();
		
		return msg;
		
	}
	
	
	

}
