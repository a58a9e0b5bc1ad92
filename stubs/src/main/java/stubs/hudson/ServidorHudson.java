package stubs.hudson;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for a Hudson server, used by the tests of 003_integracionhudson and by the example
 * EjemploHudson. It listens on loopback, keeps the jobs in memory and answers the requests that
 * ServiceHudsonImpl sends, taking GET and POST alike. Every build it records ends in SUCCESS.
 * From the command line: ServidorHudson puerto [usuario password].
 */
public class ServidorHudson {

	private final HttpServer servidor;
	// cabecera Authorization esperada, o null si no se pide autenticacion
	private final String autorizacion;
	// configuracion XML de cada tarea, por nombre
	private final Map<String, String> configuraciones = new HashMap<>();
	// numero y hora (ms) de la ultima build de cada tarea
	private final Map<String, long[]> ultimasBuilds = new HashMap<>();

	public ServidorHudson(int puerto) throws IOException {
		this(puerto, null, null);
	}

	public ServidorHudson(int puerto, String usuario, String password) throws IOException {
		autorizacion = usuario == null ? null
				: "Basic " + Base64.getEncoder().encodeToString((usuario + ":" + password).getBytes(StandardCharsets.UTF_8));
		servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
		servidor.createContext("/", this::atender);
		servidor.start();
	}

	public int getPuerto() {
		return servidor.getAddress().getPort();
	}

	public void parar() {
		servidor.stop(0);
	}

	public synchronized String getConfiguracion(String nombre) {
		return configuraciones.get(nombre);
	}

	private synchronized void atender(HttpExchange peticion) throws IOException {
		// getPath y getQuery devuelven el texto ya descodificado ("%20" pasa a ser un espacio)
		String ruta = peticion.getRequestURI().getPath();
		int codigo = 200;
		String respuesta = "OK";
		if (autorizacion != null && !autorizacion.equals(peticion.getRequestHeaders().getFirst("Authorization"))) {
			codigo = 401;
			respuesta = "Autenticacion incorrecta";
		} else if (ruta.equals("/createItem")) {
			String nombre = peticion.getRequestURI().getQuery().substring("name=".length());
			if (configuraciones.containsKey(nombre)) {
				codigo = 400;
				respuesta = "Una tarea con el nombre '" + nombre + "' ya existe";
			} else {
				configuraciones.put(nombre, leerCuerpo(peticion));
			}
		} else if (ruta.startsWith("/job/") && ruta.indexOf('/', 5) > 0) {
			String nombre = ruta.substring(5, ruta.indexOf('/', 5));
			String accion = ruta.substring(ruta.indexOf('/', 5) + 1);
			long[] ultima = ultimasBuilds.get(nombre);
			if (!configuraciones.containsKey(nombre)) {
				codigo = 404;
				respuesta = "No existe la tarea '" + nombre + "'";
			} else if (accion.equals("config.xml")) {
				configuraciones.put(nombre, leerCuerpo(peticion));
			} else if (accion.equals("build")) {
				// Here a build is recorded at once as successful; Hudson only queues the build and
				// runs it later, so its last successful build may not exist yet.
				ultimasBuilds.put(nombre, new long[] { ultima == null ? 1 : ultima[0] + 1, System.currentTimeMillis() });
			} else if (accion.equals("lastSuccessfulBuild/api/xml/") && ultima != null) {
				respuesta = "<freeStyleBuild><number>" + ultima[0] + "</number><result>SUCCESS</result><timestamp>" + ultima[1]
						+ "</timestamp></freeStyleBuild>";
			} else if (accion.equals("doDelete")) {
				configuraciones.remove(nombre);
				ultimasBuilds.remove(nombre);
			} else {
				codigo = 404;
				respuesta = "No encontrado: " + ruta;
			}
		} else {
			codigo = 404;
			respuesta = "No encontrado: " + ruta;
		}
		byte[] cuerpo = respuesta.getBytes(StandardCharsets.UTF_8);
		peticion.sendResponseHeaders(codigo, cuerpo.length);
		peticion.getResponseBody().write(cuerpo);
		peticion.close();
	}

	private static String leerCuerpo(HttpExchange peticion) throws IOException {
		// ConfigFile declara ISO-8859-1 en el prologo del XML
		return new String(peticion.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
	}

	public static void main(String[] args) throws IOException {
		int puerto = Integer.parseInt(args[0]);
		ServidorHudson servidor = args.length > 2 ? new ServidorHudson(puerto, args[1], args[2]) : new ServidorHudson(puerto);
		System.out.println("Hudson (stand-in) en http://127.0.0.1:" + servidor.getPuerto() + "/");
	}
}
