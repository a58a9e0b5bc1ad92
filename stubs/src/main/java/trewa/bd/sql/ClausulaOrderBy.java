package trewa.bd.sql;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import trewa.bd.Campo;

/**
 * Stand-in for the Trewa library: an order-by clause, a list of fields with their direction.
 */
public class ClausulaOrderBy implements Serializable {

	private static final long serialVersionUID = 1L;

	/** One field of the clause with its direction. */
	public static class Expresion implements Serializable {
		private static final long serialVersionUID = 1L;
		final Campo campo;
		final OperadorOrderBy operador;

		Expresion(Campo campo, OperadorOrderBy operador) {
			this.campo = campo;
			this.operador = operador;
		}

		@Override
		public String toString() {
			return campo + " " + operador;
		}
	}

	private final List<Expresion> expresiones = new ArrayList<Expresion>();

	public void addExpresion(Campo campo, OperadorOrderBy operador) {
		expresiones.add(new Expresion(campo, operador));
	}

	public void addExpresion(Expresion expresion) {
		expresiones.add(expresion);
	}

	public boolean contieneCampo(Campo campo) {
		for (Expresion e : expresiones)
			if (e.campo.equals(campo))
				return true;
		return false;
	}

	public int obtenerNumExpresiones() {
		return expresiones.size();
	}

	public Expresion obtenerExpresion(int indice) {
		return expresiones.get(indice);
	}

	List<Expresion> getExpresiones() {
		return expresiones;
	}

	@Override
	public String toString() {
		return expresiones.toString();
	}
}
