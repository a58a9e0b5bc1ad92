package trewa.bd.trapi.trapiui.tpo.dao;

import trewa.bd.Conexion;

/**
 * Stand-in for the Trewa library: the Oracle variant's data access for the same "otros datos".
 */
public class TrExpedienteDAOOra extends TrExpedienteDAOPost {

	public TrExpedienteDAOOra(Conexion conexion) {
		super(conexion);
	}
}
