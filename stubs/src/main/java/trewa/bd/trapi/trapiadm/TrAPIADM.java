package trewa.bd.trapi.trapiadm;

import java.sql.SQLException;

import trewa.bd.Conexion;
import trewa.exception.TrException;

/**
 * Stand-in for the Trewa library: the administration API, on a connection taken from a JNDI
 * DataSource, with the session operations that this project calls.
 */
public class TrAPIADM {

	private final Conexion conexion;
	private boolean conexionFija;
	private boolean autoCommit = true;
	private String usuario;

	TrAPIADM(Conexion conexion) {
		this.conexion = conexion;
	}

	public void establecerConexionFija(boolean fija) {
		conexionFija = fija;
	}

	public void setConexionFija(boolean fija) {
		conexionFija = fija;
	}

	public boolean isConexionFija() {
		return conexionFija;
	}

	public void setAutoCommit(boolean autoCommit) throws SQLException {
		this.autoCommit = autoCommit;
		conexion.setAutoCommit(autoCommit);
	}

	public boolean getAutoCommit() {
		return autoCommit;
	}

	/** Sets the user of the session, which must exist in GN_USUARIOS. */
	public void establecerUsuarioSistema(String usuario) throws TrException {
		if (!conexion.existe("GN_USUARIOS", "C_USUARIO", usuario))
			throw new TrException("No existe el usuario " + usuario);
		this.usuario = usuario;
	}

	public String obtenerUsuarioSistema() {
		return usuario;
	}

	/** Ends the session: the transaction with a commit or a rollback, then the connection, fixed or not. */
	public void cerrarSesion(boolean commit) throws SQLException {
		if (commit)
			conexion.commit();
		else
			conexion.rollback();
		conexion.cerrar();
	}
}
