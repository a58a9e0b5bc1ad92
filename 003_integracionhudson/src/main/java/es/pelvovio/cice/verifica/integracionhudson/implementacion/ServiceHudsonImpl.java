package es.pelvovio.cice.verifica.integracionhudson.implementacion;

import es.pelvovio.cice.verifica.integracionhudson.general.ServiceHudsonException;
import es.pelvovio.cice.verifica.integracionhudson.interfaz.ServiceHudson;
import es.pelvovio.cice.verifica.integracionhudson.util.ParametrosConfigurablesHudson;
import es.pelvovio.cice.verifica.integracionhudson.util.StreamCopier;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Implementacion de la integracion con Hudson
 * 
 */
public class ServiceHudsonImpl implements ServiceHudson {

	private final Log log = LogFactory.getLog(ServiceHudsonImpl.class);

	// enum de los tipos de autenticacion posibles
	private enum TipoAutenticacion {
		SIN_AUTENTICACION, BASICA
	};

	/**
	 * Read once, when the instance is created; init or setUrlHudson replace it.
	 */
	private String urlHudson = ParametrosConfigurablesHudson.getUrlHudson();
	private String user;
	private String password;
	/**
	 * Starts without authentication, so an instance built with the no-argument constructor sends
	 * no Authorization header.
	 */
	private TipoAutenticacion tipoAutenticacion = TipoAutenticacion.SIN_AUTENTICACION;

	/**
	 * Switches back to no authentication but leaves any stored user and password untouched.
	 */
	public void init(String url) {
		urlHudson = url;
		tipoAutenticacion = TipoAutenticacion.SIN_AUTENTICACION;
	}

	public void init(String url, String user, String password) {
		urlHudson = url;
		this.user = user;
		this.password = password;
		tipoAutenticacion = TipoAutenticacion.BASICA;
	}

	/**
	 * Works in two phases: it writes the XML body, then reads the response code. For example, "mi
	 * job" is posted to base + "createItem?name=mi%20job", and on success the method returns base
	 * + "job/mi%20job/configure".
	 */
	public String createJob(String idJob, String descripcion, String url_SVN) throws ServiceHudsonException {

		BufferedWriter bufferedWriter = null;
		HttpURLConnection connection = null;
		// The unencoded name is kept because the server's duplicate-name message and the log show
		// it with its spaces.
		String idJobConEspacios = idJob;

		// sustituimos en el idJob los espacios por %20 si los tuviera
		idJob = sustituirEspacios(idJob);

		try {
			URL url = new URL(urlHudson + "createItem?name=" + idJob);
			connection = (HttpURLConnection) url.openConnection();

			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "text/xml");
			// SIN_AUTENTICACION has no case here, so no header is added for it.
			switch (tipoAutenticacion) {
			case BASICA:
				connection.setRequestProperty("Authorization", "Basic " + encode(user + ":" + password));
				break;
			}

			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setUseCaches(false);

			// escritura
			bufferedWriter = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream()));
			// getOutputStream opens the connection and sends the headers, so the later connect()
			// call does not reopen it.
			StreamCopier.copy(ConfigFile.getConfig(descripcion, url_SVN), connection.getOutputStream());

		} catch (Exception e) {
			// Any failure while preparing or writing the request is reported as a URL
			// configuration problem, with the cause kept.
			throw new ServiceHudsonException("Revise la configuracion del sistema (urlHudson).", e);
		} finally {
			if (bufferedWriter != null) {
				try {
					bufferedWriter.flush();
				} catch (Exception e) {
				}
				try {
					bufferedWriter.close();
				} catch (Exception e) {
				}
			}

		}
		// conexion
		try {
			connection.connect();
			// When the error stream is null, meaning there is no body, an empty stream is read
			// instead, so leerCuerpo never receives null here.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				// mensaje de error
				String strLog = leerCuerpo(connection.getErrorStream() != null ? connection.getErrorStream() : new ByteArrayInputStream(new byte[0]));

				// trazamos el error obtenido
				log.error(idJobConEspacios + " MAL procesado. " + "ResponseCode: " + connection.getResponseCode() + ". " + strLog);
				// obtenemos el mensaje de error
				String mensajeError = "";				
				// Matches the server's Spanish text literally, using the name with spaces, such as
				// 'mi job'.
				if (strLog.contains("Una tarea con el nombre '" + idJobConEspacios + "' ya existe")) {
					mensajeError = "Un job de Hudson con el nombre '" + idJobConEspacios + "' ya existe.";	
				}
				else {
					mensajeError = "Revise la configuracion del sistema (urlHudson).";
				}				
				// A 404 overrides the message chosen above, and the exception text is then just
				// "404".
				if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) 
					throw new ServiceHudsonException(String.valueOf(HttpURLConnection.HTTP_NOT_FOUND));
				else 
					throw new ServiceHudsonException(mensajeError);
			} else {
				String strLog = leerCuerpo(connection.getInputStream());
				if (log.isDebugEnabled()) {
					log.debug(idJob + " procesado correctamente. " + strLog);
				}
				return urlHudson + "job/" + idJob + "/configure";
			}

		} catch (IOException e) {
			// Only I/O failures from connecting or reading the response are wrapped, with no
			// message of their own.
			throw new ServiceHudsonException (e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * The response body is read by clientGET and discarded.
	 */
	public void buildJob(String idJob) throws ServiceHudsonException {
		// sustituimos en el idJob los espacios por %20 si los tuviera
		idJob = sustituirEspacios(idJob);
		clientGET("job/" + idJob + "/build");
	}

	public String findLastBuildByJob(String idJob) throws ServiceHudsonException {
		// sustituimos en el idJob los espacios por %20 si los tuviera
		idJob = sustituirEspacios(idJob);
		// Returns the raw XML of the last successful build, unparsed.
		return clientGET("job/" + idJob + "/lastSuccessfulBuild/api/xml/");
	}
	
	/**
	 * Returns a two-element array: the formatted timestamp in slot 0 and the result text in slot
	 * 1.
	 */
	public String[] getFechaLastSuccessfulBuild(String idJob) throws ServiceHudsonException {
		// sustituimos en el idJob los espacios por %20 si los tuviera
		idJob = sustituirEspacios(idJob);
		String xmlLast = clientGET("job/" + idJob + "/lastSuccessfulBuild/api/xml/");
		return obtenerFecha(xmlLast);
	}

	// devuelve la fecha (timestamp) y el resultado (result) del XML de la build
	private String[] obtenerFecha(String xmlLast) throws ServiceHudsonException {		
		ByteArrayInputStream bais = null;
		try {
			SAXParserFactory parserFactory = SAXParserFactory.newInstance();
			// External entities are disabled so the parser does not resolve external references in
			// the XML the server returns.
			parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = parserFactory.newSAXParser();
			bais = new ByteArrayInputStream(xmlLast.getBytes());			
			MyHandler handler = new MyHandler();
			
			parser.parse(bais, handler);	

			// A slot stays null when its element is absent from the XML.
			return handler.getFecha();			
			
		} catch (ParserConfigurationException e) {
			throw new ServiceHudsonException (e);
		} catch (SAXException e) {
			throw new ServiceHudsonException (e);
		} catch (IOException e) {
			throw new ServiceHudsonException (e);
		} finally {
			if (bais != null)
				try {
					bais.close();
				} catch (IOException e) {
					throw new ServiceHudsonException (e);
				}
		}
	}

	/**
	 * Sends the request to base + sufijoMetodo. On HTTP 200 it returns the whole body as one
	 * string; on any other code it throws with the body text.
	 */
	private String clientGET(String sufijoMetodo) throws ServiceHudsonException {

		BufferedWriter bufferedWriter = null;
		HttpURLConnection connection = null;

		// conexion
		try {
			URL url = new URL(urlHudson + sufijoMetodo);
			connection = (HttpURLConnection) url.openConnection();

			connection.setRequestMethod("GET");
			connection.setRequestProperty("Content-Type", "text/xml");
			switch (tipoAutenticacion) {
			case BASICA:
				connection.setRequestProperty("Authorization", "Basic " + encode(user + ":" + password));
				break;
			}

			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setUseCaches(false);

			// escritura
			bufferedWriter = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream()));

			// conexion
			connection.connect();

			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				// mensaje de error
				String strLog = leerCuerpo(connection.getErrorStream());
				if (log.isDebugEnabled()) {
					log.debug(" Solicitud " + sufijoMetodo + " MAL procesado. " + "ResponseCode: " + connection.getResponseCode() + ". "
							+ strLog);
				}
				throw new ServiceHudsonException("Codigo ResponseCode incorrecto. " + strLog);
			} else {
				String strLog = leerCuerpo(connection.getInputStream());
				if (log.isDebugEnabled()) {
					log.debug(sufijoMetodo + " procesado correctamente. " + strLog);
				}
				return strLog;
			}

		} catch (ServiceHudsonException e) {
			throw e;
		} catch (ConnectException e) {
			// que es cuando el servidor de Jenkins esta caido
			throw new ServiceHudsonException(e);
		} catch (Exception e) {
			throw new ServiceHudsonException(e);
		} finally {
			if (bufferedWriter != null) {
				try {
					bufferedWriter.flush();
				} catch (Exception e) {
				}
				try {
					bufferedWriter.close();
				} catch (Exception e) {
				}
			}
			// Errors while disconnecting are ignored, so they cannot replace the exception or
			// result already on its way out.
			if (connection != null) {
				try {
					connection.disconnect();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * The delete goes through clientGET, so it is sent the same way as the other GET calls.
	 */
	public String deleteJob(String idJob) throws ServiceHudsonException {
		// sustituimos en el idJob los espacios por %20 si los tuviera
		idJob = sustituirEspacios(idJob);
		return clientGET("job/" + idJob + "/doDelete");
	}

	/**
	 * Mirrors createJob but replaces an existing job's configuration at job/<id>/config.xml.
	 * Unlike createJob, a 404 gets no special message here.
	 */
	public String updateJob(String idJob, String descripcion, String url_SVN) throws ServiceHudsonException {

		BufferedWriter bufferedWriter = null;
		HttpURLConnection connection = null;
		String idJobConEspacios = idJob;

		// sustituimos en el idJob los espacios por %20 si los tuviera
		idJob = sustituirEspacios(idJob);

		try {
			URL url = new URL(urlHudson + "job/" + idJob + "/config.xml");
			connection = (HttpURLConnection) url.openConnection();

			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "text/xml");
			switch (tipoAutenticacion) {
			case BASICA:
				connection.setRequestProperty("Authorization", "Basic " + encode(user + ":" + password));
				break;
			}

			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setUseCaches(false);

			// escritura
			bufferedWriter = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream()));
			StreamCopier.copy(ConfigFile.getConfig(descripcion, url_SVN), connection.getOutputStream());

		} catch (Exception e) {
			throw new ServiceHudsonException("Revise la configuracion del sistema (urlHudson).", e);
		} finally {
			if (bufferedWriter != null) {
				try {
					bufferedWriter.flush();
				} catch (Exception e) {
				}
				try {
					bufferedWriter.close();
				} catch (Exception e) {
				}
			}

		}
		// conexion
		try {
			connection.connect();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				// mensaje de error
				String strLog = leerCuerpo(connection.getErrorStream() != null ? connection.getErrorStream() : new ByteArrayInputStream(new byte[0]));

				// trazamos el error obtenido
				log.error(idJobConEspacios + " MAL procesado. " + "ResponseCode: " + connection.getResponseCode() + ". " + strLog);
				// obtenemos el mensaje de error
				String mensajeError = "";				
				if (strLog.contains("Una tarea con el nombre '" + idJobConEspacios + "' ya existe")) {
					mensajeError = "Un job de Hudson con el nombre '" + idJobConEspacios + "' ya existe.";	
				}
				else {
					mensajeError = "Revise la configuracion del sistema (urlHudson).";
				}				
				throw new ServiceHudsonException(mensajeError);
			} else {
				String strLog = leerCuerpo(connection.getInputStream());
				if (log.isDebugEnabled()) {
					log.debug(idJob + " procesado correctamente. " + strLog);
				}
				return urlHudson + "job/" + idJob + "/configure";
			}

		} catch (IOException e) {
			throw new ServiceHudsonException (e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Only spaces are encoded; characters such as '&' or '/' reach the URL unchanged, and a null
	 * idJob throws NullPointerException.
	 */
	private String sustituirEspacios(String idJob) {
		// sustituimos en el idJob los espacios por %20 si los tuviera
		return idJob.replace(" ", "%20");
	}

	// lee el cuerpo entero de la respuesta, con sus lineas unidas
	private static String leerCuerpo(InputStream cuerpo) throws IOException {
		// Lines are joined with no separator, so a body of "a", a newline and "b" becomes "ab".
		// Bytes are decoded with the default charset.
		String strLog = "";
		BufferedReader br = new BufferedReader(new InputStreamReader(cuerpo));
		String linea;
		while ((linea = br.readLine()) != null) {
			strLog += linea;
		}
		return strLog;
	}

	/**
	 * For example, "u:p" encodes to "dTpw".
	 */
	private static String encode(String source) {
		// Uses the platform default charset, so non-ASCII credentials depend on the JVM's default
		// encoding.
		return Base64.getEncoder().encodeToString(source.getBytes());
	}

	public String getUrlHudson() {
		return urlHudson;
	}

	public void setUrlHudson(String urlHudson) {
		this.urlHudson = urlHudson;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public TipoAutenticacion getTipoAutenticacion() {
		return tipoAutenticacion;
	}

	public void setTipoAutenticacion(TipoAutenticacion tipoAutenticacion) {
		this.tipoAutenticacion = tipoAutenticacion;
	}
	
	
	/**
	 * Tracks which element is open with two flags, and characters() stores text in slot 0
	 * (timestamp) or slot 1 (result) of the array that getFecha returns.
	 */
	private class MyHandler extends DefaultHandler {
		
		private boolean enFecha = Boolean.FALSE;
		private boolean estado= Boolean.FALSE;
		private String[] fecha=new String[2];
		
		@Override
		public void startDocument() throws SAXException {
			// A new array for each parse, so values from an earlier document are not carried over.
			this.fecha=new String[2];
			log.debug("Comenzamos el parseo del XML");
		}
		
		@Override
		public void endDocument() throws SAXException {
			log.debug("Finalizamos el parseo del XML");
		}
		
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {			
				log.debug("he encontrado una nueva etiqueta :"+qName);			
				// Each start tag sets both flags, so only text that directly follows a timestamp
				// or result tag is captured.
				if ("timestamp".equals(qName)){
					enFecha=true;	
					estado=false;	
				}else if ("result".equals(qName)){
					enFecha=false;
					estado=true;
				}else{
					enFecha=false;
					estado=false;	
				}
		}
		
		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			// Logs slot 0 for every tag, whatever the tag's own content is.
			log.debug("he leido la  etiqueta : "+qName+" y su contenido es : "+fecha[0]);
		}
		
		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			String tmp="";
			if (enFecha){
				tmp=new String(ch, start, length);
				SimpleDateFormat sd = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
				// The text is read as milliseconds since the epoch and formatted in the JVM
				// default time zone; for example, "0" becomes "01/01/1970 00:00:00" under UTC.
				fecha[0]=sd.format(new Date(Long.valueOf(tmp)));
			}
			if (estado){
				// The result text is stored exactly as received.
				fecha[1]=new String(ch, start, length);
			}
		}
		
		public String[] getFecha(){
			return fecha;
		}
	}
}
