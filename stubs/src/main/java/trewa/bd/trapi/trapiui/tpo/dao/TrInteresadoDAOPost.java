package trewa.bd.trapi.trapiui.tpo.dao;

import trewa.bd.Conexion;
import trewa.bd.tpo.TpoPK;
import trewa.exception.TrException;

/**
 * Stand-in for the Trewa library: data access for the "otros datos" of interested parties (TR_INTERESADOS).
 */
public class TrInteresadoDAOPost extends DAOOtrosDatos {

	public TrInteresadoDAOPost(Conexion conexion) {
		super(conexion, "TR_INTERESADOS", "X_INTE");
	}

	public String obtenerOtrosDatosInteresado(TpoPK id) throws TrException {
		return obtenerOtrosDatos(id);
	}

	public void actualizarOtrosDatosInteresado(TpoPK id, String contenido) throws TrException {
		actualizarOtrosDatos(id, contenido);
	}
}
