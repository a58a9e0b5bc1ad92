/*
 * Tests the static read helpers of ServicioTrewa against fixture rows keyed around 4001 to 4003,
 * with codes ending in _ST, in systems STMA_DEF and STMA_OTRO. One API for user ST_USU1 is created
 * for the whole class and closed after all tests; a test that switches user restores it in
 * finally. Each test loops over FORMAS and calls either the TrPCTAPIUI overload or the TrAPIUI
 * overload by casting the same object, so both paths read the same data. Small helpers turn
 * results into sorted lists, joined strings or long keys and check error messages. The processing
 * tests reuse FORMAS, clave and falla through static imports.
 */
package es.pelvovio.cice.cmi.pct.componentes.trewa;

import static es.pelvovio.cice.cmi.pct.componentes.trewa.BaseDatosPrueba.pk;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import es.pelvovio.cice.cmi.pct.componentes.trewa.trapiui.TrPCTAPIUI;
import trewa.bd.sql.ClausulaWhere;
import trewa.bd.sql.GeneradorWhere;
import trewa.bd.tpo.TpoPK;
import trewa.bd.trapi.trapiui.TrAPIUI;
import trewa.bd.trapi.trapiui.tpo.TrDatosContacto;
import trewa.bd.trapi.trapiui.tpo.TrDefProcedimiento;
import trewa.bd.trapi.trapiui.tpo.TrEmpleado;
import trewa.bd.trapi.trapiui.tpo.TrExpediente;
import trewa.bd.trapi.trapiui.tpo.TrInteresado;
import trewa.bd.trapi.trapiui.tpo.TrOrganismo;
import trewa.bd.trapi.trapiui.tpo.TrPerfilUsuario;
import trewa.bd.trapi.trapiui.tpo.TrSistema;
import trewa.bd.trapi.trapiui.tpo.TrTransicion;
import trewa.exception.TrException;

/**
 * The read helpers of ServicioTrewa on the rows of its fixture section; each test runs the
 * TrPCTAPIUI form and the deprecated TrAPIUI form (the same API seen as a TrAPIUI).
 */
public class ServicioTrewaConsultasTest {

	/** false: the TrPCTAPIUI form; true: the deprecated TrAPIUI form. */
	static final boolean[] FORMAS = { false, true };

	/**
	 * Shared by every test and never recreated; its system user is state that obtenerTransiciones
	 * changes and then restores.
	 */
	private static TrPCTAPIUI api;

	@BeforeClass
	public static void cargar() throws Exception {
		// The tests here only read, so a single load serves the whole class.
		BaseDatosPrueba.cargar();
		api = BaseDatosPrueba.api();
		// Results that depend on the user, such as the permitted transitions, are computed for
		// ST_USU1 unless a test switches it.
		api.establecerUsuarioSistema("ST_USU1");
	}

	@AfterClass
	public static void cerrar() {
		// Ends the shared session once every test of the class has run.
		api.cerrarSesion(false);
	}

	/**
	 * Turns a key into a long so it can be compared with the fixture's numeric keys.
	 */
	static long clave(TpoPK pk) {
		return pk.getPkVal().longValue();
	}

	/**
	 * A call that may throw any checked exception, so lambdas can wrap helper calls for falla.
	 */
	interface Llamada {
		void hacer() throws Exception;
	}

	/**
	 * Passes only if the call throws a TrException containing the text. A call that throws nothing
	 * reaches fail, whose AssertionError escapes the catch. Any other exception type also
	 * propagates.
	 */
	static void falla(String mensaje, Llamada llamada) throws Exception {
		try {
			llamada.hacer();
			fail("Se esperaba: " + mensaje);
		} catch (TrException e) {
			// The actual message is the assertion text, so a mismatch shows what was thrown.
			assertTrue(e.getMessage(), e.getMessage().contains(mensaje));
		}
	}

	@Test
	public void obtenerSistemaTrewa() throws Exception {
		// When d is true, the cast to TrAPIUI selects the deprecated overload at compile time; the
		// object itself is the same.
		for (boolean d : FORMAS) {
			TrSistema s = d ? ServicioTrewa.obtenerSistemaTrewa((TrAPIUI) api, "STMA_OTRO") : ServicioTrewa.obtenerSistemaTrewa(api, "STMA_OTRO");
			// STMA_OTRO is system 2 in the fixture.
			assertEquals(2, clave(s.getREFSTMA()));
			assertEquals("Otro sistema", s.getDESCRIPCION());
			// An unknown code returns null, while a null code throws, as
			// comprobacionesDeArgumentos shows.
			assertNull(d ? ServicioTrewa.obtenerSistemaTrewa((TrAPIUI) api, "NO_EXISTE") : ServicioTrewa.obtenerSistemaTrewa(api, "NO_EXISTE"));
		}
	}

	@Test
	public void obtenerProcedimiento() throws Exception {
		for (boolean d : FORMAS) {
			// The same abbreviation in each system gives each system's procedure.
			TrDefProcedimiento otro = d ? ServicioTrewa.obtenerProcedimiento((TrAPIUI) api, "STMA_OTRO", "PROC_ST")
					: ServicioTrewa.obtenerProcedimiento(api, "STMA_OTRO", "PROC_ST");
			TrDefProcedimiento def = d ? ServicioTrewa.obtenerProcedimiento((TrAPIUI) api, "STMA_DEF", "PROC_ST")
					: ServicioTrewa.obtenerProcedimiento(api, "STMA_DEF", "PROC_ST");
			// 4001 and 4002 share the abbreviation PROC_ST, so only the system argument tells them
			// apart.
			assertEquals(4002, clave(otro.getREFDEFPROC()));
			assertEquals(4001, clave(def.getREFDEFPROC()));
			assertEquals("Procedimiento de ServicioTrewa", def.getDESCRIPCION());
			// An unknown abbreviation in a known system gives null; an unknown system throws
			// instead.
			assertNull(d ? ServicioTrewa.obtenerProcedimiento((TrAPIUI) api, "STMA_DEF", "NO_EXISTE")
					: ServicioTrewa.obtenerProcedimiento(api, "STMA_DEF", "NO_EXISTE"));
		}
	}

	@Test
	public void obtenerUnidadOrganica() throws Exception {
		for (boolean d : FORMAS) {
			TrOrganismo o = d ? ServicioTrewa.obtenerUnidadOrganica((TrAPIUI) api, "ORG_ST") : ServicioTrewa.obtenerUnidadOrganica(api, "ORG_ST");
			// Organisms are found by code alone, with no system argument.
			assertEquals(4001, clave(o.getREFORGANISMO()));
			assertEquals("Organismo de ServicioTrewa", o.getDESCRIPCION());
			assertNull(d ? ServicioTrewa.obtenerUnidadOrganica((TrAPIUI) api, "NO_EXISTE") : ServicioTrewa.obtenerUnidadOrganica(api, "NO_EXISTE"));
		}
	}

	/**
	 * Each employee becomes 'user/organism/post', sorted so that row order does not matter; a null
	 * array counts as none.
	 */
	private static List<String> puestos(TrEmpleado[] empleados) {
		List<String> lista = new ArrayList<String>();
		for (TrEmpleado e : empleados == null ? new TrEmpleado[0] : empleados)
			lista.add(e.getUSUARIO().getCODUSUARIO() + "/" + e.getORGANISMO().getCODORG() + "/" + e.getPTOTRABAJO().getCODPTOTRAB());
		Collections.sort(lista);
		return lista;
	}

	@Test
	public void obtenerPuestosTrabajo() throws Exception {
		for (boolean d : FORMAS) {
			// ST_USU1's post in ORG1 has ceased: only the one in ORG_ST is current.
			assertEquals(Arrays.asList("ST_USU1/ORG_ST/PT_ST1"), puestos(d ? ServicioTrewa.obtenerPuestosTrabajo((TrAPIUI) api, "ST_USU1", null)
					: ServicioTrewa.obtenerPuestosTrabajo(api, "ST_USU1", null)));
			// Naming an organism limits the result to its posts, and ST_USU2 holds two of them in
			// ORG_ST.
			assertEquals(Arrays.asList("ST_USU2/ORG_ST/PT_ST1", "ST_USU2/ORG_ST/PT_ST2"), puestos(d ? ServicioTrewa.obtenerPuestosTrabajo((TrAPIUI) api, "ST_USU2", "ORG_ST")
					: ServicioTrewa.obtenerPuestosTrabajo(api, "ST_USU2", "ORG_ST")));
			// ST_USU1 has only a ceased post in ORG1, so the result is empty or null, which
			// puestos maps to an empty list.
			assertEquals(Collections.emptyList(), puestos(d ? ServicioTrewa.obtenerPuestosTrabajo((TrAPIUI) api, "ST_USU1", "ORG1")
					: ServicioTrewa.obtenerPuestosTrabajo(api, "ST_USU1", "ORG1")));
			// An unknown user is an error, whereas a known user with no current post in the
			// organism only gets no posts.
			falla("No existe ning\u00fan usuario", () -> {
				if (d)
					ServicioTrewa.obtenerPuestosTrabajo((TrAPIUI) api, "NADIE", null);
				else
					ServicioTrewa.obtenerPuestosTrabajo(api, "NADIE", null);
			});
		}
	}

	@Test
	public void obtenerEmpleadosPuestoTrabajo() throws Exception {
		for (boolean d : FORMAS) {
			// Both users hold PT_ST1 in ORG_ST; only ST_USU2 holds PT_ST2.
			assertEquals(Arrays.asList("ST_USU1/ORG_ST/PT_ST1", "ST_USU2/ORG_ST/PT_ST1"), puestos(d
					? ServicioTrewa.obtenerEmpleadosPuestoTrabajo((TrAPIUI) api, "PT_ST1", "ORG_ST") : ServicioTrewa.obtenerEmpleadosPuestoTrabajo(api, "PT_ST1", "ORG_ST")));
			assertEquals(Arrays.asList("ST_USU2/ORG_ST/PT_ST2"), puestos(d
					? ServicioTrewa.obtenerEmpleadosPuestoTrabajo((TrAPIUI) api, "PT_ST2", "ORG_ST") : ServicioTrewa.obtenerEmpleadosPuestoTrabajo(api, "PT_ST2", "ORG_ST")));
			// An unknown post and an unknown organism each raise their own message.
			falla("No existe ning\u00fan puesto de trabajo", () -> {
				if (d)
					ServicioTrewa.obtenerEmpleadosPuestoTrabajo((TrAPIUI) api, "PT_NO", "ORG_ST");
				else
					ServicioTrewa.obtenerEmpleadosPuestoTrabajo(api, "PT_NO", "ORG_ST");
			});
			falla("No existe ning\u00fan organismo", () -> {
				if (d)
					ServicioTrewa.obtenerEmpleadosPuestoTrabajo((TrAPIUI) api, "PT_ST1", "ORG_NO");
				else
					ServicioTrewa.obtenerEmpleadosPuestoTrabajo(api, "PT_ST1", "ORG_NO");
			});
		}
	}

	@Test
	public void comprobarExpedientePasadoFase() throws Exception {
		for (boolean d : FORMAS) {
			// File 4001 has gone through INICIO_ST; file 4002 has not gone through TRAMITE_ST.
			assertTrue(d ? ServicioTrewa.comprobarExpedientePasadoFase((TrAPIUI) api, pk(4001), "INICIO_ST")
					: ServicioTrewa.comprobarExpedientePasadoFase(api, pk(4001), "INICIO_ST"));
			assertFalse(d ? ServicioTrewa.comprobarExpedientePasadoFase((TrAPIUI) api, pk(4002), "TRAMITE_ST")
					: ServicioTrewa.comprobarExpedientePasadoFase(api, pk(4002), "TRAMITE_ST"));
		}
	}

	@Test
	public void comprobarExpedienteEnFase() throws Exception {
		for (boolean d : FORMAS) {
			// Here the file key and the system are passed as text, unlike
			// comprobarExpedientePasadoFase, which takes a TpoPK.
			assertTrue(d ? ServicioTrewa.comprobarExpedienteEnFase((TrAPIUI) api, "TRAMITE_ST", "4001", "STMA_DEF")
					: ServicioTrewa.comprobarExpedienteEnFase(api, "TRAMITE_ST", "4001", "STMA_DEF"));
			// 4001 has left INICIO_ST; an empty key answers false.
			assertFalse(d ? ServicioTrewa.comprobarExpedienteEnFase((TrAPIUI) api, "INICIO_ST", "4001", "STMA_DEF")
					: ServicioTrewa.comprobarExpedienteEnFase(api, "INICIO_ST", "4001", "STMA_DEF"));
			assertFalse(d ? ServicioTrewa.comprobarExpedienteEnFase((TrAPIUI) api, "TRAMITE_ST", "", "STMA_DEF")
					: ServicioTrewa.comprobarExpedienteEnFase(api, "TRAMITE_ST", "", "STMA_DEF"));
		}
	}

	@Test
	public void comprobarExpedienteEnMetaFase() throws Exception {
		for (boolean d : FORMAS) {
			assertTrue(d ? ServicioTrewa.comprobarExpedienteEnMetaFase((TrAPIUI) api, "4002", "4001")
					: ServicioTrewa.comprobarExpedienteEnMetaFase(api, "4002", "4001"));
			// With '4001' as the first argument, the second decides the answer: '4001' gives false
			// and '4002' gives true, so both keys take part in the check.
			assertFalse(d ? ServicioTrewa.comprobarExpedienteEnMetaFase((TrAPIUI) api, "4001", "4001")
					: ServicioTrewa.comprobarExpedienteEnMetaFase(api, "4001", "4001"));
			assertTrue(d ? ServicioTrewa.comprobarExpedienteEnMetaFase((TrAPIUI) api, "4001", "4002")
					: ServicioTrewa.comprobarExpedienteEnMetaFase(api, "4001", "4002"));
		}
	}

	@Test
	public void obtenerExpedientesEnFase() throws Exception {
		for (boolean d : FORMAS) {
			// The phase name is looked up in the system named: each gives its own file.
			TrExpediente[] def = d ? ServicioTrewa.obtenerExpedientesEnFase((TrAPIUI) api, "INICIO_ST", "STMA_DEF")
					: ServicioTrewa.obtenerExpedientesEnFase(api, "INICIO_ST", "STMA_DEF");
			TrExpediente[] otro = d ? ServicioTrewa.obtenerExpedientesEnFase((TrAPIUI) api, "INICIO_ST", "STMA_OTRO")
					: ServicioTrewa.obtenerExpedientesEnFase(api, "INICIO_ST", "STMA_OTRO");
			// In STMA_DEF only file ST-2 is in INICIO_ST; in STMA_OTRO the only one is file 4003.
			assertEquals(1, def.length);
			assertEquals("ST-2", def[0].getNUMEXP());
			assertEquals(1, otro.length);
			assertEquals(4003, clave(otro[0].getREFEXP()));
		}
	}

	/**
	 * Joins the labels with commas in array order, and returns null for a null array so that
	 * assertNull can tell no result from an empty one, which gives "".
	 */
	private static String etiquetas(TrTransicion[] transiciones) {
		StringBuilder sb = new StringBuilder();
		for (TrTransicion t : transiciones == null ? new TrTransicion[0] : transiciones)
			sb.append(sb.length() == 0 ? "" : ",").append(t.getETIQUETA());
		return transiciones == null ? null : sb.toString();
	}

	@Test
	public void obtenerTransiciones() throws Exception {
		for (boolean d : FORMAS) {
			// RECHAZAR is not valid; without a phase, the initial transition.
			assertEquals("TRAMITAR", etiquetas(d ? ServicioTrewa.obtenerTransiciones((TrAPIUI) api, "STMA_DEF", "PROC_ST", "INICIO_ST")
					: ServicioTrewa.obtenerTransiciones(api, "STMA_DEF", "PROC_ST", "INICIO_ST")));
			// A null phase asks for the transitions that start a file, here ALTA.
			assertEquals("ALTA", etiquetas(d ? ServicioTrewa.obtenerTransiciones((TrAPIUI) api, "STMA_DEF", "PROC_ST", null)
					: ServicioTrewa.obtenerTransiciones(api, "STMA_DEF", "PROC_ST", null)));
			// ST_USU2's profile has only consult permission: none.
			api.establecerUsuarioSistema("ST_USU2");
			// finally restores ST_USU1 so that a failed assertion does not leave the shared API on
			// the wrong user for later tests.
			try {
				assertNull(d ? ServicioTrewa.obtenerTransiciones((TrAPIUI) api, "STMA_DEF", "PROC_ST", "INICIO_ST")
						: ServicioTrewa.obtenerTransiciones(api, "STMA_DEF", "PROC_ST", "INICIO_ST"));
			} finally {
				api.establecerUsuarioSistema("ST_USU1");
			}
		}
	}

	@Test
	public void comprobarPerfil() throws Exception {
		for (boolean d : FORMAS) {
			// With STMA_DEF named, ST_USU1's TRAMITADOR profile there gives true.
			assertTrue(d ? ServicioTrewa.comprobarPerfil((TrAPIUI) api, "ST_USU1", "TRAMITADOR", "STMA_DEF")
					: ServicioTrewa.comprobarPerfil(api, "ST_USU1", "TRAMITADOR", "STMA_DEF"));
			// In every system ST_USU1 holds two TRAMITADOR profiles: not one.
			assertFalse(d ? ServicioTrewa.comprobarPerfil((TrAPIUI) api, "ST_USU1", "TRAMITADOR", null)
					: ServicioTrewa.comprobarPerfil(api, "ST_USU1", "TRAMITADOR", null));
			// ST_USU2 gets false in the same system.
			assertFalse(d ? ServicioTrewa.comprobarPerfil((TrAPIUI) api, "ST_USU2", "TRAMITADOR", "STMA_DEF")
					: ServicioTrewa.comprobarPerfil(api, "ST_USU2", "TRAMITADOR", "STMA_DEF"));
		}
	}

	@Test
	public void obtenerPerfiles() throws Exception {
		for (boolean d : FORMAS) {
			// ST_USU1 has one profile in STMA_OTRO, key 4002, and two when the system is null.
			// ST_USU2 has none in STMA_OTRO, returned as an empty array rather than null.
			TrPerfilUsuario[] p = d ? ServicioTrewa.obtenerPerfiles((TrAPIUI) api, "ST_USU1", "STMA_OTRO") : ServicioTrewa.obtenerPerfiles(api, "ST_USU1", "STMA_OTRO");
			assertEquals(1, p.length);
			assertEquals(4002, clave(p[0].getREFPERFILUSU()));
			assertEquals(2, (d ? ServicioTrewa.obtenerPerfiles((TrAPIUI) api, "ST_USU1", null) : ServicioTrewa.obtenerPerfiles(api, "ST_USU1", null)).length);
			assertEquals(0, (d ? ServicioTrewa.obtenerPerfiles((TrAPIUI) api, "ST_USU2", "STMA_OTRO") : ServicioTrewa.obtenerPerfiles(api, "ST_USU2", "STMA_OTRO")).length);
		}
	}

	/**
	 * The parties' keys as a sorted list; a null array counts as none.
	 */
	private static List<Long> claves(TrInteresado[] interesados) {
		List<Long> lista = new ArrayList<Long>();
		for (TrInteresado i : interesados == null ? new TrInteresado[0] : interesados)
			lista.add(clave(i.getREFINTERESADO()));
		Collections.sort(lista);
		return lista;
	}

	@Test
	public void obtenerInteresadosYDatosContacto() throws Exception {
		for (boolean d : FORMAS) {
			TrInteresado[] porIdent = d ? ServicioTrewa.obtenerInteresados((TrAPIUI) api, "ST11111111A", null)
					: ServicioTrewa.obtenerInteresados(api, "ST11111111A", null);
			assertEquals(Arrays.asList(4001L), claves(porIdent));
			assertEquals("Ruiz", porIdent[0].getAPELLIDO1());
			// Lookup by key alone, with the identity number null.
			assertEquals(Arrays.asList(4002L), claves(d ? ServicioTrewa.obtenerInteresados((TrAPIUI) api, null, pk(4002))
					: ServicioTrewa.obtenerInteresados(api, null, pk(4002))));
			// An identity number and a key that belong to different parties give null.
			assertNull(d ? ServicioTrewa.obtenerInteresados((TrAPIUI) api, "ST11111111A", pk(4002))
					: ServicioTrewa.obtenerInteresados(api, "ST11111111A", pk(4002)));
			// 4001's default contact data and those of its file; not 4002's.
			TrDatosContacto[] contactos = d ? ServicioTrewa.obtenerDatosContactoInteresado((TrAPIUI) api, null, pk(4001))
					: ServicioTrewa.obtenerDatosContactoInteresado(api, null, pk(4001));
			// Each contact becomes 'street/default flag', sorted so that row order does not
			// matter.
			List<String> vias = new ArrayList<String>();
			for (TrDatosContacto c : contactos)
				vias.add(c.getNOMBREVIA() + "/" + c.getPORDEFECTO());
			Collections.sort(vias);
			assertEquals(Arrays.asList("Calle Mayor/S", "Plaza Nueva/N"), vias);
			// Lookup by identity number alone: ST22222222B has one contact.
			contactos = d ? ServicioTrewa.obtenerDatosContactoInteresado((TrAPIUI) api, "ST22222222B", null)
					: ServicioTrewa.obtenerDatosContactoInteresado(api, "ST22222222B", null);
			assertEquals(1, contactos.length);
			assertEquals("luis@ejemplo.es", contactos[0].getEMAIL());
			// Where obtenerInteresados gives null for no match, this helper raises an error for an
			// unknown party.
			falla("No existe ning\u00fan interesado", () -> {
				if (d)
					ServicioTrewa.obtenerDatosContactoInteresado((TrAPIUI) api, "NADIE", null);
				else
					ServicioTrewa.obtenerDatosContactoInteresado(api, "NADIE", null);
			});
		}
	}

	@Test
	public void clausulaWhereIn() throws Exception {
		// 4999 matches no party, so only 4001 and 4002 can come back.
		List<BigDecimal> lista = Arrays.asList(BigDecimal.valueOf(4001), BigDecimal.valueOf(4002), BigDecimal.valueOf(4999));
		// Above the slice size of 2: an OR of two INs, which the engine's query uses.
		ClausulaWhere cw = new ClausulaWhere();
		// Three values with slice size 2 give two slices, [4001, 4002] and [4999], each bound as
		// its own IN.
		ServicioTrewa.clausulaWhereIn(cw, lista, TrInteresado.CAMPO_REFINTERESADO, 2);
		List<Object> valores = new ArrayList<Object>();
		String columna = TrInteresado.CAMPO_REFINTERESADO.getNombre();
		assertEquals(" WHERE (" + columna + " IN (?,?) OR " + columna + " IN (?))", GeneradorWhere.generarWhere(cw, valores));
		// Bind values come out in list order, matching the placeholders from left to right.
		assertArrayEquals(lista.toArray(), valores.toArray());
		assertEquals(Arrays.asList(4001L, 4002L), claves(api.obtenerInteresados(cw, null)));
		// Within the slice size, one IN; an empty list adds nothing.
		cw = new ClausulaWhere();
		// The overload without a size, on 4002 and 4999, matches only 4002.
		ServicioTrewa.clausulaWhereIn(cw, lista.subList(1, 3), TrInteresado.CAMPO_REFINTERESADO);
		assertEquals(Arrays.asList(4002L), claves(api.obtenerInteresados(cw, null)));
		ServicioTrewa.clausulaWhereIn(cw, Collections.emptyList(), TrInteresado.CAMPO_REFINTERESADO);
		// The single expression is the IN added just above; the empty list left the count
		// unchanged.
		assertEquals(1, cw.obtenerNumExpresiones());
	}

	/** The argument checks of the helpers: null key, missing label or name, unknown system or procedure. */
	@Test
	public void comprobacionesDeArgumentos() throws Exception {
		for (boolean d : FORMAS) {
			// api typed as TrAPIUI, so the d branches in the lambdas reach the deprecated
			// overloads without a cast.
			TrAPIUI v = api;
			falla("Se debe indicar el n\u00famero del expediente", () -> {
				if (d)
					ServicioTrewa.comprobarExpedientePasadoFase(v, null, "INICIO_ST");
				else
					ServicioTrewa.comprobarExpedientePasadoFase(api, null, "INICIO_ST");
			});
			falla("Se debe indicar la etiqueta de la transici\u00f3n", () -> {
				if (d)
					ServicioTrewa.tramitarExpediente(v, pk(4002), "STMA_DEF", "PROC_ST", "INICIO_ST", null, null, true, true);
				else
					ServicioTrewa.tramitarExpediente(api, pk(4002), "STMA_DEF", "PROC_ST", "INICIO_ST", null, null, true, true);
			});
			falla("Se debe indicar la etiqueta del documento permitido", () -> {
				if (d)
					ServicioTrewa.generarDocumento(v, "STMA_DEF", "PROC_ST", pk(4001), "TRAMITE_ST", null, null, new TpoPK());
				else
					ServicioTrewa.generarDocumento(api, "STMA_DEF", "PROC_ST", pk(4001), "TRAMITE_ST", null, null, new TpoPK());
			});
			falla("Se debe indicar el c\u00f3digo del sistema", () -> {
				if (d)
					ServicioTrewa.obtenerSistemaTrewa(v, null);
				else
					ServicioTrewa.obtenerSistemaTrewa(api, null);
			});
			falla("Se debe indicar el nombre de la fase", () -> {
				if (d)
					ServicioTrewa.comprobarExpedienteEnFase(v, null, "4001", "STMA_DEF");
				else
					ServicioTrewa.comprobarExpedienteEnFase(api, null, "4001", "STMA_DEF");
			});
			// An unknown system raises an error here, while obtenerSistemaTrewa returns null for
			// one.
			falla("No se ha encontrado el sistema", () -> {
				if (d)
					ServicioTrewa.obtenerProcedimiento(v, "NO_EXISTE", "PROC_ST");
				else
					ServicioTrewa.obtenerProcedimiento(api, "NO_EXISTE", "PROC_ST");
			});
			// An unknown procedure raises an error in obtenerTransiciones, while
			// obtenerProcedimiento returns null for it.
			falla("No se ha obtenido ning\u00fan procedimiento", () -> {
				if (d)
					ServicioTrewa.obtenerTransiciones(v, "STMA_DEF", "NO_EXISTE", null);
				else
					ServicioTrewa.obtenerTransiciones(api, "STMA_DEF", "NO_EXISTE", null);
			});
			// An unknown phase name is an error in obtenerExpedientesEnFase.
			falla("No se ha obtenido ninguna fase", () -> {
				if (d)
					ServicioTrewa.obtenerExpedientesEnFase(v, "FIN_NO", "STMA_DEF");
				else
					ServicioTrewa.obtenerExpedientesEnFase(api, "FIN_NO", "STMA_DEF");
			});
		}
	}
}
