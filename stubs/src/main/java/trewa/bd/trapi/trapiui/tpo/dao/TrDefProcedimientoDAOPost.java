package trewa.bd.trapi.trapiui.tpo.dao;

import trewa.bd.Conexion;

/**
 * Stand-in for the Trewa library: the procedure definition data access of the PostgreSQL variant.
 */
public class TrDefProcedimientoDAOPost extends TrDefProcedimientoDAO {

	public TrDefProcedimientoDAOPost(Conexion conexion) {
		super(conexion);
	}
}
