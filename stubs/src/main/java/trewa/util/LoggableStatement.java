package trewa.util;

import java.sql.PreparedStatement;

/**
 * Stand-in for the Trewa library: a prepared statement that can show its query with the values
 * bound so far in place of the "?" marks.
 */
public interface LoggableStatement extends PreparedStatement {

	String getQueryString();
}
