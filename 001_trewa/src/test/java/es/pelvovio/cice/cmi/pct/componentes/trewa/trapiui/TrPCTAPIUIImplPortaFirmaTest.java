/*
 * Exercises the API's signature-service methods and checks their effects by reading the tables
 * directly through BaseDatosPrueba. The fixture is reloaded before every test because three of the
 * four tests write document states, hashes or signature rows. Each test also opens its own
 * session, which is closed after it. estado reads a document's V_ESTADO, so a test can check both
 * the documents it changed and one it left in state P.
 */
package es.pelvovio.cice.cmi.pct.componentes.trewa.trapiui;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import es.pelvovio.cice.cmi.pct.componentes.trewa.BaseDatosPrueba;
import pfirma.ws.EntregaWS;

/**
 * The signature-service methods, on the documents and signatures of the
 * fixture's keys 3000-3999 (documents 3301-3303, hashes h1-h3; requests PET-B and PET-C on 3302).
 */
public class TrPCTAPIUIImplPortaFirmaTest {

	/**
	 * The session for the current test, opened by preparar and closed by cerrar.
	 */
	private TrPCTAPIUI api;

	@Before
	public void preparar() throws Exception {
		// Reloading here, and not once per class, keeps one test's writes from reaching the next
		// test.
		BaseDatosPrueba.cargar();
		api = BaseDatosPrueba.api();
	}

	@After
	public void cerrar() {
		api.cerrarSesion(false);
	}

	/**
	 * Reads the V_ESTADO of document doc outside the API session.
	 */
	private static String estado(int doc) throws Exception {
		return BaseDatosPrueba.valor("SELECT V_ESTADO FROM TR_DOCUMENTOS_EXPEDIENTES WHERE X_DOEX = ?", doc);
	}

	@Test
	public void consultarPeticiones() throws Exception {
		ArrayList<String> peticiones = new ArrayList<String>();
		// The request ids are added to the list passed in, not returned. The list is sorted
		// because no order is given.
		api.consultarPeticionesPortaFirmaPCT("3302", peticiones);
		Collections.sort(peticiones);
		assertEquals(asList("PET-B", "PET-C"), peticiones);
		ArrayList<String> ninguna = new ArrayList<String>();
		// A document without requests leaves the list empty.
		api.consultarPeticionesPortaFirmaPCT("3301", ninguna);
		assertTrue(ninguna.isEmpty());
	}

	@Test
	public void actualizarDatosTrasEnvio() throws Exception {
		// Arguments in order: the request id, the document key as a string, and the new hash.
		api.actualizarDatosTrasEnvioPortaFirmaPCT("PET-N", "3303", "hN");
		// The request id is stored in the signature row's C_HASH_PTF, the hash in the document,
		// and the document's state becomes E.
		assertEquals("PET-N", BaseDatosPrueba.valor("SELECT C_HASH_PTF FROM TR_FIRMAS_DOCEXP WHERE DOEX_X_DOEX = ?", 3303));
		assertEquals("hN", BaseDatosPrueba.valor("SELECT C_HASH FROM TR_DOCUMENTOS_EXPEDIENTES WHERE X_DOEX = ?", 3303));
		assertEquals("E", estado(3303));
		// Document 3301 is not touched: its C_HASH_PTF stays null and its state stays P.
		assertNull(BaseDatosPrueba.valor("SELECT C_HASH_PTF FROM TR_FIRMAS_DOCEXP WHERE DOEX_X_DOEX = ?", 3301));
		assertEquals("P", estado(3301));
	}

	@Test
	public void actualizarFirmaDigital() throws Exception {
		EntregaWS entrega = new EntregaWS();
		entrega.setDESTCDNI("30000000A");
		entrega.setDOCCHASH("h2");
		entrega.setCTRANSACTIONID("TX1");
		byte[] pkcs7 = { 1, 2, 3 };
		Timestamp fecha = Timestamp.valueOf("2024-06-01 10:00:00");
		StringBuffer lista = new StringBuffer();
		// The signer is matched by DNI and the document by hash h2 under request PET-B. The
		// matched hash is appended to lista in quotes.
		api.actualizarFirmaDigitalPCT(entrega, "PET-B", lista, "ORG1", pkcs7, fecha, "1.2.3.4");
		assertEquals("'h2'", lista.toString());
		try (Connection c = BaseDatosPrueba.conectar();
				PreparedStatement ps = c.prepareStatement("SELECT C_TRANSACCION, T_AUXILIAR, B_PKCS7, F_FIRMA_DIGI FROM TR_FIRMAS_DOCEXP"
						+ " WHERE DOEX_X_DOEX = 3302 AND USUA_C_USU_DIGI = 'USU_C1'");
				ResultSet rs = ps.executeQuery()) {
			rs.next();
			assertEquals("TX1", rs.getString(1));
			// T_AUXILIAR records the IP argument, the signer USU_C1 and the organism ORG1 as
			// separated pairs, and unset parts read NULL.
			assertEquals("COMP:NULL##IP:1.2.3.4##TICO:NULL##USU:USU_C1##CODW:NULL##UORG:ORG1", rs.getString(2));
			assertArrayEquals(pkcs7, rs.getBytes(3));
			assertEquals(fecha, rs.getTimestamp(4));
		}
		// The other signer of the document, and the same signer on other documents, keep their rows.
		assertNull(BaseDatosPrueba.valor("SELECT C_TRANSACCION FROM TR_FIRMAS_DOCEXP WHERE DOEX_X_DOEX = 3302 AND USUA_C_USU_DIGI = ?", "USU2"));
		assertNull(BaseDatosPrueba.valor("SELECT C_TRANSACCION FROM TR_FIRMAS_DOCEXP WHERE DOEX_X_DOEX = 3303 AND USUA_C_USU_DIGI = ?", "USU_C1"));
	}

	@Test
	public void bloqueoTrasFirma() throws Exception {
		// Takes a comma-separated list of quoted hashes, the form actualizarFirmaDigitalPCT
		// appends to its buffer. Documents with those hashes move to state F, and 3301 stays in P.
		api.bloqueoDocumentoTrasFirmaEnPortaFirmaPCT("'h2','h3'");
		assertEquals("F", estado(3302));
		assertEquals("F", estado(3303));
		assertEquals("P", estado(3301));
	}
}
