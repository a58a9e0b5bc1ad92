package trewa.bd;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import trewa.exception.TrException;

/**
 * Stand-in for the Trewa library: the engine's database connection, a JDBC connection with the
 * transaction and sequence operations that the APIs share.
 */
public class Conexion {

	private final Connection connection;
	private final Connection vista;

	public Conexion(Connection connection) {
		this.connection = connection;
		vista = (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] { Connection.class },
				(proxy, metodo, args) -> {
					if ((metodo.getName().equals("commit") || metodo.getName().equals("setSavepoint")) && connection.getAutoCommit())
						return null;
					try {
						return metodo.invoke(connection, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				});
	}

	/** Opens a connection from the DataSource bound in JNDI under the name; null if it can't. */
	public static Conexion desdeJndi(String nombre, String usuario, String clave) {
		try {
			DataSource ds = (DataSource) new InitialContext().lookup(nombre);
			return new Conexion(usuario == null ? ds.getConnection() : ds.getConnection(usuario, clave));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The JDBC connection as the engine hands it out: under auto-commit, where each statement is
	 * already committed, a commit or a savepoint asked of it does nothing.
	 */
	public Connection getConnection() {
		return vista;
	}

	public boolean isAbierta() {
		try {
			return !connection.isClosed();
		} catch (SQLException e) {
			return false;
		}
	}

	/** True for a MySQL or MariaDB server; the SQL of a few operations differs there. */
	public boolean isMySQL() throws SQLException {
		String producto = connection.getMetaData().getDatabaseProductName().toUpperCase();
		return producto.contains("MYSQL") || producto.contains("MARIADB");
	}

	public void setAutoCommit(boolean autoCommit) throws SQLException {
		if (isAbierta() && connection.getAutoCommit() != autoCommit)
			connection.setAutoCommit(autoCommit);
	}

	/** Commits the open transaction; with auto-commit on there is none to commit. */
	public void commit() throws SQLException {
		if (!connection.getAutoCommit())
			connection.commit();
	}

	public void rollback() throws SQLException {
		if (!connection.getAutoCommit())
			connection.rollback();
	}

	public void cerrar() throws SQLException {
		connection.close();
	}

	/** True when the table holds a row whose column has the value. */
	public boolean existe(String tabla, String columna, Object valor) throws TrException {
		if (valor == null)
			return false;
		try (PreparedStatement pstmt = connection.prepareStatement("SELECT 1 FROM " + tabla + " WHERE " + columna + " = ?")) {
			pstmt.setObject(1, valor);
			try (ResultSet rs = pstmt.executeQuery()) {
				return rs.next();
			}
		} catch (SQLException e) {
			throw new TrException(e.getMessage());
		}
	}

	/** The next value of the named sequence of the schema. */
	public BigDecimal obtenerValorSecuencia(String secuencia) throws TrException {
		try {
			boolean mySQL = isMySQL();
			String sql = mySQL ? "SELECT NEXTVAL(" + secuencia.replaceAll("\\W", "") + ")" : "SELECT nextval(?)";
			try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
				if (!mySQL)
					pstmt.setString(1, secuencia.toLowerCase());
				try (ResultSet rs = pstmt.executeQuery()) {
					rs.next();
					return rs.getBigDecimal(1);
				}
			}
		} catch (SQLException e) {
			throw new TrException(e.getMessage());
		}
	}
}
