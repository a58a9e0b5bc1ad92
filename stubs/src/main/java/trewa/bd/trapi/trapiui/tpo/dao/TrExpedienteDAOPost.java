package trewa.bd.trapi.trapiui.tpo.dao;

import trewa.bd.Conexion;
import trewa.bd.tpo.TpoPK;
import trewa.exception.TrException;

/**
 * Stand-in for the Trewa library: data access for the "otros datos" of files (TR_EXPEDIENTES).
 */
public class TrExpedienteDAOPost extends DAOOtrosDatos {

	public TrExpedienteDAOPost(Conexion conexion) {
		super(conexion, "TR_EXPEDIENTES", "X_EXPE");
	}

	public String obtenerOtrosDatosExpediente(TpoPK id) throws TrException {
		return obtenerOtrosDatos(id);
	}

	public void actualizarOtrosDatosExpediente(TpoPK id, String contenido) throws TrException {
		actualizarOtrosDatos(id, contenido);
	}
}
