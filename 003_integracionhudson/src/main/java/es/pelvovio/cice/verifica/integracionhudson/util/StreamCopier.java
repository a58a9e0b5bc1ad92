package es.pelvovio.cice.verifica.integracionhudson.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copia un stream en otro.
 */
public class StreamCopier {

	/**
	 * Copies every byte of entrada to salida; neither stream is closed.
	 */
	public static void copy(InputStream entrada, OutputStream salida) throws IOException {
		// Reads until entrada reaches end of stream and blocks until then; needs Java 9 or later.
		entrada.transferTo(salida);
	}
}
