package es.pelvovio.cice.cmi.pct.componentes.trewa.ext;

import es.pelvovio.cice.cmi.pct.componentes.trewa.trapiui.TrPCTAPIUI;

import trewa.ext.TrAccesoUI;

/**
 * Static facade over TrAccesoUI, so the name and API object set here are the same ones TrAccesoUI
 * holds.
 */
public class TrPCTAccesoUI extends TrAccesoUI {
	/**
	 * Recupera el nombre.
	 * @return el nombre.
	 */
	public static String getNombre()
	{
		return TrAccesoUI.getNombre();
	}
	
	/**
	 * Almacena el nombre.
	 * @param nombre el nombre.
	 */
	public static void setNombre(String nombre)
	{
		TrAccesoUI.setNombre(nombre);
	}	

	/**
	 * Obtiene el objeto de acceso.
	 * @return el objeto de acceso.
	 */
	public static final TrPCTAPIUI getPctApiUI() {
		// The cast fails with ClassCastException if the stored API object was set through
		// TrAccesoUI with a type other than TrPCTAPIUI.
		return (TrPCTAPIUI) TrAccesoUI.getApiUI();
	}

	/**
	 * Almacena el objeto de acceso.
	 * @param apiUI el objeto de acceso.
	 */
	public static final void setPctApiUI(TrPCTAPIUI apiUI) {
		 TrAccesoUI.setApiUI(apiUI);
	}
	
}
