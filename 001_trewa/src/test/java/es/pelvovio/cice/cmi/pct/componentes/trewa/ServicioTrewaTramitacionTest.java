/*
 * Tests the ServicioTrewa helpers that change data, each in both overloads through FORMAS, reusing
 * the read tests' helpers. Because these tests write, the fixture is reloaded and a new API for
 * ST_USU1 is created before every test, and its session is closed after. Results are checked with
 * direct SQL through BaseDatosPrueba.valor on separate connections, so each check sees only what
 * the helper has committed. The last test builds the service by hand, without Spring, on a profile
 * named servicioTrewaPrueba. It shows that a file created on its transactional API is gone after
 * rollback and kept after commit.
 */
package es.pelvovio.cice.cmi.pct.componentes.trewa;

import static es.pelvovio.cice.cmi.pct.componentes.trewa.BaseDatosPrueba.valor;
import static es.pelvovio.cice.cmi.pct.componentes.trewa.ServicioTrewaConsultasTest.FORMAS;
import static es.pelvovio.cice.cmi.pct.componentes.trewa.ServicioTrewaConsultasTest.clave;
import static es.pelvovio.cice.cmi.pct.componentes.trewa.ServicioTrewaConsultasTest.falla;
import static es.pelvovio.cice.cmi.pct.componentes.trewa.BaseDatosPrueba.pk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Properties;
import java.util.ResourceBundle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.postgresql.ds.PGSimpleDataSource;

import es.pelvovio.cice.cmi.pct.componentes.trewa.trapiui.TrPCTAPIUI;
import trewa.bd.tpo.TpoPK;
import trewa.bd.trapi.trapiui.TrAPIUI;
import trewa.bd.trapi.trapiui.tpo.TrDatosContacto;
import trewa.bd.trapi.trapiui.tpo.TrInteresado;

/**
 * The helpers of ServicioTrewa that write (file registration and processing, documents,
 * interested parties), both forms, on rows reloaded before each test; and the transaction that
 * the service offers.
 */
public class ServicioTrewaTramitacionTest {

	private TrPCTAPIUI api;

	@Before
	public void cargar() throws Exception {
		// The tests add files, documents and parties and delete party 4001, so later tests need
		// fresh rows.
		BaseDatosPrueba.cargar();
		api = BaseDatosPrueba.api();
		api.establecerUsuarioSistema("ST_USU1");
	}

	@After
	public void cerrar() {
		api.cerrarSesion(false);
	}

	@Test
	public void altaTrewaYTramitarExpediente() throws Exception {
		for (boolean d : FORMAS) {
			// A fixed instant for the registration date; the loop runs twice and creates two
			// files, EXP-D and EXP-P.
			Date alta = new Date(1717200000000L);
			String num = d ? "EXP-D" : "EXP-P";
			TpoPK exp = d ? ServicioTrewa.altaTrewa((TrAPIUI) api, "PROC_ST", "ALTA", "STMA_DEF", alta, num, "Titulo", "Obs")
					: ServicioTrewa.altaTrewa(api, "PROC_ST", "ALTA", "STMA_DEF", alta, num, "Titulo", "Obs");
			// The returned key is the new row's X_EXPE, and an active row in TR_CAMBIOS_EVOLEXPS
			// refers to 4001.
			assertEquals(num, valor("SELECT T_NUM_EXP FROM TR_EXPEDIENTES WHERE X_EXPE = ?", exp.getPkVal()));
			assertEquals("4001", valor("SELECT VEFL_X_TIEV FROM TR_CAMBIOS_EVOLEXPS WHERE EXPE_X_EXPE = ? AND L_ACTIVO = 'S'", exp.getPkVal()));
			String ref = exp.getPkVal().toString();
			// Just after registration the file is in INICIO_ST; its key is passed as decimal text.
			assertTrue(ServicioTrewa.comprobarExpedienteEnFase(api, "INICIO_ST", ref, "STMA_DEF"));
			if (d)
				ServicioTrewa.tramitarExpediente((TrAPIUI) api, exp, "STMA_DEF", "PROC_ST", "INICIO_ST", "TRAMITAR", "Paso", true, true);
			else
				ServicioTrewa.tramitarExpediente(api, exp, "STMA_DEF", "PROC_ST", "INICIO_ST", "TRAMITAR", "Paso", true, true);
			// TRAMITAR moves the file from INICIO_ST to TRAMITE_ST, and the phase it left now
			// counts as passed.
			assertTrue(ServicioTrewa.comprobarExpedienteEnFase(api, "TRAMITE_ST", ref, "STMA_DEF"));
			assertFalse(ServicioTrewa.comprobarExpedienteEnFase(api, "INICIO_ST", ref, "STMA_DEF"));
			assertTrue(ServicioTrewa.comprobarExpedientePasadoFase(api, exp, "INICIO_ST"));
			// The step's observation is stored on the file's row for phase 4002.
			assertEquals("Paso", valor("SELECT T_OBSERVACIONES FROM TR_EXPEDIENTES_EN_FASE WHERE EXPE_X_EXPE = ? AND FASE_X_FASE = 4002", exp.getPkVal()));
			// The variant's expiry hook: TRAMITAR starts the 10-day expiry of the file.
			assertEquals("10", valor("SELECT EXTRACT(DAY FROM F_LIMITE - F_INICIO) FROM TR_CADUCIDADES_EXPS WHERE EXPE_X_EXPE = ? AND CADU_X_CADU = 4001 AND L_ACTIVA = 'S'",
					exp.getPkVal()));
			// The file is no longer in INICIO_ST: TRAMITAR does not start from its phase.
			falla("no se encuentra en la fase", () -> {
				if (d)
					ServicioTrewa.tramitarExpediente((TrAPIUI) api, exp, "STMA_DEF", "PROC_ST", "INICIO_ST", "TRAMITAR", null, true, true);
				else
					ServicioTrewa.tramitarExpediente(api, exp, "STMA_DEF", "PROC_ST", "INICIO_ST", "TRAMITAR", null, true, true);
			});
			// From TRAMITE_ST this procedure offers no TRAMITAR transition.
			falla("No se ha obtenido ninguna transici\u00f3n", () -> {
				if (d)
					ServicioTrewa.tramitarExpediente((TrAPIUI) api, exp, "STMA_DEF", "PROC_ST", "TRAMITE_ST", "TRAMITAR", null, true, true);
				else
					ServicioTrewa.tramitarExpediente(api, exp, "STMA_DEF", "PROC_ST", "TRAMITE_ST", "TRAMITAR", null, true, true);
			});
			// A label that names no permitted transition is refused before any file is created.
			falla("No se ha obtenido ninguna transici\u00f3n", () -> {
				if (d)
					ServicioTrewa.altaTrewa((TrAPIUI) api, "PROC_ST", "NINGUNA", "STMA_DEF", alta, "EXP-SIN", "Titulo", "Obs");
				else
					ServicioTrewa.altaTrewa(api, "PROC_ST", "NINGUNA", "STMA_DEF", alta, "EXP-SIN", "Titulo", "Obs");
			});
		}
		// Checked after the loop: neither form inserted EXP-SIN.
		assertEquals("0", valor("SELECT COUNT(*) FROM TR_EXPEDIENTES WHERE T_NUM_EXP = ?", "EXP-SIN"));
	}

	@Test
	public void generarDocumento() throws Exception {
		for (boolean d : FORMAS) {
			String obs = d ? "Generado D" : "Generado P";
			TpoPK doc = new TpoPK();
			// On success the returned array is empty.
			assertEquals(0, (d ? ServicioTrewa.generarDocumento((TrAPIUI) api, "STMA_DEF", "PROC_ST", pk(4001), "TRAMITE_ST", "DOC_INFORME", obs, doc)
					: ServicioTrewa.generarDocumento(api, "STMA_DEF", "PROC_ST", pk(4001), "TRAMITE_ST", "DOC_INFORME", obs, doc)).length);
			// The new row for file 4001 holds 4002 in both of the columns checked.
			assertEquals("4002/4002", valor("SELECT TIDO_X_TIDO || '/' || EXEF_X_EXEF FROM TR_DOCUMENTOS_EXPEDIENTES WHERE EXPE_X_EXPE = 4001 AND T_OBSERVACIONES = ?", obs));
			// The caller's key receives the generated document's reference.
			assertEquals(obs, valor("SELECT T_OBSERVACIONES FROM TR_DOCUMENTOS_EXPEDIENTES WHERE X_DOEX = ?", doc.getPkVal()));
			// The request is permitted in INICIO_ST, not in TRAMITE_ST.
			falla("No se ha obtenido el documento permitido", () -> {
				if (d)
					ServicioTrewa.generarDocumento((TrAPIUI) api, "STMA_DEF", "PROC_ST", pk(4001), "TRAMITE_ST", "DOC_SOLICITUD", null, new TpoPK());
				else
					ServicioTrewa.generarDocumento(api, "STMA_DEF", "PROC_ST", pk(4001), "TRAMITE_ST", "DOC_SOLICITUD", null, new TpoPK());
			});
		}
		// Two documents for file 4001 after two successful calls show that the fixture has none
		// and that the refused requests added none.
		assertEquals("2", valor("SELECT COUNT(*) FROM TR_DOCUMENTOS_EXPEDIENTES WHERE EXPE_X_EXPE = ?", 4001));
	}

	/**
	 * Contents as UTF-8 bytes; the sizes passed below, 4 for "hola" and 3 for "pdf", equal their
	 * byte counts.
	 */
	private static ByteArrayInputStream bytes(String texto) {
		return new ByteArrayInputStream(texto.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * One document row as content, file name, format, size, TIDO and EXEF joined with '|', with
	 * the content decoded from UTF-8.
	 */
	private static String fichero(TpoPK doc) throws Exception {
		return valor("SELECT CONVERT_FROM(B_FICHERO, 'UTF8') || '|' || T_NOMB_FICHERO || '|' || T_FORMATO || '|' || N_TAMANO || '|' || TIDO_X_TIDO || '|' || EXEF_X_EXEF"
				+ " FROM TR_DOCUMENTOS_EXPEDIENTES WHERE X_DOEX = ?", doc.getPkVal());
	}

	@Test
	public void incorporarDocumento() throws Exception {
		for (boolean d : FORMAS) {
			// Permitted: the request (permitted document 4001) of file 4002, in INICIO_ST.
			TpoPK permitido = d ? ServicioTrewa.incorporarDocumento((TrAPIUI) api, "4002", bytes("hola"), true, "4001", null, "sol.txt", "Obs", 4, "text/plain", "STMA_DEF")
					: ServicioTrewa.incorporarDocumento(api, "4002", bytes("hola"), true, "4001", null, "sol.txt", "Obs", 4, "text/plain", "STMA_DEF");
			assertEquals("hola|sol.txt|text/plain|4|4001|4003", fichero(permitido));
			// Not defined: a report (type 4002) of file 4001 in TRAMITE_ST.
			TpoPK libre = d ? ServicioTrewa.incorporarDocumento((TrAPIUI) api, "4001", bytes("pdf"), false, "4002", "TRAMITE_ST", "inf.pdf", null, 3, "application/pdf", "STMA_DEF")
					: ServicioTrewa.incorporarDocumento(api, "4001", bytes("pdf"), false, "4002", "TRAMITE_ST", "inf.pdf", null, 3, "application/pdf", "STMA_DEF");
			// With the flag false, the caller gives the type and the phase, and the row stores
			// 4002 and 4002.
			assertEquals("pdf|inf.pdf|application/pdf|3|4002|4002", fichero(libre));
			// File 4001 has left INICIO_ST, the phase of the request.
			falla("no se encuentra en la fase", () -> {
				if (d)
					ServicioTrewa.incorporarDocumento((TrAPIUI) api, "4001", bytes("x"), true, "4001", null, "x.txt", null, 1, "text/plain", "STMA_DEF");
				else
					ServicioTrewa.incorporarDocumento(api, "4001", bytes("x"), true, "4001", null, "x.txt", null, 1, "text/plain", "STMA_DEF");
			});
		}
	}

	@Test
	public void insertarModificarEliminarInteresado() throws Exception {
		for (boolean d : FORMAS) {
			TrInteresado i = new TrInteresado();
			// A different identity number for each form, so both insertions can exist side by
			// side.
			i.setNUMIDENT(d ? "ST3D" : "ST3P");
			i.setNOMBRE("Eva");
			TrDatosContacto c = new TrDatosContacto();
			c.setNOMBREVIA("Calle Alta");
			c.setNUMERO(7);
			TpoPK nuevo = d ? ServicioTrewa.insertarInteresado((TrAPIUI) api, i, c) : ServicioTrewa.insertarInteresado(api, i, c);
			assertEquals("Eva", ServicioTrewa.obtenerInteresados(api, i.getNUMIDENT(), null)[0].getNOMBRE());
			// The new party's DACO_X_DACO links it to the contact row inserted with it.
			assertEquals("Calle Alta/7", valor("SELECT D.T_NOMBRE_VIA || '/' || D.N_NUMERO FROM TR_DATOS_CONTACTO D, TR_INTERESADOS I WHERE I.X_INTE = ? AND D.X_DACO = I.DACO_X_DACO",
					nuevo.getPkVal()));
			i.setNOMBRE("Eva Maria");
			c.setNOMBREVIA("Calle Baja");
			// Both the party's name and its contact's street are changed in one call.
			if (d)
				ServicioTrewa.modificarInteresado((TrAPIUI) api, i, c);
			else
				ServicioTrewa.modificarInteresado(api, i, c);
			assertEquals("Eva Maria", ServicioTrewa.obtenerInteresados(api, null, nuevo)[0].getNOMBRE());
			assertEquals("Calle Baja", ServicioTrewa.obtenerDatosContactoInteresado(api, null, nuevo)[0].getNOMBREVIA());
			// With false, a party with no file relations is deleted; afterwards a lookup by its
			// key gives null.
			if (d)
				ServicioTrewa.eliminarInteresado((TrAPIUI) api, nuevo, false);
			else
				ServicioTrewa.eliminarInteresado(api, nuevo, false);
			assertNull(ServicioTrewa.obtenerInteresados(api, null, nuevo));
		}
		// 4001 is related with file 4001: only deleted with its relations.
		falla("relacionado con expedientes", () -> ServicioTrewa.eliminarInteresado(api, pk(4001), false));
		// With true the relations go too. The result '0/0/1' means party 4001 is gone, its file
		// links are gone, and one party remains between 4000 and 4999.
		ServicioTrewa.eliminarInteresado((TrAPIUI) api, pk(4001), true);
		assertEquals("0/0/1", valor("SELECT (SELECT COUNT(*) FROM TR_INTERESADOS WHERE X_INTE = 4001) || '/' || (SELECT COUNT(*) FROM TR_INTERESADOS_EXPEDIENTE"
				+ " WHERE INTE_X_INTE = ?) || '/' || (SELECT COUNT(*) FROM TR_INTERESADOS WHERE X_INTE BETWEEN 4000 AND 4999)", 4001));
	}

	/** altaTrewa on the API of a transaction of the service: gone with rollback, kept with commit. */
	@Test
	public void transaccionDelServicio() throws Exception {
		// Reads the shipped profile's connection data, unlike the fixed values in
		// ConexionTrewaServicioImplTest.
		ResourceBundle perfil = ResourceBundle.getBundle("trewa.conf.perfiles.default");
		PGSimpleDataSource ds = new PGSimpleDataSource();
		ds.setUrl(perfil.getString("url"));
		ds.setUser(perfil.getString("nombreUsuario"));
		ds.setPassword(perfil.getString("claveUsuario"));
		// Configured through setters before inicializar, in the order Spring follows; the finally
		// block calls finalizar even when an assertion fails.
		ConexionTrewaServicioImpl servicio = new ConexionTrewaServicioImpl();
		servicio.setDataSource(ds);
		Properties conf = new Properties();
		conf.setProperty(IConexionTrewaServicio.PERFIL_CONEXION, "servicioTrewaPrueba");
		servicio.setConfiguracion(conf);
		servicio.inicializar();
		try {
			// Rollback runs first, so the commit pass can reuse the number EXP-TX and its count
			// ends at 1.
			for (boolean commit : new boolean[] { false, true }) {
				TrPCTAPIUI tx = servicio.getApiUITransaction("STMA_DEF", null, "ST_USU1");
				// The date is null, and the file is created on the transaction's connection.
				TpoPK exp = ServicioTrewa.altaTrewa(tx, "PROC_ST", "ALTA", "STMA_DEF", null, "EXP-TX", "Transaccion", null);
				assertTrue(servicio.cerrarConexionApiUI(tx, commit, false));
				// Both the phase row and the file row follow the commit flag, so every write of
				// altaTrewa lies in the one transaction.
				assertEquals(commit ? "1" : "0", valor("SELECT COUNT(*) FROM TR_EXPEDIENTES_EN_FASE WHERE EXPE_X_EXPE = ?", exp.getPkVal()));
				assertEquals(commit ? "1" : "0", valor("SELECT COUNT(*) FROM TR_EXPEDIENTES WHERE T_NUM_EXP = ?", "EXP-TX"));
			}
		} finally {
			servicio.finalizar();
		}
	}
}
