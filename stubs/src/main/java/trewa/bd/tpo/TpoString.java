package trewa.bd.tpo;

import java.io.Serializable;

/**
 * Stand-in for the Trewa library: a string value that a method can fill for its caller.
 */
public class TpoString implements Serializable {

	private static final long serialVersionUID = 1L;

	private String valor;

	public TpoString() {
	}

	public TpoString(String valor) {
		this.valor = valor;
	}

	public void setValor(String valor) {
		this.valor = valor;
	}

	@Override
	public String toString() {
		return valor;
	}
}
