package es.pelvovio.cice.eco.common;

/**
 * Interfaz para las clases mensaje
 * 
 */
public interface Message {

	// atributos del archivo y de su clave secreta
	boolean fileEncoded = false;
	/**
	 * Interface fields are implicitly public static final, so these are constants, not per-message
	 * state; implementations keep their own.
	 */
	byte[] key = null;
	
	// indica si la clave secreta esta cifrada
	boolean keyEncoded = false;
	
	/**
	 * @return the fileEncoded
	 */
	public boolean isFileEncoded() ;

	/**
	 * @param fileEncoded the fileEncoded to set
	 */
	public void setFileEncoded(boolean fileEncoded);

	/**
	 * @return the key
	 */
	public byte[] getKey();

	/**
	 * @param key the key to set
	 */
	public void setKey(byte[] key);

	/**
	 * @return the keyEncoded
	 */
	public boolean isKeyEncoded();

	/**
	 * @param keyEncoded the keyEncoded to set
	 */
	public void setKeyEncoded(boolean keyEncoded);
}
