/*
 * Tests the PCT file queries against the fixture's 2000-2999 rows, with one API session per test.
 * conectar opens the session before each test and cerrar ends it after, so a test that switches
 * the session user with establecerUsuarioSistema changes only its own session. The static helpers
 * build the where and order-by clauses the queries take, and fecha builds their date bounds. W and
 * O fill the clause slots a call leaves empty. Every assertion checks counts, keys or joined
 * descriptions of known fixture rows, so a change to those rows changes these numbers.
 */
package es.pelvovio.cice.cmi.pct.componentes.trewa.trapiui;

import static es.pelvovio.cice.cmi.pct.componentes.trewa.BaseDatosPrueba.pk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import es.pelvovio.cice.cmi.pct.componentes.trewa.BaseDatosPrueba;
import trewa.bd.Campo;
import trewa.bd.sql.ClausulaOrderBy;
import trewa.bd.sql.ClausulaWhere;
import trewa.bd.sql.OperadorOrderBy;
import trewa.bd.sql.OperadorWhere;
import trewa.bd.tpo.TpoDate;
import trewa.bd.tpo.TpoPK;
import trewa.bd.trapi.trapiui.tpo.TrExpediente;
import trewa.bd.trapi.trapiui.tpo.TrExpedienteCaducado;
import trewa.bd.trapi.trapiui.tpo.TrFirmante;
import trewa.bd.trapi.trapiui.tpo.TrInteresadoExpediente;
import trewa.bd.trapi.trapiui.tpo.TrMensaje;
import trewa.bd.trapi.trapiui.tpo.TrParrafo;
import trewa.bd.trapi.trapiui.tpo.TrVariableDocExp;

/**
 * The PCT queries on files, their documents, messages, expiries, signers
 * and interested parties, on the rows of datos-prueba.sql, keys 2000-2999.
 */
public class TrPCTAPIUIImplExpedientesTest {

	/**
	 * A typed null for each where-clause slot a query leaves empty, so a long argument list shows
	 * which slots are unused.
	 */
	private static final ClausulaWhere W = null;
	/**
	 * The same for the order-by slots.
	 */
	private static final ClausulaOrderBy O = null;

	/**
	 * Set by conectar and closed by cerrar around each test, so a session user set in one test
	 * never reaches another.
	 */
	private TrPCTAPIUI api;

	/**
	 * Loads the fixture once for the class. The tests here only query, so they can share it.
	 */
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

	/** The column's value is one of the values. */
	static ClausulaWhere en(String columna, Object... valores) {
		// en("X_FIDE", 2001, 2002) gives X_FIDE IN (2001, 2002). Arrays.asList keeps the values as
		// the caller passed them, here Integer keys.
		ClausulaWhere w = new ClausulaWhere();
		w.addExpresionIn(new Campo(columna), Arrays.asList(valores));
		return w;
	}

	/**
	 * A single condition, columna = valor.
	 */
	static ClausulaWhere igual(String columna, Object valor) {
		ClausulaWhere w = new ClausulaWhere();
		w.addExpresion(new Campo(columna), OperadorWhere.OP_IGUAL, valor);
		return w;
	}

	/**
	 * One ascending column. The tests that read rows by index use it so that position 0 is the
	 * lowest key or name.
	 */
	static ClausulaOrderBy por(String columna) {
		ClausulaOrderBy o = new ClausulaOrderBy();
		o.addExpresion(new Campo(columna), OperadorOrderBy.ASCENDENTE);
		return o;
	}

	/**
	 * Timestamp.valueOf takes only the yyyy-mm-dd hh:mm:ss form and throws
	 * IllegalArgumentException for anything else.
	 */
	static TpoDate fecha(String valor) {
		return new TpoDate(Timestamp.valueOf(valor));
	}

	@Test
	public void firmantesDefinidosConPuestoOrganismoYTexto() throws Exception {
		// Ordered by X_FIDE, so f[0] is signer 2001 and f[1] is 2002.
		TrFirmante[] f = api.obtenerFirmantesDefinidosPCT(en("X_FIDE", 2001, 2002), W, W, W, por("X_FIDE"), O, O, O);
		assertEquals(2, f.length);
		assertEquals("Jefe de servicio", f[0].getPUESTO());
		assertEquals("OrgB", f[0].getORGANISMO());
		assertEquals("Por delegacion", f[0].getTEXTODISPOSICION().getDESCRIPCION());
		// The text takes the signer's type; the text filter also drops signers.
		assertEquals("F", f[0].getTEXTODISPOSICION().getTIPO());
		// The text condition goes in the fourth where slot. It removes signer 2001, whose text
		// differs, and leaves 2002.
		f = api.obtenerFirmantesDefinidosPCT(en("X_FIDE", 2001, 2002), W, W, igual("T_TEXTO", "Por suplencia"), O, O, O, O);
		assertEquals(1, f.length);
		assertEquals(pk(2002), f[0].getREFFIRMANTE());
		assertEquals("Secretario", f[0].getPUESTO());
	}

	@Test
	public void mensajesRecibidosYEnviadosDelUsuario() throws Exception {
		// The message queries take no user argument and read the session user, so the user is set
		// first.
		api.establecerUsuarioSistema("B2001");
		// Received: 2002 and 2003, but 2003 has no file and is dropped.
		TrMensaje[] m = api.obtenerMensajesUsuarioPCT(W, W, W, O, O, O);
		assertEquals(1, m.length);
		assertEquals("Hola Eva", m[0].getTEXTOMENSAJE());
		assertEquals("Juan Sanz Mora", m[0].getNOMBREUSUENV());
		assertEquals("Eva Ruiz Gil", m[0].getNOMBREUSUREC());
		assertEquals("EXP-B1", m[0].getEXPEDIENTE().getNUMEXP());
		// The messages sent by the same user B2001: one, to B2002.
		m = api.obtenerMensajesEnviadosPCT(W, W, W, O, O, O);
		assertEquals(1, m.length);
		assertEquals("Hola Juan", m[0].getTEXTOMENSAJE());
		assertEquals("B2002", m[0].getUSUARIOREC());
		assertEquals("Juan Sanz Mora", m[0].getNOMBREUSUREC());
	}

	@Test
	public void parrafosDelDocumentoPorOrden() throws Exception {
		// No order clause is passed, yet p[1] is the paragraph with ORDEN 2, so the query orders
		// paragraphs itself.
		TrParrafo[] p = api.obtenerParrafosDocumentoPCT(pk(2001), W, W, O, O);
		assertEquals(2, p.length);
		assertEquals("Primer parrafo", p[0].getPARRAFO());
		assertEquals("Uno", p[0].getETIQUETA());
		assertEquals("Segundo parrafo", p[1].getPARRAFO());
		assertEquals(2, p[1].getORDEN());
		assertEquals("CUERPOB", p[1].getTIPOPARRAFO().getABREVIATURA());
		// A type filter that leaves the type out drops its paragraphs.
		assertNull(api.obtenerParrafosDocumentoPCT(pk(2001), W, igual("C_ABREVIATURA", "OTRO"), O, O));
	}

	/**
	 * Arguments: system 1, the date window, expiry type C and a filter on files 2001-2003.
	 * Ordering by CADU puts expiry 2001 at c[0] and 2004 at c[1].
	 */
	@Test
	public void expedientesCaducadosPorCaducidadActiva() throws Exception {
		// Active expiries with a limit in 2002: 2001 (file 2002) and 2004 (file 2001); 2002 ends in
		// 2030 and 2003 is not active.
		TrExpedienteCaducado[] c = api.obtenerExpedientesCaducadosPCT(pk(1), fecha("2002-01-01 00:00:00"),
				fecha("2002-12-31 00:00:00"), "C", en("EXPE", 2001, 2002, 2003), W, W, por("CADU"), O, O);
		assertEquals(2, c.length);
		assertEquals(pk(2001), c[0].getCADUCIDADEXP().getREFCADEXP());
		assertEquals("EXP-B2", c[0].getEXPEDIENTE().getNUMEXP());
		assertEquals(Timestamp.valueOf("2002-05-10 00:00:00"), c[0].getCADUCIDADEXP().getFECHALIMITE());
		assertEquals("EXP-B1", c[1].getEXPEDIENTE().getNUMEXP());
		assertEquals("PROCB1", c[1].getEXPEDIENTE().getDEFPROC().getABREVIATURA());
		assertEquals("Familia B", c[1].getEXPEDIENTE().getDEFPROC().getFAMILIA());
		assertEquals(pk(1), c[1].getEXPEDIENTE().getSTMA().getREFSTMA());
	}

	@Test
	public void expedientesPendientesDelUsuario() throws Exception {
		// Pending files are computed for the session user within system 1.
		api.establecerUsuarioSistema("B2001");
		// 2001 by a transition of its phase, 2003 by a document of its phase; 2002 has neither.
		TrExpediente[] e = api.obtenerExpedientesPendientesPCT(pk(1));
		// The checks by position rely on the order the query returns, 2001 before 2003.
		assertEquals(2, e.length);
		assertEquals(pk(2001), e[0].getREFEXP());
		assertEquals(pk(2003), e[1].getREFEXP());
		// USU1 reaches file 1001 by a transition and by a document of its phase: it comes once.
		api.establecerUsuarioSistema("USU1");
		e = api.obtenerExpedientesPendientesPCT(pk(1));
		assertEquals(1, e.length);
		assertEquals(pk(1001), e[0].getREFEXP());
	}

	@Test
	public void expedientePorClaveConAltaOrganismoYSistema() throws Exception {
		// Lookup by key: the first argument names the file and every clause slot stays empty.
		TrExpediente[] e = api.obtenerExpedientesPCT(pk(2001), W, W, W, W, O, O, O, O, null);
		assertEquals(1, e.length);
		assertEquals("EXP-B1", e[0].getNUMEXP());
		// The start date is the first procedure change; the procedure is the active one.
		assertEquals(Timestamp.valueOf("2002-01-01 09:00:00"), e[0].getFECHAALTA());
		assertEquals("PROCB1", e[0].getDEFPROC().getABREVIATURA());
		assertEquals("TEXB1", e[0].getTIPOEXP().getABREVIATURA());
		assertEquals("OrgB", e[0].getORGANISMO().getNOMBRE());
		assertEquals("STMA_DEF", e[0].getSTMA().getCODSTMA());
		// Without a key, files 2001-2003 are selected under alias E and the organism code under
		// alias UO. Ordering by X_EXPE makes e[1] file 2002, EXP-B2.
		e = api.obtenerExpedientesPCT(null, en("E.X_EXPE", 2001, 2002, 2003), igual("UO.C_UNI_ORG", "ORGB"), W, W,
				por("X_EXPE"), O, O, O, null);
		// With an organism filter, file 2003 (no organism) is left out.
		assertEquals(2, e.length);
		assertEquals("EXP-B2", e[1].getNUMEXP());
	}

	@Test
	public void variablesDelDocumento() throws Exception {
		// Ordered by name, VB_FECHA sorts before VB_NOMBRE.
		TrVariableDocExp[] v = api.obtenerVariablesDocumentoExpPCT(pk(2001), W, por("C_NOMBRE"));
		assertEquals(2, v.length);
		assertEquals("VB_FECHA", v[0].getNOMBRE());
		assertEquals("VB_NOMBRE", v[1].getNOMBRE());
		// A where clause on C_NOMBRE keeps one of the document's two variables.
		v = api.obtenerVariablesDocumentoExpPCT(pk(2001), igual("C_NOMBRE", "VB_NOMBRE"), O);
		assertEquals(1, v.length);
	}

	@Test
	public void interesadosDelExpediente() throws Exception {
		TrInteresadoExpediente[] i = api.obtenerInteresadosExpedientePCT(pk(2001), null, null, W, W, W, W, O, O, O, O);
		// A TreeMap keyed by name makes the check independent of row order and prints the names
		// sorted. Two parties with the same name would share one entry.
		TreeMap<String, String> nombres = new TreeMap<String, String>();
		for (TrInteresadoExpediente x : i) {
			assertEquals("EXP-B1", x.getEXPEDIENTE().getNUMEXP());
			nombres.put(x.getINTERESADO().getNOMBRE(), x.getRAZONINT().getDESCRIPCION());
		}
		assertEquals("{Marta=Solicitante B, Pedro=Solicitante B}", nombres.toString());
		// Interested party 2001 is in files 2001 and 2002.
		assertEquals(2, api.obtenerInteresadosExpedientePCT(null, pk(2001), null, W, W, W, W, O, O, O, O).length);
		// With the three keys the engine's own query answers: the one relation they name.
		i = api.obtenerInteresadosExpedientePCT(pk(2001), pk(2002), pk(2001), W, W, W, W, O, O, O, O);
		assertEquals(1, i.length);
		assertEquals("Pedro", i[0].getINTERESADO().getNOMBRE());
		assertEquals("Solicitante B", i[0].getRAZONINT().getDESCRIPCION());
	}
}
