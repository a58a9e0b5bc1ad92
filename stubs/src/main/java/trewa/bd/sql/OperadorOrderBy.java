package trewa.bd.sql;

import java.io.Serializable;

/**
 * Stand-in for the Trewa library: the direction of an order-by expression.
 */
public final class OperadorOrderBy implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final OperadorOrderBy ASCENDENTE = new OperadorOrderBy("ASC");
	public static final OperadorOrderBy DESCENDENTE = new OperadorOrderBy("DESC");

	private final String sql;

	private OperadorOrderBy(String sql) {
		this.sql = sql;
	}

	@Override
	public String toString() {
		return sql;
	}
}
