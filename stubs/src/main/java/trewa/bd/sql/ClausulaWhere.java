package trewa.bd.sql;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import trewa.bd.Campo;

/**
 * Stand-in for the Trewa library: a where clause, a list of expressions (field, operator and
 * value; an IN list; or a nested clause) joined by one logical operator, AND by default.
 */
public class ClausulaWhere implements Serializable {

	private static final long serialVersionUID = 1L;

	/** One expression of the clause: a field condition or a nested clause. */
	public static class Expresion implements Serializable {
		private static final long serialVersionUID = 1L;
		final Campo campo;
		final OperadorWhere operador;
		final Object valor;
		final ClausulaWhere anidada;

		Expresion(Campo campo, OperadorWhere operador, Object valor, ClausulaWhere anidada) {
			this.campo = campo;
			this.operador = operador;
			this.valor = valor;
			this.anidada = anidada;
		}

		@Override
		public String toString() {
			return anidada != null ? "(" + anidada + ")" : campo + " " + operador + (valor == null ? "" : " " + valor);
		}
	}

	private final OperadorLogico operador;
	private final List<Expresion> expresiones = new ArrayList<Expresion>();

	public ClausulaWhere() {
		this(OperadorLogico.AND);
	}

	public ClausulaWhere(OperadorLogico operador) {
		this.operador = operador;
	}

	public OperadorLogico getOperador() {
		return operador;
	}

	public void addExpresion(Campo campo, OperadorWhere operador, Object valor) {
		expresiones.add(new Expresion(campo, operador, valor, null));
	}

	public void addExpresion(Campo campo, OperadorWhere operador) {
		expresiones.add(new Expresion(campo, operador, null, null));
	}

	public void addExpresion(ClausulaWhere anidada) {
		expresiones.add(new Expresion(null, null, null, anidada));
	}

	public void addExpresionIn(Campo campo, OperadorWhere operador, List<?> valores) {
		expresiones.add(new Expresion(campo, operador, new ArrayList<Object>(valores), null));
	}

	public void addExpresionIn(Campo campo, List<?> valores) {
		addExpresionIn(campo, OperadorWhere.OP_IN, valores);
	}

	public int obtenerNumExpresiones() {
		return expresiones.size();
	}

	/** True when the field appears in this clause or in any clause nested in it. */
	public boolean contieneCampo(Campo campo) {
		for (Expresion e : expresiones) {
			if (e.anidada != null ? e.anidada.contieneCampo(campo) : e.campo.equals(campo))
				return true;
		}
		return false;
	}

	/** Removes every expression on the field, here and in nested clauses. */
	public void eliminaCampo(Campo campo) {
		for (Iterator<Expresion> it = expresiones.iterator(); it.hasNext();) {
			Expresion e = it.next();
			if (e.anidada != null)
				e.anidada.eliminaCampo(campo);
			else if (e.campo.equals(campo))
				it.remove();
		}
	}

	List<Expresion> getExpresiones() {
		return expresiones;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Expresion e : expresiones)
			sb.append(sb.length() == 0 ? "" : " " + operador + " ").append(e);
		return sb.toString();
	}
}
