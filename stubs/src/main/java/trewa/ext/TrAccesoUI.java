package trewa.ext;

import trewa.bd.trapi.trapiui.TrAPIUI;

/**
 * Stand-in for the Trewa library: holds, for the whole application, the name and the UI API that
 * it works with.
 */
public class TrAccesoUI {

	private static String nombre;
	private static TrAPIUI apiUI;

	public static String getNombre() {
		return nombre;
	}

	public static void setNombre(String nombre) {
		TrAccesoUI.nombre = nombre;
	}

	public static TrAPIUI getApiUI() {
		return apiUI;
	}

	public static void setApiUI(TrAPIUI apiUI) {
		TrAccesoUI.apiUI = apiUI;
	}
}
