package trewa.bd.sql;

import java.io.Serializable;

/**
 * Stand-in for the Trewa library: the logical operator that joins the expressions of a clause.
 */
public final class OperadorLogico implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final OperadorLogico AND = new OperadorLogico("AND");
	public static final OperadorLogico OR = new OperadorLogico("OR");

	private final String sql;

	private OperadorLogico(String sql) {
		this.sql = sql;
	}

	@Override
	public String toString() {
		return sql;
	}
}
