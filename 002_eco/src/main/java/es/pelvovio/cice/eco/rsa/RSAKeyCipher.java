/*
 * Wraps and unwraps the symmetric key stored in a Message with two RSA layers, using keys held
 * under two aliases of one key store. encodeKey encrypts the key with the key of the alias named
 * first (public key for the public alias, private key for the private alias). It then encrypts
 * that result in pieces with the opposite kind of key from the other alias. decodeKey removes the
 * two layers in reverse order, so both calls must be given the same first alias. The keyEncoded
 * flag sets the order: encodeKey needs it false and decodeKey needs it true.
 */
package es.pelvovio.cice.eco.rsa;

import es.pelvovio.cice.eco.common.Message;
import es.pelvovio.cice.eco.common.util.Constants;
import es.pelvovio.cice.eco.common.util.KeyStoreUtils;
import es.pelvovio.cice.eco.common.util.Utils;
import es.pelvovio.cice.eco.exception.RSAKeyCipherException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RSAKeyCipher {
	
	protected static Logger log = LoggerFactory.getLogger(RSAKeyCipher.class);
	
	private RSAKeyCipher(){
		
	}
	
	/**
	 * Set by the constructor after getInstance has checked them, but the setters at the end
	 * replace them without repeating those checks.
	 */
	private KeyStore keyStore;
	private String publicCertificateAlias;
	private String privateCertificateAlias;
	private String publicCertificatePassword;
	private String privateCertificatePassword;
	
	/**
	 * Arguments come as public alias, public password, private alias, private password, which is
	 * not the order the fields are declared in.
	 */
	protected RSAKeyCipher(KeyStore keyStore, String publicCertificateAlias, String publicCertificatePassword, String privateCertificateAlias, String privateCertificatePassword){
		this.keyStore = keyStore;
		this.publicCertificateAlias = publicCertificateAlias;
		this.privateCertificateAlias = privateCertificateAlias;
		this.publicCertificatePassword = publicCertificatePassword;
		this.privateCertificatePassword = privateCertificatePassword;
	}
	
	/**
	 * Rejects a null key store and any null or empty alias or password, so later alias comparisons
	 * and password toCharArray calls meet non-null values. The two aliases may be equal; every
	 * alias test below then takes the public branch.
	 */
	public static RSAKeyCipher getInstance(KeyStore keyStore, String publicCertificateAlias, String publicCertificatePassword, String privateCertificateAlias, String privateCertificatePassword) throws RSAKeyCipherException{
		if(keyStore==null){
			throw new RSAKeyCipherException("Keystore cannot be null");
		}
		if(publicCertificateAlias == null || publicCertificateAlias.equals("")){
			throw new RSAKeyCipherException("Alias of certificate used to public key encryption cannot be null or empty");
		}
		if(publicCertificatePassword == null || publicCertificatePassword.equals("")){
			throw new RSAKeyCipherException("Password of certificate used to public key encryption cannot be null or empty");
		}
		if(privateCertificateAlias == null || privateCertificateAlias.equals("")){
			throw new RSAKeyCipherException("Alias of certificate used to private key encryption cannot be null or empty");
		}
		if(privateCertificatePassword == null || privateCertificatePassword.equals("")){
			throw new RSAKeyCipherException("Password of certificate used to private key encryption cannot be null or empty");
		}
		return new RSAKeyCipher(keyStore, publicCertificateAlias, publicCertificatePassword, privateCertificateAlias, privateCertificatePassword);
	}
	
	/**
	 * Preconditions are a non-null msg and alias, an alias equal to one of the two configured
	 * ones, a key present and keyEncoded false; each failure throws RSAKeyCipherException before
	 * the key store is touched.
	 */
	public Message encodeKey(Message msg, String firstEncryptionAlias) throws RSAKeyCipherException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, IOException{
		
		
		if(msg==null){
			throw new RSAKeyCipherException("Message cannot be null");
		}
		if(firstEncryptionAlias == null){
			throw new RSAKeyCipherException("Alias of first encryption cannot be null");
		}
		if(!(firstEncryptionAlias.equals(publicCertificateAlias) || firstEncryptionAlias.equals(privateCertificateAlias))){
			throw new RSAKeyCipherException("First encryption alias does not match with any certificate aliases");
		}
		if(msg.getKey() == null){
			throw new RSAKeyCipherException("Message SecretKey to encrypt is empty");
		}
		if(msg.isKeyEncoded()){
			throw new RSAKeyCipherException("Message key is already encrypted");
		}
		
		log.debug("Key length: "+msg.getKey().length);
        
		// Picks the password belonging to the first alias; the branch below then takes the public
		// key when that alias is the public one and the private key otherwise.
		String certAlias = firstEncryptionAlias;
		String certPass;
		if(firstEncryptionAlias.equals(publicCertificateAlias)){
			certPass = publicCertificatePassword;
		}else{
			certPass = privateCertificatePassword;
		}
		
		
		KeyPair encryptionKeyPair = KeyStoreUtils.getInstance().getKeyPair(keyStore, certAlias, certPass);
		
		//realizamos la primera encriptacion
		Key encryptionKey;
		if(firstEncryptionAlias.equals(publicCertificateAlias)){
			encryptionKey = encryptionKeyPair.getPublic();
			log.debug("Encoding with public key from certificate "+certAlias);
		}else{
			encryptionKey  = encryptionKeyPair.getPrivate();
			log.debug("Encoding with private key from certificate "+certAlias);
		}
		
		// The first layer is one doFinal over the whole key, so the key must be shorter than the
		// RSA block minus the 11 bytes PKCS#1 padding needs; a 16-byte AES key fits, and the
		// output is exactly one block, e.g. 128 bytes for a 1024-bit key.
		Cipher cipher = Cipher.getInstance(Constants.RSA_CIPHER_STRING);      
        cipher.init(Cipher.ENCRYPT_MODE, encryptionKey);
        
        byte[] encodedKey = cipher.doFinal(msg.getKey());
        
        log.debug("Encoded key length: "+encodedKey.length);
       
        log.info("First Key encryption finished");
        
        //realizamos la segunda encriptacion
        if(firstEncryptionAlias.equals(publicCertificateAlias)){
			// The second layer uses the other alias with the opposite kind of key: public-first
			// ends with the private alias's private key, private-first with the public alias's
			// public key.
			certAlias = privateCertificateAlias;
			certPass = privateCertificatePassword;
		}else{
			certAlias = publicCertificateAlias;
			certPass = publicCertificatePassword;
		}
        
        encryptionKeyPair = KeyStoreUtils.getInstance().getKeyPair(keyStore, certAlias, certPass);
		
		//realizamos la segunda encriptacion
		if(firstEncryptionAlias.equals(publicCertificateAlias)){
			encryptionKey = encryptionKeyPair.getPrivate();
			log.debug("Encoding with private key from certificate "+certAlias);
		}else{
			encryptionKey  = encryptionKeyPair.getPublic();
			log.debug("Encoding with public key from certificate "+certAlias);
		}
        
        // Re-initialising reuses the same Cipher object with the new key; the first layer's output
        // is already held in encodedKey.
        cipher.init(Cipher.ENCRYPT_MODE, encryptionKey);
        
        
        
        // One full RSA block is too large to encrypt again in one PKCS#1 operation, so it is fed
        // in pieces of at most 100 bytes, each its own doFinal giving one full block. With
        // 1024-bit keys, 128 bytes split into 100 and 28 and produce two 128-byte blocks, 256
        // bytes in total.
        byte[] buffer = new byte[100];
        ByteArrayInputStream bais = new ByteArrayInputStream(encodedKey);
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		int buffLength;
		while( (buffLength = bais.read(buffer)) != -1){
			
			// buffLength can be below 100 in the last round, which is why it is passed along with
			// buffer.
			byte[] encKey = Utils.getInstance().copyBytes(buffer, buffLength);
			encKey = cipher.doFinal(encKey);
			
			baos.write(encKey);
			
		}
		
		if(baos!=null){
			bais.close();
		}
		if(baos!=null){
			bais.close();
		}
        
        
        encodedKey = baos.toByteArray();
        
        log.debug("Encoded key length: "+encodedKey.length);
        
        // The message is changed only here, after both layers succeeded, so any exception above
        // leaves the plain key and keyEncoded false in place.
        msg.setKey(encodedKey);
		msg.setKeyEncoded(true);
		
		log.info("Second Key encryption finished");
		
		return msg;
	}
	

	/**
	 * firstEncodingAlias must be the alias given to encodeKey; each layer is removed with the
	 * counterpart of the key that added it. The checks match encodeKey except that keyEncoded must
	 * be true.
	 */
	public Message decodeKey(Message msg, String firstEncodingAlias) throws RSAKeyCipherException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, IOException{
		//comprobar si la clave esta cifrada o no
		
		
		if(msg==null){
			throw new RSAKeyCipherException("Message cannot be null");
		}
		if(firstEncodingAlias == null){
			throw new RSAKeyCipherException("Alias of first encryption cannot be null");
		}
		if(!(firstEncodingAlias.equals(publicCertificateAlias) || firstEncodingAlias.equals(privateCertificateAlias))){
			throw new RSAKeyCipherException("First encryption alias does not match with any ciphers aliases");
		}
		if(msg.getKey()== null){
			throw new RSAKeyCipherException("Message SecretKey to encrypt is empty");
		}
		if(!msg.isKeyEncoded()){
			throw new RSAKeyCipherException("Message key is not encrypted");
		}
		
		log.info("Starting first decoding process...");
		
		String certAlias;
		String certPass;
		// The outer layer came from the alias not used first, so its counterpart comes from that
		// same alias: for public-first, the private alias's public key; for private-first, the
		// public alias's private key.
		if(firstEncodingAlias.equals(publicCertificateAlias)){
			certAlias = privateCertificateAlias;
			certPass = privateCertificatePassword;
		}else{
			certAlias = publicCertificateAlias;
			certPass = publicCertificatePassword;
		}
		
		// Across both steps, decodeKey always needs the private key stored under the public alias,
		// while encodeKey always needs the one under the private alias.
		KeyPair encryptionKeyPair = KeyStoreUtils.getInstance().getKeyPair(keyStore, certAlias, certPass);
		
		//realizamos la primera desencriptacion
		Key decodingKey;
		if(firstEncodingAlias.equals(publicCertificateAlias)){
			decodingKey = encryptionKeyPair.getPublic();
			log.debug("Decoding with public key from certificate "+certAlias);
		}else{
			decodingKey = encryptionKeyPair.getPrivate();
			log.debug("Decoding with private key from certificate "+certAlias);
		}
		
		
		Cipher cipher = Cipher.getInstance(Constants.RSA_CIPHER_STRING);      
        cipher.init(Cipher.DECRYPT_MODE, decodingKey);
        
        
        
		
		// Each piece must be one whole RSA block, which holds when the blocks are 128 bytes; e.g.
		// a 256-byte wrapped key gives two pieces that decrypt to 100 and 28 bytes, 128 bytes in
		// all.
		byte[] buffer = new byte[128];
		ByteArrayInputStream bais = new ByteArrayInputStream(msg.getKey());
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		
		int buffLength;
		while( (buffLength = bais.read(buffer)) != -1){
			
			byte[] decKey = Utils.getInstance().copyBytes(buffer, buffLength);
			
			decKey = cipher.doFinal(decKey);
			
			
			baos.write(decKey);
			
		}
		
       
        // The joined pieces form the inner layer, a single RSA block that the second step decrypts
        // in one doFinal.
        byte[] decodedKey = baos.toByteArray();
		
		
		if(baos!=null){
			bais.close();
		}
		if(baos!=null){
			bais.close();
		}
        
        log.debug("Decoded key length: "+decodedKey.length);
       
        log.info("First Key decoding process finished");
        
        
        log.info("Starting second decoding process...");
        
        // The inner layer came from the first alias, so its counterpart also comes from that
        // alias: the private key for public-first, the public key for private-first.
        certAlias = firstEncodingAlias;
		if(firstEncodingAlias.equals(publicCertificateAlias)){
			certPass = publicCertificatePassword;
		}else{
			certPass = privateCertificatePassword;
		}
		
		encryptionKeyPair = KeyStoreUtils.getInstance().getKeyPair(keyStore, certAlias, certPass);
		
		//realizamos la segunda desencriptacion
		if(firstEncodingAlias.equals(publicCertificateAlias)){
			decodingKey = encryptionKeyPair.getPrivate();
			log.debug("Decoding with private key from certificate "+certAlias);
		}else{
			decodingKey = encryptionKeyPair.getPublic();
			log.debug("Decoding with public key from certificate "+certAlias);
		}
		
		
		cipher.init(Cipher.DECRYPT_MODE, decodingKey);
        
        
        decodedKey = cipher.doFinal(decodedKey);
        
        log.debug("Decoded key length: "+decodedKey.length);
        
        // Only after both decryptions succeed is the message updated, so a failure leaves the
        // wrapped key and keyEncoded true; the restored bytes are what AESEncrypter.decode then
        // uses.
        msg.setKey(decodedKey);
		msg.setKeyEncoded(false);
		
		log.info("Second Key decoding process finished");
		
		return msg;
	}
	
	
	
	
	
	/**
	 * @return the keyStore
	 */
	public KeyStore getKeyStore() {
		return keyStore;
	}
	/**
	 * @param keyStore the keyStore to set
	 */
	public void setKeyStore(KeyStore keyStore) {
		this.keyStore = keyStore;
	}
	/**
	 * @return the publicCertificateAlias
	 */
	public String getPublicCertificateAlias() {
		return publicCertificateAlias;
	}
	/**
	 * @param publicCertificateAlias the publicCertificateAlias to set
	 */
	public void setPublicCertificateAlias(String publicCertificateAlias) {
		this.publicCertificateAlias = publicCertificateAlias;
	}
	/**
	 * @return the privateCertificateAlias
	 */
	public String getPrivateCertificateAlias() {
		return privateCertificateAlias;
	}
	/**
	 * @param privateCertificateAlias the privateCertificateAlias to set
	 */
	public void setPrivateCertificateAlias(String privateCertificateAlias) {
		this.privateCertificateAlias = privateCertificateAlias;
	}
	/**
	 * @return the publicCertificatePassword
	 */
	public String getPublicCertificatePassword() {
		return publicCertificatePassword;
	}
	/**
	 * @param publicCertificatePassword the publicCertificatePassword to set
	 */
	public void setPublicCertificatePassword(String publicCertificatePassword) {
		this.publicCertificatePassword = publicCertificatePassword;
	}
	/**
	 * @return the privateCertificatePassword
	 */
	public String getPrivateCertificatePassword() {
		return privateCertificatePassword;
	}
	/**
	 * @param privateCertificatePassword the privateCertificatePassword to set
	 */
	public void setPrivateCertificatePassword(String privateCertificatePassword) {
		this.privateCertificatePassword = privateCertificatePassword;
	}
	
}
