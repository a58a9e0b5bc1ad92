/*
 * Runs the definition queries of TrPCTAPIUI on systems, user procedures, end phases, procedure
 * transitions and versions, system variables and user profiles against fixed test rows. Unlike the
 * other PCT tests, each test gets a fresh API in @Before and closes it in @After, so a user set
 * with establecerUsuarioSistema never reaches another test. Where and order clauses come from
 * helpers imported from TrPCTAPIUIImplExpedientesTest, and null constants stand for "no clause".
 */
package es.pelvovio.cice.cmi.pct.componentes.trewa.trapiui;

import static es.pelvovio.cice.cmi.pct.componentes.trewa.trapiui.TrPCTAPIUIImplExpedientesTest.en;
import static es.pelvovio.cice.cmi.pct.componentes.trewa.trapiui.TrPCTAPIUIImplExpedientesTest.igual;
import static es.pelvovio.cice.cmi.pct.componentes.trewa.BaseDatosPrueba.pk;
import static es.pelvovio.cice.cmi.pct.componentes.trewa.trapiui.TrPCTAPIUIImplExpedientesTest.por;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import es.pelvovio.cice.cmi.pct.componentes.trewa.BaseDatosPrueba;
import trewa.bd.sql.ClausulaOrderBy;
import trewa.bd.sql.ClausulaWhere;
import trewa.bd.trapi.trapiui.tpo.TrDefProcedimiento;
import trewa.bd.trapi.trapiui.tpo.TrFase;
import trewa.bd.trapi.trapiui.tpo.TrSistema;
import trewa.bd.trapi.trapiui.tpo.TrTransicion;
import trewa.bd.trapi.trapiui.tpo.TrTransicionDefProcedimiento;
import trewa.bd.trapi.trapiui.tpo.TrUsuarioPerfilUsuario;
import trewa.bd.trapi.trapiui.tpo.TrVariable;
import trewa.bd.trapi.trapiui.tpo.TrVersionDefProcedimiento;

/**
 * The PCT queries on definitions (systems, procedures and their versions,
 * phases and transitions, variables, user profiles), on the rows of datos-prueba.sql, keys 2000-2999.
 */
public class TrPCTAPIUIImplDefinicionesTest {

	/**
	 * W and O are null clauses; a call passes them where it wants no filter or no ordering.
	 */
	private static final ClausulaWhere W = null;
	private static final ClausulaOrderBy O = null;

	/**
	 * Replaced before every test and closed after it.
	 */
	private TrPCTAPIUI api;

	@BeforeClass
	public static void cargar() throws Exception {
		BaseDatosPrueba.cargar();
	}

	@Before
	public void conectar() {
		api = BaseDatosPrueba.api();
	}

	@After
	public void cerrar() {
		api.cerrarSesion(false);
	}

	@Test
	public void sistemasPorClaveOFiltro() throws Exception {
		// By key: pk(2) gives only system 2.
		TrSistema[] s = api.obtenerSistemasPCT(pk(2), W, O);
		assertEquals(1, s.length);
		assertEquals("STMA_OTRO", s[0].getCODSTMA());
		assertEquals("Otro sistema", s[0].getDESCRIPCION());
		// By filter instead of key: the C_SISTEMA code leads back to key pk(1).
		s = api.obtenerSistemasPCT(null, igual("C_SISTEMA", "STMA_DEF"), O);
		assertEquals(1, s.length);
		assertEquals(pk(1), s[0].getREFSTMA());
	}

	@Test
	public void procedimientosDelUsuario() throws Exception {
		// B2001 reaches 2001 by a transition and 2003 by a document; 2002 is only B2002's.
		TrDefProcedimiento[] p = api.obtenerProcedimientosUsuarioPCT("B2001", W, W, por("X_TIEV"), O);
		assertEquals(2, p.length);
		assertEquals("PROCB1", p[0].getABREVIATURA());
		assertEquals("Familia B", p[0].getFAMILIA());
		assertEquals("Subfamilia B", p[0].getSUBFAMILIA());
		assertEquals("OrgB", p[0].getORGANISMO().getNOMBRE());
		assertEquals("STMA_DEF", p[0].getSTMA().getCODSTMA());
		assertEquals("PROCB3", p[1].getABREVIATURA());
		// With no user named, the session's user.
		api.establecerUsuarioSistema("B2002");
		// With a null user the query uses the session user, B2002 here.
		p = api.obtenerProcedimientosUsuarioPCT(null, W, W, O, O);
		assertEquals(1, p.length);
		assertEquals("PROCB2", p[0].getABREVIATURA());
	}

	@Test
	public void fasesFinDeTransicionYDeSusHijas() throws Exception {
		// 2001 ends in FB2; its child 2002 ends in FB3; 2003 (ends in FB4) is not its child.
		TrFase[] f = api.obtenerFasesFinTransicionPCT(pk(2001), pk(2001), W, W, O, O);
		assertEquals(2, f.length);
		assertEquals("FB2", f[0].getNOMBRE());
		assertEquals("METAB1", f[0].getMETAFASE().getNOMBRE());
		assertEquals("PROCB1", f[0].getDEFPROC().getABREVIATURA());
		assertEquals("FB3", f[1].getNOMBRE());
		assertEquals("PROCB1", f[1].getDEFPROC().getABREVIATURA());
		// The short form: the end phase of the transition when it belongs to the procedure (FB2 names none).
		f = api.obtenerFasesFinTransicionPCT(pk(2001), pk(2001), W, O);
		assertEquals(1, f.length);
		assertEquals("FB2", f[0].getNOMBRE());
		// With the second key 2004 no end phase matches, and the result is null rather than an
		// empty array.
		assertNull(api.obtenerFasesFinTransicionPCT(pk(2001), pk(2004), W, O));
	}

	@Test
	public void transicionesDelProcedimientoYSuSubprocedimiento() throws Exception {
		TrTransicionDefProcedimiento[] t = api.obtenerTransicionesDefProcedimientoPCT(pk(2001), W, W, W, W, O, O, O, O);
		// A TreeMap keyed by label keeps the entries sorted for the string comparison; the
		// expected map has no "Sin fin B" entry, so the query leaves that transition out.
		TreeMap<String, String> fin = new TreeMap<String, String>();
		for (TrTransicionDefProcedimiento x : t) {
			TrTransicion tr = x.getTRANSICION();
			fin.put(tr.getETIQUETA(), tr.getFASEFIN().getNOMBRE() + "/" + tr.getFASEFIN().getMETAFASE().getNOMBRE());
			// Every entry, including those of sub-procedure 2004, reports procedure 2001.
			assertEquals(pk(2001), x.getDEFPROC().getREFDEFPROC());
			// Transition 2001 carries a term of 10 units.
			if (tr.getREFTRANSICION().equals(pk(2001)))
				assertEquals(Integer.valueOf(10), tr.getPLAZO().getNUMUNIDADES());
		}
		// FB4 opens sub-procedure 2004, whose transition ends in FB5; "Sin fin B" has no end phase.
		assertEquals("{Abrir sub B=FB4/METAB1, Cerrar sub B=FB5/METAB2, Derivar B=FB3/METAB1, Iniciar B=FB2/METAB1}",
				fin.toString());
	}

	@Test
	public void versionesDelTipoDeExpediente() throws Exception {
		// Key 2001 gives two versions, of PROCB1 and PROCB3; ordering by F_VIGOR puts B1 first.
		TrVersionDefProcedimiento[] v = api.obtenerVersionesDefProcedimientoPCT(pk(2001), W, W, W, por("F_VIGOR"), O, O);
		assertEquals(2, v.length);
		assertEquals("Version B1", v[0].getVERSION());
		assertEquals("PROCB1", v[0].getDEFPROC().getABREVIATURA());
		assertEquals("TEXB1", v[0].getTIPOEXP().getABREVIATURA());
		assertEquals("Version B2", v[1].getVERSION());
		assertEquals("PROCB3", v[1].getDEFPROC().getABREVIATURA());
	}

	@Test
	public void variablesDelSistema() throws Exception {
		// VB_OTRA belongs to system 2.
		TrVariable[] v = api.obtenerVariablesSistemaPCT(pk(1), en("C_NOMBRE", "VB_FECHA", "VB_NOMBRE", "VB_OTRA"), W,
				por("C_NOMBRE"), O);
		assertEquals(2, v.length);
		assertEquals("VB_FECHA", v[0].getNOMBRE());
		assertEquals("ACTOB", v[0].getTIPOACTO().getABREVIATURA());
		assertEquals("VB_NOMBRE", v[1].getNOMBRE());
		// A filter on the act types keeps only the variables whose type it returns.
		v = api.obtenerVariablesSistemaPCT(pk(1), en("C_NOMBRE", "VB_FECHA", "VB_NOMBRE"), igual("C_ABREVIATURA", "ACTOB"), O, O);
		assertEquals(1, v.length);
		assertEquals("VB_FECHA", v[0].getNOMBRE());
		// On the other system, its variables with its act types.
		TrPCTAPIUI otro = TrPCTAPIUIFactory.crearPCTAPIUI("default", "STMA_OTRO");
		try {
			// With the same key pk(1), this session returns one variable, whose act type is
			// ACTOB2.
			v = otro.obtenerVariablesSistemaPCT(pk(1), en("C_NOMBRE", "VB_FECHA", "VB_OTRA"), W, O, O);
			assertEquals(1, v.length);
			assertEquals("ACTOB2", v[0].getTIPOACTO().getABREVIATURA());
		} finally {
			otro.cerrarSesion(false);
		}
	}

	@Test
	public void perfilesDeUsuarios() throws Exception {
		// A filter on the user code B2001 gives one profile, PERFIL_B1, in STMA_DEF.
		TrUsuarioPerfilUsuario[] p = api.obtenerPerfilesUsuarioPCT(igual("USUA_C_USUARIO", "B2001"), W, W, W, O, O, O, O);
		assertEquals(1, p.length);
		assertEquals("PERFIL_B1", p[0].getPERFILUSU().getNOMBRE());
		assertEquals("Eva", p[0].getUSUARIO().getNOMBRE());
		assertEquals("STMA_DEF", p[0].getPERFILUSU().getSTMA().getCODSTMA());
		// Two profile keys narrowed by name to PERFIL_B2 leave one row, for user B2002.
		p = api.obtenerPerfilesUsuarioPCT(en("PEUS_X_PEUS", 2001, 2002), igual("C_NOMBRE", "PERFIL_B2"), W, W, O, O, O, O);
		assertEquals(1, p.length);
		assertEquals("B2002", p[0].getUSUARIO().getCODUSUARIO());
	}
}
