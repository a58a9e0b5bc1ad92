package trewa.bd.trapi.trapiutl;

import trewa.bd.Conexion;

/**
 * Stand-in for the Trewa library: creates the utilities API on a JNDI DataSource.
 */
public final class TrAPIUTLFactory {

	private TrAPIUTLFactory() {
	}

	/** The API on the DataSource bound under the name, or null when it can't connect. */
	public static TrAPIUTL crearAPIUTL(String nombreDataSource) {
		Conexion conexion = Conexion.desdeJndi(nombreDataSource, null, null);
		return conexion == null ? null : new TrAPIUTL(conexion);
	}
}
