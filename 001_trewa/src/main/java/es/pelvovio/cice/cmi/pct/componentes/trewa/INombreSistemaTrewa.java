package es.pelvovio.cice.cmi.pct.componentes.trewa;

import java.util.Map;

/**
 * Interfaz que debe implantar la clase/objeto que se desee inyectar al servicio 
 * de conexion trewa para obtener, en caso de que se le habrá proporcionado, el
 * nombre del sistema trewa con estos datos:
 * 
 * spring:bean ="servicioConexionTrewa"
 * spring:property name="nombreSistemaTrewa" ref="...."
 * 
 * donde ref es una implementación en spring de esta interfaz
 *
 */
public interface INombreSistemaTrewa {

	
	/**
	 * 
	 * Método de resolución del nombre del sistema trewa
	 * 
	 * @param datos: Datos necesarios para resolver el nombre del sistema de trewa. Quedará
	 *               a criterio de la aplicación que haga uso del servicio hacer uso de 
	 *               estos datos o prescindir de ellos
	 */
	public String obtenerNombreSistema(final Map<String, Object> datos);
	
}
