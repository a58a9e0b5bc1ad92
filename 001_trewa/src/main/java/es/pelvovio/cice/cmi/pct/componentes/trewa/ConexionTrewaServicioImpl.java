/*
 * Binds an injected DataSource in JNDI under a name built from an optional subcontext, prefix,
 * profile and suffix, then creates Trewa API objects (UI, ADM, UTL) from factories that receive
 * that JNDI name. setConfiguracion must supply the profile before inicializar builds and binds the
 * name, and finalizar unbinds it. The getApiUI and getApiADM methods set the connection mode,
 * autocommit, system and user; on any failure they roll back, log and return null. The keys of
 * systems resolved by name are cached in mapaSistemas, which all calls share. The close methods
 * end the session with commit or rollback and always leave autocommit set to true.
 */
package es.pelvovio.cice.cmi.pct.componentes.trewa;

import es.pelvovio.cice.cmi.pct.componentes.trewa.exception.TrewaException;
import es.pelvovio.cice.cmi.pct.componentes.trewa.trapiui.TrPCTAPIUI;
import es.pelvovio.cice.cmi.pct.componentes.trewa.trapiui.TrPCTAPIUIFactory;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingEnumeration;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import trewa.bd.sql.ClausulaWhere;
import trewa.bd.sql.OperadorWhere;
import trewa.bd.tpo.TpoPK;
import trewa.bd.trapi.trapiadm.TrAPIADM;
import trewa.bd.trapi.trapiadm.TrAPIADMFactory;
import trewa.bd.trapi.trapiui.tpo.TrSistema;
import trewa.bd.trapi.trapiutl.TrAPIUTL;
import trewa.bd.trapi.trapiutl.TrAPIUTLFactory;
import trewa.exception.TrException;

public class ConexionTrewaServicioImpl implements IConexionTrewaServicio, Serializable {

	private static final long serialVersionUID = -1562716605623786505L;

	private final static Logger log = LoggerFactory.getLogger(ConexionTrewaServicioImpl.class);
	
	/**
	 * Used three ways: as the leading slash of the JNDI name, as the separator after the
	 * subcontext, and as the context whose bindings finalizar lists.
	 */
	private final static String JNDI_ROOT = "/";
	
	/**
	 * Injected pool that inicializar binds into JNDI; the class reaches it afterwards only through
	 * the JNDI name.
	 */
	private DataSource dataSource;
	
	/**
	 * Optional resolver that establecerSistemaTrewa asks for a system name only when the caller
	 * passes none.
	 */
	private INombreSistemaTrewa nombreSistemaTrewa;
	/**
	 * Stays null until inicializar builds it; the API factories and getNombreDataSource use
	 * whatever value it holds.
	 */
	private String nombreDataSource;
	/**
	 * Filled from the PERFIL_CONEXION property and appended as the middle part of the JNDI name.
	 */
	private String perfil;
	
	private String subContextoJNDI;
	private String prefijoNombreJNDI;
	private String sufijoNombreJNDI;
	
	public void setNombreSistemaTrewa(INombreSistemaTrewa nombreSistemaTrewa) {
		this.nombreSistemaTrewa = nombreSistemaTrewa;
	}
	
	public void setSubContextoJNDI(String subContextoJNDI) {
		this.subContextoJNDI = subContextoJNDI;
	}
	
	public void setPrefijoNombreJNDI(String prefijoNombreJNDI) {
		this.prefijoNombreJNDI = prefijoNombreJNDI;
	}
	
	public void setSufijoNombreJNDI(String sufijoNombreJNDI) {
		this.sufijoNombreJNDI = sufijoNombreJNDI;
	}
	
	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}
	
	/**
	 * Mapa de sistemas trewa con cacheo de pks para que no se consulte dos veces
	 * el mismo sistema
	 */
	private Map<String, TpoPK> mapaSistemas = new Hashtable<>();
	
	/**
	 * A null or empty Properties leaves any earlier profile untouched, so a second call without
	 * configuration keeps the first profile; it throws only when no profile is set at all, for
	 * example an empty Properties on the first call.
	 */
	@Override
	public void setConfiguracion(Properties configuracion) throws TrewaException {
		
		if (configuracion != null && !configuracion.isEmpty()) {
			perfil = configuracion.getProperty(PERFIL_CONEXION);
		} 
		if (null == perfil || perfil.isEmpty()) {
			throw new TrewaException("[CONEXION_TREWA] No se ha proporcionado el perfil de conexi\u00f3n a trav\u00e9s de la configuraci\u00f3n.");
		}
	}
	
	/**
	 * Must run after setConfiguracion so perfil is set. Example: subcontext "pct", prefix "jdbc",
	 * profile "P1" and suffix "pool" give "/pct/jdbc_P1_pool"; with no subcontext, prefix or
	 * suffix the name is just "/P1".
	 */
	public void inicializar() throws TrewaException {
		try {
			final Context context = new InitialContext();
			StringBuffer aux=new StringBuffer(JNDI_ROOT);
			
			//Se crea el subcontexto si se ha añadido uno
			if (null != subContextoJNDI && !subContextoJNDI.isEmpty()) {
				aux.append(subContextoJNDI).append(JNDI_ROOT);
				
				log.info("[CONEXION_TREWA] Se va a crear el subcontexto [" + subContextoJNDI + "] para contener el pool de conexiones.");
				// The subcontext is created by its relative name, while the bind below uses the
				// absolute path that starts with the root slash; any naming failure here lands in
				// the catch and becomes a TrewaException.
				context.createSubcontext(subContextoJNDI);
			}
			//En caso de haber prefijo se añade
			if (null != prefijoNombreJNDI && !prefijoNombreJNDI.isEmpty()) {
				aux.append(prefijoNombreJNDI).append("_");
			}
			//Se añade el perfil
			aux.append(perfil);
			
			//Si hay sufijo se añade
			if (null != sufijoNombreJNDI && !sufijoNombreJNDI.isEmpty()) {
				aux.append("_").append(sufijoNombreJNDI);
			}
			//Se guarda el nombre del pool de conexiones
			nombreDataSource = aux.toString();
			
			log.info("[CONEXION_TREWA] Se va a almacenar el pool de conexiones trewa bajo el nombre JNDI [" + nombreDataSource + "]");
			
			context.bind(nombreDataSource, this.dataSource);
		} catch (Exception | Error e) {
			final String sms = "[CONEXION_TREWA] Ha ocurrido un error al almacenar" +
					" el pool de conexiones en el contexto JNDI bajo el nombre [" + nombreDataSource + "]";
			log.error(sms, e);
			throw new TrewaException(sms, e);
		}
	}
	
	/**
	 * Unbinds the name from inicializar, then, if a subcontext was configured, looks for it among
	 * the root bindings and destroys it only when it is found.
	 */
	public void finalizar() throws TrewaException {
		try {
			final Context context = new InitialContext();
			
			log.info("[CONEXION_TREWA] Se va a eliminar el pool de conexiones [" + nombreDataSource + "]");
			context.unbind(nombreDataSource);
			
			if (null != subContextoJNDI && !subContextoJNDI.isEmpty()) {
				NamingEnumeration<Binding> listBindings = context.listBindings(JNDI_ROOT);
				if (null != listBindings && listBindings.hasMore()) {
					Binding b;
					// hasMore is checked again on each pass, so the loop ends quietly when no
					// binding matches and stops at the first match.
					do {
						if (!listBindings.hasMore()) {
							break;
						}
						b = listBindings.next();
						if (subContextoJNDI.equals(b.getName())) {
							log.info("[CONEXION_TREWA] Se va a proceder a eliminar el subcontexto [" + subContextoJNDI + "]");
							context.destroySubcontext(subContextoJNDI);
							break;
						}
					} while(true);
				}
			}
		} catch (Exception | Error e) {
			final String sms = "[CONEXION_TREWA] Ha ocurrido un error al eliminar" +
					" el pool de conexiones del contexto JNDI bajo el nombre [" + nombreDataSource + "]";
			log.error(sms, e);
			throw new TrewaException(sms, e);
		}
	}
	
	/**
	 * Este método se utilizará para instanciar la API UI
	 * utilizando la factoría de ApiUI.
	 * 
	 * @throws TrewaException si la factoría devuelve NULL
	 */
	private TrPCTAPIUI getTrPCTAPIUI() throws TrewaException {
		// The second factory argument is passed as null on every call.
		final TrPCTAPIUI trApiUI = TrPCTAPIUIFactory.crearPCTAPIUI(nombreDataSource, null);
		if (trApiUI == null) {
			final String sms = "No se ha podido crear la APIUI contra Trewa, la factor\u00eda ha devuelto NULL.";
			log.error(sms);
			throw new TrewaException(sms);
		}
		
		return trApiUI;
	}
	
	/**
	 * Este método se utilizará para instanciar la API ADM
	 * utilizando la factoría de ApiADM
	 * 
	 * @throws TrewaException si la factoría devuelve NULL
	 */
	private TrAPIADM getTrAPIADM() throws TrewaException {
		final TrAPIADM trApiADM = TrAPIADMFactory.crearAPIADM(nombreDataSource);
		if (trApiADM == null) {
			final String sms = "No se ha podido crear la APIADM contra Trewa, la factor\u00eda ha devuelto NULL.";
			log.error(sms);
			throw new TrewaException(sms);
		}
		return trApiADM;
	}

	/**
	 * The API is created first because resolving the system queries through it; the user is set
	 * after the system.
	 */
	@Override
	public TrPCTAPIUI getApiUI(String sistema, Map<String, Object> datosNombreSistema, String codigoUsuarioTrewa, boolean autoCommit) {

		// On any failure the error is logged and the method returns null. Callers must check for null.
		TrPCTAPIUI apiUI = null;

		try {
			apiUI = this.getTrPCTAPIUI();

			apiUI.establecerConexionFija(false);
			apiUI.setAutoCommit(autoCommit);
			this.establecerSistemaTrewa(apiUI, sistema, datosNombreSistema);
			this.establecerUsuario(apiUI, null, codigoUsuarioTrewa);

		} catch (Exception | Error e) {
			log.error("Error al obtener la apiUI de trewa: ", e);
			// The rollback close accepts null, which covers the case where the factory itself
			// failed.
			this.cerrarConexionApiUI(apiUI, false, false);
			apiUI = null;
		}

		return apiUI;
	}

	/**
	 * The connection is fixed and autocommit is off, so the caller must end the work with
	 * cerrarConexionApiUI and choose commit or rollback.
	 */
	@Override
	public TrPCTAPIUI getApiUITransaction(String sistema, Map<String, Object> datosNombreSistema,
			String codigoUsuarioTrewa) {
		TrPCTAPIUI apiUI = null;
		
		try {
			apiUI = this.getTrPCTAPIUI();

			apiUI.establecerConexionFija(true);
			apiUI.setAutoCommit(false);
			this.establecerSistemaTrewa(apiUI, sistema, datosNombreSistema);
			this.establecerUsuario(apiUI, null, codigoUsuarioTrewa);

		} catch (Exception | Error e) {
			log.error("Error al obtener la apiUI en modo Transaccional: ", e);
			this.cerrarConexionApiUI(apiUI, false, false);
			apiUI = null;
		}

		return apiUI;
	}

	@Override
	public boolean cerrarConexionApiUI(TrPCTAPIUI apiUI, boolean commit, boolean conexionFija) {
		boolean exito = true;

		try {
			if (null != apiUI) {
				apiUI.cerrarSesion(commit);
				apiUI.setConexionFija(conexionFija);
				//Establecemos siempre el autocommit a true
				apiUI.setAutoCommit(true);
			}
		} catch (Exception | Error e) {

			exito = false;

			if (commit) {
				log.error("Error al finalizar la APIUI de TREWA con COMMIT: ", e);
			} else {
				log.error("Error al finalizar la APIUI de TREWA con ROLLBACK: ", e);
			}
		}

		return exito;
	}

	@Override
	public TrAPIADM getApiADM(String codigoUsuarioTrewa, boolean autoCommit) {
		TrAPIADM apiADM = null;
		try {
			
			apiADM = this.getTrAPIADM();
			
			apiADM.establecerConexionFija(false);
			apiADM.setAutoCommit(autoCommit);
			this.establecerUsuario(null, apiADM, codigoUsuarioTrewa);
			
		} catch (Exception | Error e) {
			log.error("Error al obtener la api de administraci\u00f3n de trewa: ", e);
			this.cerrarConexionApiADM(apiADM, false, false);
			apiADM = null;
		}

		return apiADM;
	}

	@Override
	public TrAPIADM getApiADMTransaction(String codigoUsuarioTrewa) {
		TrAPIADM apiADM = null;
		try {
			
			apiADM = this.getTrAPIADM();
			
			// Autocommit is set before the fixed connection here, the reverse of the UI
			// transactional method.
			apiADM.setAutoCommit(false);
			apiADM.establecerConexionFija(true);
			this.establecerUsuario(null, apiADM, codigoUsuarioTrewa);
			
		} catch (Exception | Error e) {
			log.error("Error al obtener la api de administraci\u00f3n de trewa: ", e);
			this.cerrarConexionApiADM(apiADM, false, false);
			apiADM = null;
		}

		return apiADM;
	}

	@Override
	public boolean cerrarConexionApiADM(TrAPIADM apiADM, boolean commit, boolean conexionFija) {
		boolean exito = true;

		try {
			if (null != apiADM) {
				apiADM.cerrarSesion(commit);
				apiADM.setConexionFija(conexionFija);
				//Establecemos siempre el autocommit a true
				apiADM.setAutoCommit(true);
			}
		} catch (Exception e) {

			exito = false;

			if (commit) {
				log.error("Error al finalizar la API de administraci\u00f3n de TREWA con COMMIT: ", e);
			} else {
				log.error("Error al finalizar la API de administraci\u00f3n de TREWA con ROLLBACK: ", e);
			}
		}

		return exito;
	}

	@Override
	public boolean cerrarConexionesAPI(final TrPCTAPIUI apiUI, final TrAPIADM apiADM, final boolean commit,
			final boolean conexionFija, final boolean elevarException) throws TrewaException {

		// Both closes always run, so a failed UI close never skips the ADM close.
		final boolean cerrarAPIUI = this.cerrarConexionApiUI(apiUI, commit, conexionFija);
		final boolean cerrarAPIADM = this.cerrarConexionApiADM(apiADM, commit, conexionFija);

		if (!cerrarAPIUI || !cerrarAPIADM) {
			//Hubo un problema en alguno de los dos métodos
			final String msg = "Error al cerrar las conexiones con Trew@. [APIUI = " + cerrarAPIUI + "] - [APIADM = "
					+ cerrarAPIADM + "]";
			log.error(msg);
			if (elevarException) {
				throw new TrewaException(msg);
			}
		}

		// Without elevarException the caller sees a failure only through this false result and the
		// log.
		return cerrarAPIUI && cerrarAPIADM;
	}

	@Override
	public TrPCTAPIUI obtenerApiCopia(TrPCTAPIUI apiUIOriginal) {
		TrPCTAPIUI apiUI = null;

		try {
			String codSistema = null;
			final TrSistema sistema = apiUIOriginal.obtenerSistemaEstablecido();
			if (null != sistema) {
				codSistema = sistema.getCODSTMA();
			}
			final String usuarioTrewa = apiUIOriginal.obtenerUsuarioSistema(null);

			apiUI = getApiUI(codSistema, null, usuarioTrewa, true);

		} catch (Exception | Error e) {
			log.error("Error al obtener la copia de la apiUI de trewa: ", e);
		}

		return apiUI;
	}

	@Override
	public TrAPIUTL getApiUTL() {
		TrAPIUTL apiUTL = null;
		try {
			// Autocommit is always on for this API; a factory failure is only logged and null is
			// returned.
			apiUTL = TrAPIUTLFactory.crearAPIUTL(nombreDataSource);
			apiUTL.setAutoCommit(true);
		} catch (Exception | Error e) {
			log.error("Error al obtener la api UTL: ", e);
		}
		return apiUTL;
	}
	
	@Override
	public String getNombreDataSource() {
		return nombreDataSource;
	}
	
	/**
	 * Establece el sistema trewa y devuelve su clave primaria
	 * 
	 * @throws TrewaException
	 */
	private TpoPK establecerSistemaTrewa(TrPCTAPIUI apiUI, final String nombreSistema, final Map<String, Object> datosNombreSistema) throws TrewaException {
		TpoPK pk = null;
		String nombre = nombreSistema;
		boolean existeNombre = false;
		try {
			
			existeNombre = null != nombre && !nombre.isEmpty();
			
			if (existeNombre || null != nombreSistemaTrewa) {
				if (existeNombre) {
					//Buscamos el sistema en el mapa
					pk = mapaSistemas.get(nombre);
				}

				if (null == pk) {
					//En caso de que no se haya proporcionado nombre se intentará localizar el nombre y se establece
					if (null == pk && !existeNombre && null != nombreSistemaTrewa) {
						//Intentamos localizar el nombre con la configuración que se encuentre definida
						nombre = nombreSistemaTrewa.obtenerNombreSistema(datosNombreSistema);
						existeNombre = null != nombre && !nombre.isEmpty();
						
						if (existeNombre) {
							//Buscamos el sistema en el mapa
							pk = mapaSistemas.get(nombre);
						}
					}
					
					//Localizamos el sistema en base de datos y lo almacenamos en el mapa
					if (null == pk && existeNombre) {
						final ClausulaWhere cWhere = new ClausulaWhere();
						// The match uses LIKE, so when several systems match, only the first row
						// returned is used and cached.
						cWhere.addExpresion(TrSistema.CAMPO_CODSTMA, OperadorWhere.OP_LIKE, nombre);
						if (null != apiUI) {
							//Verificamos si se le ha proporcionado la APIUI
							final TrSistema [] sistemas =  apiUI.obtenerSistemas(null, cWhere, null);
							
							if (null != sistemas && sistemas.length > 0) {
								pk = sistemas[0].getREFSTMA();
								//Almacenamos el sistema para no tener que volver a consultarlo
								mapaSistemas.put(nombre, pk);
								log.info("[CONEXION_TREWA] Localizado el sistema [" + nombre + "] con PK [" + pk + "] por medio de la ApiUI");
							}
						} 
					}
				}

				//Si existe PK y una APIUI se procede a establecer el sistema
				if (null != pk && null != apiUI) {
					apiUI.establecerConfiguracionSistema(null, null, pk);
				} 
			}
		} catch (Exception | Error e) {
			// The message reports the name the caller passed, not the name the resolver may have
			// produced.
			String sms = "Error al resolver el nombre del sistema trewa: [" + nombreSistema + "] - datos: [" + datosNombreSistema + "]";
			log.error(sms);
			throw new TrewaException(sms, e);
		}
		return pk;
	}
	
	/**
	 * The UI API takes precedence when both are given; with a null or empty code no user is set.
	 */
	private void establecerUsuario(TrPCTAPIUI apiUI, TrAPIADM apiAdm, String codigoUsuarioTrewa) throws TrException {
		
		//Si se ha proporcionado código de usuario se establece
		if (null != codigoUsuarioTrewa && !codigoUsuarioTrewa.isEmpty()) {
			if (null != apiUI) {
				apiUI.establecerUsuarioSistema(codigoUsuarioTrewa);
			} else if (null != apiAdm) {
				apiAdm.establecerUsuarioSistema(codigoUsuarioTrewa);
			}
		}
	}

}
