/*
 * Runs the ServiceHudson built by FactoriaTestServiceHudson against ServidorHudson, an in-memory
 * stub on loopback, and checks each operation through the state the stub keeps. Each test gets a
 * new stub on a free port and a service pointed at it, and the stub is stopped afterwards. Some
 * tests start their own servers: one that replies in two parts or with an empty error, one that
 * asks for Basic credentials, and one on the port of the configured urlHudson.
 */
package es.pelvovio.cice.verifica.integracionhudson.implementacion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import es.pelvovio.cice.verifica.integracionhudson.general.ServiceHudsonException;
import es.pelvovio.cice.verifica.integracionhudson.interfaz.ServiceHudson;
import es.pelvovio.cice.verifica.integracionhudson.util.ParametrosConfigurablesHudson;
import stubs.hudson.ServidorHudson;

public class FactoriaTestServiceHudsonTest {

	private static final String JOB = "Mi job";
	private static final String SVN = "http://127.0.0.1/svn/proyecto/trunk";

	private ServidorHudson servidor;
	private String url;
	private ServiceHudson service;

	@Before
	public void arrancar() throws Exception {
		// Port 0 lets the system pick a free port, and getPuerto reads the port actually bound, so
		// the URL can only be built once the server has started.
		servidor = new ServidorHudson(0);
		url = "http://127.0.0.1:" + servidor.getPuerto() + "/";
		service = FactoriaTestServiceHudson.getInstance(url);
	}

	@After
	public void parar() {
		servidor.parar();
	}

	@Test
	public void creaJob() throws Exception {
		// The space in the job name must come back as %20, and the description's &, < and > must
		// be stored in config.xml as entities.
		assertEquals(url + "job/Mi%20job/configure", service.createJob(JOB, "Primera & <unica>", SVN));
		assertTrue(servidor.getConfiguracion(JOB).contains("<description>Primera &amp; &lt;unica&gt;</description>"));
	}

	@Test
	public void actualizaJob() throws Exception {
		service.createJob(JOB, "Antes", SVN);
		assertEquals(url + "job/Mi%20job/configure", service.updateJob(JOB, "Despues", SVN));
		assertTrue(servidor.getConfiguracion(JOB).contains("<description>Despues</description>"));
	}

	@Test
	public void borraJob() throws Exception {
		service.createJob(JOB, "Descripcion", SVN);
		service.deleteJob(JOB);
		assertNull(servidor.getConfiguracion(JOB));
	}

	@Test
	public void lanzaBuild() throws Exception {
		service.createJob(JOB, "Descripcion", SVN);
		service.buildJob(JOB);
		assertTrue(service.findLastBuildByJob(JOB).contains("<number>1</number>"));
	}

	@Test
	public void ultimaBuildCorrecta() throws Exception {
		service.createJob(JOB, "Descripcion", SVN);
		service.buildJob(JOB);
		service.buildJob(JOB);
		String xml = service.findLastBuildByJob(JOB);
		// The stub numbers builds per job, so the second build is 2. Only the prefix is compared
		// because the timestamp changes on every run.
		assertTrue(xml, xml.startsWith("<freeStyleBuild><number>2</number><result>SUCCESS</result><timestamp>"));
	}

	@Test
	public void fechaUltimaBuildCorrecta() throws Exception {
		service.createJob(JOB, "Descripcion", SVN);
		// Truncated to whole seconds because the date text has no milliseconds. A build at
		// 10:00:05.700 parses as 10:00:05.000, which would fail against a start time of
		// 10:00:05.400 that was not truncated.
		long antes = System.currentTimeMillis() / 1000 * 1000;
		service.buildJob(JOB);
		String[] fecha = service.getFechaLastSuccessfulBuild(JOB);
		long hora = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(fecha[0]).getTime();
		assertTrue(fecha[0], hora >= antes && hora <= System.currentTimeMillis());
		assertEquals("SUCCESS", fecha[1]);
	}

	// errores

	@Test
	public void errores() throws Exception {
		service.createJob(JOB, "Descripcion", SVN);
		assertEquals("Un job de Hudson con el nombre 'Mi job' ya existe.",
				assertThrows(ServiceHudsonException.class, () -> service.createJob(JOB, "Otra", SVN)).getMessage());
		// The extra path segment makes every request miss the stub's routes, which answer 404. The
		// exception's message is just that status code.
		ServiceHudson sinHudson = FactoriaTestServiceHudson.getInstance(url + "nohay/");
		assertEquals("404", assertThrows(ServiceHudsonException.class, () -> sinHudson.createJob(JOB, "Descripcion", SVN)).getMessage());
		assertThrows(ServiceHudsonException.class, () -> service.getFechaLastSuccessfulBuild("Desconocido"));
	}

	/** A server that sends a build's XML in two parts with a pause between them, and an error with no body. */
	@Test
	public void respuestaEnDosPartesYErrorSinCuerpo() throws Exception {
		HttpServer pausado = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		pausado.createContext("/", peticion -> {
			peticion.getRequestBody().readAllBytes();
			if (peticion.getRequestURI().getPath().equals("/createItem")) {
				// A length of -1 sends no body, so this checks the message given when a failed
				// create gets an empty reply.
				peticion.sendResponseHeaders(500, -1);
			} else {
				// A length of 0 means a chunked body of unknown size. The flush and the pause
				// deliver the XML in two separate parts.
				peticion.sendResponseHeaders(200, 0);
				OutputStream cuerpo = peticion.getResponseBody();
				cuerpo.write("<freeStyleBuild><number>1</number>\n".getBytes(StandardCharsets.UTF_8));
				cuerpo.flush();
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
				cuerpo.write("<result>SUCCESS</result></freeStyleBuild>".getBytes(StandardCharsets.UTF_8));
			}
			peticion.close();
		});
		pausado.start();
		try {
			ServiceHudson conPausas = FactoriaTestServiceHudson.getInstance("http://127.0.0.1:" + pausado.getAddress().getPort() + "/");
			// The newline sent after the first part is missing from the expected text, so the
			// result must be the lines joined without breaks.
			assertEquals("<freeStyleBuild><number>1</number><result>SUCCESS</result></freeStyleBuild>", conPausas.findLastBuildByJob(JOB));
			assertEquals("Revise la configuracion del sistema (urlHudson).",
					assertThrows(ServiceHudsonException.class, () -> conPausas.createJob(JOB, "Descripcion", SVN)).getMessage());
		} finally {
			pausado.stop(0);
		}
	}

	@Test
	public void autenticacionBasica() throws Exception {
		// This stub answers 401 to any request whose Authorization header is not Basic for
		// usuario:clave, so the request with the wrong password below must fail.
		ServidorHudson conClave = new ServidorHudson(0, "usuario", "clave");
		try {
			String urlConClave = "http://127.0.0.1:" + conClave.getPuerto() + "/";
			FactoriaTestServiceHudson.getInstance(urlConClave, "usuario", "clave").createJob(JOB, "Descripcion", SVN);
			ServiceHudson malaClave = FactoriaTestServiceHudson.getInstance(urlConClave, "usuario", "otra");
			assertThrows(ServiceHudsonException.class, () -> malaClave.buildJob(JOB));
		} finally {
			conClave.parar();
		}
	}

	@Test
	public void urlDeHudsonProperties() throws Exception {
		// Started on the port of the configured urlHudson so that getInstance with no arguments
		// reaches it. The test needs that port to be free.
		ServidorHudson configurado = new ServidorHudson(new URL(ParametrosConfigurablesHudson.getUrlHudson()).getPort());
		try {
			FactoriaTestServiceHudson.getInstance().createJob(JOB, "Descripcion", SVN);
			assertTrue(configurado.getConfiguracion(JOB) != null);
		} finally {
			configurado.parar();
		}
	}
}
