package trewa.bd.sql;

/**
 * Stand-in for the Trewa library: turns an order-by clause into SQL text.
 */
public final class GeneradorOrderBy {

	private GeneradorOrderBy() {
	}

	/** "" for no clause, else " ORDER BY " and its fields with their direction. */
	public static String generarOrderBy(ClausulaOrderBy orderBy) {
		if (orderBy == null || orderBy.obtenerNumExpresiones() == 0)
			return "";
		StringBuilder sb = new StringBuilder();
		for (ClausulaOrderBy.Expresion e : orderBy.getExpresiones())
			sb.append(sb.length() == 0 ? " ORDER BY " : ", ").append(e.campo.getNombre()).append(' ').append(e.operador);
		return sb.toString();
	}
}
