package es.pelvovio.cice.eco.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Clase con metodos de ayuda para manejar bytes
 * 
 */
public class Utils {
	
	private static Utils instance = null;
	
	private static synchronized void createInstance(){
		if(instance==null){
			instance = new Utils();
		}
	}
	
	public static Utils getInstance(){
		if(instance==null){
			createInstance();
		}
		return instance;
	}
	
	
	
	// devuelve los primeros length bytes del buffer
	public byte[] copyBytes(byte[] buffer, int length){
		// Pads with zeros when length is larger: a buffer of 3 bytes with length 5 gives those 3
		// plus two zeros. A negative length throws.
		return Arrays.copyOf(buffer, length);
	}
	
	// devuelve todos los bytes del stream
	public byte[] inputStreamToByte(InputStream is) throws IOException{
		// Reads up to the end but leaves the stream open; the caller closes it.
		return is.readAllBytes();
	}

}
