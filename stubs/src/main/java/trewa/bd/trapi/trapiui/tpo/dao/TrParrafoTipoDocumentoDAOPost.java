package trewa.bd.trapi.trapiui.tpo.dao;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import trewa.bd.Conexion;
import trewa.bd.sql.ClausulaOrderBy;
import trewa.bd.sql.ClausulaWhere;
import trewa.bd.sql.GeneradorOrderBy;
import trewa.bd.sql.GeneradorWhere;
import trewa.bd.tpo.TpoPK;
import trewa.bd.trapi.trapiui.tpo.TrParrafoTipoDocumento;
import trewa.exception.TrException;

/**
 * Stand-in for the Trewa library: data access for the paragraphs defined for a document type
 * (TR_PARRAFOS_TIPOS_DOC).
 */
public class TrParrafoTipoDocumentoDAOPost {

	private final Conexion conexion;

	public TrParrafoTipoDocumentoDAOPost(Conexion conexion) {
		this.conexion = conexion;
	}

	/** The paragraphs of the document type, filtered and ordered by the clauses; null for none. */
	public TrParrafoTipoDocumento[] obtenerParrafoTipoDocumento(TpoPK idTipoDocumento, ClausulaWhere where,
			ClausulaOrderBy orderBy) throws TrException {
		List<Object> parametros = new ArrayList<Object>();
		String sql = "SELECT * FROM (SELECT X_PATD, TIDO_X_TIDO, N_ORDEN, T_PARRAFO FROM TR_PARRAFOS_TIPOS_DOC WHERE TIDO_X_TIDO = ?) P"
				+ GeneradorWhere.generarWhere(where, parametros) + GeneradorOrderBy.generarOrderBy(orderBy);
		try (PreparedStatement pstmt = conexion.getConnection().prepareStatement(sql)) {
			pstmt.setBigDecimal(1, idTipoDocumento.getPkVal());
			GeneradorWhere.establecerParametrosWhere(pstmt, 2, parametros);
			List<TrParrafoTipoDocumento> lista = new ArrayList<TrParrafoTipoDocumento>();
			try (ResultSet rs = pstmt.executeQuery()) {
				while (rs.next()) {
					TrParrafoTipoDocumento p = new TrParrafoTipoDocumento();
					p.setREFPARRAFO(new TpoPK(rs.getBigDecimal("X_PATD")));
					p.setREFTIPODOC(new TpoPK(rs.getBigDecimal("TIDO_X_TIDO")));
					p.setORDEN(rs.getBigDecimal("N_ORDEN"));
					p.setPARRAFO(rs.getString("T_PARRAFO"));
					lista.add(p);
				}
			}
			return lista.isEmpty() ? null : lista.toArray(new TrParrafoTipoDocumento[lista.size()]);
		} catch (SQLException e) {
			throw new TrException(e.getMessage());
		}
	}
}
