/*
 * Runs the definition-level queries of TrPCTAPIUI (procedures, document types, phases, references,
 * transitions, events, permitted tasks and condition counts) against fixed rows. It also provides
 * the package-wide helpers where, mias and orden, which build where and order clauses used by the
 * file-level tests as well. One API session serves the whole class, so a user set with
 * establecerUsuarioSistema stays in place for later tests. Limiting each query with mias to keys
 * 1001-1010 keeps the other rows in the shared database out of the counts.
 */
package es.pelvovio.cice.cmi.pct.componentes.trewa.trapiui;

import static es.pelvovio.cice.cmi.pct.componentes.trewa.BaseDatosPrueba.pk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import es.pelvovio.cice.cmi.pct.componentes.trewa.BaseDatosPrueba;
import trewa.bd.Campo;
import trewa.bd.sql.ClausulaOrderBy;
import trewa.bd.sql.ClausulaWhere;
import trewa.bd.sql.OperadorOrderBy;
import trewa.bd.sql.OperadorWhere;
import trewa.bd.tpo.TpoPK;
import trewa.bd.trapi.trapiui.tpo.TrDefProcedimiento;
import trewa.bd.trapi.trapiui.tpo.TrFase;
import trewa.bd.trapi.trapiui.tpo.TrTareaPermitida;
import trewa.bd.trapi.trapiui.tpo.TrTipoDocumento;
import trewa.bd.trapi.trapiui.tpo.TrTransicion;

/**
 * The PCT queries on definitions (procedures, document types, phases, references), on
 * the rows of datos-prueba.sql, keys 1000-1999.
 */
public class TrPCTAPIUIImplDefProcedimientoTest {

	/**
	 * Shared by every test; the user set in one test stays for the next.
	 */
	private static TrPCTAPIUI api;

	@BeforeClass
	public static void cargar() throws Exception {
		BaseDatosPrueba.cargar();
		api = BaseDatosPrueba.api();
	}

	@AfterClass
	public static void cerrar() {
		api.cerrarSesion(false);
	}

	/**
	 * One equality condition, column = value, in a new clause.
	 */
	static ClausulaWhere where(String columna, Object valor) {
		ClausulaWhere w = new ClausulaWhere();
		w.addExpresion(new Campo(columna), OperadorWhere.OP_IGUAL, valor);
		return w;
	}

	/** The clause (a new one when null) narrowed to the keys 1000-1999 in the column. */
	static ClausulaWhere mias(ClausulaWhere w, String columna) {
		// A given clause is extended in place and returned, so the caller's clause changes; the
		// loop adds the ten keys 1001 to 1010, both included, as a list for OP_IN.
		ClausulaWhere c = w != null ? w : new ClausulaWhere();
		List<BigDecimal> claves = new ArrayList<BigDecimal>();
		for (long k = 1001; k <= 1010; k++)
			claves.add(BigDecimal.valueOf(k));
		c.addExpresion(new Campo(columna), OperadorWhere.OP_IN, claves);
		return c;
	}

	/**
	 * One column, ascending.
	 */
	static ClausulaOrderBy orden(String columna) {
		ClausulaOrderBy o = new ClausulaOrderBy();
		o.addExpresion(new Campo(columna), OperadorOrderBy.ASCENDENTE);
		return o;
	}

	/**
	 * Joins the abbreviations with spaces; trim removes the last space, and an empty array gives
	 * "".
	 */
	private static String abreviaturas(TrDefProcedimiento[] procs) {
		StringBuilder sb = new StringBuilder();
		for (TrDefProcedimiento p : procs)
			sb.append(p.getABREVIATURA()).append(' ');
		return sb.toString().trim();
	}

	@Test
	public void defProcedimientos() throws Exception {
		// Simple form: the system's procedures, filtered by the where.
		TrDefProcedimiento[] procs = api.obtenerDefProcedimientosDefinidosSimplePCT(pk(1), mias(null, "X_TIEV"), orden("X_TIEV"));
		// System 1 with X_TIEV in 1001-1010 gives PROCA and PROCC; PROCB belongs to system 2.
		assertEquals("PROCA PROCC", abreviaturas(procs));
		assertEquals("S", procs[0].getOTROSDATOS());
		assertEquals("N", procs[1].getOTROSDATOS());
		assertEquals("STMA_DEF", procs[0].getSTMA().getCODSTMA());
		// PROCB is not in system 1, so no row matches and the simple form returns null.
		assertNull(api.obtenerDefProcedimientosDefinidosSimplePCT(pk(1), where("C_ABREVIATURA", "PROCB"), null));
		// Five-argument form: with the organisms' short names and the family of the parent procedure.
		procs = api.obtenerDefProcedimientosDefinidosPCT(null, mias(where("L_VIGENTE", "S"), "X_TIEV"), null, orden("X_TIEV"), null);
		assertEquals("PROCA PROCB", abreviaturas(procs));
		assertEquals("OrgA", procs[0].getORGANISMO().getNOMBRE());
		assertEquals("F1", procs[0].getFAMILIA());
		assertEquals("SF1", procs[0].getSUBFAMILIA());
		// Unlike the simple form, this one returns an empty array, not null, when nothing matches.
		assertEquals(0, api.obtenerDefProcedimientosDefinidosPCT(pk(2), where("L_VIGENTE", "N"), null, null, null).length);
	}
	@Test
	public void tiposDocumento() throws Exception {
		// The second type has no template: the template object exists, but its name is null.
		TrTipoDocumento[] tipos = api.obtenerTiposDocumentoPCT(pk(1), mias(null, "X_TIDO"), orden("X_TIDO"), null, null);
		assertEquals(2, tipos.length);
		assertEquals("DOCA", tipos[0].getNOMBRE());
		assertEquals("PLANA", tipos[0].getPLANTILLA().getNOMBRE());
		assertNull(tipos[1].getPLANTILLA().getNOMBRE());
		// With no system key, the entry types of the test range: DOCB then DOCC.
		tipos = api.obtenerTiposDocumentoPCT(null, mias(where("V_ENT_SAL", "E"), "X_TIDO"), orden("X_TIDO"), null, null);
		assertEquals("DOCB", tipos[0].getNOMBRE());
		assertEquals("DOCC", tipos[1].getNOMBRE());
		// System 2 has no output types, so the result is null.
		assertNull(api.obtenerTiposDocumentoPCT(pk(2), where("V_ENT_SAL", "S"), null, null, null));
	}

	@Test
	public void datosFase() throws Exception {
		// Only phases with a metaphase; the where applies to the phases, whereMetafase to the metaphases.
		TrFase[] fases = api.obtenerDatosFasePCT(null, where("NOMBFASE", "INICIO"), null, orden("X_FASE"), null);
		assertEquals(2, fases.length);
		assertEquals(pk(1001), fases[0].getREFFASE());
		assertEquals("META1", fases[0].getMETAFASE().getNOMBRE());
		assertEquals("PROCA", fases[0].getDEFPROC().getABREVIATURA());
		assertEquals("META2", fases[1].getMETAFASE().getNOMBRE());
		// Only whereMetafase is set: META1 holds INICIO 1001 and TRAMITE.
		fases = api.obtenerDatosFasePCT(null, null, where("NOMBMETA", "META1"), orden("X_FASE"), null);
		assertEquals(2, fases.length);
		assertEquals("TRAMITE", fases[1].getNOMBRE());
		// With a phase the engine gives its data.
		fases = api.obtenerDatosFasePCT(pk(1002), null, null, null, null);
		assertEquals(1, fases.length);
		assertEquals("Fase de trámite", fases[0].getDESCRIPCION());
	}

	@Test
	public void referencias() throws Exception {
		assertEquals(pk(2), api.obtenerReferenciaSistemaPCT("STMA_OTRO"));
		assertNull(api.obtenerReferenciaSistemaPCT("NINGUNO"));
		assertEquals(pk(1002), api.obtenerReferenciaProcedimientoPCT("STMA_OTRO", "PROCB"));
		assertNull(api.obtenerReferenciaProcedimientoPCT("STMA_DEF", "PROCB"));
		// File 1001 is now in TRAMITE (metaphase 1001); it has left INICIO.
		assertTrue(api.comprobarExpedienteEnFasePCT("TRAMITE", "1001", "STMA_DEF"));
		assertFalse(api.comprobarExpedienteEnFasePCT("INICIO", "1001", "STMA_DEF"));
		assertFalse(api.comprobarExpedienteEnFasePCT("TRAMITE", "1001", "STMA_OTRO"));
		assertTrue(api.comprobarExpedienteEnMetafasePCT("1001", "1001"));
		assertFalse(api.comprobarExpedienteEnMetafasePCT("1002", "1001"));
	}
	/**
	 * Joins the labels with spaces; an empty array gives "".
	 */
	private static String etiquetas(TrTransicion[] trans) {
		StringBuilder sb = new StringBuilder();
		for (TrTransicion t : trans)
			sb.append(t.getETIQUETA()).append(' ');
		return sb.toString().trim();
	}

	@Test
	public void transicionesYEventos() throws Exception {
		// From TRAMITE: "Archivar" fails its condition, so it shows only with "N"; "T" shows both.
		ClausulaOrderBy o = orden("T.X_TRAN");
		// The fifth argument picks by the result of the conditions: S gives those that pass, N
		// those that fail, T both.
		assertEquals("Finalizar", etiquetas(api.obtenerTransicionesPermitidasPCT(pk(1002), pk(1001), pk(1001), null, "S", false, null, o)));
		assertEquals("Archivar", etiquetas(api.obtenerTransicionesPermitidasPCT(pk(1002), pk(1001), null, null, "N", false, null, o)));
		assertEquals("Finalizar Archivar", etiquetas(api.obtenerTransicionesPermitidasPCT(pk(1002), pk(1001), null, null, "T", false, null, o)));
		// With no phase, the initial transitions.
		assertEquals("Iniciar", etiquetas(api.obtenerTransicionesPermitidasPCT(null, pk(1001), null, null, null, false, null, o)));
		// The extra where on T.T_ETIQUETA narrows the two transitions of mode T to Finalizar.
		assertEquals("Finalizar", etiquetas(api.obtenerTransicionesPermitidasPCT(pk(1002), pk(1001), null, null, "T", false, where("T.T_ETIQUETA", "Finalizar"), o)));
		// Events: only the valid one; by USU1's profiles.
		assertEquals("Evento", etiquetas(api.obtenerEventosPosiblesPCT(pk(1001), pk(1001), null, "T", false, null, o)));
		api.establecerUsuarioSistema("USU2");
		// etiquetas would throw on null, so these calls return empty arrays when USU2's profiles
		// allow nothing.
		assertEquals("", etiquetas(api.obtenerEventosPosiblesPCT(pk(1001), null, null, null, true, null, o)));
		assertEquals("", etiquetas(api.obtenerTransicionesPermitidasPCT(pk(1002), pk(1001), null, null, "T", true, null, o)));
		// Setting USU1 again also leaves the shared session on USU1 for later tests.
		api.establecerUsuarioSistema("USU1");
		assertEquals("Evento", etiquetas(api.obtenerEventosPosiblesPCT(pk(1001), null, null, null, true, null, o)));
		assertEquals("Finalizar", etiquetas(api.obtenerTransicionesPermitidasPCT(pk(1002), pk(1001), null, null, "T", true, null, o)));
	}

	@Test
	public void tareasPermitidas() throws Exception {
		// In TRAMITE: the valid permitted document 1005 and task 1001; the user's profile gives only the document.
		TrTareaPermitida[] tareas = api.obtenerTareasPermitidasPCT(pk(1002), pk(1001), pk(1001), null, "T", false, null, orden("EVALUAR"));
		assertEquals(2, tareas.length);
		assertEquals("TAREA1", tareas[0].getTAREA());
		assertEquals("O", tareas[0].getTIPO());
		assertEquals("DOCA", tareas[1].getTAREA());
		assertEquals("S", tareas[1].getOBLIGATORIA());
		// The document's condition fails: it is left out by default (S) and is all that N gives.
		tareas = api.obtenerTareasPermitidasPCT(pk(1002), pk(1001), pk(1001), null, null, false, null, null);
		assertEquals(1, tareas.length);
		assertEquals("TAREA1", tareas[0].getTAREA());
		api.establecerUsuarioSistema("USU1");
		// Mode N with the profile flag: USU1's profile allows the document whose condition fails,
		// so only Doc A comes back.
		tareas = api.obtenerTareasPermitidasPCT(pk(1002), pk(1001), null, null, "N", true, null, null);
		assertEquals(1, tareas.length);
		assertEquals("Doc A", tareas[0].getETIQUETA());
		// From phase 1001 nothing passes, and the result is an empty array, not null.
		assertEquals(0, api.obtenerTareasPermitidasPCT(pk(1001), pk(1001), null, null, "S", false, null, null).length);
	}

	@Test
	public void contarCondiciones() throws Exception {
		// Transition 1003 has valid conditions of types C, A and W; an invalid one of type A is not counted.
		Map<String, Integer> cuenta = api.contarCondicionesAccionesAvisosPCT(pk(1001), pk(1003), "T", null, null);
		assertEquals(Integer.valueOf(1), cuenta.get("C"));
		assertEquals(Integer.valueOf(1), cuenta.get("A"));
		assertEquals(Integer.valueOf(1), cuenta.get("W"));
		// The fourth argument limits the count to type A, yet the key C is still present, with 0.
		cuenta = api.contarCondicionesAccionesAvisosPCT(pk(1001), pk(1003), "T", "A", null);
		assertEquals(Integer.valueOf(0), cuenta.get("C"));
		assertEquals(Integer.valueOf(1), cuenta.get("A"));
		// Transition 1002 has no valid type-C condition, so its count is 0.
		assertEquals(Integer.valueOf(0), api.contarCondicionesAccionesAvisosPCT(pk(1001), pk(1002), "T", null, null).get("C"));
	}
}
