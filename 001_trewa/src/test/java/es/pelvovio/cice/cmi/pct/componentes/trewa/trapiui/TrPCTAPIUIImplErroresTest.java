package es.pelvovio.cice.cmi.pct.componentes.trewa.trapiui;

import static es.pelvovio.cice.cmi.pct.componentes.trewa.trapiui.TrPCTAPIUIImplDefProcedimientoTest.mias;
import static es.pelvovio.cice.cmi.pct.componentes.trewa.trapiui.TrPCTAPIUIImplDefProcedimientoTest.orden;
import static es.pelvovio.cice.cmi.pct.componentes.trewa.BaseDatosPrueba.pk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

import es.pelvovio.cice.cmi.pct.componentes.trewa.BaseDatosPrueba;
import trewa.bd.trapi.trapiui.tpo.TrDefProcedimiento;
import trewa.bd.trapi.trapiui.tpo.TrFase;
import trewa.bd.trapi.trapiui.tpo.TrFaseExpediente;
import trewa.bd.trapi.trapiui.tpo.TrTransicionDefProcedimiento;
import trewa.exception.TrException;

/**
 * The error paths that the PCT queries share, each tested once: a lost connection, a
 * database user without the TR_R_USUARIO role, an unknown key, and the system filter.
 */
public class TrPCTAPIUIImplErroresTest {

	/**
	 * Runs once before the tests in this class. Each test opens its own API and closes it.
	 */
	@BeforeClass
	public static void cargar() throws Exception {
		BaseDatosPrueba.cargar();
	}

	private interface Llamada {
		void ejecutar() throws TrException;
	}

	/**
	 * Passes only if the call throws a TrException with exactly this message. A call that returns,
	 * or throws with any other message, fails the test.
	 */
	private static void assertRechaza(String mensaje, Llamada llamada) {
		try {
			llamada.ejecutar();
			fail("Se esperaba: " + mensaje);
		} catch (TrException e) {
			assertEquals(mensaje, e.getMessage());
		}
	}

	@Test
	public void conexionPerdida() throws Exception {
		TrPCTAPIUI api = BaseDatosPrueba.api();
		// The session is closed before either query runs, so both must report the lost connection
		// and run nothing.
		api.cerrarSesion(false);
		assertRechaza("Se ha perdido la conexión", () -> api.obtenerDefProcedimientosDefinidosSimplePCT(null, null, null));
		assertRechaza("Se ha perdido la conexión", () -> api.obtenerDatosExpedientePCT(pk(1001), null, null, null));
	}

	@Test
	public void usuarioSinRol() throws Exception {
		// Connected as a database user without TR_R_USUARIO: no query runs.
		TrPCTAPIUI api = TrPCTAPIUIFactory.crearPCTAPIUI("sinrol", null);
		try {
			// Without the role, some queries answer null and others an empty array. The test fixes
			// both forms.
			assertNull(api.obtenerDefProcedimientosDefinidosSimplePCT(null, null, null));
			assertEquals(0, api.obtenerUsuariosPCT(null, null, null, null, null).length);
			assertEquals(0, api.obtenerEvolucionExpedientePCT(pk(1001), null, null, null, null, null, null, null, null, false).length);
			assertNull(api.obtenerTareasExpedientePCT(pk(1001), false, null, null, null, null, null, null, null, null, null, null, null,
					null, null, null));
		} finally {
			// Runs even when an assertion fails, so the session opened for "sinrol" is always
			// closed.
			api.cerrarSesion(false);
		}
	}

	@Test
	public void claveDesconocida() throws Exception {
		TrPCTAPIUI api = BaseDatosPrueba.api();
		try {
			assertRechaza("No existe el expediente 1999", () -> api.obtenerDatosExpedientePCT(pk(1999), null, null, null));
			assertRechaza("No existe la fase 1999", () -> api.obtenerTareasPermitidasPCT(pk(1999), pk(1001), null, null, null, false, null, null));
			assertRechaza("No existe el usuario NADIE", () -> api.obtenerEmpleadosPCT("NADIE", null, null, null, null, null, null, null, null));
		} finally {
			api.cerrarSesion(false);
		}
	}

	/** The phases of the files keyed 1000-1999 (the API's first call) and then their procedures, as the API's system lets them be seen. */
	private static String visibles(TrPCTAPIUI api) throws TrException {
		// Builds one space-separated line, phases first and then procedure abbreviations, so a
		// single assertEquals checks both order and content.
		StringBuilder sb = new StringBuilder();
		for (TrFaseExpediente f : api.obtenerFasesExpedientePCT(null, mias(null, "X_EXEF"), null, null, null, null, null, orden("X_EXEF"),
				null, null, null, null, null))
			sb.append(f.getFASE().getNOMBRE()).append(' ');
		for (TrDefProcedimiento p : api.obtenerDefProcedimientosDefinidosSimplePCT(null, mias(null, "X_TIEV"), orden("X_TIEV")))
			sb.append(p.getABREVIATURA()).append(' ');
		// Closes the API it is given. Callers pass a new one each time and must not use it
		// afterwards.
		api.cerrarSesion(false);
		return sb.toString().trim();
	}

	@Test
	public void filtroSistema() throws Exception {
		// TRSTMA names STMA_DEF: with it established nothing is narrowed; with STMA_OTRO only its rows.
		assertEquals("INICIO TRAMITE INICIO PROCA PROCB PROCC", visibles(BaseDatosPrueba.api()));
		// Same fixture, but only the phase and procedure of STMA_OTRO remain, out of the six names
		// above.
		assertEquals("INICIO PROCB", visibles(TrPCTAPIUIFactory.crearPCTAPIUI("default", "STMA_OTRO")));
	}

	private interface Consulta {
		Object[] ejecutar(TrPCTAPIUI api) throws TrException;
	}

	/** The rows of the query as the first call of a new API established on STMA_OTRO; none for null. */
	private static int filasEnOtro(Consulta consulta) throws TrException {
		// A new API for each query, so the query is always the first call on its session.
		TrPCTAPIUI api = TrPCTAPIUIFactory.crearPCTAPIUI("default", "STMA_OTRO");
		try {
			Object[] filas = consulta.ejecutar(api);
			// Null counts as zero rows, so a query that answers null and one that answers an empty
			// array assert the same.
			return filas == null ? 0 : filas.length;
		} finally {
			api.cerrarSesion(false);
		}
	}

	@Test
	public void filtroSistemaEnLaPrimeraLlamada() throws Exception {
		// Each query resolves the default system before it filters, so STMA_OTRO narrows its first call too.
		assertEquals(1, filasEnOtro(api -> api.obtenerSistemasPCT(null, null, null)));
		// USU2 reaches procedure 1001 (system 1) by documents and tasks, 1002 (system 2) by transition 1007;
		// the transitions of 1001 are of system 1.
		assertEquals(1, filasEnOtro(api -> api.obtenerProcedimientosUsuarioPCT("USU2", null, null, null, null)));
		assertEquals(0, filasEnOtro(api -> api.obtenerTransicionesDefProcedimientoPCT(pk(1001), null, null, null, null, null, null, null, null)));
	}

	@Test
	public void filtroSistemaEnTransicionesYFasesFin() throws Exception {
		// The general where gets the system condition: the transitions of 1002 and the end phase of its transition
		// 1007 are of STMA_OTRO; transition 2001 of 2001 and its child end in phases of system 1.
		TrPCTAPIUI api = TrPCTAPIUIFactory.crearPCTAPIUI("default", "STMA_OTRO");
		try {
			TrTransicionDefProcedimiento[] t = api.obtenerTransicionesDefProcedimientoPCT(pk(1002), null, null, null, null, null, null, null, null);
			assertEquals(1, t.length);
			assertEquals("INICIO", t[0].getTRANSICION().getFASEFIN().getNOMBRE());
			TrFase[] f = api.obtenerFasesFinTransicionPCT(pk(1007), pk(1002), null, null, null, null);
			assertEquals(1, f.length);
			assertEquals(pk(1004), f[0].getREFFASE());
		} finally {
			api.cerrarSesion(false);
		}
		// Uses a fresh API, because the one above was closed in the finally block.
		assertEquals(0, filasEnOtro(a -> a.obtenerFasesFinTransicionPCT(pk(2001), pk(2001), null, null, null, null)));
	}
}
