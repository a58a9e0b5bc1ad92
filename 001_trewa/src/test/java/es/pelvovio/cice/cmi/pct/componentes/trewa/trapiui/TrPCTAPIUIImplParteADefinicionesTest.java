package es.pelvovio.cice.cmi.pct.componentes.trewa.trapiui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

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
import trewa.bd.trapi.trapiui.tpo.TrTipoDocumento;

/**
 * Part A: the PCT queries on definitions (procedures, document types, phases, references), on
 * the rows of datos-prueba.sql, keys 1000-1999.
 */
public class TrPCTAPIUIImplParteADefinicionesTest {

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

	static TpoPK pk(long valor) {
		return new TpoPK(BigDecimal.valueOf(valor));
	}

	static ClausulaWhere where(String columna, Object valor) {
		ClausulaWhere w = new ClausulaWhere();
		w.addExpresion(new Campo(columna), OperadorWhere.OP_IGUAL, valor);
		return w;
	}

	static ClausulaOrderBy orden(String columna) {
		ClausulaOrderBy o = new ClausulaOrderBy();
		o.addExpresion(new Campo(columna), OperadorOrderBy.ASCENDENTE);
		return o;
	}

	private static String abreviaturas(TrDefProcedimiento[] procs) {
		StringBuilder sb = new StringBuilder();
		for (TrDefProcedimiento p : procs)
			sb.append(p.getABREVIATURA()).append(' ');
		return sb.toString().trim();
	}

	@Test
	public void defProcedimientos() throws Exception {
		// Simple form: the system's procedures, filtered by the where.
		TrDefProcedimiento[] procs = api.obtenerDefProcedimientosDefinidosSimplePCT(pk(1), null, orden("X_TIEV"));
		assertEquals("PROCA PROCC", abreviaturas(procs));
		assertEquals("S", procs[0].getOTROSDATOS());
		assertEquals("N", procs[1].getOTROSDATOS());
		assertEquals("STMA_DEF", procs[0].getSTMA().getCODSTMA());
		assertNull(api.obtenerDefProcedimientosDefinidosSimplePCT(pk(1), where("C_ABREVIATURA", "PROCB"), null));
		// Five-argument form: with the organisms' short names and the family of the parent procedure.
		procs = api.obtenerDefProcedimientosDefinidosPCT(null, where("L_VIGENTE", "S"), null, orden("X_TIEV"), null);
		assertEquals("PROCA PROCB", abreviaturas(procs));
		assertEquals("OrgA", procs[0].getORGANISMO().getNOMBRE());
		assertEquals("F1", procs[0].getFAMILIA());
		assertEquals("SF1", procs[0].getSUBFAMILIA());
		assertEquals(0, api.obtenerDefProcedimientosDefinidosPCT(pk(2), where("L_VIGENTE", "N"), null, null, null).length);
	}
}
