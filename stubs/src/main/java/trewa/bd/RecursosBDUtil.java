package trewa.bd;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Stand-in for the Trewa library: closes JDBC resources, ignoring the ones that are null.
 */
public final class RecursosBDUtil {

	private RecursosBDUtil() {
	}

	public static void cerrarRecursos(Statement stmt, ResultSet rs) {
		try {
			if (rs != null)
				rs.close();
			if (stmt != null)
				stmt.close();
		} catch (SQLException e) {
			// Nothing left to release.
		}
	}
}
