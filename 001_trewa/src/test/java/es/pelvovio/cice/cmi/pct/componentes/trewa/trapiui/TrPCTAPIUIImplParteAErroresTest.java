package es.pelvovio.cice.cmi.pct.componentes.trewa.trapiui;

import static es.pelvovio.cice.cmi.pct.componentes.trewa.trapiui.TrPCTAPIUIImplParteADefinicionesTest.mias;
import static es.pelvovio.cice.cmi.pct.componentes.trewa.trapiui.TrPCTAPIUIImplParteADefinicionesTest.orden;
import static es.pelvovio.cice.cmi.pct.componentes.trewa.BaseDatosPrueba.pk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

import es.pelvovio.cice.cmi.pct.componentes.trewa.BaseDatosPrueba;
import trewa.bd.trapi.trapiui.tpo.TrDefProcedimiento;
import trewa.bd.trapi.trapiui.tpo.TrFaseExpediente;
import trewa.exception.TrException;

/**
 * Part A: the error paths that the PCT queries share, each tested once: a lost connection, a
 * database user without the TR_R_USUARIO role, an unknown key, and the system filter.
 */
public class TrPCTAPIUIImplParteAErroresTest {

	@BeforeClass
	public static void cargar() throws Exception {
		BaseDatosPrueba.cargar();
	}

	private interface Llamada {
		void ejecutar() throws TrException;
	}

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
		api.cerrarSesion(false);
		assertRechaza("Se ha perdido la conexión", () -> api.obtenerDefProcedimientosDefinidosSimplePCT(null, null, null));
		assertRechaza("Se ha perdido la conexión", () -> api.obtenerDatosExpedientePCT(pk(1001), null, null, null));
	}

	@Test
	public void usuarioSinRol() throws Exception {
		// Connected as a database user without TR_R_USUARIO: no query runs.
		TrPCTAPIUI api = TrPCTAPIUIFactory.crearPCTAPIUI("sinrol", null);
		try {
			assertNull(api.obtenerDefProcedimientosDefinidosSimplePCT(null, null, null));
			assertEquals(0, api.obtenerUsuariosPCT(null, null, null, null, null).length);
			assertEquals(0, api.obtenerEvolucionExpedientePCT(pk(1001), null, null, null, null, null, null, null, null, false).length);
			assertNull(api.obtenerTareasExpedientePCT(pk(1001), false, null, null, null, null, null, null, null, null, null, null, null,
					null, null, null));
		} finally {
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

	/** The part's procedures and then the phases of its files, as the API's system lets them be seen. */
	private static String visibles(TrPCTAPIUI api) throws TrException {
		StringBuilder sb = new StringBuilder();
		for (TrDefProcedimiento p : api.obtenerDefProcedimientosDefinidosSimplePCT(null, mias(null, "X_TIEV"), orden("X_TIEV")))
			sb.append(p.getABREVIATURA()).append(' ');
		// This query does not look the default system up itself; the call above did.
		for (TrFaseExpediente f : api.obtenerFasesExpedientePCT(null, mias(null, "X_EXEF"), null, null, null, null, null, orden("X_EXEF"),
				null, null, null, null, null))
			sb.append(f.getFASE().getNOMBRE()).append(' ');
		api.cerrarSesion(false);
		return sb.toString().trim();
	}

	@Test
	public void filtroSistema() throws Exception {
		// TRSTMA names STMA_DEF: with it established nothing is narrowed; with STMA_OTRO only its rows.
		assertEquals("PROCA PROCB PROCC INICIO TRAMITE INICIO", visibles(BaseDatosPrueba.api()));
		assertEquals("PROCB INICIO", visibles(TrPCTAPIUIFactory.crearPCTAPIUI("default", "STMA_OTRO")));
	}
}
