package trewa.bd.trapi.trapiadm;

import trewa.bd.Conexion;

/**
 * Stand-in for the Trewa library: creates the administration API on a JNDI DataSource.
 */
public final class TrAPIADMFactory {

	private TrAPIADMFactory() {
	}

	/** The API on the DataSource bound under the name, or null when it can't connect. */
	public static TrAPIADM crearAPIADM(String nombreDataSource) {
		Conexion conexion = Conexion.desdeJndi(nombreDataSource, null, null);
		return conexion == null ? null : new TrAPIADM(conexion);
	}
}
