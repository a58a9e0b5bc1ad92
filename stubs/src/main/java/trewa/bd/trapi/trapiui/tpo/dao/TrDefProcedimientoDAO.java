package trewa.bd.trapi.trapiui.tpo.dao;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import trewa.bd.Conexion;
import trewa.bd.tpo.TpoPK;
import trewa.exception.TrException;

/**
 * Stand-in for the Trewa library: data access for procedure definitions (TR_TIPOS_EVOLUCIONES).
 */
public class TrDefProcedimientoDAO extends DAOOtrosDatos {

	public TrDefProcedimientoDAO(Conexion conexion) {
		super(conexion, "TR_TIPOS_EVOLUCIONES", "X_TIEV");
	}

	/** The family ("F") or subfamily ("S") of the definition; the system does not change it here. */
	public String obtenerFamiliaSubfamilia(BigDecimal idDefProc, String tipo, TpoPK idSistema) throws TrException {
		String columna = "F".equals(tipo) ? "T_FAMILIA" : "T_SUBFAMILIA";
		try (PreparedStatement pstmt = conexion.getConnection().prepareStatement(
				"SELECT " + columna + " FROM TR_TIPOS_EVOLUCIONES WHERE X_TIEV = ?")) {
			pstmt.setBigDecimal(1, idDefProc);
			try (ResultSet rs = pstmt.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		} catch (SQLException e) {
			throw new TrException(e.getMessage());
		}
	}

	public String obtenerOtrosDatosDefProc(TpoPK id) throws TrException {
		return obtenerOtrosDatos(id);
	}

	public void actualizarOtrosDatosDefProc(TpoPK id, String contenido) throws TrException {
		actualizarOtrosDatos(id, contenido);
	}
}
