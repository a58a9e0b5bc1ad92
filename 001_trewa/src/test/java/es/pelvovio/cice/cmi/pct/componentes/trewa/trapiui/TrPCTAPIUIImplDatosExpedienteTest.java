/*
 * Runs the file-level queries of TrPCTAPIUI (explorer rows, file data, evolution, documents, tasks
 * and relations) against fixed test rows and checks values field by field. One API session is
 * opened before the first test and closed after the last, so the user set by
 * establecerUsuarioSistema carries from one test to the next; each test that filters by the user's
 * profiles therefore sets the user itself first. The where, order and key helpers come from
 * TrPCTAPIUIImplDefProcedimientoTest and BaseDatosPrueba, and excluir builds the exclusion clauses
 * whose fields come back null.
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

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import es.pelvovio.cice.cmi.pct.componentes.trewa.BaseDatosPrueba;
import trewa.bd.sql.ClausulaExclusion;
import trewa.bd.trapi.trapiui.tpo.TrDocumentoExpediente;
import trewa.bd.trapi.trapiui.tpo.TrEvolucionExpediente;
import trewa.bd.trapi.trapiui.tpo.TrExpediente;
import trewa.bd.trapi.trapiui.tpo.TrExplorador;
import trewa.bd.trapi.trapiui.tpo.TrRelacionExpediente;
import trewa.bd.trapi.trapiui.tpo.TrTareaExpediente;

/**
 * The PCT queries on files (explorer, file data, evolution, documents, tasks, relations), on
 * the rows of datos-prueba.sql, keys 1000-1999.
 */
public class TrPCTAPIUIImplDatosExpedienteTest {

	/**
	 * Shared by every test in the class; its session state, including the current user, is never
	 * reset between tests.
	 */
	private static TrPCTAPIUI api;

	@BeforeClass
	public static void cargar() throws Exception {
		BaseDatosPrueba.cargar();
		api = BaseDatosPrueba.api();
	}

	@AfterClass
	public static void cerrar() {
		// Closes the shared session after the last test has run.
		api.cerrarSesion(false);
	}

	/**
	 * Adds each named field to a new exclusion clause; with no names the clause is empty.
	 */
	private static ClausulaExclusion excluir(String... campos) {
		ClausulaExclusion e = new ClausulaExclusion();
		for (String c : campos)
			e.addExclusion(c);
		return e;
	}

	@Test
	public void explorarExpedientes() throws Exception {
		// USU1 reserved file 1001, works on it, is assigned to it and may act in its open phase TRAMITE.
		List<TrExplorador> lista = api.explorarExpedientesPCT(null, "USU1", mias(null, "E.X_EXPE"), orden("REF_EXP"), null, true, null, null, null, null, null);
		assertEquals(2, lista.size());
		TrExplorador uno = lista.get(0);
		assertEquals("EXP-1001", uno.getEXPEDIENTE().getNUMEXP());
		assertEquals("Procedimiento A (PROCA)", uno.getEXPEDIENTE().getDEFPROC().getDESCRIPCION());
		assertEquals("TRAMITE", uno.getFASE().getNOMBRE());
		assertEquals("META1", uno.getFASE().getMETAFASE().getNOMBRE());
		// Joining the flags into one string shows in a single assertion which one differs: S for
		// reserved, participates, assigned and pending, N for expired.
		assertEquals("S|S|S|S|N", uno.getRESERVADOS() + "|" + uno.getPARTICIPA() + "|" + uno.getASIGNADO() + "|" + uno.getPENDIENTES() + "|" + uno.getCADUCADOS());
		TrExplorador dos = lista.get(1);
		assertEquals("INICIO", dos.getFASE().getNOMBRE());
		assertEquals("N|N|N|N", dos.getRESERVADOS() + "|" + dos.getPARTICIPA() + "|" + dos.getASIGNADO() + "|" + dos.getPENDIENTES());
		// One file, with exclusions: the excluded values are not read.
		lista = api.explorarExpedientesPCT(null, "USU2", null, null,
				excluir(TrExplorador.EXCL_PARTICIPA, TrExplorador.EXCL_SISTEMA, TrExplorador.EXCL_METAFASE, TrExplorador.EXCL_PENDIENTE),
				false, null, null, null, null, pk(1002));
		// The last argument pk(1002) selects a single file, so no where or order is needed.
		assertEquals(1, lista.size());
		assertEquals("EXP-1002", lista.get(0).getEXPEDIENTE().getNUMEXP());
		assertEquals("Procedimiento B", lista.get(0).getEXPEDIENTE().getDEFPROC().getDESCRIPCION());
		assertNull(lista.get(0).getPARTICIPA());
		assertNull(lista.get(0).getEXPEDIENTE().getSTMA().getCODSTMA());
		assertNull(lista.get(0).getFASE().getMETAFASE().getNOMBRE());
		// ASIGNADO is not among the exclusions, so it is still read, as S.
		assertEquals("S", lista.get(0).getASIGNADO());
	}

	@Test
	public void datosExpediente() throws Exception {
		// A full read of file 1001, with no where, order or exclusion.
		TrExpediente exp = api.obtenerDatosExpedientePCT(pk(1001), null, null, null);
		assertEquals("Expediente uno", exp.getTITULOEXP());
		assertEquals(Timestamp.valueOf("2024-01-10 00:00:00"), exp.getFECHAALTA());
		assertEquals("ORG1", exp.getORGANISMO().getCODORG());
		assertEquals("PROCA", exp.getDEFPROC().getABREVIATURA());
		assertEquals("TEXA", exp.getTIPOEXP().getABREVIATURA());
		assertEquals("STMA_DEF", exp.getSTMA().getCODSTMA());
		// With EXCL_SISTEMA only the system code stays null; the procedure is still read.
		exp = api.obtenerDatosExpedientePCT(pk(1002), null, null, excluir(TrExpediente.EXCL_SISTEMA));
		assertEquals("PROCB", exp.getDEFPROC().getABREVIATURA());
		assertNull(exp.getSTMA().getCODSTMA());
		// The where on number EXP-1001 does not match key 1002, so no row is found and the method
		// returns null rather than throwing.
		assertNull(api.obtenerDatosExpedientePCT(pk(1002), where("E.T_NUM_EXP", "EXP-1001"), null, null));
	}

	@Test
	public void evolucionExpediente() throws Exception {
		// File 1001 entered INICIO by "Iniciar" and then TRAMITE, a child of the first.
		TrEvolucionExpediente[] evol = api.obtenerEvolucionExpedientePCT(pk(1001), null, null, null, null, null, null, null, null, false);
		assertEquals(2, evol.length);
		assertEquals("INICIO", evol[0].getFASE().getNOMBRE());
		assertEquals("Inicio", evol[0].getTRANSICION().getDESCRIPCION());
		assertEquals("TRAMITE", evol[1].getFASE().getNOMBRE());
		assertEquals("Pasa a trámite", evol[1].getTRANSICION().getDESCRIPCION());
		assertEquals(pk(1001), evol[1].getREFFASEPADRE());
		// With the where on FASE and the last flag true, only the TRAMITE entry returns, and its
		// parent reference holds no key value.
		evol = api.obtenerEvolucionExpedientePCT(pk(1001), null, where("FASE", "TRAMITE"), null, null, null, null, null, null, true);
		assertEquals(1, evol.length);
		assertNull(evol[0].getREFFASEPADRE().getPkVal());
	}

	@Test
	public void documentosExpediente() throws Exception {
		// Ordered by X_DOEX, the signed DOCA document comes first and the unsigned one second,
		// with a null signature date.
		TrDocumentoExpediente[] docs = api.obtenerDocumentosExpedientePCT(pk(1001), false, null, null, null, orden("X_DOEX"), null, null, null);
		assertEquals(2, docs.length);
		assertEquals("DOCA", docs[0].getTIPODOC().getNOMBRE());
		assertEquals("TRAMITE", docs[0].getNOMBREFASE());
		assertEquals(Timestamp.valueOf("2024-01-25 00:00:00"), docs[0].getFECHAFIRMA());
		assertNull(docs[1].getFECHAFIRMA());
		// Only the documents that the user's profiles allow; with exclusions.
		api.establecerUsuarioSistema("USU1");
		docs = api.obtenerDocumentosExpedientePCT(pk(1001), true, null, null, null, null, null, null,
				excluir(TrDocumentoExpediente.EXCL_EXPEDIENTE));
		assertEquals(1, docs.length);
		// EXCL_EXPEDIENTE leaves the file number null, while REFDOCEXP still equals pk(1001).
		assertEquals(pk(1001), docs[0].getREFDOCEXP());
		assertNull(docs[0].getNUMEXP());
		// With no file key the query covers every file; V_ESTADO=P plus the 1001-1010 keys on
		// X_DOEX give two documents, and EXCL_EXPFASE leaves the phase name null.
		docs = api.obtenerDocumentosExpedientePCT(null, false, mias(where("V_ESTADO", "P"), "X_DOEX"), null, null, orden("X_DOEX"), null, null,
				excluir(TrDocumentoExpediente.EXCL_EXPFASE));
		assertEquals(2, docs.length);
		assertEquals("EXP-1002", docs[1].getNUMEXP());
		assertNull(docs[1].getNOMBREFASE());
	}

	/**
	 * Turns each task into name:user:phase and sorts the strings, so the assertions do not depend
	 * on the order in which the query returns rows.
	 */
	private static List<String> tareas(TrTareaExpediente[] tareas) {
		List<String> s = new ArrayList<String>();
		for (TrTareaExpediente t : tareas)
			s.add(t.getNOMBRETAREA() + ":" + t.getUSUARIO() + ":" + t.getNOMBREFASE());
		Collections.sort(s);
		return s;
	}

	@Test
	public void tareasExpediente() throws Exception {
		// All the tasks and documents of file 1001; then those of the user's profiles.
		assertEquals("[DOCA:USU1:TRAMITE, DOCB:USU2:TRAMITE, TAREA1:USU2:TRAMITE]", tareas(api.obtenerTareasExpedientePCT(pk(1001), false,
				null, null, null, null, null, null, null, null, null, null, null, null, null, null)).toString());
		// USU2's two profiles both allow DOCB and TAREA1: each comes once.
		api.establecerUsuarioSistema("USU2");
		assertEquals("[DOCB:USU2:TRAMITE, TAREA1:USU2:TRAMITE]", tareas(api.obtenerTareasExpedientePCT(pk(1001), true,
				null, null, null, null, null, null, null, null, null, null, null, null, null, null)).toString());
		// USU1's profiles allow only DOCA among file 1001's tasks.
		api.establecerUsuarioSistema("USU1");
		assertEquals("[DOCA:USU1:TRAMITE]", tareas(api.obtenerTareasExpedientePCT(pk(1001), true,
				null, null, null, null, null, null, null, null, null, null, null, null, null, null)).toString());
		// File 1002, still in INICIO, has only DOCC.
		assertEquals("[DOCC:USU2:INICIO]", tareas(api.obtenerTareasExpedientePCT(pk(1002), false,
				null, null, null, null, null, null, null, null, null, null, null, null, null, null)).toString());
		// A where on the phases or on the procedures narrows the tasks of every file.
		assertEquals("[DOCC:USU2:INICIO]", tareas(api.obtenerTareasExpedientePCT(null, false,
				null, null, null, where("X_FASE", 1004), null, null, null, null, null, null, null, null, null, null)).toString());
		// The where in the procedures position, TIEV_X_TIEV=1001, gives the three tasks of file
		// 1001 and leaves out DOCC.
		assertEquals("[DOCA:USU1:TRAMITE, DOCB:USU2:TRAMITE, TAREA1:USU2:TRAMITE]", tareas(api.obtenerTareasExpedientePCT(null, false,
				null, null, null, null, null, null, where("TIEV_X_TIEV", 1001), null, null, null, null, null, null, null)).toString());
	}

	@Test
	public void relacionesExpediente() throws Exception {
		// Ordered by X_REEX: first the relation to file 1002, then the one to an external number.
		TrRelacionExpediente[] rel = api.obtenerRelacionesExpedientePCT(pk(1001), null, null, null, orden("X_REEX"), null, null);
		assertEquals(2, rel.length);
		assertEquals(pk(1002), rel[0].getREFEXPEDIENTE());
		assertEquals("M", rel[0].getTIPORELACION());
		assertEquals("EXP-1002", rel[0].getNUMEXP());
		assertEquals("EXT-9", rel[1].getNUMEXP());
		// The second relation carries the external number EXT-9 and the component COMPA.
		assertEquals("COMPA", rel[1].getCOMPONENTE().getNOMBRE());
		// Seen from the other file, the relation is the inverse one.
		rel = api.obtenerRelacionesExpedientePCT(pk(1002), null, null, null, null, null, null);
		assertEquals(1, rel.length);
		assertEquals(pk(1001), rel[0].getREFEXPEDIENTE());
		assertEquals("D", rel[0].getTIPORELACION());
		// From file 1001 the relations are not of type D, so the filter finds none and the method
		// returns null, not an empty array.
		assertNull(api.obtenerRelacionesExpedientePCT(pk(1001), where("TIPO_RELA", "D"), null, null, null, null, null));
	}
}
