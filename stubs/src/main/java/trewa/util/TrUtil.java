package trewa.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.TreeMap;

import trewa.bd.Conexion;

/**
 * Stand-in for the Trewa library: statement, stream and CLOB helpers.
 */
public final class TrUtil {

	private TrUtil() {
	}

	/**
	 * Prepares the query; with debug on, the statement is a LoggableStatement that records the
	 * values bound to it.
	 */
	public static PreparedStatement createPreparedStatement(Connection conn, CharSequence query, boolean debug)
			throws SQLException {
		final String sql = query.toString();
		final PreparedStatement pstmt = conn.prepareStatement(sql);
		if (!debug)
			return pstmt;
		final Map<Integer, Object> valores = new TreeMap<Integer, Object>();
		return (PreparedStatement) Proxy.newProxyInstance(LoggableStatement.class.getClassLoader(),
				new Class<?>[] { LoggableStatement.class }, (proxy, metodo, args) -> {
					if (metodo.getName().equals("getQueryString")) {
						StringBuilder sb = new StringBuilder();
						int n = 0;
						for (char c : sql.toCharArray()) {
							if (c == '?')
								sb.append(valores.containsKey(++n) ? "'" + valores.get(n) + "'" : "?");
							else
								sb.append(c);
						}
						return sb.toString();
					}
					if (metodo.getName().startsWith("set") && args != null && args.length >= 2 && args[0] instanceof Integer)
						valores.put((Integer) args[0], args[1]);
					try {
						return metodo.invoke(pstmt, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				});
	}

	/** All the bytes of the stream; null for a null stream. */
	public static byte[] inputStreamToByte(InputStream entrada) throws IOException {
		if (entrada == null)
			return null;
		ByteArrayOutputStream salida = new ByteArrayOutputStream();
		entrada.transferTo(salida);
		return salida.toByteArray();
	}

	/** The text of the CLOB; null for a null CLOB. */
	public static String clobToString(Conexion conexion, Clob clob) throws SQLException {
		return clob == null ? null : clob.getSubString(1, (int) clob.length());
	}

	/** Writes the text into the CLOB from its start. */
	public static void stringToClob(Clob clob, String texto) throws SQLException {
		clob.setString(1, texto);
	}
}
