package es.pelvovio.cice.cmi.pct.componentes.trewa;

import es.pelvovio.cice.cmi.pct.componentes.trewa.exception.TrewaException;
import es.pelvovio.cice.cmi.pct.componentes.trewa.trapiui.TrPCTAPIUI;

import java.util.Map;
import java.util.Properties;

import trewa.bd.trapi.trapiadm.TrAPIADM;
import trewa.bd.trapi.trapiutl.TrAPIUTL;

/**
 * Contract for obtaining and releasing Trewa APIs bound to the service's JNDI pool.
 */
public interface IConexionTrewaServicio {
	
	/**
	 * Referencia al objeto desde spring
	 */
	static String BEAN = "servicioConexionTrewa";
	
	/**
	 * Referencia al parámetro de configuración del perfil
	 */
	static String PERFIL_CONEXION = "PERFILCONEXION";
	

	/**
	 * Método para establecer el perfil que se utiliza para determinar el perfil del pool
	 * 
	 * @param configuracion
	 * @throws TrewaException
	 */
	void setConfiguracion(Properties configuracion) throws TrewaException;
	

	/**
	 * Instancia una APIUI (API consolidada para la gestión de Trewa) basada en el pool 
	 * que se utiliza actualmente para las conexiones de trewa
	 * 
	 * @param sistema: Es el nombre del sistema actual de trewa al cual nos queremos conectar
	 * @param datosNombreSistema: Son los datos para definir el nombre del sistema
	 * @param codigoUsuarioTrewa: Es el nombre del usuario con el que se hará la conexión
	 * @param autoCommit: Define si la transacción realizada con la APIUI será automaticamente enviada a trewa en cada operación.
	 */
	TrPCTAPIUI getApiUI(String sistema, 
			            Map<String, Object> datosNombreSistema, 
			            String codigoUsuarioTrewa, 
			            boolean autoCommit);


	
	/**
	 * Instancia una APIUI (API consolidada para la gestión de Trewa) basada en el pool 
	 * que se utiliza actualmente para las conexiones de trewa
	 * 
	 * El autoCommit se establece automaticamente a false para establecer una transacción con Trewa.
	 * 
	 * @param sistema: Es el nombre del sistema actual de trewa al cual nos queremos conectar
	 * @param datosNombreSistema: Son los datos para definir el nombre del sistema
	 * @param codigoUsuarioTrewa: Es el nombre del usuario con el que se hará la conexión
	 */
	TrPCTAPIUI getApiUITransaction(String sistema, 
			                       Map<String, Object> datosNombreSistema, 
			                       String codigoUsuarioTrewa);



	
	/**
	 * Se utiliza para liberar la apiUI.
	 * 
	 * @param apiUI
	 * @param commit : indica si se acepta la transaccion para hacer commit o cancelar para realizar un rollback
	 * @param conexionFija: valor de conexión fija que se establece en la api al cerrarla
	 * @return true si el cierre ha sido correcto
	 */
	boolean cerrarConexionApiUI(TrPCTAPIUI apiUI, boolean commit, boolean conexionFija);
	
	
	/**
	 * Instancia una APIADM (API para acciones de tareas de administración en Trewa) basada en el pool 
	 * que se utiliza actualmente para las conexiones de trewa
	 * 
	 * @param codigoUsuarioTrewa: Es el nombre del usuario con el que se hará la conexión
	 * @param autoCommit
	 */
	public TrAPIADM getApiADM(String codigoUsuarioTrewa, boolean autoCommit);


	/**
	 * Instancia una APIADM (API para acciones de tareas de administración en Trewa) basada en el pool 
	 * que se utiliza actualmente para las conexiones de trewa
	 * 
	 * El autoCommit se establece automaticamente a false para establecer una transacción con Trewa.
	 * 
	 * @param codigoUsuarioTrewa: Es el nombre del usuario con el que se hará la conexión
	 */
	public TrAPIADM getApiADMTransaction(String codigoUsuarioTrewa);


	
	
	/**
	 * Se utiliza para liberar la apiADM.
	 * 
	 * @param apiADM
	 * @param commit : indica si se acepta la transaccion para hacer commit o cancelar para realizar un rollback
	 * @param conexionFija: valor de conexión fija que se establece en la api al cerrarla
	 * @return true si el cierre ha sido correcto
	 */
	boolean cerrarConexionApiADM(TrAPIADM apiADM, boolean commit, boolean conexionFija);
	
	
	/**
	 * Se utiliza para liberar las api's de trewa (UI y ADM) cerrando las conexiones con trewa.
	 * 
	 * @param apiUI
	 * @param apiADM
	 * @param commit : indica si se acepta la transaccion para hacer commit o cancelar para realizar un rollback
	 * @param conexionFija
	 * @param elevarException : indica si se debe elevar una excepción en caso de que el cierre no haya sido exitoso
	 * @return true si se han cerrado ambas correctamente
	 */
	boolean cerrarConexionesAPI(final TrPCTAPIUI apiUI, final TrAPIADM apiADM, boolean commit, boolean conexionFija, boolean elevarException) throws TrewaException;
	
	
	/**
	 * Instancia y devuelve una copia de la ApiUI enviada
	 * 
	 * @param apiUIOriginal
	 */
	public TrPCTAPIUI obtenerApiCopia(TrPCTAPIUI apiUIOriginal);

	
	/**
	 * Obtiene la API UTL de trewa
	 */
	TrAPIUTL getApiUTL();
	
	/**
	 * Devuelve el nombre del data source registrado en el servicio.
	 */
	String getNombreDataSource();

}
