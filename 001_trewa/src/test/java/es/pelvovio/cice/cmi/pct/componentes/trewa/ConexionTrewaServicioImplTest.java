/*
 * Tests the Trewa connection service as Spring creates it. Each test builds a context around a
 * PostgreSQL data source, so the bean's inicializar runs on refresh and finalizar runs on close.
 * The tests check the JNDI name the bean binds and unbinds, and the auto-commit and
 * fixed-connection flags of the UI, ADM and UTL APIs it hands out. They also check how closing
 * those APIs commits, rolls back or reports failure. The rows of datos-prueba.sql are loaded once
 * for the class, and the last context started is kept in a field so that it is closed after each
 * test even when an assertion fails.
 */
package es.pelvovio.cice.cmi.pct.componentes.trewa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.postgresql.ds.PGSimpleDataSource;
import org.springframework.context.support.GenericApplicationContext;

import es.pelvovio.cice.cmi.pct.componentes.trewa.exception.TrewaException;
import es.pelvovio.cice.cmi.pct.componentes.trewa.ext.TrPCTAccesoUI;
import es.pelvovio.cice.cmi.pct.componentes.trewa.trapiui.TrPCTAPIUI;
import trewa.bd.tpo.TpoPK;
import trewa.bd.trapi.trapiadm.TrAPIADM;
import trewa.bd.trapi.trapiutl.TrAPIUTL;

/**
 * The service bean as Spring creates it, the APIs it hands out and how it closes them.
 */
public class ConexionTrewaServicioImplTest {

	/**
	 * The context of the most recent iniciar call; cicloDeVida closes one context and starts a
	 * second within the same test, overwriting this field.
	 */
	private GenericApplicationContext contexto;

	@BeforeClass
	public static void cargar() throws Exception {
		// Loaded once per class, so the value written on file 900 by transaccionConCommitYRollback
		// stays in place for the rest of the class.
		BaseDatosPrueba.cargar();
	}

	/** Starts a Spring context holding the service bean, configured as its users configure it. */
	private IConexionTrewaServicio iniciar(String subContexto, String prefijo, String sufijo) {
		// A fixed URL and credentials, rather than the shipped profile that BaseDatosPrueba reads.
		PGSimpleDataSource ds = new PGSimpleDataSource();
		ds.setUrl("jdbc:postgresql://127.0.0.1:55432/trewa");
		ds.setUser("trewa");
		ds.setPassword("trewa");
		Properties configuracion = new Properties();
		// The profile is required: cicloDeVida shows that setConfiguracion rejects Properties
		// without it.
		configuracion.setProperty(IConexionTrewaServicio.PERFIL_CONEXION, "trewa");
		contexto = new GenericApplicationContext();
		// Registering inicializar and finalizar as lifecycle methods means refresh binds the data
		// source in JNDI and close unbinds it.
		contexto.registerBean(IConexionTrewaServicio.BEAN, ConexionTrewaServicioImpl.class, bd -> {
			bd.setInitMethodName("inicializar");
			bd.setDestroyMethodName("finalizar");
			// The three JNDI name parts may be null; the name resolver is a lambda reading the
			// 'sistema' entry of the map passed to getApiUI, which apiUI relies on.
			bd.getPropertyValues().add("dataSource", ds).add("configuracion", configuracion)
					.add("subContextoJNDI", subContexto).add("prefijoNombreJNDI", prefijo).add("sufijoNombreJNDI", sufijo)
					.add("nombreSistemaTrewa", (INombreSistemaTrewa) datos -> (String) datos.get("sistema"));
		});
		// refresh creates the bean, sets its properties and calls inicializar; getBean then
		// returns that instance.
		contexto.refresh();
		return contexto.getBean(IConexionTrewaServicio.BEAN, IConexionTrewaServicio.class);
	}

	@After
	public void parar() {
		// Null only when iniciar was never reached; a context already closed inside the test is
		// closed again here.
		if (contexto != null)
			contexto.close();
	}

	/**
	 * True when the name resolves to a DataSource; a failed lookup, as after unbinding, counts as
	 * not bound.
	 */
	private static boolean ligado(String nombre) {
		try {
			return new InitialContext().lookup(nombre) instanceof DataSource;
		} catch (NamingException e) {
			return false;
		}
	}

	@Test
	public void cicloDeVida() throws Exception {
		// Without subcontext, prefix or suffix, the name is only the profile after a slash: '/' +
		// 'trewa'.
		IConexionTrewaServicio servicio = iniciar(null, null, null);
		assertEquals("/trewa", servicio.getNombreDataSource());
		assertTrue(ligado("/trewa"));
		contexto.close();
		assertFalse(ligado("/trewa"));

		// With all parts the name is built as '/' + 'pool' + '/' + 'pre' + '_' + 'trewa' + '_' +
		// 'suf', giving '/pool/pre_trewa_suf'.
		servicio = iniciar("pool", "pre", "suf");
		assertEquals("/pool/pre_trewa_suf", servicio.getNombreDataSource());
		assertTrue(ligado("/pool/pre_trewa_suf"));
		contexto.close();
		assertFalse(ligado("/pool/pre_trewa_suf"));
		// Closing must remove the subcontext created for the pool, not only the binding inside it.
		try {
			new InitialContext().lookup("/pool");
			fail("El subcontexto sigue ligado");
		} catch (NamingException e) {
			// destroyed with the pool
		}
		// The check runs in the setter itself, outside any Spring lifecycle.
		try {
			new ConexionTrewaServicioImpl().setConfiguracion(new Properties());
			fail("Se ha aceptado una configuración sin perfil");
		} catch (TrewaException e) {
			assertTrue(e.getMessage().contains("perfil"));
		}
	}

	@Test
	public void apiUI() throws Exception {
		IConexionTrewaServicio servicio = iniciar(null, null, null);
		// With the last argument true, the API is in auto-commit and not on a fixed connection.
		TrPCTAPIUI api = servicio.getApiUI("STMA_OTRO", null, "USU1", true);
		assertEquals("STMA_OTRO", api.obtenerSistemaEstablecido().getCODSTMA());
		assertEquals("USU1", api.obtenerUsuarioSistema());
		assertTrue(api.getAutoCommit());
		assertFalse(api.isConexionFija());
		// cerrarConexionApiUI returns true when the close succeeded.
		assertTrue(servicio.cerrarConexionApiUI(api, true, false));

		// The system name comes from the INombreSistemaTrewa handed to the service.
		api = servicio.getApiUI(null, Collections.singletonMap("sistema", "STMA_OTRO"), "USU2", true);
		assertEquals("STMA_OTRO", api.obtenerSistemaEstablecido().getCODSTMA());
		assertEquals("USU2", api.obtenerUsuarioSistema());
		assertTrue(servicio.cerrarConexionApiUI(api, true, false));
	}

	@Test
	public void transaccionConCommitYRollback() throws Exception {
		IConexionTrewaServicio servicio = iniciar(null, null, null);
		// File 900 comes from the shared fixture; its 'E' data reads as null after the rollback
		// below.
		TpoPK exp = new TpoPK("900");
		// A transactional API holds a fixed connection with auto-commit off until it is closed.
		TrPCTAPIUI api = servicio.getApiUITransaction("STMA_DEF", null, "USU1");
		assertTrue(api.isConexionFija());
		assertFalse(api.getAutoCommit());
		api.actualizarOtrosDatos(exp, "E", "deshecho");
		// The second argument false rolls back; afterwards auto-commit is back on.
		assertTrue(servicio.cerrarConexionApiUI(api, false, false));
		assertTrue(api.getAutoCommit());
		// The session is over: its connection is closed, though it was fixed.
		assertFalse(api.hayConexion());
		// Read on a separate JDBC connection, so only committed data can be seen.
		assertNull(BaseDatosPrueba.valor("SELECT B_OTROS_DATOS FROM TR_EXPEDIENTES WHERE X_EXPE = 900"));

		api = servicio.getApiUITransaction("STMA_DEF", null, "USU1");
		api.actualizarOtrosDatos(exp, "E", "guardado");
		// true commits; the value is then read back through a new non-transactional API.
		assertTrue(servicio.cerrarConexionApiUI(api, true, false));
		assertTrue(api.getAutoCommit());
		assertEquals("guardado", servicio.getApiUI("STMA_DEF", null, null, true).obtenerOtrosDatos(exp, "E"));
	}

	@Test
	public void apiADMyUTL() throws Exception {
		IConexionTrewaServicio servicio = iniciar(null, null, null);
		TrAPIADM adm = servicio.getApiADM("USU1", true);
		assertEquals("USU1", adm.obtenerUsuarioSistema());
		assertTrue(servicio.cerrarConexionApiADM(adm, true, false));
		// Closed already: closing again fails, and cerrarConexionesAPI raises it when asked to.
		assertFalse(servicio.cerrarConexionApiADM(adm, true, false));
		// When its last argument is true, cerrarConexionesAPI raises a TrewaException instead of
		// returning false, and the message reports each API's result.
		try {
			servicio.cerrarConexionesAPI(null, adm, true, false, true);
			fail("No se ha elevado el error de cierre");
		} catch (TrewaException e) {
			assertTrue(e.getMessage().contains("APIADM = false"));
		}

		// A transactional ADM and a transactional UI API are closed together below by one call,
		// with rollback.
		adm = servicio.getApiADMTransaction("USU2");
		assertFalse(adm.getAutoCommit());
		assertTrue(adm.isConexionFija());
		TrPCTAPIUI api = servicio.getApiUITransaction("STMA_DEF", null, "USU2");
		assertTrue(servicio.cerrarConexionesAPI(api, adm, false, false, true));
		assertTrue(adm.getAutoCommit());
		assertFalse(api.hayConexion());
		// cerrarConexionesAPI has already closed the ADM connection, so closing it again returns
		// false.
		assertFalse(servicio.cerrarConexionApiADM(adm, true, false));

		TrAPIUTL utl = servicio.getApiUTL();
		assertTrue(utl.getAutoCommit());
	}

	/** A user that Trewa does not know gets no API, rather than one without the user asked for. */
	@Test
	public void usuarioDesconocido() throws Exception {
		IConexionTrewaServicio servicio = iniciar(null, null, null);
		// Each of the four factories answers null rather than throwing.
		assertNull(servicio.getApiUI("STMA_DEF", null, "NADIE", true));
		assertNull(servicio.getApiUITransaction("STMA_DEF", null, "NADIE"));
		assertNull(servicio.getApiADM("NADIE", true));
		assertNull(servicio.getApiADMTransaction("NADIE"));
	}

	@Test
	public void copiaYAccesoUI() throws Exception {
		IConexionTrewaServicio servicio = iniciar(null, null, null);
		TrPCTAPIUI original = servicio.getApiUI("STMA_OTRO", null, "USU2", false);
		// The copy carries the original's system and user and has a live connection.
		TrPCTAPIUI copia = servicio.obtenerApiCopia(original);
		assertEquals("STMA_OTRO", copia.obtenerSistemaEstablecido().getCODSTMA());
		assertEquals("USU2", copia.obtenerUsuarioSistema());
		assertTrue(copia.hayConexion());

		// Set statically on TrPCTAccesoUI, so the values stay for the rest of the JVM.
		TrPCTAccesoUI.setNombre("aplicacion");
		TrPCTAccesoUI.setPctApiUI(copia);
		assertEquals("aplicacion", TrPCTAccesoUI.getNombre());
		assertSame(copia, TrPCTAccesoUI.getPctApiUI());
	}
}
