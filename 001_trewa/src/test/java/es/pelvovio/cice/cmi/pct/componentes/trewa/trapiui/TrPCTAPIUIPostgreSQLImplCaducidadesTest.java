package es.pelvovio.cice.cmi.pct.componentes.trewa.trapiui;

import static es.pelvovio.cice.cmi.pct.componentes.trewa.BaseDatosPrueba.valor;
import static es.pelvovio.cice.cmi.pct.componentes.trewa.BaseDatosPrueba.pk;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import es.pelvovio.cice.cmi.pct.componentes.trewa.BaseDatosPrueba;
import trewa.bd.tpo.TpoDate;
import trewa.bd.tpo.TpoPK;
import trewa.bd.trapi.trapiui.tpo.TrTransicion;

/**
 * The engine hooks of the PostgreSQL variant (expiries when a step is processed or undone, SQL
 * conditions of transitions), reached through the engine's own methods, on the rows of
 * datos-prueba.sql, section "PostgreSQL variant".
 */
public class TrPCTAPIUIPostgreSQLImplCaducidadesTest {

	/**
	 * Each test gets a new session, since these tests change expiries and phases; the data is
	 * loaded again before each one.
	 */
	private TrPCTAPIUI api;

	@Before
	public void preparar() throws Exception {
		BaseDatosPrueba.cargar();
		api = BaseDatosPrueba.api();
		// The expiry hooks belong to the PostgreSQL variant; this stops the tests running on
		// another one.
		assertTrue(api instanceof TrPCTAPIUIPostgreSQLImpl);
	}

	@After
	public void cerrar() {
		api.cerrarSesion(true);
	}

	@Test
	public void tramitarCaducidades() throws Exception {
		// File 5101 takes transition 5200 on 2026-03-01: expiry 5300, active there, restarts (10 days)
		// and loses its changes; 5302 starts (1 month); 5301, which 5200 limits, stops; file 5100 keeps its own.
		api.tramitarExpediente(pk(5101), null, pk(5200), pk(5000), new TpoDate(Timestamp.valueOf("2026-03-01 09:00:00")), null, "USU1", null, false);
		// 10 days from 2026-03-01 09:00 gives 2026-03-11 09:00; the time of day is kept.
		assertEquals("2026-03-11 09:00:00", valor("SELECT TO_CHAR(F_LIMITE, 'YYYY-MM-DD HH24:MI:SS') FROM TR_CADUCIDADES_EXPS WHERE X_CAEX = 5312"));
		assertEquals("0", valor("SELECT COUNT(*) FROM TR_MODIFICACIONES_CADUCIDADES WHERE CAEX_X_CAEX = 5312"));
		// One month from 2026-03-01 09:00 gives 2026-04-01 09:00, on the one active row of 5302
		// for file 5101.
		assertEquals("2026-04-01 09:00:00", valor("SELECT TO_CHAR(F_LIMITE, 'YYYY-MM-DD HH24:MI:SS') FROM TR_CADUCIDADES_EXPS WHERE CADU_X_CADU = 5302 AND EXPE_X_EXPE = 5101 AND L_ACTIVA = 'S'"));
		assertEquals("N", valor("SELECT L_ACTIVA FROM TR_CADUCIDADES_EXPS WHERE X_CAEX = 5313"));
		assertEquals("S", valor("SELECT L_ACTIVA FROM TR_CADUCIDADES_EXPS WHERE X_CAEX = 5310"));
	}

	@Test
	public void deshacerCaducidades() throws Exception {
		// Undoing transition 5200 of file 5100 (entered 2026-02-01): the expiry it started is removed
		// with its changes and warnings, the one it stopped (late since 2026-01-15) runs again, and
		// file 5101 keeps its own.
		assertNull(api.deshacerTramitacion(pk(5100)));
		// Entry 5061 is removed, and entry 5060 is open again with no exit date.
		assertNull(valor("SELECT X_EXEF FROM TR_EXPEDIENTES_EN_FASE WHERE X_EXEF = 5061"));
		assertEquals("1", valor("SELECT COUNT(*) FROM TR_EXPEDIENTES_EN_FASE WHERE X_EXEF = 5060 AND F_SALIDA IS NULL"));
		assertEquals("5311:S", valor("SELECT STRING_AGG(X_CAEX || ':' || L_ACTIVA, ',') FROM TR_CADUCIDADES_EXPS WHERE EXPE_X_EXPE = 5100"));
		assertEquals("5312:S,5313:S", valor("SELECT STRING_AGG(X_CAEX || ':' || L_ACTIVA, ',' ORDER BY X_CAEX) FROM TR_CADUCIDADES_EXPS WHERE EXPE_X_EXPE = 5101"));
		// Across the whole table only the change of 5312 remains; those of the removed expiry are
		// gone.
		assertEquals("5312", valor("SELECT STRING_AGG(CAEX_X_CAEX::text, ',') FROM TR_MODIFICACIONES_CADUCIDADES"));
		assertEquals("5321", valor("SELECT STRING_AGG(X_AVCA::text, ',') FROM TR_AVISOS_CADUCIDADES"));
		// Ordered by message key: first the deactivation of the started expiry, then the
		// reactivation of the late one.
		assertEquals("EL SISTEMA ACABA DE DESACTIVAR LA CADUCIDAD \"PLAZO1-Plazo de alegaciones\" DE ESTE EXPEDIENTE|"
				+ "EL SISTEMA ACABA DE VOLVER A ACTIVAR LA CUENTA DE TIEMPO PARA LA CADUCIDAD \"PLAZO2 - Plazo de subsanación\""
				+ " DE ESTE EXPEDIENTE, LA CUAL SE ENCONTRABA FUERA DE PLAZO",
				valor("SELECT STRING_AGG(T_MENSAJE, '|' ORDER BY X_SIM) FROM TR_SIM WHERE EXPE_X_EXPE = 5100 AND V_PRIORIDAD = 'B'"));
	}

	@Test
	public void evaluarExpresionCompleja() throws Exception {
		// Transition 5200's SQL condition holds and 5201's does not: "S" shows the first, "N" the second.
		TrTransicion[] si = api.obtenerTransicionesPermitidasPCT(null, pk(5000), pk(5100), null, "S", false, null, null);
		TrTransicion[] no = api.obtenerTransicionesPermitidasPCT(null, pk(5000), pk(5100), null, "N", false, null, null);
		assertArrayEquals(new Object[] { pk(5200) }, Arrays.stream(si).map(TrTransicion::getREFTRANSICION).toArray());
		assertArrayEquals(new Object[] { pk(5201) }, Arrays.stream(no).map(TrTransicion::getREFTRANSICION).toArray());
	}
}
