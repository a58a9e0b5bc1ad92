package trewa.bd.trapi.trapiui.tpo.dao;

import trewa.bd.Conexion;

/**
 * Stand-in for the Trewa library: the Oracle variant's data access for the same paragraphs.
 */
public class TrParrafoTipoDocumentoDAOOra extends TrParrafoTipoDocumentoDAOPost {

	public TrParrafoTipoDocumentoDAOOra(Conexion conexion) {
		super(conexion);
	}
}
