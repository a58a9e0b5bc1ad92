/*
 * Checks the PCT read queries of TrPCTAPIUI against the test rows: users, employees, contact data
 * of parties, files, document signatures, assigned users and file phases. cargar creates one
 * shared api before any test, and cerrar closes its session after the last one. The tests call
 * only query and check methods, so they share that session in any order. Filters are passed as
 * positional where and order arguments. They are built with pk, with where, orden and mias from
 * other test classes, and with the local usuarios helper.
 */
package es.pelvovio.cice.cmi.pct.componentes.trewa.trapiui;

import static es.pelvovio.cice.cmi.pct.componentes.trewa.trapiui.TrPCTAPIUIImplDefProcedimientoTest.mias;
import static es.pelvovio.cice.cmi.pct.componentes.trewa.trapiui.TrPCTAPIUIImplDefProcedimientoTest.orden;
import static es.pelvovio.cice.cmi.pct.componentes.trewa.BaseDatosPrueba.pk;
import static es.pelvovio.cice.cmi.pct.componentes.trewa.trapiui.TrPCTAPIUIImplDefProcedimientoTest.where;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import es.pelvovio.cice.cmi.pct.componentes.trewa.BaseDatosPrueba;
import trewa.bd.Campo;
import trewa.bd.sql.ClausulaWhere;
import trewa.bd.sql.OperadorWhere;
import trewa.bd.trapi.trapiui.tpo.TrDatosContacto;
import trewa.bd.trapi.trapiui.tpo.TrEmpleado;
import trewa.bd.trapi.trapiui.tpo.TrExpediente;
import trewa.bd.trapi.trapiui.tpo.TrFaseExpediente;
import trewa.bd.trapi.trapiui.tpo.TrFirmaDocumentoExpediente;
import trewa.bd.trapi.trapiui.tpo.TrUsuario;
import trewa.bd.trapi.trapiui.tpo.TrUsuarioAsignado;

/**
 * The PCT queries on users, employees, interested parties, signatures, assigned users and
 * the phases of files, on the rows of datos-prueba.sql, keys 1000-1999.
 */
public class TrPCTAPIUIImplUsuariosTest {

	/**
	 * Shared by every test; set in cargar before the first test runs.
	 */
	private static TrPCTAPIUI api;

	@BeforeClass
	public static void cargar() throws Exception {
		// The rows must be loaded before api() opens a session on them.
		BaseDatosPrueba.cargar();
		api = BaseDatosPrueba.api();
	}

	@AfterClass
	public static void cerrar() {
		// Closes the one session all tests used; the per-test PostgreSQL classes pass true here
		// instead.
		api.cerrarSesion(false);
	}

	/** The common users USU1 and USU2 in the column. */
	private static ClausulaWhere usuarios(String columna) {
		ClausulaWhere w = new ClausulaWhere();
		// Builds "columna IN (USU1, USU2)" so counts stay at two whatever other users exist;
		// callers qualify the column when the query joins tables, as empleados does with
		// GN_EMPLEADOS.
		w.addExpresion(new Campo(columna), OperadorWhere.OP_IN, Arrays.asList("USU1", "USU2"));
		return w;
	}

	@Test
	public void usuarios() throws Exception {
		// A null where checks the code alone; with a where the user must also match it, so USU2
		// fails the name Ana, which belongs to USU1.
		assertTrue(api.existeUsuarioPCT("USU2", null));
		assertFalse(api.existeUsuarioPCT("USU2", where("T_NOMBRE", "Ana")));
		assertFalse(api.existeUsuarioPCT("NADIE", null));
		// USU1 has a signature image; with a where on the signatures only the users that have one.
		TrUsuario[] usuarios = api.obtenerUsuariosPCT(null, usuarios("C_USUARIO"), null, orden("C_USUARIO"), null);
		assertEquals(2, usuarios.length);
		assertEquals("firma1.png", usuarios[0].getFIRMA().getNOMBREFICHERO());
		// Ordering by C_USUARIO puts USU1 first; its stored image holds 2 bytes.
		assertEquals(2, usuarios[0].getFIRMA().getFIRMA().length);
		assertNull(usuarios[1].getFIRMA());
		// A code in the first argument narrows the result to that single user.
		usuarios = api.obtenerUsuariosPCT("USU2", null, null, null, null);
		assertEquals(1, usuarios.length);
		assertEquals("Luis", usuarios[0].getNOMBRE());
		// The where on signatures by format png leaves only USU1, the one user with a matching
		// image.
		usuarios = api.obtenerUsuariosPCT(null, usuarios("C_USUARIO"), where("T_FORMATO", "png"), null, null);
		assertEquals(1, usuarios.length);
		assertEquals("USU1", usuarios[0].getCODUSUARIO());
	}

	@Test
	public void empleados() throws Exception {
		// Ordered by user code, USU1's employee comes first, with its user, organism and post read
		// along with it.
		TrEmpleado[] empleados = api.obtenerEmpleadosPCT(null, null, null, usuarios("GN_EMPLEADOS.USUA_C_USUARIO"), null, null, orden("USUA_C_USUARIO"), null, null);
		assertEquals(2, empleados.length);
		assertEquals("Ana", empleados[0].getUSUARIO().getNOMBRE());
		assertEquals("OrgA", empleados[0].getORGANISMO().getNOMBRE());
		assertEquals("Jefe", empleados[0].getPTOTRABAJO().getNOMBRE());
		// The key in the second argument narrows to employee 10, which belongs to USU2.
		empleados = api.obtenerEmpleadosPCT(null, pk(10), null, usuarios("GN_EMPLEADOS.USUA_C_USUARIO"), null, null, null, null, null);
		assertEquals(1, empleados.length);
		assertEquals("USU2", empleados[0].getUSUARIO().getCODUSUARIO());
		// The third argument selects by post code: USU1 holds PT1, and asking for PT2 gives null
		// rather than an empty array.
		empleados = api.obtenerEmpleadosPCT("USU1", null, "PT1", null, null, null, null, null, null);
		assertEquals("Sra.", empleados[0].getTRATAMIENTO());
		assertNull(api.obtenerEmpleadosPCT("USU1", null, "PT2", null, null, null, null, null, null));
	}

	@Test
	public void datosContactoInteresado() throws Exception {
		// The party's own contact data (by default) and those of the file it is in; not those of others.
		TrDatosContacto[] datos = api.obtenerDatosContactoInteresadoPCT(pk(1001), new ClausulaWhere(), null, null, orden("X_DACO"), null, null);
		assertEquals(2, datos.length);
		assertEquals("Calle Mayor", datos[0].getNOMBREVIA());
		assertEquals("S", datos[0].getPORDEFECTO());
		assertEquals("SEV", datos[0].getMUNICIPIO().getNOMBRE());
		assertEquals("N", datos[1].getPORDEFECTO());
		// Boxed so assertEquals compares two objects with the postal code the getter returns.
		assertEquals(Integer.valueOf(41002), datos[1].getCODPOSTAL());
		// The where applies to the contact rows, keeping only the non-default one.
		datos = api.obtenerDatosContactoInteresadoPCT(pk(1001), where("PORDEFECTO", "N"), null, null, null, null, null);
		assertEquals(1, datos.length);
		assertEquals("Plaza Nueva", datos[0].getNOMBREVIA());
	}

	@Test
	public void expedientesSimple() throws Exception {
		// The where built by mias on E.X_EXPE lets two files through; ordered by key, the second
		// is "Expediente dos".
		TrExpediente[] exps = api.obtenerExpedientesSimplePCT(null, null, mias(null, "E.X_EXPE"), orden("X_EXPE"));
		assertEquals(2, exps.length);
		assertEquals("Expediente dos", exps[1].getTITULOEXP());
		// The second argument matches the file number.
		exps = api.obtenerExpedientesSimplePCT(null, "EXP-1002", null, null);
		assertEquals(1, exps.length);
		assertEquals(pk(1002), exps[0].getREFEXP());
		// Key 1001 and number EXP-1002 both apply, so no file matches; the result is an empty
		// array, not null.
		assertEquals(0, api.obtenerExpedientesSimplePCT(pk(1001), "EXP-1002", null, null).length);
		// A where on the file's user column, E.USUA_C_USUARIO, finds one file.
		assertEquals(1, api.obtenerExpedientesSimplePCT(null, null, where("E.USUA_C_USUARIO", "USU1"), null).length);
	}

	@Test
	public void firmasDocumento() throws Exception {
		// Document 1001: signed by USU1 as PT1, and by USU2 as the delegate PT2.
		TrFirmaDocumentoExpediente[] firmas = api.obtenerFirmasDocumentoPCT(pk(1001), null, null, null, orden("N_ORDEN"), null, null);
		assertEquals(2, firmas.length);
		assertEquals("Jefe", firmas[0].getPUESTO());
		assertEquals("OrgA", firmas[0].getORGANISMO());
		assertEquals("firma1.png", firmas[0].getFIRMA().getNOMBREFICHERO());
		assertEquals("Técnico", firmas[1].getPUESTO());
		assertEquals("Por delegación", firmas[1].getTXTPIE());
		// Document 1002 has no signatures: an empty array here, where obtenerEmpleadosPCT gives
		// null.
		assertEquals(0, api.obtenerFirmasDocumentoPCT(pk(1002), null, null, null, null, null, null).length);
	}

	@Test
	public void usuariosAsignados() throws Exception {
		// File key 1001 yields one assignment, with its user and file filled in.
		TrUsuarioAsignado[] asignados = api.obtenerUsuariosAsignadosExpedientePCT(pk(1001), null, null, null, null, null, null);
		assertEquals(1, asignados.length);
		assertEquals("Instructor", asignados[0].getRAZONASIGNACION());
		assertEquals("Pérez", asignados[0].getUSUARIO().getAPELLIDO1());
		assertEquals("EXP-1001", asignados[0].getEXPEDIENTE().getNUMEXP());
		// The fourth argument is a where on the files, here by number.
		asignados = api.obtenerUsuariosAsignadosExpedientePCT(null, null, null, where("T_NUM_EXP", "EXP-1002"), null, null, null);
		assertEquals(1, asignados.length);
		assertEquals("Revisor", asignados[0].getRAZONASIGNACION());
		// A where on the users keeps only the assignments of the users it picks.
		asignados = api.obtenerUsuariosAsignadosExpedientePCT(null, null, where("T_APELLIDO1", "García"), null, null, null, null);
		assertEquals(1, asignados.length);
		assertEquals("Revisor", asignados[0].getRAZONASIGNACION());
	}

	@Test
	public void fasesExpediente() throws Exception {
		// Ordered by X_EXEF, the file's entries run INICIO then TRAMITE; the later entry points to
		// 1001 as its parent entry.
		TrFaseExpediente[] fases = api.obtenerFasesExpedientePCT(pk(1001), null, null, null, null, null, null, orden("X_EXEF"), null, null, null, null, null);
		assertEquals(2, fases.length);
		assertEquals("INICIO", fases[0].getFASE().getNOMBRE());
		assertEquals("Inicio", fases[0].getTRANSICION().getDESCRIPCION());
		assertEquals("TRAMITE", fases[1].getFASE().getNOMBRE());
		assertEquals(pk(1001), fases[1].getREFEXPXFASPADRE());
		// The second argument is a where on the phases; only EXP-1002 passed phase 1004.
		fases = api.obtenerFasesExpedientePCT(null, where("X_FASE", 1004), null, null, null, null, null, null, null, null, null, null, null);
		assertEquals(1, fases.length);
		assertEquals("EXP-1002", fases[0].getNUMEXP());
		// Whether the file was ever in a phase, by key or by a where on the phases.
		assertTrue(api.comprobarExpedientePasadoFasePCT(pk(1001), pk(1001), null));
		// Phase 1003 is not among those file 1001 went through.
		assertFalse(api.comprobarExpedientePasadoFasePCT(pk(1001), pk(1003), null));
		assertTrue(api.comprobarExpedientePasadoFasePCT(pk(1001), null, where("NOMBFASE", "TRAMITE")));
		// File 1002 never reached TRAMITE, so the same where gives false.
		assertFalse(api.comprobarExpedientePasadoFasePCT(pk(1002), null, where("NOMBFASE", "TRAMITE")));
	}
}
