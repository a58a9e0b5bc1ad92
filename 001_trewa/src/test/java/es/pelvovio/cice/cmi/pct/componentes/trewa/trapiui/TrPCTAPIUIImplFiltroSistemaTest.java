/*
 * Checks that the system-scoped PCT queries narrow their rows to the established system. Two API
 * sessions are opened once for the whole class: def on the default system and otro on STMA_OTRO,
 * both with session user USU1. Most tests run the same query on both and compare keys. The claves
 * helper reduces each result to its sorted 3000-3999 keys, so rows in other fixture ranges never
 * affect a comparison and a null result reads as an empty list. Because the sessions are shared,
 * no test may change the session user or leave state that another test reads.
 */
package es.pelvovio.cice.cmi.pct.componentes.trewa.trapiui;

import static es.pelvovio.cice.cmi.pct.componentes.trewa.BaseDatosPrueba.pk;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import es.pelvovio.cice.cmi.pct.componentes.trewa.BaseDatosPrueba;
import trewa.bd.Campo;
import trewa.bd.sql.ClausulaWhere;
import trewa.bd.tpo.TpoDate;
import trewa.bd.tpo.TpoPK;
import trewa.bd.trapi.trapiui.tpo.TrCondicionAccionAviso;
import trewa.bd.trapi.trapiui.tpo.TrConstante;
import trewa.bd.trapi.trapiui.tpo.TrExplorador;
import trewa.bd.trapi.trapiui.tpo.TrUsuarioPerfilUsuario;

/**
 * The system-filtered PCT queries. Each runs on the rows of the fixture's
 * keys 3000-3999 with the default system established (no filter: rows of both systems) and with the other
 * system established (only its rows), as the program makes the API.
 */
public class TrPCTAPIUIImplFiltroSistemaTest {

	/**
	 * The session on the default system. It is not narrowed, so rows of both systems come back.
	 */
	private static TrPCTAPIUI def;
	/**
	 * The session established on STMA_OTRO. Its queries keep only that system's rows, even where
	 * the caller passes system 1.
	 */
	private static TrPCTAPIUI otro;

	/**
	 * Both sessions are given USU1 because the queries for reserved files, documents and tasks
	 * answer for the session user.
	 */
	@BeforeClass
	public static void preparar() throws Exception {
		BaseDatosPrueba.cargar();
		def = BaseDatosPrueba.api();
		otro = TrPCTAPIUIFactory.crearPCTAPIUI("default", "STMA_OTRO");
		def.establecerUsuarioSistema("USU1");
		otro.establecerUsuarioSistema("USU1");
	}

	/**
	 * Closes both shared sessions after the last test.
	 */
	@AfterClass
	public static void cerrar() {
		def.cerrarSesion(false);
		otro.cerrarSesion(false);
	}

	/** The clause "columna IN (claves)". */
	private static ClausulaWhere en(String columna, int... claves) {
		// The keys go into the IN list as BigDecimal values, so en("X_PEUS", 3091, 3092) gives
		// X_PEUS IN (3091, 3092).
		List<BigDecimal> valores = new ArrayList<BigDecimal>();
		for (int c : claves)
			valores.add(BigDecimal.valueOf(c));
		ClausulaWhere w = new ClausulaWhere();
		w.addExpresionIn(new Campo(columna), valores);
		return w;
	}

	/** The keys 3000-3999 of the rows, sorted; none for a null result. */
	private static <T> List<Integer> claves(T[] filas, Function<T, TpoPK> clave) {
		// A row keyed 1001 is skipped and one keyed 3072 is kept. Sorting makes the result
		// independent of query order, and duplicates stay in the list.
		List<Integer> lista = new ArrayList<Integer>();
		if (filas != null)
			for (T f : filas) {
				// A null key returned by the extractor would throw a NullPointerException here.
				int k = clave.apply(f).getPkVal().intValue();
				if (k >= 3000 && k < 4000)
					lista.add(k);
			}
		Collections.sort(lista);
		return lista;
	}

	/**
	 * Appends midnight, so callers give only the day.
	 */
	private static TpoDate fecha(String dia) {
		return new TpoDate(Timestamp.valueOf(dia + " 00:00:00"));
	}

	@Test
	public void accionesYCondicionesDeDocumentoYTransicion() throws Exception {
		// Procedure 3011: conditions 3071 (system 1) and 3075 (system 2), actions 3072 (1) and 3074 (2); 3076 is not valid.
		assertEquals(asList(3072, 3074), claves(def.obtenerAccionesDocumentoPCT(pk(3011), pk(3051), null, null), a -> a.getREFACCION()));
		// otro keeps only action 3074. Each later pair repeats this, first for actions and then
		// for conditions, on document 3051 and on transition 3031.
		assertEquals(asList(3074), claves(otro.obtenerAccionesDocumentoPCT(pk(3011), pk(3051), null, null), a -> a.getREFACCION()));
		assertEquals(asList(3072, 3074), claves(def.obtenerAccionesTransicionPCT(pk(3011), pk(3031), null, null), a -> a.getREFACCION()));
		assertEquals(asList(3074), claves(otro.obtenerAccionesTransicionPCT(pk(3011), pk(3031), null, null), a -> a.getREFACCION()));
		assertEquals(asList(3071, 3075), claves(def.obtenerCondicionesDocumentoPCT(pk(3011), pk(3051), null, null), c -> c.getREFCONDICION()));
		assertEquals(asList(3075), claves(otro.obtenerCondicionesDocumentoPCT(pk(3011), pk(3051), null, null), c -> c.getREFCONDICION()));
		assertEquals(asList(3071, 3075), claves(def.obtenerCondicionesTransicionPCT(pk(3011), pk(3031), null, null), c -> c.getREFCONDICION()));
		assertEquals(asList(3075), claves(otro.obtenerCondicionesTransicionPCT(pk(3011), pk(3031), null, null), c -> c.getREFCONDICION()));
	}

	@Test
	public void condicionesAccionesAvisos() throws Exception {
		// Type T on transition 3031, with no other filter, returns all five conditions, actions
		// and warnings of procedure 3011 on def.
		assertEquals(asList(3071, 3072, 3073, 3074, 3075),
				claves(def.obtenerCondicionesAccionesAvisosPCT(pk(3011), pk(3031), "T", null, null, null), c -> c.getREFCONDACCAVI()));
		// Type D on document 3051, narrowed by W in the fourth argument, leaves the single row
		// whose TIPO is W.
		TrCondicionAccionAviso[] avisos = def.obtenerCondicionesAccionesAvisosPCT(pk(3011), pk(3051), "D", "W", null, null);
		assertEquals(1, avisos.length);
		assertEquals("W", avisos[0].getTIPO());
		// On otro the same call drops 3071 and 3072.
		assertEquals(asList(3073, 3074, 3075),
				claves(otro.obtenerCondicionesAccionesAvisosPCT(pk(3011), pk(3031), "T", null, null, null), c -> c.getREFCONDACCAVI()));
	}

	@Test
	public void bloquesDefinidos() throws Exception {
		// Block 3081 is hidden from otro, which returns null rather than an empty array. Block
		// 3082 is visible to otro.
		assertEquals(asList(3081), claves(def.obtenerBloquesDefinidosPCT(pk(3081), null, null), b -> b.getREFBLOQUE()));
		assertNull(otro.obtenerBloquesDefinidosPCT(pk(3081), null, null));
		assertEquals("BLOQ_C2", otro.obtenerBloquesDefinidosPCT(pk(3082), null, null)[0].getNOMBRE());
	}

	@Test
	public void constantes() throws Exception {
		// With no system argument, the CTE_C1 constants of both systems come back.
		TrConstante[] todas = def.obtenerConstantesPCT(null, "CTE_C1", null, null);
		assertEquals(2, todas.length);
		assertEquals("uno", def.obtenerConstantesPCT(pk(1), "CTE_C1", null, null)[0].getVALOR());
		// The other system replaces the system argument and narrows the clause.
		TrConstante[] otras = otro.obtenerConstantesPCT(pk(1), "CTE_C1", null, null);
		assertEquals(1, otras.length);
		assertEquals("dos", otras[0].getVALOR());
	}

	@Test
	public void perfiles() throws Exception {
		// With no system argument, both profiles come back; with system 1 on def, only 3091.
		assertEquals(asList(3091, 3092), claves(def.obtenerPerfilesPCT(null, en("X_PEUS", 3091, 3092), null), p -> p.getREFPERFILUSU()));
		assertEquals(asList(3091), claves(def.obtenerPerfilesPCT(pk(1), null, null), p -> p.getREFPERFILUSU()));
		// otro puts its own system in place of the argument 1, so only 3092 of the two filtered
		// profiles remains.
		assertEquals(asList(3092), claves(otro.obtenerPerfilesPCT(pk(1), en("X_PEUS", 3091, 3092), null), p -> p.getREFPERFILUSU()));
	}

	@Test
	public void perfilesUsuario() throws Exception {
		// USU1 has both profiles and USU2 only 3092. otro removes 3091 from USU1's profiles.
		assertEquals(asList(3091, 3092), claves(def.obtenerPerfilesUsuarioPCT("USU1", null, null), p -> p.getREFPERFILUSU()));
		assertEquals(asList(3092), claves(def.obtenerPerfilesUsuarioPCT("USU2", null, null), p -> p.getREFPERFILUSU()));
		assertEquals(asList(3092), claves(otro.obtenerPerfilesUsuarioPCT("USU1", null, null), p -> p.getREFPERFILUSU()));
		// The form without a user gives each user with each profile.
		TrUsuarioPerfilUsuario[] todos = def.obtenerPerfilesUsuarioPCT(en("X_PEUS", 3091, 3092), null);
		// Three user-profile pairs on def. otro keeps two, both of them for profile 3092.
		assertEquals(3, todos.length);
		TrUsuarioPerfilUsuario[] delOtro = otro.obtenerPerfilesUsuarioPCT(en("X_PEUS", 3091, 3092), null);
		assertEquals(2, delOtro.length);
		// The keys come from the nested profile, and the repeated 3092 stays because claves keeps
		// duplicates.
		assertEquals(asList(3092, 3092), claves(delOtro, p -> p.getPERFILUSU().getREFPERFILUSU()));
	}

	@Test
	public void relacionesDefinidas() throws Exception {
		// With no system argument, both relations come back; with system 1, def gives 3101 and
		// otro gives 3102.
		assertEquals(asList(3101, 3102), claves(def.obtenerRelacionesDefinidasPCT(null, null, null), r -> r.getREFRELACION()));
		assertEquals(asList(3101), claves(def.obtenerRelacionesDefinidasPCT(pk(1), null, null), r -> r.getREFRELACION()));
		assertEquals(asList(3102), claves(otro.obtenerRelacionesDefinidasPCT(pk(1), null, null), r -> r.getREFRELACION()));
	}

	@Test
	public void tiposActoDeProcedimiento() throws Exception {
		// Procedure 3012 has two act types and 3011 has one. otro sees none of 3011's, so it
		// returns null.
		assertEquals(asList(3041, 3042), claves(def.obtenerTiposActoAdmDefProcedimientoPCT(pk(3012), null, null), t -> t.getREFTIPOACTO()));
		assertEquals(asList(3041), claves(def.obtenerTiposActoAdmDefProcedimientoPCT(pk(3011), null, null), t -> t.getREFTIPOACTO()));
		assertNull(otro.obtenerTiposActoAdmDefProcedimientoPCT(pk(3011), null, null));
	}

	@Test
	public void tiposDeSistema() throws Exception {
		// For the same argument, system 1, def returns type 3001 and otro returns 3002 and 3003.
		assertEquals(asList(3001), claves(def.obtenerTiposExpedientePCT(pk(1), null, null), t -> t.getREFTIPOEXP()));
		assertEquals(asList(3002, 3003), claves(otro.obtenerTiposExpedientePCT(pk(1), null, null), t -> t.getREFTIPOEXP()));
		assertEquals(asList(3111, 3112), claves(def.obtenerTiposParrafoPCT(en("X_TIPA", 3111, 3112), null), t -> t.getREFTIPOPARR()));
		assertEquals(asList(3112), claves(otro.obtenerTiposParrafoPCT(en("X_TIPA", 3111, 3112), null), t -> t.getREFTIPOPARR()));
		assertEquals(asList(3061, 3062), claves(def.obtenerTiposDocumentoPCT(null, en("X_TIDO", 3061, 3062), null), t -> t.getREFTIPODOC()));
		assertEquals(asList(3062), claves(otro.obtenerTiposDocumentoPCT(pk(1), en("X_TIDO", 3061, 3062), null), t -> t.getREFTIPODOC()));
		assertEquals(asList(3501, 3502), claves(def.obtenerVariablesSistemaPCT(null, en("X_VARI", 3501, 3502), null), v -> v.getREFVARIABLE()));
		assertEquals(asList(3502), claves(otro.obtenerVariablesSistemaPCT(pk(1), en("X_VARI", 3501, 3502), null), v -> v.getREFVARIABLE()));
	}

	@Test
	public void procedimientosVersionesYFases() throws Exception {
		// The remaining pairs show otro narrowing procedure definitions, versions and phases. A
		// query that has nothing left returns null.
		assertEquals(asList(3011, 3012), claves(def.obtenerDefProcedimientosDefinidosPCT(null, en("X_TIEV", 3011, 3012), null), d -> d.getREFDEFPROC()));
		assertEquals(asList(3012), claves(otro.obtenerDefProcedimientosDefinidosPCT(pk(1), en("X_TIEV", 3011, 3012), null), d -> d.getREFDEFPROC()));
		assertEquals(asList(3011), claves(def.obtenerVersionesDefProcedimientoPCT(pk(3001), null, null), v -> v.getDEFPROC().getREFDEFPROC()));
		assertNull(otro.obtenerVersionesDefProcedimientoPCT(pk(3001), null, null));
		assertEquals(asList(3021, 3022), claves(def.obtenerDatosFasePCT(null, en("X_FASE", 3021, 3022), null), f -> f.getREFFASE()));
		assertEquals(asList(3022), claves(otro.obtenerDatosFasePCT(null, en("X_FASE", 3021, 3022), null), f -> f.getREFFASE()));
		// Transition 3033 ends in phase 3021 of system 1, 3031 in 3022 of system 2.
		assertEquals(asList(3021), claves(def.obtenerFasesFinTransicionPCT(pk(3033), null, null, null), f -> f.getREFFASE()));
		assertNull(otro.obtenerFasesFinTransicionPCT(pk(3033), null, null, null));
		assertEquals(asList(3022), claves(otro.obtenerFasesFinTransicionPCT(pk(3031), null, null, null), f -> f.getREFFASE()));
	}

	@Test
	public void expedientesEnFaseReservadosYCaducados() throws Exception {
		// 3203 has left phase 3022; the other system replaces the system argument.
		assertEquals(asList(3202), claves(def.obtenerExpedientesEnFasePCT(pk(2), pk(3022)), e -> e.getREFEXP()));
		// def keeps the system argument it is given, and system 1 has no file in phase 3022, so
		// the result is null.
		assertNull(def.obtenerExpedientesEnFasePCT(pk(1), pk(3022)));
		assertEquals(asList(3202), claves(otro.obtenerExpedientesEnFasePCT(pk(1), pk(3022)), e -> e.getREFEXP()));
		// Reserved by the session user USU1.
		assertEquals(asList(3201, 3202), claves(def.obtenerExpedientesReservadosPCT(null), e -> e.getREFEXP()));
		assertEquals(asList(3202), claves(otro.obtenerExpedientesReservadosPCT(null), e -> e.getREFEXP()));
		// Expiries of type L within the day window, with no system argument.
		assertEquals(asList(3201, 3202), claves(def.obtenerExpedientesCaducadosPCT(null, fecha("2024-05-01"), fecha("2024-05-31"), "L", null, null),
				c -> c.getEXPEDIENTE().getREFEXP()));
		assertEquals(asList(3202), claves(otro.obtenerExpedientesCaducadosPCT(null, fecha("2024-05-01"), fecha("2024-05-31"), "L", null, null),
				c -> c.getEXPEDIENTE().getREFEXP()));
	}

	@Test
	public void explorarExpedientes() throws Exception {
		// The four-argument form with user USU1 and a key filter on 3201-3203.
		TrExplorador[] todos = def.explorarExpedientesPCT(null, "USU1", en("X_EXPE", 3201, 3202, 3203), null);
		assertEquals(asList(3201, 3202, 3203), claves(todos, x -> x.getEXPEDIENTE().getREFEXP()));
		// RESERVADOS is S for 3201 and 3202, the files obtenerExpedientesReservadosPCT gives for
		// USU1, and N for 3203.
		for (TrExplorador x : todos)
			assertEquals(x.getEXPEDIENTE().getREFEXP().getPkVal().intValue() == 3203 ? "N" : "S", x.getRESERVADOS());
		// otro, through the five-argument form, drops 3201.
		assertEquals(asList(3202, 3203), claves(otro.explorarExpedientesPCT(null, "USU1", en("X_EXPE", 3201, 3202, 3203), null, null),
				x -> x.getEXPEDIENTE().getREFEXP()));
		// The form with search arguments: files associated in January and February 2024.
		assertEquals(asList(3201, 3202), claves(def.explorarExpedientesPCT(null, null, null, fecha("2024-01-01"), fecha("2024-02-28"),
				null, null, null, null, null), x -> x.getEXPEDIENTE().getREFEXP()));
		assertEquals(asList(3202), claves(otro.explorarExpedientesPCT(pk(1), null, null, fecha("2024-01-01"), fecha("2024-02-28"),
				null, null, null, null, null), x -> x.getEXPEDIENTE().getREFEXP()));
		// Files of type 3002 reserved by the session user, ordered by number.
		assertEquals(asList(3202), claves(def.explorarExpedientesPCT(null, pk(3002), null, null, null, null, "T_NUM_EXP", null, null, "S"),
				x -> x.getEXPEDIENTE().getREFEXP()));
	}

	@Test
	public void documentosYTareasDeExpediente() throws Exception {
		// The three-argument form is called through a cast to TrPCTAPIUIImpl. On def it returns
		// every document of file 3201.
		assertEquals(asList(3301, 3302), claves(((TrPCTAPIUIImpl) def).obtenerDocumentosExpedientePCT(pk(3201), null, null), d -> d.getREFDOCEXP()));
		assertEquals(asList(3302), claves(((TrPCTAPIUIImpl) otro).obtenerDocumentosExpedientePCT(pk(3201), null, null), d -> d.getREFDOCEXP()));
		// Only the session user's (USU1) documents.
		assertEquals(asList(3301), claves(def.obtenerDocumentosExpedientePCT(pk(3201), true, null, null), d -> d.getREFDOCEXP()));
		// On otro, 3301, the session user's only document, is filtered out, so the result is null.
		assertNull(otro.obtenerDocumentosExpedientePCT(pk(3201), true, null, null, null));
		// The eight-argument form hands the filtered clause on to the nine-argument one (which keeps documents of
		// the system of their phase: 3301 only).
		assertEquals(asList(3301), claves(def.obtenerDocumentosExpedientePCT(pk(3201), false, null, null, null, null, null, null), d -> d.getREFDOCEXP()));
		assertNull(otro.obtenerDocumentosExpedientePCT(pk(3201), false, null, null, null, null, null, null));
		// With false, all of file 3201's tasks come back; with true, only USU1's task 3411. otro
		// keeps 3412.
		assertEquals(asList(3411, 3412), claves(def.obtenerTareasExpedientePCT(pk(3201), false, null, null), t -> t.getREFTAREAEXP()));
		assertEquals(asList(3411), claves(def.obtenerTareasExpedientePCT(pk(3201), true, null, null), t -> t.getREFTAREAEXP()));
		assertEquals(asList(3412), claves(otro.obtenerTareasExpedientePCT(pk(3201), false, null, null), t -> t.getREFTAREAEXP()));
	}
}
