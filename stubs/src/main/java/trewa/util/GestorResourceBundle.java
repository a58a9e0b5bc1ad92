package trewa.util;

import java.util.Properties;
import java.util.ResourceBundle;

/**
 * Stand-in for the Trewa library: reads settings from a classpath bundle named like a class
 * ("trewa.conf.perfiles.default"), or from given Properties.
 */
public class GestorResourceBundle {

	private ResourceBundle bundle;
	private Properties propiedades;

	public void cargarResource(String nombre) {
		bundle = ResourceBundle.getBundle(nombre);
		propiedades = null;
	}

	public void cargarResource(Properties propiedades) {
		this.propiedades = propiedades;
		bundle = null;
	}

	/** The value of the key, or null when the settings lack it. */
	public String obtenerString(String clave) {
		if (propiedades != null)
			return propiedades.getProperty(clave);
		return bundle != null && bundle.containsKey(clave) ? bundle.getString(clave) : null;
	}
}
