package trewa.bd.tpo;

import java.io.Serializable;

/**
 * Stand-in for the Trewa library: a boolean value that a method can fill for its caller.
 */
public class TpoBoolean implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean valor;

	public TpoBoolean() {
	}

	public TpoBoolean(boolean valor) {
		this.valor = valor;
	}
}
