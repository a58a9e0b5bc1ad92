package trewa.bd.trapi.trapiutl;

import java.sql.SQLException;

import trewa.bd.Conexion;

/**
 * Stand-in for the Trewa library: the utilities API, on a connection taken from a JNDI DataSource.
 */
public class TrAPIUTL {

	private final Conexion conexion;
	private boolean autoCommit = true;

	TrAPIUTL(Conexion conexion) {
		this.conexion = conexion;
	}

	public void setAutoCommit(boolean autoCommit) throws SQLException {
		this.autoCommit = autoCommit;
		conexion.setAutoCommit(autoCommit);
	}

	public boolean getAutoCommit() {
		return autoCommit;
	}
}
