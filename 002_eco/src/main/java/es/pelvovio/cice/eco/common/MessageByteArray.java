/*
 * Holds a file as a byte array together with the AES key made for it, and two flags for whether
 * the file and the key are encrypted. The flags start false and change only through their setters.
 * TestErrors shows AESEncrypter and RSAKeyCipher reading these flags and the key to decide whether
 * they refuse a call.
 */
package es.pelvovio.cice.eco.common;

import es.pelvovio.cice.eco.common.util.Constants;
import es.pelvovio.cice.eco.common.util.KeyGeneratorUtils;

import java.security.NoSuchAlgorithmException;

/**
 * Mensaje con el archivo en un array de bytes
 * 
 */
public class MessageByteArray implements Message {

	private byte[] file;
	/**
	 * False at first: a new message holds plain content.
	 */
	private boolean fileEncoded = false;
	private byte[] key;
	/**
	 * False at first: the key is created here unencrypted.
	 */
	private boolean keyEncoded = false;
	
	// el mensaje nace con una clave AES nueva
	public MessageByteArray(byte[] file) throws NoSuchAlgorithmException{
		this.file = file;
		// A fresh key per message; throws NoSuchAlgorithmException if the algorithm named by the
		// constant is not available.
		this.key = KeyGeneratorUtils.getInstance().generateKey(Constants.AES_CIPHER_STRING);
	}
	
	public byte[] getFile() {
		return file;
	}

	public void setFile(byte[] file) {
		this.file = file;
	}

	public boolean isFileEncoded() {
		return fileEncoded;
	}

	public void setFileEncoded(boolean fileEncoded) {
		this.fileEncoded = fileEncoded;
	}

	public byte[] getKey() {
		return key;
	}

	public void setKey(byte[] key) {
		this.key = key;
	}

	public boolean isKeyEncoded() {
		return keyEncoded;
	}

	public void setKeyEncoded(boolean keyEncoded) {
		this.keyEncoded = keyEncoded;
	}
}
