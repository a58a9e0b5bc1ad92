/*
 * Supplies the Hudson base URL, read lazily from hudson.properties on this class's own class
 * loader; getUrlHudson triggers the one-time load and then returns the static field.
 */
package es.pelvovio.cice.verifica.integracionhudson.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ParametrosConfigurablesHudson {

	private static Log logger = LogFactory.getFactory().getInstance(ParametrosConfigurablesHudson.class);
	
	private static final String nombreProperties = "hudson.properties";
	private static boolean leido = false;
	
	static String urlHudson;

	
	private static void cargaProperties() {
		if (!leido) {
			try {
				logger.info("ParametrosConfigurables Hudson: CARGANDO CONFIGURACION");
				LeerProperties leerProps = new LeerProperties();
				String strProperty;
				
				strProperty = leerProps.getProperty(nombreProperties, "urlhudson",ParametrosConfigurablesHudson.class.getClassLoader());
				urlHudson = strProperty.trim();
				logger.info("ParametrosConfigurablesHudson: urlHudson:   "+urlHudson);
				// The flag is set only after the URL has been read and trimmed, so any exception
				// before this line leaves it false and the next getUrlHudson call retries the
				// load.
				leido = true;
				
				logger.info("ParametrosConfigurablesHudson: CONFIGURACION FIN OK");
			} catch (Exception e) {
				logger.warn("ParametrosConfigurablesHudson: ERROR CARGANDO CONFIGURACION", e);
			}
		}
	}
	
	
	
	public static String getUrlHudson() {
		cargaProperties();
		return urlHudson;
	}
	
	
}
