package trewa.bd.sql;

import java.io.Serializable;

/**
 * Stand-in for the Trewa library: a comparison operator of a where clause, with its SQL text.
 */
public final class OperadorWhere implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final OperadorWhere OP_IGUAL = new OperadorWhere("=");
	public static final OperadorWhere OP_LIKE = new OperadorWhere("LIKE");
	public static final OperadorWhere OP_IS_NULL = new OperadorWhere("IS NULL");
	public static final OperadorWhere OP_IN = new OperadorWhere("IN");

	private final String sql;

	private OperadorWhere(String sql) {
		this.sql = sql;
	}

	public String getSql() {
		return sql;
	}

	@Override
	public String toString() {
		return sql;
	}
}
