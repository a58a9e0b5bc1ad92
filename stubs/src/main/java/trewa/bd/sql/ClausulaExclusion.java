package trewa.bd.sql;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Trewa library: the list of parts (constants of TrExplorador) that a query
 * leaves out.
 */
public class ClausulaExclusion implements Serializable {

	private static final long serialVersionUID = 1L;

	private final List<String> exclusiones = new ArrayList<String>();

	public void addExclusion(String exclusion) {
		exclusiones.add(exclusion);
	}

	public List<String> getExclusiones() {
		return exclusiones;
	}
}
