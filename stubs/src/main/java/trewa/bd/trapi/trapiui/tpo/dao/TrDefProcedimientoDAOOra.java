package trewa.bd.trapi.trapiui.tpo.dao;

import trewa.bd.Conexion;

/**
 * Stand-in for the Trewa library: the procedure definition data access of the Oracle variant.
 */
public class TrDefProcedimientoDAOOra extends TrDefProcedimientoDAO {

	public TrDefProcedimientoDAOOra(Conexion conexion) {
		super(conexion);
	}
}
