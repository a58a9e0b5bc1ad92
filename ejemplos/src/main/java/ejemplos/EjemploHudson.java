package ejemplos;

import es.pelvovio.cice.verifica.integracionhudson.implementacion.FactoriaTestServiceHudson;
import es.pelvovio.cice.verifica.integracionhudson.interfaz.ServiceHudson;

/**
 * Crea un job en el Hudson de hudson.properties, lanza una build, muestra la fecha y el resultado de
 * la ultima build correcta y borra el job.
 */
public class EjemploHudson {

	public static void main(String[] args) throws Exception {
		ServiceHudson hudson = FactoriaTestServiceHudson.getInstance();
		String job = "Ejemplo Hudson";
		// The SVN url only goes into the job's configuration.
		String enlace = hudson.createJob(job, "Job de ejemplo", "http://svn.example.org/ejemplo/trunk");
		hudson.buildJob(job);
		// fecha[0] is the date of the build and fecha[1] is its result.
		String[] fecha = hudson.getFechaLastSuccessfulBuild(job);
		System.out.println("Job: " + enlace);
		System.out.println("Ultima build correcta: " + fecha[0] + " " + fecha[1]);
		// If an earlier step throws, the job is left behind and the next run fails, since
		// createJob rejects a name that already exists.
		hudson.deleteJob(job);
	}
}
