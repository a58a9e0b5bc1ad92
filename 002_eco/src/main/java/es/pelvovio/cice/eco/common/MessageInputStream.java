/*
 * Same role as MessageByteArray, but the file is kept as an InputStream with its own AES key and
 * the two encryption flags. The stream is stored as given and neither read nor closed here.
 */
package es.pelvovio.cice.eco.common;

import es.pelvovio.cice.eco.common.util.Constants;
import es.pelvovio.cice.eco.common.util.KeyGeneratorUtils;

import java.io.InputStream;
import java.security.NoSuchAlgorithmException;

/**
 * Mensaje con el archivo en un InputStream
 * 
 */
public class MessageInputStream implements Message {

	/**
	 * Held as passed; nothing here reads it.
	 */
	private InputStream file;
	/**
	 * False at first: the stream is taken as plain content.
	 */
	private boolean fileEncoded = false;
	private byte[] key;
	/**
	 * False at first: the key is made here unencrypted.
	 */
	private boolean keyEncoded = false;
	
	// el mensaje nace con una clave AES nueva
	public MessageInputStream(InputStream file) throws NoSuchAlgorithmException{
		this.file = file;
		// A fresh key per message, made as in MessageByteArray.
		this.key = KeyGeneratorUtils.getInstance().generateKey(Constants.AES_CIPHER_STRING);
	}
	
	public InputStream getFile() {
		return file;
	}

	public void setFile(InputStream file) {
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
