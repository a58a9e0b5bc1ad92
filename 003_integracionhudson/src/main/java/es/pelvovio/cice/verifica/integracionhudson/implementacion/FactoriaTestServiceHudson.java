package es.pelvovio.cice.verifica.integracionhudson.implementacion;

import es.pelvovio.cice.verifica.integracionhudson.interfaz.ServiceHudson;

/**
 * Factoria que se emplea desde los test para crear un objeto ServiceHudson.
 */
public class FactoriaTestServiceHudson {

	/**
	 * Devuelve un ServiceHudson en base a la configuracion definida en el sistema.
	 * 
	 * @return
	 */
	public static ServiceHudson getInstance() {
		// The URL comes from the system configuration and no authentication is used until init is
		// called.
		return new ServiceHudsonImpl();
	}

	/**
	 * Devuelve un ServiceHudson sin autenticacion en base a la URL de hudson introducida por parametro.
	 * 
	 * @param url
	 * @return
	 */
	public static ServiceHudson getInstance(String url) {
		ServiceHudsonImpl service = new ServiceHudsonImpl();
		// Switches to the given URL and resets the authentication to none.
		service.init(url);
		return service;
	}

	/**
	 * Devuelve un ServiceHudson con autenticacion basica usuario / password en base a la URL introducida por parametro.
	 * 
	 * @param url
	 * @param user
	 * @param password
	 * @return
	 */
	public static ServiceHudson getInstance(String url, String user, String password) {
		ServiceHudsonImpl service = new ServiceHudsonImpl();
		// Every request will carry a Basic Authorization header built from these credentials.
		service.init(url, user, password);
		return service;
	}

}
