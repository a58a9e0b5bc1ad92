package trewa.bd.sql;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.List;

import trewa.bd.tpo.TpoDate;
import trewa.bd.tpo.TpoPK;

/**
 * Stand-in for the Trewa library: turns a where clause into SQL text with a "?" per value, and
 * binds those values.
 */
public final class GeneradorWhere {

	private GeneradorWhere() {
	}

	/** "" for no clause, else " WHERE " and the clause; its values are added to parametros. */
	public static String generarWhere(ClausulaWhere where, List parametros) {
		if (where == null || where.obtenerNumExpresiones() == 0)
			return "";
		String sql = generar(where, parametros);
		return sql.length() == 0 ? "" : " WHERE " + sql;
	}

	@SuppressWarnings("unchecked")
	private static String generar(ClausulaWhere where, List parametros) {
		StringBuilder sb = new StringBuilder();
		for (ClausulaWhere.Expresion e : where.getExpresiones()) {
			String parte;
			if (e.anidada != null) {
				String interior = generar(e.anidada, parametros);
				if (interior.length() == 0)
					continue;
				parte = "(" + interior + ")";
			} else if (e.operador == OperadorWhere.OP_IS_NULL) {
				parte = e.campo.getNombre() + " IS NULL";
			} else if (e.valor instanceof List) {
				StringBuilder in = new StringBuilder();
				for (Iterator<?> it = ((List<?>) e.valor).iterator(); it.hasNext();) {
					parametros.add(it.next());
					in.append(in.length() == 0 ? "?" : ",?");
				}
				parte = e.campo.getNombre() + " IN (" + in + ")";
			} else {
				parametros.add(e.valor);
				parte = e.campo.getNombre() + " " + e.operador.getSql() + " ?";
			}
			if (sb.length() > 0)
				sb.append(' ').append(where.getOperador()).append(' ');
			sb.append(parte);
		}
		return sb.toString();
	}

	/** Binds the values from position indice on and returns the next free position. */
	public static int establecerParametrosWhere(PreparedStatement pstmt, int indice, List parametros)
			throws SQLException {
		for (Object valor : parametros) {
			if (valor instanceof TpoPK)
				pstmt.setBigDecimal(indice++, ((TpoPK) valor).getPkVal());
			else if (valor instanceof BigDecimal)
				pstmt.setBigDecimal(indice++, (BigDecimal) valor);
			else if (valor instanceof TpoDate)
				pstmt.setTimestamp(indice++, ((TpoDate) valor).getDateVal());
			else if (valor instanceof Timestamp)
				pstmt.setTimestamp(indice++, (Timestamp) valor);
			else if (valor instanceof java.util.Date)
				pstmt.setTimestamp(indice++, new Timestamp(((java.util.Date) valor).getTime()));
			else
				pstmt.setObject(indice++, valor);
		}
		return indice;
	}
}
