/*
 * Builds a connected TrPCTAPIUI for Oracle, MySQL or PostgreSQL, choosing the implementation from
 * a database type string. The type comes from a resource bundle under the "trewa.conf.perfiles."
 * prefix or from caller-supplied Properties. The profile-taking overloads first read it from the
 * product name of a JNDI DataSource. Every public overload returns either an instance whose
 * hayConexion() is true or null, so callers must check for null. An unknown type, a failed
 * connection and a disconnected instance all end in null.
 */
package es.pelvovio.cice.cmi.pct.componentes.trewa.trapiui;

import java.io.Serializable;
import java.sql.Connection;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import trewa.bd.trapi.factory.TrAPIFactory;
import trewa.util.GestorResourceBundle;
import trewa.util.Log;

public final class TrPCTAPIUIFactory extends TrAPIFactory implements Serializable{
    
    /**
     *Número de serie de la clase.
     */
    private static final long serialVersionUID = 8419754678819077482L;
	private static final Log log = new Log(TrPCTAPIUIFactory.class);

	/** Identificador del tipo de gestor ORACLE **/
	protected static final String ORACLE= "ORACLE";
	/** Identificador del tipo de gestor MYSQL **/
	protected static final String MYSQL= "MYSQL";
	/** Identificador del tipo de gestor POSTGRESQL **/
	protected static final String POSTGRESQL= "POSTGRESQL";

	/**
	 * Prefix of every bundle name used here; appending "default" or a profile name gives, for
	 * example, "trewa.conf.perfiles.default".
	 */
	protected static String montarPerfil()
	{
		return "trewa.conf.perfiles.";
	}


	/**
	 * Uses the "default" profile bundle and lets the implementation connect through
	 * establecerConexion(stma) alone; the bundle's user name is only logged, never passed on.
	 */
	public static TrPCTAPIUI crearPCTAPIUI(String stma)
	{
		String strTipo = "";
		TrPCTAPIUI apiUIPCT = null;
		GestorResourceBundle grb = new GestorResourceBundle();

		grb.cargarResource(montarPerfil() + "default");

		// The bundle must define "tipo"; the value is compared case-insensitively, so "oracle" and
		// "Oracle" both choose the Oracle branch, and any other value leaves the result null.
		strTipo = grb.obtenerString("tipo").toUpperCase();

		log.debug(montarPerfil() + "default");
		log.debug("Usuario: " + grb.obtenerString("nombreUsuario"));

		if (strTipo.equalsIgnoreCase(ORACLE))
		{
			TrPCTAPIUIOraImpl trAPIPCT = new TrPCTAPIUIOraImpl();
			if (trAPIPCT.establecerConexion(stma))
			{
				apiUIPCT = trAPIPCT;
			}
		}
		else if (strTipo.equalsIgnoreCase(MYSQL))
		{
			TrPCTAPIUIMySQLImpl trAPIMySqlPCT = new TrPCTAPIUIMySQLImpl();

			if (trAPIMySqlPCT.establecerConexion(stma))
			{
				apiUIPCT = trAPIMySqlPCT;
			}
		}
		else if (strTipo.equalsIgnoreCase(POSTGRESQL))
		{
			TrPCTAPIUIPostgreSQLImpl trAPIPostGresPCT = new TrPCTAPIUIPostgreSQLImpl();

			if (trAPIPostGresPCT.establecerConexion(stma))
			{
				apiUIPCT = trAPIPostGresPCT;
				}
		}

		// Discards an instance that reported success but has no live connection, so the caller
		// gets null instead of a half-ready object.
		if (apiUIPCT != null && !apiUIPCT.hayConexion())
		{
			apiUIPCT = null;
		}

		return apiUIPCT;
	
	}

	/**
	 * Same flow as the default-profile overload, but the explicit credentials are both stored on
	 * the instance and passed to establecerConexion.
	 */
	public static TrPCTAPIUI crearPCTAPIUI(String usuario, String clave, String stma)
	{
		String strTipo = "";
		TrPCTAPIUI apiUIPCT = null;
		GestorResourceBundle grb = new GestorResourceBundle();

		grb.cargarResource(montarPerfil() + "default");

		strTipo = grb.obtenerString("tipo").toUpperCase();

		if (strTipo.equalsIgnoreCase(ORACLE))
		{
			TrPCTAPIUIOraImpl trAPIPCT = new TrPCTAPIUIOraImpl();
			trAPIPCT.setUsuarioConexion(usuario);
			trAPIPCT.setClaveConexion(clave);

			if (trAPIPCT.establecerConexion(usuario, clave, stma))
			{
				apiUIPCT = trAPIPCT;
			}
		}
		else if (strTipo.equalsIgnoreCase(MYSQL))
		{
			TrPCTAPIUIMySQLImpl trAPIMySqlPCT = new TrPCTAPIUIMySQLImpl();
			trAPIMySqlPCT.setUsuarioConexion(usuario);
			trAPIMySqlPCT.setClaveConexion(clave);

			if (trAPIMySqlPCT.establecerConexion(usuario, clave, stma))
			{
				apiUIPCT = trAPIMySqlPCT;
			}
		}
		else if (strTipo.equalsIgnoreCase(POSTGRESQL))
		{
			TrPCTAPIUIPostgreSQLImpl trAPIPostGresPCT = new TrPCTAPIUIPostgreSQLImpl();
			trAPIPostGresPCT.setUsuarioConexion(usuario);
			trAPIPostGresPCT.setClaveConexion(clave);

			if (trAPIPostGresPCT.establecerConexion(usuario, clave, stma))
			{
				apiUIPCT = trAPIPostGresPCT;
			}
		}

		if (apiUIPCT != null && ! apiUIPCT.hayConexion())
		{
			log.debug("Nulo!" + apiUIPCT.hayConexion());
			apiUIPCT = null;
		}

		return apiUIPCT;
	
	}

	/**
	 * Tries a JNDI DataSource named strPerfil first and returns it if connected; otherwise reads
	 * the bundle "trewa.conf.perfiles." plus strPerfil, so a profile "x" serves as both the JNDI
	 * name "x" and the bundle suffix.
	 */
	public static TrPCTAPIUI crearPCTAPIUI(String strPerfil, String stma)
	{
		String strTipo = "";
		TrPCTAPIUI apiUIPCT = null;
		
		// A null or disconnected pooled result is not an error here; it only sends control to the
		// bundle-based path below.
		apiUIPCT = crearPooledPCTAPIUI(strPerfil, stma);
        if(apiUIPCT != null && apiUIPCT.hayConexion()){
            return apiUIPCT;
        }
		GestorResourceBundle grb = new GestorResourceBundle();

		grb.cargarResource(montarPerfil() + strPerfil);

		strTipo = grb.obtenerString("tipo").toUpperCase();

		if (strTipo.equalsIgnoreCase(ORACLE))
		{
			// The bundle path hands the implementation the full bundle name, while the pooled path
			// passes the bare strPerfil.
			TrPCTAPIUIOraImpl trAPIPCT = new TrPCTAPIUIOraImpl(montarPerfil() + strPerfil);
			if (trAPIPCT.establecerConexion(stma))
			{
				apiUIPCT = trAPIPCT;
			}
		}
		else if (strTipo.equalsIgnoreCase(MYSQL))
		{
			TrPCTAPIUIMySQLImpl trAPIMySqlPCT = new TrPCTAPIUIMySQLImpl(montarPerfil() + strPerfil);

			if (trAPIMySqlPCT.establecerConexion(stma))
			{
				apiUIPCT = trAPIMySqlPCT;
			}
		}
		else if (strTipo.equalsIgnoreCase(POSTGRESQL))
		{
			TrPCTAPIUIPostgreSQLImpl trAPIPostGresPCT = new TrPCTAPIUIPostgreSQLImpl(montarPerfil() + strPerfil);

			if (trAPIPostGresPCT.establecerConexion(stma))
			{
				apiUIPCT = trAPIPostGresPCT;
			}
		}

		if (apiUIPCT != null && ! apiUIPCT.hayConexion())
		{
			apiUIPCT = null;
		}

		return apiUIPCT;
	
	}	

	/**
	 * Credentialed form of the profile overload: same JNDI-first, bundle-second order, with
	 * usuario and clave given to both attempts.
	 */
	public static TrPCTAPIUI crearPCTAPIUI(String strPerfil, String usuario, String clave, String stma)
	{
		String strTipo = "";
		TrPCTAPIUI apiUIPCT = null;

		
		apiUIPCT = crearPooledPCTAPIUI(strPerfil, usuario, clave, stma);
        if(apiUIPCT != null && apiUIPCT.hayConexion()){
            return apiUIPCT;
        }
		
		GestorResourceBundle grb = new GestorResourceBundle();

		grb.cargarResource(montarPerfil() + strPerfil);

		strTipo = grb.obtenerString("tipo").toUpperCase();

		if (strTipo.equalsIgnoreCase(ORACLE))
		{
			TrPCTAPIUIOraImpl trAPIPCT = new TrPCTAPIUIOraImpl(montarPerfil() + strPerfil);
			trAPIPCT.setUsuarioConexion(usuario);
			trAPIPCT.setClaveConexion(clave);

			if (trAPIPCT.establecerConexion(usuario, clave, stma))
			{
				apiUIPCT = trAPIPCT;
			}
		}
		else if (strTipo.equalsIgnoreCase(MYSQL))
		{
			TrPCTAPIUIMySQLImpl trAPIMySqlPCT = new TrPCTAPIUIMySQLImpl(montarPerfil() + strPerfil);
			trAPIMySqlPCT.setUsuarioConexion(usuario);
			trAPIMySqlPCT.setClaveConexion(clave);

			if (trAPIMySqlPCT.establecerConexion(usuario, clave, stma))
			{
				apiUIPCT = trAPIMySqlPCT;
			}
		}
		else if (strTipo.equalsIgnoreCase(POSTGRESQL))
		{
			TrPCTAPIUIPostgreSQLImpl trAPIPostGresPCT = new TrPCTAPIUIPostgreSQLImpl(montarPerfil() + strPerfil);
			trAPIPostGresPCT.setUsuarioConexion(usuario);
			trAPIPostGresPCT.setClaveConexion(clave);

			if (trAPIPostGresPCT.establecerConexion(usuario, clave, stma))
			{
				apiUIPCT = trAPIPostGresPCT;
			}
		}

		if (apiUIPCT != null && ! apiUIPCT.hayConexion())
		{
			apiUIPCT = null;
		}

		return apiUIPCT;
	}	

	/**
	 * Works from the Properties only, with no JNDI attempt; user and password come from the
	 * "nombreUsuario" and "claveUsuario" keys and are stored before establecerConexion(properties,
	 * stma) runs.
	 */
	public static TrPCTAPIUI crearPCTAPIUI(Properties properties, String stma) {
		String strTipo = "";
		TrPCTAPIUI apiUIPCT = null;
		GestorResourceBundle grb = new GestorResourceBundle();

		grb.cargarResource(properties);

		// "tipo" is required here: getProperty returns null for a missing key, and toUpperCase
		// would then throw NullPointerException.
		strTipo = properties.getProperty("tipo").toUpperCase();

		String usuario = properties.getProperty("nombreUsuario");
		String clave =properties.getProperty("claveUsuario");

		if (strTipo.equalsIgnoreCase(ORACLE))
		{
			TrPCTAPIUIOraImpl trAPIPCT = new TrPCTAPIUIOraImpl();
			trAPIPCT.setUsuarioConexion(usuario);
			trAPIPCT.setClaveConexion(clave);

			if (trAPIPCT.establecerConexion(properties, stma))
			{
				apiUIPCT = trAPIPCT;
			}
		}
		else if (strTipo.equalsIgnoreCase(MYSQL))
		{
			TrPCTAPIUIMySQLImpl trAPIMySqlPCT = new TrPCTAPIUIMySQLImpl();
			trAPIMySqlPCT.setUsuarioConexion(usuario);
			trAPIMySqlPCT.setClaveConexion(clave);

			if (trAPIMySqlPCT.establecerConexion(properties, stma))
			{
				apiUIPCT = trAPIMySqlPCT;
			}
		}
		else if (strTipo.equalsIgnoreCase(POSTGRESQL))
		{
			TrPCTAPIUIPostgreSQLImpl trAPIPostGresPCT = new TrPCTAPIUIPostgreSQLImpl();
			trAPIPostGresPCT.setUsuarioConexion(usuario);
			trAPIPostGresPCT.setClaveConexion(clave);

			if (trAPIPostGresPCT.establecerConexion(properties, stma))
			{
				apiUIPCT = trAPIPostGresPCT;
			}
		}

		if (apiUIPCT != null && ! apiUIPCT.hayConexion())
		{
			apiUIPCT = null;
		}

		return apiUIPCT;
	}	
	
	/**
	 * Returns null when no DataSource named strPerfil answers, when its product name matches none
	 * of the three types, or when building or connecting throws. Exceptions are logged, not
	 * rethrown, so the public caller can fall back to the bundle.
	 */
	private static TrPCTAPIUI crearPooledPCTAPIUI(String strPerfil, String stma)
	{
		TrPCTAPIUI apiUIPCT = null;
		String strTipo = determinarTipoBD(strPerfil);
		
		if(strTipo!=null){
			
			try{
				
				if (strTipo.equalsIgnoreCase(ORACLE))
				{
					TrPCTAPIUIOraImpl trAPIPCT = new TrPCTAPIUIOraImpl(strPerfil);
					// The DataSource flag is set before establecerPooledConexion is called.
					trAPIPCT.setConexionDatasource(true);
					if (trAPIPCT.establecerPooledConexion(strPerfil, stma))
					{
						apiUIPCT = trAPIPCT;
					}
				}
				else if (strTipo.equalsIgnoreCase(MYSQL))
				{
					TrPCTAPIUIMySQLImpl trAPIMySqlPCT = new TrPCTAPIUIMySQLImpl(strPerfil);
					trAPIMySqlPCT.setConexionDatasource(true);
					if (trAPIMySqlPCT.establecerPooledConexion(strPerfil, stma))
					{
						apiUIPCT = trAPIMySqlPCT;
					}
				}
				else if (strTipo.equalsIgnoreCase(POSTGRESQL))
				{
					TrPCTAPIUIPostgreSQLImpl trAPIPostGresPCT = new TrPCTAPIUIPostgreSQLImpl(strPerfil);
					trAPIPostGresPCT.setConexionDatasource(true);
					if (trAPIPostGresPCT.establecerPooledConexion(strPerfil, stma))
					{
						apiUIPCT = trAPIPostGresPCT;
					}
				}
				
			}catch(Exception ex){
				log.error(ex);
				return null;
			}
			
		}
		return apiUIPCT;
	
	}
	
	
	/**
	 * Same as the two-argument pooled method, except that user and password are set on the
	 * instance and passed to establecerPooledConexion.
	 */
	private static TrPCTAPIUI crearPooledPCTAPIUI(String strPerfil, String strUsr, String strPwd, String stma)
	{
		TrPCTAPIUI apiUIPCT = null;
		String strTipo = determinarTipoBD(strPerfil);
		
		if(strTipo!=null){
		
		try{
			
			if (strTipo.equalsIgnoreCase(ORACLE))
			{
				TrPCTAPIUIOraImpl trAPIPCT = new TrPCTAPIUIOraImpl(strPerfil);
				//Establecemos usuario y credenciales
				trAPIPCT.setUsuarioConexion(strUsr);
				trAPIPCT.setClaveConexion(strPwd);
				
				trAPIPCT.setConexionDatasource(true);
				if (trAPIPCT.establecerPooledConexion(strPerfil, strUsr, strPwd, stma))
				{
					apiUIPCT = trAPIPCT;
				}
			}
			else if (strTipo.equalsIgnoreCase(MYSQL))
			{
				TrPCTAPIUIMySQLImpl trAPIMySqlPCT = new TrPCTAPIUIMySQLImpl(strPerfil);
				//Establecemos usuario y credenciales
				trAPIMySqlPCT.setUsuarioConexion(strUsr);
				trAPIMySqlPCT.setClaveConexion(strPwd);
				
				trAPIMySqlPCT.setConexionDatasource(true);
				if (trAPIMySqlPCT.establecerPooledConexion(strPerfil, strUsr, strPwd, stma))
				{
					apiUIPCT = trAPIMySqlPCT;
				}
			}
			else if (strTipo.equalsIgnoreCase(POSTGRESQL))
			{
				TrPCTAPIUIPostgreSQLImpl trAPIPostGresPCT = new TrPCTAPIUIPostgreSQLImpl(strPerfil);
				//Establecemos usuario y credenciales
				trAPIPostGresPCT.setUsuarioConexion(strUsr);
				trAPIPostGresPCT.setClaveConexion(strPwd);
				
				trAPIPostGresPCT.setConexionDatasource(true);
				if (trAPIPostGresPCT.establecerPooledConexion(strPerfil, strUsr, strPwd, stma))
				{
					apiUIPCT = trAPIPostGresPCT;
				}
			}
			
		}catch(Exception ex){
			log.error(ex);
			return null;
		}
		
		}
		return apiUIPCT;
	
	}
	
	
	/**
	 * Finds the database type by looking strPerfil up in the default JNDI InitialContext, opening
	 * one connection and reading its product name in upper case. A product name "Oracle" becomes
	 * "ORACLE" and picks the Oracle branch; a name that uppercases to none of the three
	 * identifiers matches no branch, and the caller gets null.
	 */
	private static String determinarTipoBD(String strPerfil){
		String tipoBD = null;
		Connection conn = null;
		try{
			Context ctx = new InitialContext();
			DataSource ds = null;
				
			ds = (DataSource) ctx.lookup(strPerfil);
			
			conn = ds.getConnection();
	        
			if(conn!=null) tipoBD = conn.getMetaData().getDatabaseProductName();
			if(tipoBD!=null) tipoBD = tipoBD.toUpperCase();
			
		
		}catch(Exception ex){
			// Any failure is reported as a missing DataSource and yields null, which callers treat
			// as "use the bundle": no JNDI context, an unbound name, a failed cast or a refused
			// connection.
			log.info("El DataSource " + strPerfil + " no existe");
			log.debug(ex.getMessage());
			return null;
		}finally{
			// Also runs on the early return; the connection only served to read metadata, so it is
			// closed here, and a close failure is logged without changing the result.
			if (conn!=null) {
	            try {
	            	conn.close();
	            } catch (Exception e) {
	            	log.error(e);	
	            }
			}
		}
		return tipoBD;
	}
}
