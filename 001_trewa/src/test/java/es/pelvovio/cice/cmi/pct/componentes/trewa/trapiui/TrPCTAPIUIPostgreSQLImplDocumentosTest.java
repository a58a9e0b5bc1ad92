/*
 * Exercises the PostgreSQL implementation's own document methods: listing, inserting, reordering
 * and editing paragraphs, and copying paragraphs between documents. It also covers reading and
 * writing registry data, reading and updating "otros datos" of files, parties and procedures, and
 * listing the paragraphs of a document type. Each test reloads the rows in preparar and opens its
 * own session, because several tests write. The parrafos helper turns a document's paragraphs into
 * "order:label:text" strings, so one assertion compares a whole document. errores covers the
 * failure paths: an instance with no connection, a session from the sinrol profile, and an unknown
 * document.
 */
package es.pelvovio.cice.cmi.pct.componentes.trewa.trapiui;

import static es.pelvovio.cice.cmi.pct.componentes.trewa.BaseDatosPrueba.pk;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import es.pelvovio.cice.cmi.pct.componentes.trewa.BaseDatosPrueba;
import trewa.bd.tpo.TpoPK;
import trewa.bd.trapi.trapiui.tpo.TrParrafo;
import trewa.bd.trapi.trapiui.tpo.TrParrafoTipoDocumento;
import trewa.bd.trapi.trapiui.tpo.TrRegistroDocumento;
import trewa.bd.trapi.trapiui.tpo.TrTipoParrafo;
import trewa.exception.TrException;

/**
 * The PostgreSQL variant's own document methods (paragraphs, registry data, "otros datos",
 * paragraphs of a document type) on the rows of datos-prueba.sql, section "PostgreSQL variant".
 */
public class TrPCTAPIUIPostgreSQLImplDocumentosTest {

	/**
	 * One session per test, not shared, since tests change rows.
	 */
	private TrPCTAPIUI api;

	@Before
	public void preparar() throws Exception {
		BaseDatosPrueba.cargar();
		api = BaseDatosPrueba.api();
		// Confirms the default profile yields the PostgreSQL variant, so the calls below reach its
		// own methods.
		assertTrue(api instanceof TrPCTAPIUIPostgreSQLImpl);
	}

	@After
	public void cerrar() {
		api.cerrarSesion(true);
	}

	/** "order:label:text" of each paragraph of the document, in their order. */
	private String[] parrafos(long doc) throws TrException {
		// Use only on documents that have paragraphs: for one with none the method returns null,
		// and Arrays.stream would throw.
		TrParrafo[] ps = api.obtenerParrafosDocumento(pk(doc), null, null);
		return Arrays.stream(ps).map(p -> p.getORDEN() + ":" + p.getETIQUETA() + ":" + p.getPARRAFO()).toArray(String[]::new);
	}

	@Test
	public void obtenerParrafosDocumento() throws Exception {
		// Document 5010 is generated as PDF: its settings are taken first. Only its own paragraphs.
		TrParrafo[] ps = api.obtenerParrafosDocumento(pk(5010), null, null);
		assertArrayEquals(new String[] { "1:RESUELVO:Resuelvo a favor de #NOMBRE#.", "2:TITULO:Resolucion", "3:PIE:Fin del acto." },
				parrafos(5010));
		// Keys come back as TpoPK; getPkVal gives the number, 5030 for the first paragraph.
		assertEquals(new BigDecimal(5030), ps[0].getREFPARRDOC().getPkVal());
		// The second paragraph in order is a non-editable CABECERA, while the first is justified
		// (J).
		assertEquals("CABECERA", ps[1].getTIPOPARRAFO().getABREVIATURA());
		assertEquals("N", ps[1].getEDITABLE());
		assertEquals("J", ps[0].getALINEACION());
		// A document without paragraphs gives null.
		assertNull(api.obtenerParrafosDocumento(pk(5012), null, null));
	}

	@Test
	public void incluirDocumento() throws Exception {
		// The body paragraphs of 5010 (not its header) go into 5011 from order 2, with the variable
		// of the document's system replaced; the paragraphs of 5011 from order 2 move after them.
		api.incluirDocumento(pk(5010), pk(5011), 2);
		// Worked out: 5011 had PRIMERO at 1 and SEGUNDO at 2; inserting at 2 gives the two body
		// paragraphs orders 2 and 3, #NOMBRE# becomes Eva, and SEGUNDO moves to 4.
		assertArrayEquals(new String[] { "1:PRIMERO:Primero", "2:RESUELVO:Resuelvo a favor de Eva.", "3:PIE:Fin del acto.", "4:SEGUNDO:Segundo" },
				parrafos(5011));
		// 5010 still has its three paragraphs after the copy.
		assertEquals(3, parrafos(5010).length);
	}

	@Test
	public void incorporarYModificarParrafos() throws Exception {
		// A type object carrying only its key, 5001, is enough for the insert below.
		TrTipoParrafo cuerpo = new TrTipoParrafo();
		cuerpo.setREFTIPOPARR(pk(5001));
		TrParrafo[] nuevos = new TrParrafo[2];
		for (int i = 0; i < 2; i++) {
			nuevos[i] = new TrParrafo();
			nuevos[i].setETIQUETA("N" + (i + 1));
			nuevos[i].setPARRAFO("Texto " + (i + 1));
			nuevos[i].setORDEN(i + 1);
			nuevos[i].setEDITABLE("S");
			nuevos[i].setTIPOPARRAFO(cuerpo);
		}
		// Each paragraph keeps the ORDEN set above, 1 and 2, in the empty document 5012.
		api.incorporarParrafosDocumento(pk(5012), nuevos);
		assertArrayEquals(new String[] { "1:N1:Texto 1", "2:N2:Texto 2" }, parrafos(5012));
		// Each new paragraph got its key from the sequence.
		assertEquals(api.obtenerParrafosDocumento(pk(5012), null, null)[1].getREFPARRDOC(), nuevos[1].getREFPARRDOC());

		// An editable paragraph is changed; one that is not editable is refused.
		TrParrafo p = api.obtenerParrafosDocumento(pk(5011), null, null)[0];
		p.setPARRAFO("Primero cambiado");
		// Moving PRIMERO to order 3 puts SEGUNDO, at 2, first in the listing.
		p.setORDEN(3);
		api.modificarParrafoDocumento(p);
		assertArrayEquals(new String[] { "2:SEGUNDO:Segundo", "3:PRIMERO:Primero cambiado" }, parrafos(5011));
		// After the move the first paragraph is SEGUNDO, which is not editable.
		TrParrafo noEditable = api.obtenerParrafosDocumento(pk(5011), null, null)[0];
		noEditable.setPARRAFO("No");
		try {
			api.modificarParrafoDocumento(noEditable);
			fail();
		} catch (TrException e) {
			// Checked in the catch: the refused change leaves the stored text unchanged.
			assertEquals("Segundo", parrafos(5011)[0].split(":")[2]);
		}
	}

	@Test
	public void datosRegistroDocumento() throws Exception {
		// 5010's registry row has output data but no entry number.
		TrRegistroDocumento reg = api.obtenerDatosRegistroDocumento(pk(5010));
		assertEquals("S-2026-7", reg.getNUMREGSALIDADOC());
		assertEquals(Timestamp.valueOf("2026-03-02 10:30:00"), reg.getFECHASALIDA());
		assertEquals("Consejería", reg.getREMITENTE());
		assertEquals("Oficina central", reg.getOFICINASALIDA());
		assertEquals("<reg>7</reg>", reg.getREGISTRO());
		assertNull(reg.getNUMREGENTRADADOC());
		// Written to 5011, read back from it; 5010 keeps its own.
		reg.setNUMREGENTRADADOC("E-2026-9");
		reg.setFECHAENTRADA(Timestamp.valueOf("2026-03-05 08:00:00"));
		reg.setASUNTO("Copia");
		// Every field of reg is written to 5011, including the output number and XML read from
		// 5010, as the reads below show.
		api.modificarDatosRegistroDocumento(pk(5011), reg);
		TrRegistroDocumento copia = api.obtenerDatosRegistroDocumento(pk(5011));
		assertEquals("E-2026-9", copia.getNUMREGENTRADADOC());
		assertEquals("S-2026-7", copia.getNUMREGSALIDADOC());
		assertEquals(Timestamp.valueOf("2026-03-05 08:00:00"), copia.getFECHAENTRADA());
		assertEquals("Copia", copia.getASUNTO());
		assertEquals("<reg>7</reg>", copia.getREGISTRO());
		// The source document keeps its own subject.
		assertEquals("Resolución", api.obtenerDatosRegistroDocumento(pk(5010)).getASUNTO());
	}

	@Test
	public void otrosDatos() throws Exception {
		assertEquals("<exp>uno</exp>", api.obtenerOtrosDatos(pk(5100), "E"));
		assertEquals("<inte>Eva</inte>", api.obtenerOtrosDatos(pk(5110), "I"));
		assertEquals("<proc>PG</proc>", api.obtenerOtrosDatos(pk(5000), "p"));
		api.actualizarOtrosDatos(pk(5100), "E", "<exp>nuevo</exp>");
		api.actualizarOtrosDatos(pk(5000), "P", "<proc>nuevo</proc>");
		assertEquals("<exp>nuevo</exp>", api.obtenerOtrosDatos(pk(5100), "E"));
		assertEquals("<exp>dos</exp>", api.obtenerOtrosDatos(pk(5101), "E"));
		assertEquals("<proc>nuevo</proc>", api.obtenerOtrosDatos(pk(5000), "P"));
		// Both X and null must raise TrException; fail(tipo) names the kind that got through.
		for (String tipo : new String[] { "X", null }) {
			try {
				api.obtenerOtrosDatos(pk(5100), tipo);
				fail(tipo);
			} catch (TrException e) {
				// An unknown kind is refused.
			}
		}
	}

	@Test
	public void obtenerParrafosTipoDocumento() throws Exception {
		TrParrafoTipoDocumento[] ps = api.obtenerParrafosTipoDocumento(pk(5020), null, null);
		// Sorted so the check does not depend on the order the method returns.
		String[] textos = Arrays.stream(ps).map(p -> p.getORDEN() + ":" + p.getPARRAFO()).sorted().toArray(String[]::new);
		assertArrayEquals(new String[] { "1:Antecedentes", "2:Fundamentos" }, textos);
		// A type without paragraphs gives null, as documents do.
		assertNull(api.obtenerParrafosTipoDocumento(pk(5029), null, null));
	}

	@Test
	public void errores() throws Exception {
		// Lost connection; a user without the role gets null; an unknown document is refused.
		try {
			// A bare instance with no session fails with the lost-connection message.
			new TrPCTAPIUIPostgreSQLImpl().obtenerParrafosDocumento(pk(5010), null, null);
			fail();
		} catch (TrException e) {
			assertEquals("Se ha perdido la conexión", e.getMessage());
		}
		try {
			new TrPCTAPIUIPostgreSQLImpl().obtenerParrafosTipoDocumento(pk(5020), null, null);
			fail();
		} catch (TrException e) {
			assertEquals("Se ha perdido la conexión", e.getMessage());
		}
		// The sinrol profile opens a session whose reads return null instead of throwing.
		TrPCTAPIUI sinRol = TrPCTAPIUIFactory.crearPCTAPIUI("sinrol", null);
		try {
			assertNull(sinRol.obtenerParrafosDocumento(pk(5010), null, null));
			assertNull(sinRol.obtenerDatosRegistroDocumento(pk(5010)));
			assertNull(sinRol.obtenerParrafosTipoDocumento(pk(5020), null, null));
		} finally {
			// In finally so the extra session is closed even if an assertion fails.
			sinRol.cerrarSesion(false);
		}
		try {
			api.obtenerDatosRegistroDocumento(pk(5999));
			fail();
		} catch (TrException e) {
			// The error message names the missing key.
			assertTrue(e.getMessage().contains("5999"));
		}
	}
}
