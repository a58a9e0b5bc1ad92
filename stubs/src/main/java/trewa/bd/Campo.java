package trewa.bd;

import java.io.Serializable;

/**
 * Stand-in for the Trewa library: a field descriptor that names the column a clause applies to.
 */
public class Campo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String nombre;

	public Campo(String nombre) {
		this.nombre = nombre;
	}

	public String getNombre() {
		return nombre;
	}

	@Override
	public boolean equals(Object otro) {
		return otro instanceof Campo && nombre.equalsIgnoreCase(((Campo) otro).nombre);
	}

	@Override
	public int hashCode() {
		return nombre.toUpperCase().hashCode();
	}

	@Override
	public String toString() {
		return nombre;
	}
}
