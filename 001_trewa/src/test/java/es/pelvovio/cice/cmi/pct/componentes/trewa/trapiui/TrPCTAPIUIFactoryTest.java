/*
 * Checks that each overload of TrPCTAPIUIFactory.crearPCTAPIUI returns a connected
 * TrPCTAPIUIPostgreSQLImpl set to the expected system, and that bad input gives null instead of an
 * API. The shared check assertViva tests the type, the connection, the established system and the
 * number of visible systems, then closes the session.
 */
package es.pelvovio.cice.cmi.pct.componentes.trewa.trapiui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import javax.naming.InitialContext;

import org.junit.BeforeClass;
import org.junit.Test;
import org.postgresql.ds.PGSimpleDataSource;

import es.pelvovio.cice.cmi.pct.componentes.trewa.BaseDatosPrueba;
import trewa.bd.trapi.trapiui.tpo.TrSistema;

/**
 * Each form of the factory gives a live PostgreSQL API; an unknown type gives null.
 */
public class TrPCTAPIUIFactoryTest {

	@BeforeClass
	public static void cargar() throws Exception {
		// Runs once before any test, so every factory form finds the rows of both systems.
		BaseDatosPrueba.cargar();
	}

	/**
	 * After this returns, the api's session is closed, so callers must not use it again.
	 */
	private static void assertViva(TrPCTAPIUI api, String codSistema) throws Exception {
		assertTrue(api instanceof TrPCTAPIUIPostgreSQLImpl);
		assertTrue(api.hayConexion());
		assertEquals(codSistema, api.obtenerSistemaEstablecido().getCODSTMA());
		// The default system sees both systems; the other one only itself.
		TrSistema[] sistemas = api.obtenerSistemasPCT(null, null, null);
		assertEquals("STMA_DEF".equals(codSistema) ? 2 : 1, sistemas.length);
		api.cerrarSesion(false);
	}

	@Test
	public void formasConPerfil() throws Exception {
		// With a null system code the factory sets STMA_DEF, as the expected code shows.
		assertViva(TrPCTAPIUIFactory.crearPCTAPIUI((String) null), "STMA_DEF");
		// Three-argument form: user, key and system code, with no profile named.
		assertViva(TrPCTAPIUIFactory.crearPCTAPIUI("trewa", "trewa", "STMA_OTRO"), "STMA_OTRO");
		// No DataSource is bound under "default": the profile bundle is used.
		assertViva(TrPCTAPIUIFactory.crearPCTAPIUI("default", "STMA_DEF"), "STMA_DEF");
		// Profile name, user and key with a null system code also end on STMA_DEF.
		assertViva(TrPCTAPIUIFactory.crearPCTAPIUI("default", "trewa", "trewa", null), "STMA_DEF");
		Properties p = new Properties();
		// Reads the same profile bundle from the classpath and passes the Properties themselves.
		p.load(getClass().getResourceAsStream("/trewa/conf/perfiles/default.properties"));
		assertViva(TrPCTAPIUIFactory.crearPCTAPIUI(p, "STMA_OTRO"), "STMA_OTRO");
	}

	@Test
	public void formaPorDataSource() throws Exception {
		// A plain PostgreSQL data source with the same user and key as the profile.
		PGSimpleDataSource ds = new PGSimpleDataSource();
		ds.setUrl("jdbc:postgresql://127.0.0.1:55432/trewa");
		ds.setUser("trewa");
		ds.setPassword("trewa");
		// Binding under a JNDI name lets the factory's name form resolve it; the finally unbind
		// keeps the name from staying bound, since binding it again would fail in JNDI.
		new InitialContext().bind("/pruebaFactoria", ds);
		try {
			TrPCTAPIUI api = TrPCTAPIUIFactory.crearPCTAPIUI("/pruebaFactoria", "STMA_OTRO");
			// The cast throws ClassCastException if the factory returns some other type.
			assertTrue(((TrPCTAPIUIImpl) api).hayConexion());
			assertViva(api, "STMA_OTRO");
			assertViva(TrPCTAPIUIFactory.crearPCTAPIUI("/pruebaFactoria", "trewa", "trewa", null), "STMA_DEF");
		} finally {
			new InitialContext().unbind("/pruebaFactoria");
		}
	}

	@Test
	public void errores() throws Exception {
		Properties p = new Properties();
		// A profile whose tipo the factory does not handle gives null, not an exception.
		p.setProperty("tipo", "SQLSERVER");
		assertNull(TrPCTAPIUIFactory.crearPCTAPIUI(p, null));
		// A system that does not exist, or a wrong key, gives no API.
		assertNull(TrPCTAPIUIFactory.crearPCTAPIUI("NO_EXISTE"));
		assertNull(TrPCTAPIUIFactory.crearPCTAPIUI("trewa", "mala", null));
		// A freshly built implementation that never connected reports no connection.
		assertFalse(new TrPCTAPIUIPostgreSQLImpl().hayConexion());
	}
}
