package es.pelvovio.cice.cmi.pct.componentes.trewa;

import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import es.pelvovio.cice.cmi.pct.componentes.trewa.trapiui.TrPCTAPIUI;
import es.pelvovio.cice.cmi.pct.componentes.trewa.trapiui.TrPCTAPIUIFactory;
import trewa.bd.tpo.TpoPK;

/**
 * Test helper: empties every table of the stand-in database, loads the shared rows of
 * datos-prueba.sql and creates the API as the program does, with the shipped profile.
 */
public final class BaseDatosPrueba {

	private static final ResourceBundle PERFIL = ResourceBundle.getBundle("trewa.conf.perfiles.default");

	private BaseDatosPrueba() {
	}

	public static Connection conectar() throws Exception {
		return DriverManager.getConnection(PERFIL.getString("url"), PERFIL.getString("nombreUsuario"),
				PERFIL.getString("claveUsuario"));
	}

	/** Empties all tables and loads datos-prueba.sql. */
	public static void cargar() throws Exception {
		String sql;
		try (InputStream in = BaseDatosPrueba.class.getResourceAsStream("/datos-prueba.sql")) {
			sql = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		try (Connection c = conectar(); Statement st = c.createStatement()) {
			List<String> tablas = new ArrayList<String>();
			// Only tables of the "public" schema are listed, so only their rows are emptied.
			try (ResultSet rs = c.getMetaData().getTables(null, "public", "%", new String[] { "TABLE" })) {
				while (rs.next())
					tablas.add(rs.getString("TABLE_NAME"));
			}
			// All tables go in one TRUNCATE, so foreign keys between them cannot block the
			// emptying order.
			st.execute("TRUNCATE " + String.join(", ", tablas));
			// Comment lines starting with "--" are dropped first. A statement ends at a semicolon
			// followed by a newline, so no statement may hold one inside it.
			for (String sentencia : sql.replaceAll("(?m)^--.*$", "").split(";\\s*\\n"))
				if (!sentencia.isBlank())
					st.execute(sentencia);
		}
	}

	/** The API of the default profile, connected with no system named. */
	public static TrPCTAPIUI api() {
		// The cast picks the String overload of crearPCTAPIUI.
		return TrPCTAPIUIFactory.crearPCTAPIUI((String) null);
	}

	/** The key of the value. */
	public static TpoPK pk(long valor) {
		return new TpoPK(BigDecimal.valueOf(valor));
	}

	/** The first column of the first row of the query, as text; null when there is no row. */
	public static String valor(String sql, Object... valores) throws Exception {
		try (Connection c = conectar(); PreparedStatement ps = c.prepareStatement(sql)) {
			// JDBC parameters are numbered from 1.
			for (int i = 0; i < valores.length; i++)
				ps.setObject(i + 1, valores[i]);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}
}
