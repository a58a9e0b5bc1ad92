/*
 * Runs against a live MariaDB server reached through the mysql profile bundle. It inserts a
 * constant naming the established system and two systems, then checks that both factory paths
 * return a MySQL implementation that reads them. borrar runs before the inserts, so rows left by
 * an earlier failed run do not clash. It runs again in finally, so the rows are removed whatever
 * the outcome.
 */
package es.pelvovio.cice.cmi.pct.componentes.trewa.trapiui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ResourceBundle;

import javax.naming.InitialContext;

import org.junit.Test;

import com.mysql.cj.jdbc.MysqlDataSource;

import trewa.bd.tpo.TpoPK;
import trewa.bd.trapi.trapiui.tpo.TrSistema;

/**
 * The factory's MYSQL branch on the MariaDB server, by the profile bundle and by a DataSource in JNDI:
 * a live TrPCTAPIUIMySQLImpl whose PCT query reads the rows this test inserts (and removes).
 */
public class TrPCTAPIUIMySQLImplTest {

	/**
	 * The constant names MY_DEF as the established system; keys 5501 and 5502 are the two systems
	 * the queries read.
	 */
	private static final String[] FILAS = {
			"INSERT INTO TR_CONSTANTES_GN (C_CONSTANTE, T_VALOR) VALUES ('TRSTMA', 'MY_DEF')",
			"INSERT INTO GN_SISTEMAS (X_STMA, C_SISTEMA, D_SISTEMA) VALUES (5501, 'MY_DEF', 'Sistema MariaDB')",
			"INSERT INTO GN_SISTEMAS (X_STMA, C_SISTEMA, D_SISTEMA) VALUES (5502, 'MY_OTRO', 'Otro MariaDB')" };

	private static void ejecutar(String... sentencias) throws Exception {
		// Opens its own JDBC connection outside the api, with the profile's URL and user;
		// statements run in the given order and the connection closes after the last.
		ResourceBundle perfil = ResourceBundle.getBundle("trewa.conf.perfiles.mysql");
		try (Connection c = DriverManager.getConnection(perfil.getString("url"), perfil.getString("nombreUsuario"),
				perfil.getString("claveUsuario")); Statement st = c.createStatement()) {
			for (String s : sentencias)
				st.execute(s);
		}
	}

	private static void borrar() throws Exception {
		// Deletes exactly what FILAS inserts: the constant by name and value, the systems by both
		// keys.
		ejecutar("DELETE FROM TR_CONSTANTES_GN WHERE C_CONSTANTE = 'TRSTMA' AND T_VALOR = 'MY_DEF'",
				"DELETE FROM GN_SISTEMAS WHERE X_STMA IN (5501, 5502)");
	}

	private static void assertConsulta(TrPCTAPIUI api) throws Exception {
		assertTrue(api instanceof TrPCTAPIUIMySQLImpl);
		assertTrue(api.hayConexion());
		try {
			// obtenerSistemaEstablecido resolves the TRSTMA constant to MY_DEF.
			assertEquals("MY_DEF", api.obtenerSistemaEstablecido().getCODSTMA());
			// Key 5502 selects only the second system.
			TrSistema[] sistemas = api.obtenerSistemasPCT(new TpoPK(new BigDecimal(5502)), null, null);
			assertEquals(1, sistemas.length);
			assertEquals("MY_OTRO", sistemas[0].getCODSTMA());
		} finally {
			// In finally so a failed assertion does not leave the session open.
			api.cerrarSesion(false);
		}
	}

	@Test
	public void consultaPCT() throws Exception {
		borrar();
		ejecutar(FILAS);
		try {
			assertConsulta(TrPCTAPIUIFactory.crearPCTAPIUI("mysql", null));
			// A DataSource bound in JNDI: the factory takes the variant from the product name the driver reports.
			MysqlDataSource ds = new MysqlDataSource();
			ds.setUrl(ResourceBundle.getBundle("trewa.conf.perfiles.mysql").getString("url"));
			ds.setUser("trewa");
			ds.setPassword("trewa");
			// The bound name is then passed to the factory in place of a profile name.
			new InitialContext().bind("/pruebaMySQL", ds);
			try {
				assertConsulta(TrPCTAPIUIFactory.crearPCTAPIUI("/pruebaMySQL", null));
			} finally {
				// Unbound in finally so the name is free for a later bind in the same JVM.
				new InitialContext().unbind("/pruebaMySQL");
			}
		} finally {
			borrar();
		}
	}
}
