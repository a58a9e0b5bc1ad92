package es.pelvovio.cice.verifica.integracionhudson.interfaz;

import es.pelvovio.cice.verifica.integracionhudson.general.ServiceHudsonException;

/**
 * Contract for driving Hudson jobs by name; every operation reports failure through
 * ServiceHudsonException rather than a return value. createJob and updateJob take the job XML and
 * SCM XML separately and return the resulting configuration.
 */
public interface ServiceHudson {

	/**
	 * Crea un job en Hudson con un xml incluido.
	 * 
	 * @param String nombreJob
	 * @param String xmlJob
	 * @param String xmlConfiguracionSCM
	 * @return Configuracion actual del job
	 */
	public String createJob(String nombreJob, String xmlJob, String xmlConfiguracionSCM) throws ServiceHudsonException;
	
	/**
	 * Elimina un job en Hudson.
	 * 
	 * @param String nombreJob
	 * @return Configuracion actual del job
	 */
	public String deleteJob(String nombreJob) throws ServiceHudsonException;
	
	/**
	 * Inicia la construccion de un job en Hudson.
	 * 
	 * @param String nombreJob
	 */
	public void buildJob(String nombreJob) throws ServiceHudsonException;
	
	/**
	 * Buscamos el ultimo build sobre el job
	 * 
	 * @param nombreJob
	 * @return La url del ultimo build
	 */
	public String findLastBuildByJob(String nombreJob) throws ServiceHudsonException;
	
	/**
	 * Actualiza las propiedades de un job
	 * @param nombreJob
	 * @param xmlJob configuracion job 
	 * @param xmlConfiguracionSCM configuracion SCM
	 * @return Configuracion actual del job
	 */
	public String updateJob(String nombreJob, String xmlJob, String xmlConfiguracionSCM) throws ServiceHudsonException;
	
	/**
	 * @param nombreJob
	 * @return Recoge la fecha y hora del lastSuccessfullBuild.
	 */
	public String[] getFechaLastSuccessfulBuild(String nombreJob) throws ServiceHudsonException;
	
}
