package trewa.bd.trapi.trapiui.tpo.editor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Trewa library: a plain bean with the members that this project uses.
 */
public class TrTipoParrafoEditor implements Serializable {

	private static final long serialVersionUID = 1L;

	private String abreviatura;
	private boolean definidoXml;
	private String descripcion;
	private boolean porDefecto;
	private List<Object> items = new ArrayList<Object>();

	public void addItemEditor(Object item) {
		items.add(item);
	}

	public String getAbreviatura() {
		return abreviatura;
	}

	public String getDescripcion() {
		return descripcion;
	}

	public Object getItemEditor(int indice) {
		return items.get(indice);
	}

	public int getSizeItems() {
		return items.size();
	}

	public boolean isPorDefecto() {
		return porDefecto;
	}

	public void setAbreviatura(String valor) {
		this.abreviatura = valor;
	}

	public void setDefinidoXml(boolean valor) {
		this.definidoXml = valor;
	}

	public void setDescripcion(String valor) {
		this.descripcion = valor;
	}

	public void setPorDefecto(boolean valor) {
		this.porDefecto = valor;
	}
}
