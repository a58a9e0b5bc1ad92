/*
 * Reads .properties resources through a caller-supplied class loader and caches each loaded set by
 * resource name in a per-instance Hashtable, so later lookups reuse it; single-value and
 * comma-separated lookups both go through getProperties.
 */
package es.pelvovio.cice.verifica.integracionhudson.util;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class LeerProperties {
	
	private Hashtable<String, Properties> hash = new Hashtable<String, Properties>();	
	private Log log = LogFactory.getFactory().getInstance(LeerProperties.class);
	private boolean externalOverride=true;
	private static final String root = "";
	
	public Properties getProperties(String nombreProperties,ClassLoader classLoader) {
			// A missing cache entry triggers a load; if the load throws, the failure is only
			// logged, nothing is cached, null is returned and the next call tries again.
			if (hash.get(nombreProperties) == null) {
				try {					
					Properties prop = new Properties();
					InputStream miFile = classLoader.getResourceAsStream(root+nombreProperties);
					prop.load(miFile);
					miFile.close();
					hash.put(nombreProperties, prop);
				} catch (Exception e) {
					log.fatal("Fatal Error en LeerProperties: "+nombreProperties+" : "+e);
				}
			}
		 return hash.get(nombreProperties);
	}
	
	public String getProperty(String nombreProperties, String nombreProperty,ClassLoader classLoader) {
		return (getProperties(nombreProperties,classLoader).getProperty(nombreProperty));
	}
	
	public String[] getPropertyCSV(String nombreProperties, String nombreProperty,ClassLoader classLoader) {
		String csv = getProperty(nombreProperties, nombreProperty,classLoader);
	    // Splits on commas and trims each piece, so "a, b ,c" yields a, b and c.
	    String[] result = csv.split(",");
	    for (int i = 0; i < result.length; i++) {
			result[i]=result[i].trim();  
		}
	    return result;
	}

	public boolean isExternalOverride() {
		return externalOverride;
	}
	public void setExternalOverride(boolean externalOverride) {
		this.externalOverride = externalOverride;
	}	
}
