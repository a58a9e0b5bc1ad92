package trewa.bd.trapi.trapiui.tpo.dao;

import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import trewa.bd.Conexion;
import trewa.bd.tpo.TpoPK;
import trewa.exception.TrException;

/**
 * Stand-in for the Trewa library: reads and writes the "otros datos" (B_OTROS_DATOS, text kept as
 * UTF-8 bytes) of one row of a table, found by its key.
 */
abstract class DAOOtrosDatos {

	protected final Conexion conexion;
	private final String tabla;
	private final String clave;

	DAOOtrosDatos(Conexion conexion, String tabla, String clave) {
		this.conexion = conexion;
		this.tabla = tabla;
		this.clave = clave;
	}

	String obtenerOtrosDatos(TpoPK id) throws TrException {
		try (PreparedStatement pstmt = conexion.getConnection().prepareStatement(
				"SELECT B_OTROS_DATOS FROM " + tabla + " WHERE " + clave + " = ?")) {
			pstmt.setBigDecimal(1, id.getPkVal());
			try (ResultSet rs = pstmt.executeQuery()) {
				byte[] datos = rs.next() ? rs.getBytes(1) : null;
				return datos == null ? null : new String(datos, StandardCharsets.UTF_8);
			}
		} catch (SQLException e) {
			throw new TrException(e.getMessage());
		}
	}

	void actualizarOtrosDatos(TpoPK id, String contenido) throws TrException {
		try (PreparedStatement pstmt = conexion.getConnection().prepareStatement(
				"UPDATE " + tabla + " SET B_OTROS_DATOS = ? WHERE " + clave + " = ?")) {
			pstmt.setBytes(1, contenido == null ? null : contenido.getBytes(StandardCharsets.UTF_8));
			pstmt.setBigDecimal(2, id.getPkVal());
			pstmt.executeUpdate();
		} catch (SQLException e) {
			throw new TrException(e.getMessage());
		}
	}
}
