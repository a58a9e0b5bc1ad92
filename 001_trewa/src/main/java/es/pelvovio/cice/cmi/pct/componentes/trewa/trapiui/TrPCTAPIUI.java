/*
 * Declares TrPCTAPIUI, a contract that extends TrAPIUI; being an interface, it holds no state and
 * no method bodies, so all behaviour comes from the class that implements it. A small session
 * group covers autocommit, commit, rollback, closing, the connection check and the
 * fixed-connection flag. That group, together with the user and date-format getters, declares no
 * checked exception, while the other methods declare TrException. Most lookups take a TpoPK key
 * plus ClausulaWhere and ClausulaOrderBy arguments and return an array of a Tr type. Members
 * marked @Override restate TrAPIUI signatures, deprecated members sit beside newer overloads with
 * other parameter orders, and the PCT-suffixed methods take several separate where and order
 * clauses in one call.
 */
package es.pelvovio.cice.cmi.pct.componentes.trewa.trapiui;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import pfirma.ws.EntregaWS;

import trewa.bd.sql.ClausulaExclusion;
import trewa.bd.sql.ClausulaOrderBy;
import trewa.bd.sql.ClausulaWhere;
import trewa.bd.tpo.TpoBoolean;
import trewa.bd.tpo.TpoDate;
import trewa.bd.tpo.TpoPK;
import trewa.bd.tpo.TpoString;
import trewa.bd.trapi.trapiui.TrAPIUI;
import trewa.bd.trapi.trapiui.tpo.TrAccionDocumento;
import trewa.bd.trapi.trapiui.tpo.TrAccionDocumentoPortafirmas;
import trewa.bd.trapi.trapiui.tpo.TrAccionTransicion;
import trewa.bd.trapi.trapiui.tpo.TrAvisoCaducidad;
import trewa.bd.trapi.trapiui.tpo.TrBloque;
import trewa.bd.trapi.trapiui.tpo.TrBloquePermitido;
import trewa.bd.trapi.trapiui.tpo.TrCaducidad;
import trewa.bd.trapi.trapiui.tpo.TrCaducidadExpediente;
import trewa.bd.trapi.trapiui.tpo.TrCambioProcedimientoExpediente;
import trewa.bd.trapi.trapiui.tpo.TrComponente;
import trewa.bd.trapi.trapiui.tpo.TrCondicionAccionAviso;
import trewa.bd.trapi.trapiui.tpo.TrCondicionDocumento;
import trewa.bd.trapi.trapiui.tpo.TrCondicionTransicion;
import trewa.bd.trapi.trapiui.tpo.TrConstante;
import trewa.bd.trapi.trapiui.tpo.TrConstanteGn;
import trewa.bd.trapi.trapiui.tpo.TrDatoComponente;
import trewa.bd.trapi.trapiui.tpo.TrDatosContacto;
import trewa.bd.trapi.trapiui.tpo.TrDefProcedimiento;
import trewa.bd.trapi.trapiui.tpo.TrDocMultiple;
import trewa.bd.trapi.trapiui.tpo.TrDocumentoExpediente;
import trewa.bd.trapi.trapiui.tpo.TrDocumentoPermitido;
import trewa.bd.trapi.trapiui.tpo.TrEmpleado;
import trewa.bd.trapi.trapiui.tpo.TrEnviarA;
import trewa.bd.trapi.trapiui.tpo.TrEvolucionExpediente;
import trewa.bd.trapi.trapiui.tpo.TrExpediente;
import trewa.bd.trapi.trapiui.tpo.TrExpedienteCaducado;
import trewa.bd.trapi.trapiui.tpo.TrExplorador;
import trewa.bd.trapi.trapiui.tpo.TrFase;
import trewa.bd.trapi.trapiui.tpo.TrFaseActualExpediente;
import trewa.bd.trapi.trapiui.tpo.TrFaseExpediente;
import trewa.bd.trapi.trapiui.tpo.TrFirmaDocumentoExpediente;
import trewa.bd.trapi.trapiui.tpo.TrFirmante;
import trewa.bd.trapi.trapiui.tpo.TrFirmanteTipoDocumento;
import trewa.bd.trapi.trapiui.tpo.TrIndicacionFicha;
import trewa.bd.trapi.trapiui.tpo.TrInteresado;
import trewa.bd.trapi.trapiui.tpo.TrInteresadoDocumento;
import trewa.bd.trapi.trapiui.tpo.TrInteresadoExpediente;
import trewa.bd.trapi.trapiui.tpo.TrMensaje;
import trewa.bd.trapi.trapiui.tpo.TrMensajeCondicionAccion;
import trewa.bd.trapi.trapiui.tpo.TrModificacionCaducidadExpediente;
import trewa.bd.trapi.trapiui.tpo.TrMunicipio;
import trewa.bd.trapi.trapiui.tpo.TrNotificacionInteresado;
import trewa.bd.trapi.trapiui.tpo.TrOrganismo;
import trewa.bd.trapi.trapiui.tpo.TrPais;
import trewa.bd.trapi.trapiui.tpo.TrParametroBloque;
import trewa.bd.trapi.trapiui.tpo.TrParrafo;
import trewa.bd.trapi.trapiui.tpo.TrParrafoTipoDocumento;
import trewa.bd.trapi.trapiui.tpo.TrPerfilUsuario;
import trewa.bd.trapi.trapiui.tpo.TrPeticionEliminada;
import trewa.bd.trapi.trapiui.tpo.TrProvincia;
import trewa.bd.trapi.trapiui.tpo.TrPtoTrabOrganismo;
import trewa.bd.trapi.trapiui.tpo.TrPuestoTrabajo;
import trewa.bd.trapi.trapiui.tpo.TrRazonInteres;
import trewa.bd.trapi.trapiui.tpo.TrRegistroDocumento;
import trewa.bd.trapi.trapiui.tpo.TrRelacionDefinida;
import trewa.bd.trapi.trapiui.tpo.TrRelacionExpediente;
import trewa.bd.trapi.trapiui.tpo.TrRelacionInteresado;
import trewa.bd.trapi.trapiui.tpo.TrSistema;
import trewa.bd.trapi.trapiui.tpo.TrTareaExpediente;
import trewa.bd.trapi.trapiui.tpo.TrTareaPermitida;
import trewa.bd.trapi.trapiui.tpo.TrTextoDisposicion;
import trewa.bd.trapi.trapiui.tpo.TrTipoActo;
import trewa.bd.trapi.trapiui.tpo.TrTipoContacto;
import trewa.bd.trapi.trapiui.tpo.TrTipoDocumento;
import trewa.bd.trapi.trapiui.tpo.TrTipoExpediente;
import trewa.bd.trapi.trapiui.tpo.TrTipoIdentificador;
import trewa.bd.trapi.trapiui.tpo.TrTipoOrganismo;
import trewa.bd.trapi.trapiui.tpo.TrTipoOrganizacion;
import trewa.bd.trapi.trapiui.tpo.TrTipoParrafo;
import trewa.bd.trapi.trapiui.tpo.TrTipoVia;
import trewa.bd.trapi.trapiui.tpo.TrTransicion;
import trewa.bd.trapi.trapiui.tpo.TrTransicionDefProcedimiento;
import trewa.bd.trapi.trapiui.tpo.TrUsuario;
import trewa.bd.trapi.trapiui.tpo.TrUsuarioAsignado;
import trewa.bd.trapi.trapiui.tpo.TrUsuarioPerfilUsuario;
import trewa.bd.trapi.trapiui.tpo.TrValorParametro;
import trewa.bd.trapi.trapiui.tpo.TrVariable;
import trewa.bd.trapi.trapiui.tpo.TrVariableDocExp;
import trewa.bd.trapi.trapiui.tpo.TrVersionDefProcedimiento;
import trewa.exception.TrException;

public interface TrPCTAPIUI extends TrAPIUI {
	/**
	 * setAutoCommit through hayConexion declare no TrException. A failure inside them therefore
	 * cannot reach callers as a checked exception; it can only appear through a return value or an
	 * unchecked exception.
	 */
	public void setAutoCommit(boolean valor);

	public boolean getAutoCommit();

	/**
	 * commit and rollback return a boolean instead of declaring TrException, so any outcome a
	 * caller needs must be read from the returned value. Discarding it leaves the caller with
	 * nothing to test.
	 */
	public boolean commit();

	public boolean rollback();

	/**
	 * There are two overloads of cerrarSesion, one without arguments and one taking a boolean. A
	 * caller that needs a particular flag value should use the second form rather than rely on
	 * whatever the no-argument form does.
	 */
	public void cerrarSesion();

	public void cerrarSesion(boolean valor);

	/**
	 * hayConexion returns a plain boolean and throws no checked exception, so it can be called
	 * ahead of work that does declare TrException without a try block.
	 */
	public boolean hayConexion();

	/**
	 * The setter takes the user as a String and declares TrException, while the two
	 * obtenerUsuarioSistema getters below declare no checked exception at all.
	 */
	public void establecerUsuarioSistema(String usuario) throws TrException;

	/**
	 * This getter takes a TpoString argument. The deprecated overload right after it takes none,
	 * and calls to that one raise deprecation warnings at compile time.
	 */
	public String obtenerUsuarioSistema(TpoString usuario);

	/**
	 * Deprecated form without parameters, kept beside the TpoString overload above. New calls
	 * should use that overload to avoid compile-time warnings.
	 */
	@Deprecated
	public String obtenerUsuarioSistema();

	public String obtenerFormatoFecha();

	/**
	 * The second parameter is spelled TipoDoc with a capital letter, unlike the rest. Parameter
	 * names do not affect callers, who pass values by position: a TpoPK key first, then the
	 * String.
	 */
	public String obtenerURLDocumentoGenerado(TpoPK idDocumento, String TipoDoc) throws TrException;

	/**
	 * This is the first of many lookups shaped as a TpoPK key followed by a ClausulaWhere and a
	 * ClausulaOrderBy, returning an array of the requested Tr type. Here the key parameter is
	 * named idSistema, while the result is of type TrTipoExpediente.
	 */
	public TrTipoExpediente[] obtenerTiposExpediente(TpoPK idSistema, ClausulaWhere clausulaWhere,
			ClausulaOrderBy clausulaOrderBy) throws TrException;

	public TrVersionDefProcedimiento[] obtenerVersionesDefProcedimiento(TpoPK idDefProcedimiento,
			ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	@Override
	public TrFase[] obtenerDatosFase(TpoPK idFase, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy)
			throws TrException;

	/**
	 * The clause parameters here are named clausulaWhereEstado and clausulaOrderByCodigo, but
	 * their types are the same ClausulaWhere and ClausulaOrderBy as elsewhere, so callers fill
	 * them by position in the same way.
	 */
	public TrTransicion[] obtenerDatosTransicion(TpoPK idExpediente, ClausulaWhere clausulaWhereEstado,
												  ClausulaOrderBy clausulaOrderByCodigo) throws TrException;

	@Deprecated
	public TpoPK crearExpediente(TpoPK idTipoExpediente, TpoPK idDefProcedimiento, TpoDate fechaEntrada)
			throws TrException;

	public void eliminarExpediente(TpoPK idExpediente) throws TrException;

	public void modificarDefProcedimientoExpediente(TpoPK idExpediente, TpoPK idTipoExpediente, TpoPK idOrganismo,
													 TpoDate fecha, String observaciones) throws TrException;

	/**
	 * This overload of obtenerDatosExpediente returns TrCambioProcedimientoExpediente[]. The
	 * single-key overload further down returns one TrExpediente. Adding or dropping the two clause
	 * arguments therefore changes both the method chosen and the result type.
	 */
	public TrCambioProcedimientoExpediente[] obtenerDatosExpediente(TpoPK idExpediente,
																	 ClausulaWhere clausulaWhere,
																	 ClausulaOrderBy clausulaOrderBy)
			throws TrException;

	public TrCaducidadExpediente[] obtenerCaducidadesExpediente(TpoPK idExpediente,
																 ClausulaWhere clausulaWhere,
																 ClausulaOrderBy clausulaOrderBy) throws TrException;

	public TrModificacionCaducidadExpediente[] obtenerModificacionesCaducidadExpediente(TpoPK idExpediente,
																						 ClausulaWhere clausulaWhere,
																						 ClausulaOrderBy clausulaOrderBy)
			throws TrException;

	public TrAvisoCaducidad[] obtenerAvisosCaducidadExpediente(TpoPK idExpediente, ClausulaWhere clausulaWhere,
																ClausulaOrderBy clausulaOrderBy) throws TrException;

	/**
	 * idCaducidad is a String here and in suspenderReanudarCaducidad, whereas most keys in this
	 * interface are TpoPK, so a key held as TpoPK must be turned into text before the call. plazo
	 * is a primitive int, so it cannot be null and cannot exceed Integer.MAX_VALUE.
	 */
	public void ampliarReducirCaducidadExpediente(TpoPK idExpediente, String idCaducidad, String tipo, int plazo,
												   TpoDate fecha) throws TrException;

	public void suspenderReanudarCaducidad(TpoPK idExpediente, String idCaducidad, TpoDate fechaImpedimento)
			throws TrException;

	/**
	 * fechaAviso and fechaCaducidad are both TpoDate and sit next to each other. Passing them in
	 * swapped order still compiles, so the order must be kept by hand.
	 */
	public void establecerAvisoCaducidadExpediente(TpoPK idExpediente, TpoDate fechaAviso, TpoDate fechaCaducidad,
													TpoPK idAviso, String texto) throws TrException;

	/**
	 * This overload takes a single fechaConsulta. A later overload takes a start and an end
	 * TpoDate instead, and a PCT variant adds three extra where clauses. All three pass
	 * tipoBusquedaFecha as a String just before the clause arguments.
	 */
	public TrExpedienteCaducado[] obtenerExpedientesCaducados(TpoPK idSistema, TpoDate fechaConsulta, String tipoBusquedaFecha,
															   ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	public TrCaducidad[] obtenerCaducidadesDefProcedimiento(TpoPK idFase, ClausulaWhere clausulaWhere,
															 ClausulaOrderBy clausulaOrderBy) throws TrException;

	@Override
	public TrFaseActualExpediente[] obtenerFaseActualExpediente(TpoPK idExpediente,
																 ClausulaWhere clausulaWhere,
																 ClausulaOrderBy clausulaOrderBy) throws TrException;

	@Deprecated
	public TrTransicion[] obtenerTransicionesPermitidas(TpoPK idExpediente, TpoPK idFase, TpoPK idFaseActual, TpoDate fecha,
														 ClausulaWhere clausulaWhere,
														 ClausulaOrderBy clausulaOrderBy) throws TrException;

	/**
	 * Deprecated in favour of the later overload of obtenerEventosPosibles, which starts with
	 * idFaseActual, then idFase, then the date, and takes prioridad and omision before the
	 * clauses. The old call has five arguments and the new one seven, so the compiler keeps them
	 * apart.
	 */
	@Deprecated
	public TrTransicion[] obtenerEventosPosibles(TpoPK idExpediente, TpoPK idFaseActual,
												  TpoDate fecha, ClausulaWhere clausulaWhere,
												  ClausulaOrderBy clausulaOrderBy) throws TrException;

	public TrTransicionDefProcedimiento[] obtenerTransicionesDefProcedimiento(TpoPK idExpediente,
																			   ClausulaWhere clausulaWhere,
																			   ClausulaOrderBy clausulaOrderBy)
			throws TrException;

	@Deprecated
	public TrMensajeCondicionAccion[] tramitarExpediente(TpoPK idTransicion, TpoPK idExpediente, TpoPK idFase, TpoPK idFaseActual,
														  TpoDate fecha, String usuario, String comentarios)
			throws TrException;

	/**
	 * reservarExpediente and eliminarReservaExpediente take the same two TpoPK keys in the same
	 * order: idExpediente, then idUsuario.
	 */
	public void reservarExpediente(TpoPK idExpediente, TpoPK idUsuario) throws TrException;

	public void eliminarReservaExpediente(TpoPK idExpediente, TpoPK idUsuario) throws TrException;

	/**
	 * Two array parameters, TrEnviarA[] and TrFaseActualExpediente[], are passed together with two
	 * free-text Strings. The signature does not say whether empty or null arrays are accepted, so
	 * callers should pass arrays the implementation is known to handle.
	 */
	public void enviarExpedienteA(TpoPK idExpediente, TrEnviarA[] enviarA, String observaciones, String causaDevolucion, TrFaseActualExpediente[] fasesActuales) throws TrException;

	@Override
	public TrEvolucionExpediente[] obtenerEvolucionExpediente(TpoPK idExpediente, ClausulaWhere clausulaWhere,
																ClausulaOrderBy clausulaOrderBy) throws TrException;

	/**
	 * deshacerTramitacion takes only the expediente key and, like tramitarExpediente, returns an
	 * array of TrMensajeCondicionAccion rather than void.
	 */
	public TrMensajeCondicionAccion[] deshacerTramitacion(TpoPK idExpediente)
			throws TrException;

	public void modificarDatosFaseActual(TrFaseActualExpediente fase) throws TrException;

	/**
	 * obtenerExpedientesEnFase, obtenerExpedientesPendientes and obtenerExpedientesReservados take
	 * no clause arguments. Callers cannot pass any filter or ordering and get back whatever array
	 * the implementation builds from the keys alone.
	 */
	@Override
	public TrExpediente[] obtenerExpedientesEnFase(TpoPK idFaseActual, TpoPK idTipoEvolucion) throws TrException;

	public TrExpediente[] obtenerExpedientesPendientes(TpoPK idFaseActual) throws TrException;

	public TrExpediente[] obtenerExpedientesReservados(TpoPK idFaseActual) throws TrException;

	public TrCondicionTransicion[] obtenerCondicionesTransicion(TpoPK idExpediente, TpoPK idTransicion,
																 ClausulaWhere clausulaWhere,
																 ClausulaOrderBy clausulaOrderBy) throws TrException;

	public TrAccionTransicion[] obtenerAccionesTransicion(TpoPK idExpediente, TpoPK idTransicion,
														   ClausulaWhere clausulaWhere,
														   ClausulaOrderBy clausulaOrderBy) throws TrException;

	/**
	 * tipo is a TpoBoolean wrapper here, as in evaluarCondicionesDocumento and
	 * evaluarCondicionesOtrasTareas, while the PCT transition and task lookups further down use a
	 * primitive boolean tipo. Callers must build the wrapper for these three methods.
	 */
	public TrMensajeCondicionAccion[] evaluarCondicionesTransicion(TpoPK idAccionCondicion, TpoPK idTransicion,
																	TpoPK idFase, String nombre, TpoBoolean tipo,
																	TpoDate fecha) throws TrException;

	public TrTipoActo[] obtenerTiposActoAdmDefProcedimiento(TpoPK idExpediente, ClausulaWhere clausulaWhere,
															 ClausulaOrderBy clausulaOrderBy) throws TrException;
	
	/**
	 * This method returns a single TpoDate rather than an array, looked up from an expediente key
	 * and an act-type key.
	 */
	public TpoDate obtenerFechaActoAdmExpediente(TpoPK idExpediente, TpoPK idTipoActo) throws TrException;

    @Deprecated
	public TrDocumentoPermitido[] obtenerDocumentosPermitidos(TpoPK idExpediente, TpoPK idFase, TpoPK idFaseActual, TpoDate fecha,
															   ClausulaWhere clausulaWhere,
															   ClausulaOrderBy clausulaOrderBy) throws TrException;

	@Deprecated
	public TrMensajeCondicionAccion[] generarDocumento(TpoPK idExpediente, TpoPK idTipoDocumento, TpoPK idEstado, TpoDate fecha, String ejecutable, TrValorParametro[] valores, TpoPK idTipoFirma) throws TrException;

	/**
	 * incorporarDocumentoNoDefinido has exactly the same parameter list but returns void.
	 * Switching a call between the two methods decides whether TrMensajeCondicionAccion results
	 * come back at all.
	 */
	@Override
	public TrMensajeCondicionAccion[] incorporarDocumento(TpoPK idExpediente, TpoPK idTipoDocumento, TpoPK idEstado, TpoDate fecha, String nombreDocumento, String rutaDocumento, TpoDate fechaMaxima, String ejecutable, TpoPK idEstadoFinal) throws TrException;

	public TrTipoDocumento[] obtenerTiposDocumento(TpoPK idSistema, ClausulaWhere clausulaWhere,
													ClausulaOrderBy clausulaOrderBy) throws TrException;

	@Override
	public void incorporarDocumentoNoDefinido(TpoPK idExpediente, TpoPK idTipoDocumento, TpoPK idEstado, TpoDate fecha, String nombreDocumento, String rutaDocumento, TpoDate fechaMaxima, String ejecutable, TpoPK idEstadoFinal) throws TrException;

	/**
	 * Deprecated. Two replacements of obtenerDocumentosExpediente exist further down. One takes a
	 * key and an omision boolean before the clauses. The other takes a key, a seleccion boolean,
	 * the clauses and a trailing ClausulaExclusion.
	 */
	@Deprecated
	public TrDocumentoExpediente[] obtenerDocumentosExpediente(TpoPK idExpediente, ClausulaWhere clausulaWhere,
																ClausulaOrderBy clausulaOrderBy) throws TrException;
	
	public void modificarDatosDocumento(TrDocumentoExpediente datos) throws TrException;

	public void modificarEstadoDocumento(TpoPK idTipoDocumento, String numReg, TpoDate fechaReg) throws TrException;

	public void eliminarDocumento(TpoPK idDocumento) throws TrException;

	/**
	 * obtenerCondicionesDocumento and obtenerAccionesDocumento take idDocumento and idPlantilla
	 * before the clauses. Their PCT counterparts near the end have identical parameter lists.
	 */
	public TrCondicionDocumento[] obtenerCondicionesDocumento(TpoPK idDocumento, TpoPK idPlantilla,
															   ClausulaWhere clausulaWhere,
															   ClausulaOrderBy clausulaOrderBy) throws TrException;

	public TrAccionDocumento[] obtenerAccionesDocumento(TpoPK idDocumento, TpoPK idPlantilla,
														 ClausulaWhere clausulaWhere,
														 ClausulaOrderBy clausulaOrderBy) throws TrException;

	public TrMensajeCondicionAccion[] evaluarCondicionesDocumento(TpoPK idAccionCondicion, TpoPK idDocumento,
																   TpoPK idTipoDocumento, String nombreDocumento, TpoBoolean tipo, TpoDate fechaReg) throws TrException;

	public TrTipoParrafo[] obtenerTiposParrafo(ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	public TrParrafo[] obtenerParrafosDocumento(TpoPK idTipoParrafo, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	/**
	 * incorporarParrafosDocumento receives the paragraphs as an array of TrParrafo objects; the
	 * single-paragraph delete and modify methods that follow take one key or one object.
	 */
	public void incorporarParrafosDocumento(TpoPK idDocumento, TrParrafo[] parrafos) throws TrException;

	public void eliminarParrafoDocumento(TpoPK idParrafo) throws TrException;

	public void modificarParrafoDocumento(TrParrafo datos) throws TrException;

	/**
	 * obtenerDatosRegistroDocumento returns one TrRegistroDocumento, and
	 * modificarDatosRegistroDocumento takes the same type together with the document key. A value
	 * read from one can be passed straight to the other.
	 */
	public TrRegistroDocumento obtenerDatosRegistroDocumento(TpoPK idDocumento) throws TrException;

	public void modificarDatosRegistroDocumento(TpoPK idDocumento, TrRegistroDocumento datos) throws TrException;

	/**
	 * orden is a primitive long, so it can never be null; the same holds for
	 * modificarOrdenParrafoDocumento further down.
	 */
	public void incluirDocumento(TpoPK idDocumento, TpoPK idExpediente, long orden) throws TrException;

	/**
	 * usuario, cargoFirmante, lugar, documentoFirma and firmaTotal are all Strings; only
	 * idIdentificador sits among them with another type. Swapping any two of the Strings compiles,
	 * so argument order matters.
	 */
	public void firmarDocumento(TpoPK idDocumento, TpoDate fecha, String usuario, TpoPK idIdentificador, String cargoFirmante, String lugar, String documentoFirma, String firmaTotal) throws TrException;

	public void anularFirmaDocumento(TpoPK idDocumento, String usuario, TpoPK idFirma, String motivo) throws TrException;

	public TrFirmante[] obtenerFirmantesDefinidos(ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	/**
	 * Only the firmante key and a TpoDate are passed here, with no clause arguments, so filtering
	 * and ordering are not left to the caller.
	 */
	public TrFirmanteTipoDocumento[] obtenerFirmantesTipoDocumento(TpoPK idFirmante, TpoDate fechaActual) throws TrException;

	public TrTextoDisposicion[] obtenerDisposicionesFirmante(TpoPK idEstado, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	/**
	 * delegarSustituirFirmante takes a start and an end date plus idFase.
	 * revocarDelegacionSustitucionFirmante instead takes a single fechaActual and no idFase. Both
	 * keep the same leading String, TpoPK and String and pass the substitution type as a String.
	 */
	public void delegarSustituirFirmante(String usuario, TpoPK idFirmante, String usuarioDelegado, TpoPK idComponente, TpoPK idFase, TpoDate fechaInicio, TpoDate fechaFin, String tipoSustitucion, TpoPK idAdmDefProcedimiento) throws TrException;

	public void revocarDelegacionSustitucionFirmante(String usuario, TpoPK idFirmante, String usuarioDelegado, TpoPK idComponente, TpoDate fechaActual, String TipoSustitucion, TpoPK idAdmDefProcedimiento) throws TrException;

	public TrFirmaDocumentoExpediente[] obtenerFirmasDocumento(TpoPK idDocumento, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	public TrVariable[] obtenerVariablesSistema(TpoPK idSistema, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	public void actualizarDocumentosMultiples(TpoPK idTipoDocumento, String numReg) throws TrException;

	public void eliminarDocumentosMultiples(TpoPK idExpediente) throws TrException;

	/**
	 * obtenerValorVariable and sustituirVariablesParrafoDocumento both return a String for a given
	 * key and expediente, rather than a Tr object.
	 */
	public String obtenerValorVariable(TpoPK idVariable, TpoPK idExpediente) throws TrException;

	public String sustituirVariablesParrafoDocumento(TpoPK idParrafo, TpoPK idExpediente) throws TrException;

	/**
	 * The document comes back as a java.io.InputStream, which the caller ends up holding and is
	 * the one able to close, for example with try-with-resources. The name and path are passed as
	 * TpoString wrappers rather than plain Strings.
	 */
	public java.io.InputStream recuperarDocumentoExpediente(TpoPK idDocumento, TpoString nombre, TpoString ruta) throws TrException;

	/**
	 * In this overload the size is a primitive long named tamano. The later overload passes a
	 * length as a String named longitud, takes seven parameters and ends with a TpoPK. The
	 * argument count alone selects between them.
	 */
	@Override
	public void adjuntarFicheroDocumento(TpoPK idDocumento, java.io.InputStream fichero, String nombre, String ruta, long tamano) throws TrException;

	public void estableceParametrosDocumento(TpoPK idDocumento, TrValorParametro[] parametros) throws TrException;

	@Deprecated
	public String obtenerFechaFirmaDocumento(TpoPK idDocumento) throws TrException;

	/**
	 * Deprecated. The newer overload of obtenerBloquesPermitidos keeps nombreBloque first and
	 * idComponente third but adds idFase, a date, prioridad and omision, for nine parameters
	 * against five.
	 */
	@Deprecated
	public TrBloquePermitido[] obtenerBloquesPermitidos(String nombreBloque, TpoPK idComponenteHijo, TpoPK idComponente,
														 ClausulaWhere clausulaWhere,
														 ClausulaOrderBy clausulaOrderBy) throws TrException;

	public TrParametroBloque[] obtenerParametrosBloques(TpoPK idBloque, ClausulaWhere clausulaWhere,
														 ClausulaOrderBy clausulaOrderBy) throws TrException;

	public TrBloque[] obtenerBloquesDefinidos(TpoPK idSistema, ClausulaWhere clausulaWhere,
											   ClausulaOrderBy clausulaOrderBy) throws TrException;

	public TrMensaje[] obtenerMensajesUsuario(ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	public TrMensaje[] obtenerMensajesEnviados(ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	public void modificarEstadoMensaje(TpoPK idMensaje, String estado) throws TrException;

	/**
	 * Deprecated crearMensaje, whose last parameter, texto, is a TpoPK and not a String. The
	 * six-argument overload further down takes an expediente key, a date and a document key
	 * instead.
	 */
	@Deprecated
	public void crearMensaje(String remitente, String destinatario, String asunto, TpoPK texto) throws TrException;

	public void eliminarMensaje(TpoPK idMensaje) throws TrException;

	/**
	 * Here idSistema is passed as a String, while the lookups that filter by system take a TpoPK.
	 * Callers holding a TpoPK must convert it.
	 */
	public void establecerConfiguracionSistema(String valor, String idSistema, TpoPK idIdioma) throws TrException;

	public TrRelacionDefinida[] obtenerRelacionesDefinidas(TpoPK idRelacion, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	/**
	 * Ten-parameter explorarExpedientes with five Strings in a row: texto, rol, nombre, apellidos
	 * and observaciones. Two shorter overloads exist further down, told apart by parameter count,
	 * one of them ending with a ClausulaExclusion.
	 */
	public TrExplorador[] explorarExpedientes(TpoPK idSistema, TpoPK idUnidadGestora, TpoPK idUsuario, TpoDate fechaInicio, TpoDate fechaFin, String texto, String rol, String nombre, String apellidos, String observaciones) throws TrException;

	public TrTipoIdentificador[] obtenerTiposIdentificador(ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	public TrTipoOrganizacion[] obtenerTiposOrganizacion(ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	public TrRazonInteres[] obtenerRazonesInteres(ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	@Override
	public TrInteresado[] obtenerInteresados(ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	@Override
	public TpoPK insertarInteresado(TrInteresado valores, TrDatosContacto contacto) throws TrException;

	@Override
	public void modificarInteresado(TrInteresado valores, TrDatosContacto contacto) throws TrException;

	/**
	 * The forzar flag is a primitive boolean, so callers must always choose a value.
	 * eliminarInteresadoExpediente below takes the same kind of flag.
	 */
	@Override
	public void eliminarInteresado(TpoPK idInteresado, boolean forzar) throws TrException;
	
	@Override
	public TrDatosContacto[] obtenerDatosContactoInteresado(TpoPK idInteresado, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	/**
	 * The insert takes full TrInteresado and TrDatosContacto objects, while
	 * modificarInteresadoExpediente takes the interesado key and a TrDatosContacto parameter named
	 * valoresInteresado, so the two calls cannot share one argument list.
	 */
	public void insertarInteresadoExpediente(TpoPK idExpediente, TpoPK idFase, TrInteresado valoresInteresado, TrDatosContacto datosContacto, String valor1) throws TrException;

	public void modificarInteresadoExpediente(TpoPK idExpediente, TpoPK idFase, TpoPK idInteresado, TrDatosContacto valoresInteresado, TpoPK idRelacionModalidad, String Valor3) throws TrException;

	public void eliminarInteresadoExpediente(TpoPK idExpediente, TpoPK idFase, TpoPK idInteresado, boolean forzar) throws TrException;

	public TrInteresadoExpediente[] obtenerInteresadosExpediente(TpoPK idExpediente, TpoPK idFase, TpoPK idInteresado, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	/**
	 * The final String parameter is named sinUso. It is still part of the signature, so every
	 * caller must pass a value for it.
	 */
	public void insertarInteresadoDocumento(TpoPK idExpediente, TpoPK idDocumento, TpoPK idInteresado, TpoPK idFase, TpoPK idRazon, String sinUso) throws TrException;

	public void modificarInteresadoDocumento(TpoPK idExpediente, TpoPK idDocumento, TpoPK idInteresado, TpoPK idFase, TpoPK idRazon, TpoPK idDatosContacto, String valor) throws TrException;

	public void eliminarInteresadoDocumento(TpoPK idExpediente, TpoPK idDocumento, TpoPK idInteresado, TpoPK idFase, TpoPK idRazon, boolean borrarContacto) throws TrException;
	
	/**
	 * Five TpoPK keys come before the clauses: expediente, documento, interesado, fase and razon.
	 * The insert, modify and delete methods above start with the same five keys in this order.
	 */
	public TrInteresadoDocumento[] obtenerInteresadosDocumento(TpoPK idExpediente, TpoPK idDocumento, TpoPK idInteresado, TpoPK idFase, TpoPK idRazon, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	public TrTipoContacto[] obtenerTiposContacto(ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	public TrRelacionInteresado[] obtenerRelacionesInteresado(TpoPK idInteresado, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	/**
	 * insertarRelacionInteresado and eliminarRelacionInteresado take the same three keys in the
	 * same order; modificarRelacionInteresado appends two more TpoPK keys after them.
	 */
	public void insertarRelacionInteresado(TpoPK idInteresado, TpoPK idDatosContacto, TpoPK idTipoRelacion) throws TrException;

	public void modificarRelacionInteresado(TpoPK idInteresado, TpoPK idDatosContacto, TpoPK idTipoRelacion, TpoPK idDatosContacto2, TpoPK idRepresentante) throws TrException;

	public void eliminarRelacionInteresado(TpoPK idInteresado, TpoPK idDatosContacto, TpoPK idTipoRelacion) throws TrException;

	public TrRelacionExpediente[] obtenerRelacionesExpediente(TpoPK idExpediente, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	/**
	 * insertarRelacionExpediente returns a TpoPK, unlike most inserts here, which return void. The
	 * removal method that follows is plural and takes a relation-type key rather than a relation
	 * object.
	 */
	public TpoPK insertarRelacionExpediente(TpoPK idExpediente, TrRelacionExpediente relacion) throws TrException;

	public void modificarRelacionExpediente(TpoPK idExpediente, TrRelacionExpediente nuevos) throws TrException;

	public void eliminarRelacionesExpediente(TpoPK idExpediente, TpoPK idTipoRelacion) throws TrException;

	/**
	 * The lookup and eliminarNotificacionInteresado share the same five-key prefix in the same
	 * order. The insert and modify calls take a whole TrNotificacionInteresado object instead.
	 */
	public TrNotificacionInteresado[] obtenerNotificacionesInteresado(TpoPK idExpediente, TpoPK idFase, TpoPK idInteresado, TpoPK idDocumento, TpoPK idRegistroDocumento, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	public void insertarNotificacionInteresado(TrNotificacionInteresado notificacion) throws TrException;

	public void modificarNotificacionInteresado(TrNotificacionInteresado notificacion) throws TrException;

	public void eliminarNotificacionInteresado(TpoPK idExpediente, TpoPK idFase, TpoPK idInteresado, TpoPK idDocumento, TpoPK idRegistroDocumento) throws TrException;

	public TrUsuarioAsignado[] obtenerUsuariosAsignadosExpediente(TpoPK idExpediente, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	public void insertarUsuarioAsignadoExpediente(TpoPK idExpediente, TrUsuarioAsignado datos_usuario) throws TrException;

	public void modificarUsuarioAsignadoExpediente(TpoPK idExpediente, TrUsuarioAsignado datos_usuario) throws TrException;

	/**
	 * Unlike the insert and modify calls above, which take a TrUsuarioAsignado object, removal
	 * identifies the user by a plain String.
	 */
	public void eliminarUsuarioAsignadosExpediente(TpoPK idExpediente, String usuario) throws TrException;
	
	public TrVariableDocExp[] obtenerVariablesDocumentoExp(TpoPK idDocumento, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	/**
	 * The variables go in as an array of TrVariableDocExp, the same type that
	 * obtenerVariablesDocumentoExp returns, followed by the primitive boolean seguir.
	 */
	public void actualizarVariablesDocumentoExp(TpoPK idDocumento, TrVariableDocExp[] variables, boolean seguir) throws TrException;

	/**
	 * Besides the three keys and the date, this lookup takes two Strings, TipoAdmDef and
	 * TipoVisibilidad, plus the primitive boolean modificable before the clauses.
	 */
	public TrTareaPermitida[] obtenerTareasPermitidas(TpoPK idExpediente, TpoPK idFase, TpoPK idFaseActual, TpoDate fecha, String TipoAdmDef, String TipoVisibilidad, boolean modificable, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	public TrTareaExpediente[] obtenerTareasExpediente(TpoPK idExpediente, boolean omision, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	/**
	 * Starting a task returns TrMensajeCondicionAccion[], while the finish, discard, delete,
	 * modify and resume methods below return void. Note that idExpediente comes last here, after
	 * two TpoDate values and the tipo String.
	 */
	public TrMensajeCondicionAccion[] iniciarTareaExpediente(TpoPK idTarea, TpoPK idFase, TpoPK idFaseActual, String nombre, TpoDate fecha, TpoDate fecha2, String tipo, TpoPK idExpediente) throws TrException;
	
	public void finalizarTareaExpediente(TpoPK idTarea, String nombre, TpoDate fecha) throws TrException;
	
	public void descartarTareaExpediente(TpoPK idTarea, String nombre, TpoDate fecha) throws TrException;
	
	public void eliminarTareaExpediente(TpoPK idTarea, String nombre) throws TrException;

	public void modificarTareaExpediente(TpoPK idTarea, String nombre, TpoDate fecha, TpoDate fecha2, String tipo) throws TrException;

	public void reanudarTareaExpediente(TpoPK idTarea, String nombre) throws TrException;
	
	public void modificarEstadoOtrasTareas(TpoPK idEstadoTarea, String aviso, TpoDate fecha) throws TrException;
	
	/**
	 * There are two overloads of modificarDatosExpediente. This one has six parameters with nombre
	 * second. The one further down has seven, with tipo second and nombre moved to the end. Both
	 * slots are Strings, so a call moved between them compiles with the values in the wrong roles
	 * unless reordered.
	 */
	public void modificarDatosExpediente(TpoPK idExpediente, String nombre, String tipo, String valores3, TpoPK idOrganismo, TpoPK idDepartamento) throws TrException;

	public TrCondicionAccionAviso[] obtenerCondicionesAccionesAvisos(TpoPK idExpediente, TpoPK idUsuario, String asunto, String origen, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	public TrMensajeCondicionAccion[] evaluarCondicionesOtrasTareas(TpoPK idAccionCondicion, TpoPK idExpediente, TpoPK idFase, String nombre, TpoBoolean tipo, TpoDate fecha) throws TrException;
	
	/**
	 * obtenerOtrosDatos and actualizarOtrosDatos pair up on the same expediente key and nombre
	 * String; the data itself travels as a String.
	 */
	public String obtenerOtrosDatos(TpoPK idExpediente, String nombre) throws TrException;

	public void actualizarOtrosDatos(TpoPK idExpediente, String nombre, String datos) throws TrException;

	public void archivarExpediente(TpoPK idExpediente, TpoDate fecha) throws TrException;
	
	public void anularArchivoExpediente(TpoPK idExpediente) throws TrException;
	
	/**
	 * versionarDocumentoExpediente takes an expediente key and a date, and returns a TpoPK rather
	 * than void.
	 */
	public TpoPK versionarDocumentoExpediente(TpoPK idExpediente, TpoDate fecha) throws TrException;

	/**
	 * The where parameter is spelled clausuulaWhere here and in several later declarations.
	 * Parameter names do not affect callers or implementing classes.
	 */
	@Override
	public TrSistema[] obtenerSistemas(TpoPK idSistema, ClausulaWhere clausuulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	public TrTipoOrganismo[] obtenerTiposOrganismo(TpoPK idTipoOrganismo, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	@Override
	public TrDefProcedimiento[] obtenerDefProcedimientosDefinidos(TpoPK idDefProcedimiento, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	public TrComponente[] obtenerComponentes(TpoPK idComponente, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;
	
	public TrDatoComponente[] obtenerDatosComponente(TpoPK idComponente, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;
	
	@Override
	public TrDocumentoPermitido[] obtenerDocumentosPermitidos(TpoPK idDocumentoPermitido, TpoPK idExpediente, TpoPK idPlantillaDocumento, TpoDate fecha, String TipoAdmDef, boolean omision, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	public TrDocumentoExpediente[] obtenerDocumentosExpediente(TpoPK idDocumentoExpediente, boolean omision, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	@Override
	public TrMensajeCondicionAccion[] generarDocumento(TpoPK idTipoDocumento, TpoPK idDocumento, TpoPK idEstado, TpoDate fecha, TpoDate fecha2, String ejecutable, TrValorParametro[] valores, TpoPK idTipoFirma) throws TrException;
	
	/**
	 * With a String usuario first, this overload returns TrPerfilUsuario[]. The two-argument
	 * obtenerPerfilesUsuario further down returns TrUsuarioPerfilUsuario[], so the element type
	 * depends on which overload is called.
	 */
	@Override
	public TrPerfilUsuario[] obtenerPerfilesUsuario(String usuario, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	/**
	 * The parameter named Año contains a non-ASCII letter. Java accepts it, but the compiler must
	 * read the file with its actual encoding, or this declaration fails to build. The signature
	 * itself arrives as a byte[].
	 */
	public void incluirFirmaDigital(TpoPK idFirmaDigital, TpoPK idDocumento, String nombre, TpoPK idEstadoFinal, String valorFirma, TpoDate fecha, String Año, byte[] firma) throws TrException;

	public void eliminarFirmaDigital(TpoPK idFirmaDigital, String motivo, TpoPK idFirma, String nombre) throws TrException;

	@Override
	public TrExpediente obtenerDatosExpediente(TpoPK idExpediente) throws TrException;

	@Override
	public TrOrganismo[] obtenerOrganismos(TpoPK idOrganismo, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	@Override
	public TrEmpleado[] obtenerEmpleados(String usuario, TpoPK idEmpleado, String nombre, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	@Override
	public TrPuestoTrabajo[] obtenerPuestosTrabajo(String usuario, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;
	
	public TrPais[] obtenerPaises(String usuario, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;
	
	/**
	 * Like the other reference-data lookups here, obtenerMunicipios takes the user String first.
	 * It also takes a comunidadAutonoma String before the clauses, which none of its siblings do.
	 */
	public TrMunicipio[] obtenerMunicipios(String usuario, String comunidadAutonoma, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	public TrProvincia[] obtenerProvincias(String usuario, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	public TrPtoTrabOrganismo[] obtenerPuestosTrabajoOrganismo(String usuario, TpoPK idPuestoTrabajo, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;
	
	public TrTipoVia[] obtenerTiposVia(String usuario, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	@Override
	public TrUsuario[] obtenerUsuarios(String usuario, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	/**
	 * Two PCT variants of obtenerFasesFinTransicion exist later: a deprecated one with the same
	 * shape, and a newer one taking idUsuario plus two where and two order clauses.
	 */
	public TrFase[] obtenerFasesFinTransicion(TpoPK idTransicion, TpoPK idFase, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	public void adjuntarFicheroDocumento(TpoPK idFichero, java.io.InputStream contenido, String longitud, String nombreDocumento, String nombrePlantilla, String i, TpoPK idFirma) throws TrException;
	
	/**
	 * This is the eight-argument crearExpediente: after the two keys and the date come
	 * observaciones, nombre and asunto as Strings, then the organismo and departamento keys.
	 */
	@Override
	public TpoPK crearExpediente(TpoPK idTipoExpediente, TpoPK idAdmDefProcedimiento, TpoDate fecha, String observaciones, String nombre, String asunto, TpoPK idOrganismo, TpoPK idDepartamento) throws TrException;

	@Override
	public TrMensajeCondicionAccion[] tramitarExpediente(TpoPK idTransicion, TpoPK idExpediente, TpoPK idFase, TpoPK idFaseActual, TpoDate fecha, TpoDate fecha2, String usuario, String comentario, boolean omision) throws TrException;

	/**
	 * This newer obtenerBloquesPermitidos adds idFase, a date, prioridad and the primitive omision
	 * before the clauses, compared with the deprecated five-parameter form.
	 */
	public TrBloquePermitido[] obtenerBloquesPermitidos(String nombreBloque, TpoPK idBloque, TpoPK idComponente, TpoPK idFase, TpoDate fecha, String prioridad, boolean omision, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	@Override
	public TrTransicion[] obtenerTransicionesPermitidas(TpoPK idFaseActual, TpoPK idFase, TpoPK idFaseInicial, TpoDate fecha, String prioridad, boolean omision, ClausulaWhere clausuulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	public TrTransicion[] obtenerEventosPosibles(TpoPK idFaseActual, TpoPK idFase, TpoDate fecha, String prioridad, boolean omision, ClausulaWhere clausuulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	/**
	 * The error code is a primitive long, and the result is the message as a String.
	 */
	public String obtenerMensajeError(long l) throws TrException;

	public void actualizaEntregas(TpoPK idEntrega) throws TrException;
	
	/**
	 * This enviaDocumentoExpediente takes fourteen parameters, including two booleans, a String[]
	 * and a java.math.BigDecimal among many Strings. The array overload further down takes TpoPK[]
	 * first and appends a TrAccionDocumentoPortafirmas[] at the end.
	 */
	public void enviaDocumentoExpediente(TpoPK idLogDocPortafirmas, String asunto, String descripcion, boolean cargarFicheros, boolean cargarURLs, String[] ficheros, TpoDate fecha, TpoDate fecha2, String firmantes, String firmantes2, String criterios, String intervinientes, java.math.BigDecimal sustJust, String textoxxx) throws TrException;
	
	/**
	 * tipo and tipoAviso are adjacent ints, and usuarios, valores1 and valores2 are three String
	 * arrays. Swapping either pair still compiles.
	 */
	public void crearAviso(String origen, String usuario, String asunto, int tipo, int tipoAviso, String[] usuarios, String[] valores1, String[] valores2) throws TrException;

	public void crearMensajeAviso(String origen, String usuario, String asunto, int tipo, int tipoAviso, String tipoMensaje, TpoPK idTipoMensaje) throws TrException;

	/**
	 * The interesados argument has the same element type that obtenerInteresadosDocumento returns,
	 * so that lookup's result can be passed here without conversion.
	 */
	public void notificaDocumentosInteresados(TrInteresadoDocumento[] interesados, String tipo, String valores3) throws TrException;
	
	/**
	 * There are two overloads of revisaNotificacionesPendientes: one without arguments, and one
	 * taking expediente, fase and interesado keys in the same order the notification methods above
	 * use.
	 */
	public void revisaNotificacionesPendientes() throws TrException;
	
	public void revisaNotificacionesPendientes(TpoPK idExpediente, TpoPK idFase, TpoPK idInteresado) throws TrException;

	/**
	 * obtenerEstadosPortafirmas and obtenerTiposDocumentoPortafirmas return plain String arrays
	 * rather than Tr objects.
	 */
	public String[] obtenerEstadosPortafirmas() throws TrException;

	public String[] obtenerTiposDocumentoPortafirmas() throws TrException;

	public void modificarDatosExpediente(TpoPK idExpediente, String tipo, String valores1, String valores2, TpoPK idOrganismo, TpoPK idDepartamento, String nombre) throws TrException;

	/**
	 * This is the nine-argument crearExpediente. Compared with the eight-argument form, the sixth
	 * String is tipo and asunto becomes the ninth argument.
	 */
	public TpoPK crearExpediente(TpoPK idTipoExpediente, TpoPK idAdmDefProcedimiento, TpoDate fecha, String observaciones, String nombre, String tipo, TpoPK idOrganismo, TpoPK idDepartamento, String asunto) throws TrException;

	/**
	 * obtenerExpedientes has two overloads, with three or four parameters. The longer one adds a
	 * ClausulaExclusion after the where and order clauses.
	 */
	public TrExpediente[] obtenerExpedientes(TpoPK idExpediente, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	public void enviaDocumentoExpediente(TpoPK[] idLogDocPortafirmas, String asunto, String descripcion, boolean cargarFicheros, boolean cargarURLs, String[] ficheros, TpoDate fecha, TpoDate fecha2, String firmantes, String firmantes2, String criterios, String intervinientes, java.math.BigDecimal sustJust, String textoxxx, TrAccionDocumentoPortafirmas[] logDocPortafirmas) throws TrException;

	/**
	 * establecerConexionFija and setConexionFija take the same boolean, and
	 * obtenerEstadoConexionFija and isConexionFija return one. None of the four declares
	 * TrException.
	 */
	public void establecerConexionFija(boolean fijar);
	
	public void setConexionFija(boolean fijar);
	
	public boolean obtenerEstadoConexionFija();
	
	public boolean isConexionFija();
	
	/**
	 * Paragraph reordering comes in two forms: swapping two paragraphs by their keys, or placing
	 * one paragraph at a primitive long position.
	 */
	public void intercambiarOrdenParrafosDocumento(TpoPK idDocOrigen, TpoPK idDocDestino) throws TrException;
	
	public void modificarOrdenParrafoDocumento(TpoPK idParrafo, long orden) throws TrException;

	/**
	 * Unlike commit and rollback, this boolean-returning call also declares TrException, so both
	 * the value and the exception need handling.
	 */
	public boolean establecerConfiguracionGeneracionPdf(TpoPK configpdf) throws TrException;
	
	/**
	 * The PDF comes back as a single byte[], so the whole document is held in memory. The overload
	 * below adds a fifth boolean, cargarUrl.
	 */
	public byte[] generarDocumentoPDF(TpoPK[] idDocumento, boolean generarCodigoBarras, boolean forzar, String extension) throws TrException;

	public byte[] generarDocumentoPDF(TpoPK[] idDocumento, boolean generarCodigoBarras, boolean forzar, String extension, boolean cargarUrl) throws TrException;

	/**
	 * The TpoPK[] parameter is named idParrafo even though it holds several keys, and the
	 * primitive forzar flag follows it.
	 */
	public void sustituirVariablesDocumento(TpoPK[] idParrafo, boolean forzar) throws TrException;

	public void crearMensaje(String origen, String usuario, String valorAsunto, TpoPK idExpediente, TpoDate fecha, TpoPK idDocumento) throws TrException;

	public TrSistema obtenerSistemaEstablecido() throws TrException;
	
	public TrConstante[] obtenerConstantes(TpoPK idSistema, String valor, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;
	
	public TrConstanteGn[] obtenerConstantesGenerales(String Valor, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	/**
	 * The documents to combine are passed as a TrDocMultiple[] after a TrValorParametro[]. The
	 * return type, TrMensajeCondicionAccion[], is the same as generarDocumento's.
	 */
	public TrMensajeCondicionAccion[] generarDocumentoMultiple(TpoPK idDocumentoMultiple, TpoPK idDocumento, TpoPK idEstadoFinal, TpoDate fecha, TpoDate fecha2, String valor, TrValorParametro[] parametros, TrDocMultiple[] documentos) throws TrException;

	/**
	 * This four-parameter explorarExpedientes starts with a TpoPK and a String, as the
	 * five-parameter form below does. The five-parameter form adds a ClausulaExclusion, and the
	 * argument count alone picks between them.
	 */
	public TrExplorador[] explorarExpedientes(TpoPK idBusquedaTexto, String textoBusqueda, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;
	
	public TrPerfilUsuario[] obtenerPerfiles(TpoPK idPerfil, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	public TrUsuarioPerfilUsuario[] obtenerPerfilesUsuario(ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	public TrExpedienteCaducado[] obtenerExpedientesCaducados(TpoPK idSistema, TpoDate fechaInicioConsulta, TpoDate fechaFinConsulta, String tipoBusquedaFecha, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	public boolean fechaFirmaTipoDocumento(TpoPK idTipoDocumento) throws TrException;
	
	public boolean existeUsuarioPortafirmas(String usuario) throws TrException;
	
	/**
	 * The boolean parameter is named b. The method returns a TrPeticionEliminada[] rather than
	 * void.
	 */
	public TrPeticionEliminada[] eliminarPeticionPortafirmas(TpoPK idPeticion, boolean b) throws TrException;
	
	public TrFaseExpediente[] obtenerFasesExpediente(TpoPK idExpediente, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;
	
	/**
	 * The added ClausulaExclusion is what separates this obtenerDocumentosExpediente from the
	 * four-argument forms. Passing null for it still selects this overload, since the argument
	 * count is five.
	 */
	public TrDocumentoExpediente[] obtenerDocumentosExpediente(TpoPK idExpediente, boolean seleccion, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy, ClausulaExclusion clausulaExclusion) throws TrException;

	public TrExplorador[] explorarExpedientes(TpoPK idSistema, String texto, ClausulaWhere clausuulaWhere, ClausulaOrderBy clausulaOrderBy, ClausulaExclusion clausulaExclusion) throws TrException;
	
	public TrExpediente[] obtenerExpedientes(TpoPK idExpediente, ClausulaWhere clausuulaWhere, ClausulaOrderBy clausulaOrderBy, ClausulaExclusion clausulaExclusion) throws TrException;
	
	public void modificarDatosDocumentoExterno(TpoPK idDocumento, String nombreDocumento, String rutaDocumento, TpoPK idEstado) throws TrException;
	
	public TrIndicacionFicha[] obtenerIndicacionesFichaProcedimiento(TpoPK idDefProcedimiento, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;
	
	public TrParrafoTipoDocumento[] obtenerParrafosTipoDocumento(TpoPK idParrafo, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;
	
	public TrDefProcedimiento[] obtenerProcedimientosUsuario(String nombre, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;
	
	public void modificarPropietarioExpediente(TpoPK idExpediente, String texto) throws TrException;

	/**
	 * The result is a raw Map, so the compiler checks neither key nor value types. Callers must
	 * cast what they read, and a wrong cast fails only when the program runs.
	 */
	public Map obtenerValoresVariablesDocumento(TpoPK idDocumento, boolean seleccion) throws TrException;

	public TrDefProcedimiento[] obtenerDefProcedimientosDefinidosSimplePCT(TpoPK idDefProcedimiento, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	/**
	 * explorarExpedientesPCT returns a List rather than the TrExplorador[] of its deprecated
	 * overloads further down. Its clause arguments come as three where-and-order pairs separated
	 * by the primitive boolean isUsuarioRAE, and it ends with a TpoPK idUsuario.
	 */
	public List<TrExplorador> explorarExpedientesPCT(
			TpoPK tpoPK, 
			String texto, 
			ClausulaWhere expedientes, 
			ClausulaOrderBy orderBy, 
			ClausulaExclusion exclu, 
			boolean isUsuarioRAE,
			ClausulaWhere asunto,
			ClausulaOrderBy filtroPorAsunto,
			ClausulaWhere siglo,
			ClausulaOrderBy filtroPorSiglo, TpoPK idUsuario) throws TrException;

	/**
	 * Here both where clauses come first and both order clauses second. In
	 * obtenerTiposDocumentoPCT below they alternate where, order, where, order, so arguments
	 * cannot be copied between the two calls without reordering.
	 */
	public TrDefProcedimiento[] obtenerDefProcedimientosDefinidosPCT(
			TpoPK idSistema, 
			ClausulaWhere definiciones,
			ClausulaWhere organismos,
			ClausulaOrderBy orderDefinicion,
			ClausulaOrderBy orderOrganismos) throws TrException;

	public TrTipoDocumento[] obtenerTiposDocumentoPCT(TpoPK idSistema,
			ClausulaWhere documentos, 
			ClausulaOrderBy order, 
			ClausulaWhere documentosEstados,
			ClausulaOrderBy orderEstados) throws TrException;
	
	/**
	 * obtenerDatosFasePCT follows the grouped layout: two where clauses, then two order clauses.
	 */
	public TrFase[] obtenerDatosFasePCT(TpoPK idFase, 
			ClausulaWhere fases, 
			ClausulaWhere organismosFases, 
			ClausulaOrderBy order,
			ClausulaOrderBy orderOrganismos) throws TrException;

	/**
	 * These two lookups turn String identifiers into TpoPK keys. The second needs a version
	 * identifier as well.
	 */
	public TpoPK obtenerReferenciaSistemaPCT(String identificador) throws TrException;

	public TpoPK obtenerReferenciaProcedimientoPCT(String identificador,String identificadorVersion) throws TrException;

	/**
	 * The first check takes TpoPK keys plus a where clause. The two checks that follow take String
	 * references instead, and the fase check also takes a user String.
	 */
	public boolean comprobarExpedientePasadoFasePCT(TpoPK idExpediente, TpoPK idFase, ClausulaWhere faseExpediente) throws TrException;

	public boolean comprobarExpedienteEnMetafasePCT(String referenciaExpediente, String referenciaMetaFase) throws TrException;

	public boolean comprobarExpedienteEnFasePCT(String referenciaExpediente, String referenciaFase, String usuarioFase) throws TrException;

	public boolean existeUsuarioPCT(String usuario, ClausulaWhere clausulaWhere) throws TrException;

	
	/**
	 * obtenerTransicionesPermitidasPCT, obtenerEventosPosiblesPCT and obtenerTareasPermitidasPCT
	 * all take a nombre String and a primitive boolean tipo right before the clauses.
	 */
	public TrTransicion[] obtenerTransicionesPermitidasPCT(TpoPK idExpediente, TpoPK idFase, TpoPK idaFaseActual, TpoDate fecha,
			String nombre, boolean tipo, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	public TrTransicion[] obtenerEventosPosiblesPCT(TpoPK idExpediente, TpoPK idFaseActual,
			TpoDate fecha, String nombre, boolean tipo, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy)
			throws TrException;

	public TrTareaPermitida[] obtenerTareasPermitidasPCT(TpoPK idExpediente, TpoPK idFase, TpoPK idaFaseActual, TpoDate fecha,
			String nombre, boolean tipo, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy)
			throws TrException;

	/**
	 * This is one of the few results with generic types: a Map from String to Integer, so reading
	 * a value needs no cast, only unboxing.
	 */
	public Map<String, Integer> contarCondicionesAccionesAvisosPCT(TpoPK idPcto, TpoPK idExpediente, String fase, String nombre, 
			ClausulaWhere clausulaWhere) throws TrException;

	/**
	 * This returns one TrExpediente, not an array. Its order parameter is named aminusculas,
	 * whereas in obtenerEvolucionExpedientePCT a boolean carries that name.
	 */
	public TrExpediente obtenerDatosExpedientePCT(TpoPK idPcto, ClausulaWhere clausulaWhere,
			ClausulaOrderBy aminusculas, ClausulaExclusion exclusion) throws TrException;

	/**
	 * Four where clauses come first, then four order clauses, then the primitive boolean. All
	 * eight clause slots share two types, so a misplaced clause still compiles.
	 */
	public TrEvolucionExpediente[] obtenerEvolucionExpedientePCT(TpoPK idExpediente,
			ClausulaWhere expExpediente,
			ClausulaWhere relDefProcDefProcUsuarios,
			ClausulaWhere relDefProcDefProcOrganismos,
			ClausulaWhere organismos,
			ClausulaOrderBy modifFechaDescExpExpediente,
			ClausulaOrderBy expOrgOrderFase,
			ClausulaOrderBy expOrgFechaDesdeDesc,
			ClausulaOrderBy expOrgFechaHastaDesc,
			boolean aminusculas)
			throws TrException;

	
	/**
	 * This obtenerDocumentosExpedientePCT passes three where clauses, three order clauses and a
	 * ClausulaExclusion after the primitive foliar flag. The eight-parameter overload further down
	 * has no exclusion clause.
	 */
	public TrDocumentoExpediente[] obtenerDocumentosExpedientePCT(
			TpoPK idExpediente, 
			boolean foliar,
			ClausulaWhere documento,
			ClausulaWhere documentoEstado,
			ClausulaWhere organismo,
			ClausulaOrderBy orderDocumento,
			ClausulaOrderBy orderEstado, 
			ClausulaOrderBy orderOrganismo,
			ClausulaExclusion exclusion)
			throws TrException;

	/**
	 * This call takes sixteen parameters: the key, the boolean, seven where clauses and then seven
	 * order clauses. The deprecated four-parameter overload near the end shares the name, and the
	 * parameter count separates them.
	 */
	public TrTareaExpediente[] obtenerTareasExpedientePCT(TpoPK idExpediente, 
															boolean firrmaDigitalizada,
															ClausulaWhere expExpEnrelExpExp, 
															ClausulaWhere expFfases, 
															ClausulaWhere expFFasesEnTDescripcionTarea, 
															ClausulaWhere expFfasesEnTEnvioAPF,
															ClausulaWhere expFfasesEnTReservas,
															ClausulaWhere expFfasesEnTFinsTareas,
															ClausulaWhere firmantePortaFirmas,
															ClausulaOrderBy expFfasesEnTEnvioAPFOrden, 
															ClausulaOrderBy expFfasesEnTFinsTareasOrden, 
															ClausulaOrderBy firmantePortaFirmasOrden, 
															ClausulaOrderBy expFfasesEnTFinsTareasFechaHora, 
															ClausulaOrderBy expFfasesEnTReservasFechaReserva, 
															ClausulaOrderBy expFfasesTFasesOrden,
															ClausulaOrderBy orderTareaInvertido)
			throws TrException;

	public TrUsuario[] obtenerUsuariosPCT(
			String usuario,
			ClausulaWhere usuariosEnUsuarios,
			ClausulaWhere relUsuariosYOrganismos, 
			ClausulaOrderBy maxFVariableDESC,
			ClausulaOrderBy usuariosEditoresFasesyOrden) throws TrException;

	/**
	 * The String insMinusculas sits between the TpoPK and the clause arguments. It is followed by
	 * three where clauses and three order clauses.
	 */
	public TrEmpleado[] obtenerEmpleadosPCT(String usuario, 
			TpoPK empleado, 
			String insMinusculas,
			ClausulaWhere usuariosEnEmpleados, 
			ClausulaWhere exisePtOTp,
			ClausulaWhere relPtoTp,
			ClausulaOrderBy cPrimerUsuNomApe,
			ClausulaOrderBy pTOTpRelUsuariosRelUNombreFEntradaPtoMinDesc,
			ClausulaOrderBy peNombreFEntradaPtoMinAsc) throws TrException;

	public TrDatosContacto[] obtenerDatosContactoInteresadoPCT(TpoPK idInteresado,
			ClausulaWhere tiposCOntactoInteresado, 
			ClausulaWhere listaEnInteresado,
			ClausulaWhere ppiTipoContactoInter,
			ClausulaOrderBy maxFVariableDESC, 
			ClausulaOrderBy tiposContactoTabIndex, 
			ClausulaOrderBy ppiPrincipalDESC) throws TrException;

	public TrExpediente[] obtenerExpedientesSimplePCT(TpoPK idSistema, String texto, ClausulaWhere mPuntoEnExpExpActual,
			ClausulaOrderBy maxFVariableDESC) throws TrException;

	/**
	 * After the document key come three where clauses and three order clauses, named by short
	 * labels.
	 */
	public TrFirmaDocumentoExpediente[] obtenerFirmasDocumentoPCT(TpoPK idDocumento, ClausulaWhere vdf,
			ClausulaWhere ud, ClausulaWhere exp, ClausulaOrderBy fh, ClausulaOrderBy id, ClausulaOrderBy fecha)
			throws TrException;

	public TrUsuarioAsignado[] obtenerUsuariosAsignadosExpedientePCT(TpoPK idExpediente, ClausulaWhere usuariosEnExp,
			ClausulaWhere relUErelUsu, ClausulaWhere relUEduorganismos, ClausulaOrderBy maxFvariableDescComentario,
			ClausulaOrderBy fechaHoraDescAscAsc, ClausulaOrderBy intmax) throws TrException;

	public TrRelacionExpediente[] obtenerRelacionesExpedientePCT(TpoPK idExpediente, ClausulaWhere exp,
			ClausulaWhere expExpArpam, ClausulaWhere expExpActLNE, ClausulaOrderBy menorMaxFerCodArpam,
			ClausulaOrderBy menorMaxFechaEntradaDescId, ClausulaOrderBy maxFVariable) throws TrException;

	/**
	 * Six where clauses come first, then six order clauses, all after the expediente key. Keeping
	 * their positions matters because the compiler cannot catch a swap within either group.
	 */
	public TrFaseExpediente[] obtenerFasesExpedientePCT(TpoPK idExpediente, ClausulaWhere expExpEnrltareaPermitida,
			ClausulaWhere expExpEnrelExpexp, ClausulaWhere ExpExpEnRelUnit, ClausulaWhere mApellidoYnombreEntrada,
			ClausulaWhere mTApellido1Entrada, ClausulaWhere expFasePermitido, ClausulaOrderBy maxFVariableDESC,
			ClausulaOrderBy fasesExpFEntrada, ClausulaOrderBy fechaDesdeEnrRelUniPrinDesc,
			ClausulaOrderBy fechaHoraInicioEnRelTareaPermitida, ClausulaOrderBy expExpInter,
			ClausulaOrderBy escogerMaxNumEntradaDecenciente) throws TrException;

	/**
	 * This method has no key parameter and takes four where clauses followed by four order
	 * clauses. The deprecated obtenerFirmantesDefinidos earlier takes a single pair.
	 */
	public TrFirmante[] obtenerFirmantesDefinidosPCT(ClausulaWhere feDerFuncionAmbito,
			ClausulaWhere feEnAdmDefProcedimientosAndFeDerFuncionAmbito,
			ClausulaWhere feDerFuncionAmbitoDerUMayUndDestinoEnEmpleadoConUsuarioCademin,
			ClausulaWhere ambitoFrDerUuesta, ClausulaOrderBy maxFemaxDesc,
			ClausulaOrderBy fAmbitoFuncionEnComponentesNombre,
			ClausulaOrderBy normaReglamentoEnDefProcDefProcNombreFEFuncionAcendente,
			ClausulaOrderBy ambitoFuncionFemaxFeFecha) throws TrException;

	/**
	 * obtenerMensajesUsuarioPCT and obtenerMensajesEnviadosPCT share the same layout of three
	 * where clauses followed by three order clauses.
	 */
	public TrMensaje[] obtenerMensajesUsuarioPCT(ClausulaWhere msjUsuario, ClausulaWhere msjExp,
			ClausulaWhere msjMensajeTipos, ClausulaOrderBy fechaMsjantagua, ClausulaOrderBy expAsunto,
			ClausulaOrderBy mMtCodMax) throws TrException;

	public TrMensaje[] obtenerMensajesEnviadosPCT(ClausulaWhere msj, ClausulaWhere msjExp, ClausulaWhere msjMensajeTipo,
			ClausulaOrderBy mFechaMensajeDesc, ClausulaOrderBy expAsunto, ClausulaOrderBy mMTCodigoMsjDesc)
			throws TrException;

	public TrParrafo[] obtenerParrafosDocumentoPCT(TpoPK idDocumento, ClausulaWhere posicionPrTipoParrafo,
			ClausulaWhere parrafoParrafo, ClausulaOrderBy posNamePArrafo, ClausulaOrderBy fAltaPOsicionesDocPrCodigo)
			throws TrException;

	/**
	 * Two TpoDate bounds and a String precede three where clauses and three order clauses. The
	 * deprecated overload near the end takes a single pair of clauses instead.
	 */
	public TrExpedienteCaducado[] obtenerExpedientesCaducadosPCT(TpoPK idSistema, TpoDate fechaInicialConsulta,
			TpoDate fechaFinalConsulta, String estadoFinal, ClausulaWhere expDefProc, ClausulaWhere docuExp,
			ClausulaWhere accionDocExp, ClausulaOrderBy causaActual, ClausulaOrderBy descFechaVariable,
			ClausulaOrderBy version) throws TrException;

	public TrExpediente[] obtenerExpedientesPendientesPCT(TpoPK idUsuario) throws TrException;

	/**
	 * This is the newer overload of obtenerFasesFinTransicionPCT. The second TpoPK is idUsuario,
	 * whereas the deprecated form passes idFase in that slot. Both are TpoPK, so a call left
	 * unchanged compiles with the wrong key.
	 */
	public TrFase[] obtenerFasesFinTransicionPCT(
			TpoPK idTransicion,
			TpoPK idUsuario,
			ClausulaWhere fasesEnFases,
			ClausulaWhere faseUsuario,
			ClausulaOrderBy faseTransEtiqueta,
			ClausulaOrderBy faseMinNombre)
			throws TrException;

	
	public TrSistema[] obtenerSistemasPCT(TpoPK idSistema, ClausulaWhere sistema, ClausulaOrderBy orderBy) throws TrException;

	/**
	 * The user is given by the String per_usu, followed by two where clauses and two order
	 * clauses.
	 */
	public TrDefProcedimiento[] obtenerProcedimientosUsuarioPCT(String per_usu, 
			ClausulaWhere proc, 
			ClausulaWhere procProcFamilia, 
			ClausulaOrderBy nombre,
			ClausulaOrderBy fecTram) throws TrException;

	public TrVariable[] obtenerVariablesSistemaPCT(TpoPK idSistema, ClausulaWhere vars, ClausulaWhere varsVarstipos, ClausulaOrderBy tipavarNombre, ClausulaOrderBy varsClasificacion) throws TrException;

	/**
	 * This call takes four where clauses, then four order clauses, then a ClausulaExclusion. That
	 * is one more parameter than the shorter obtenerExpedientes forms.
	 */
	public TrExpediente[] obtenerExpedientesPCT(TpoPK idExp, ClausulaWhere exp, ClausulaWhere mApellidonombre, ClausulaWhere expExpEnRelExpOrg, ClausulaWhere mATitulo, ClausulaOrderBy peMenApeNom, ClausulaOrderBy emenorNac, ClausulaOrderBy mTituloDesc, ClausulaOrderBy mMenorExtracto, ClausulaExclusion relexpExp) throws TrException;

	public TrUsuarioPerfilUsuario[] obtenerPerfilesUsuarioPCT(ClausulaWhere perUsuPerfil, ClausulaWhere perUsuEnUsuarios, ClausulaWhere RelPerfilYDefProc, ClausulaWhere perfil, ClausulaOrderBy fuEnPerUsu, ClausulaOrderBy usuNombre, ClausulaOrderBy menorPeNombre, ClausulaOrderBy perfNombre) throws TrException;

	public TrVariableDocExp[] obtenerVariablesDocumentoExpPCT(TpoPK idDoc, ClausulaWhere exp, ClausulaOrderBy descNombreAsc) throws TrException;

	/**
	 * After the transition key come four where clauses and four order clauses.
	 */
	public TrTransicionDefProcedimiento[] obtenerTransicionesDefProcedimientoPCT(TpoPK idTransicion, ClausulaWhere transicionDefProc, ClausulaWhere transDefProcEnTrans, ClausulaWhere transDefProcEnTransicioncondiciones, ClausulaWhere transDefProcEnAccionTransicion, ClausulaOrderBy transicionesTrPraericionfechaAlta, ClausulaOrderBy minAd, ClausulaOrderBy transDefProcOrden, ClausulaOrderBy transDefProcCodeDeffSiglFPReciente) throws TrException;

	public TrVersionDefProcedimiento[] obtenerVersionesDefProcedimientoPCT(TpoPK idVersion, ClausulaWhere version, ClausulaWhere ambitoFuncionEnComponente, ClausulaWhere meAdfFChCodiPidDefProceso, ClausulaOrderBy VersionMformato, ClausulaOrderBy VersionDefProcMDescId, ClausulaOrderBy MaxFCierrePeriodoFormulacionDEsc) throws TrException;

	/**
	 * After the three keys come four where clauses and four order clauses, in the same grouped
	 * layout as the other long PCT lookups.
	 */
	public TrInteresadoExpediente[] obtenerInteresadosExpedientePCT(TpoPK idExpediente, TpoPK idFase, TpoPK idInteresado, ClausulaWhere EnRelInterRelsimp, ClausulaWhere EnRelInterRel, ClausulaWhere EnTiposContacto, ClausulaWhere OrgInternos, ClausulaOrderBy nombreApellidosDesc, ClausulaOrderBy OrganismoDescFechaDesde, ClausulaOrderBy InteresadoRazonSocialNIFyNOMBRE, ClausulaOrderBy inteRINombreDescNumEntr) throws TrException;

	/**
	 * These PCT lookups keep the plain layout of one where and one order clause, and some repeat
	 * the exact parameter lists of their non-PCT namesakes.
	 */
	public TrAccionDocumento[] obtenerAccionesDocumentoPCT(TpoPK idDocumento, TpoPK idPlantilla, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	public TrAccionTransicion[] obtenerAccionesTransicionPCT(TpoPK idExpediente, TpoPK idTransicion, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	public TrBloque[] obtenerBloquesDefinidosPCT(TpoPK idBloque, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	public TrCondicionAccionAviso[] obtenerCondicionesAccionesAvisosPCT(TpoPK idExpediente, TpoPK idUsuario, String asunto, String origen, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	public TrCondicionDocumento[] obtenerCondicionesDocumentoPCT(TpoPK idDocumento, TpoPK idPlantilla, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	public TrCondicionTransicion[] obtenerCondicionesTransicionPCT(TpoPK idExpediente, TpoPK idTransicion, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	/**
	 * The String parameter is named nada; it is still part of the signature and must be supplied.
	 */
	public TrConstante[] obtenerConstantesPCT(TpoPK idConstante, String nada, ClausulaWhere constantesPorDefProc, ClausulaOrderBy maxFAdefProc) throws TrException;

	/**
	 * This eight-parameter overload has three where clauses and three order clauses after a key
	 * and a boolean, and it takes no ClausulaExclusion.
	 */
	public TrDocumentoExpediente[] obtenerDocumentosExpedientePCT(TpoPK idExp, boolean exp, ClausulaWhere docExp, ClausulaWhere docTipoDoc, ClausulaWhere docTipoPlantilla, ClausulaOrderBy minLNE, ClausulaOrderBy VdfVariable, ClausulaOrderBy linea) throws TrException;

	public TrExpediente[] obtenerExpedientesEnFasePCT(TpoPK idExpediente, TpoPK idOrg) throws TrException;

	public TrExpediente[] obtenerExpedientesReservadosPCT(TpoPK idUsuario) throws TrException;

	public TrPerfilUsuario[] obtenerPerfilesPCT(TpoPK idPerfil, ClausulaWhere perfil, ClausulaOrderBy fusu) throws TrException;

	public TrRelacionDefinida[] obtenerRelacionesDefinidasPCT(TpoPK idRelacion, ClausulaWhere relacion, ClausulaOrderBy min) throws TrException;

	public TrTipoActo[] obtenerTiposActoAdmDefProcedimientoPCT(TpoPK idTipoActo, ClausulaWhere tipoActoAdr, ClausulaOrderBy tipoActoAdm) throws TrException;

	public TrTipoExpediente[] obtenerTiposExpedientePCT(TpoPK idTipoExpediente, ClausulaWhere tipoExp, ClausulaOrderBy minCodi) throws TrException;

	public TrTipoParrafo[] obtenerTiposParrafoPCT(ClausulaWhere tipoParrafo, ClausulaOrderBy minOrden) throws TrException;


	/**
	 * Deprecated. The newer overload of obtenerVersionesDefProcedimientoPCT takes three where
	 * clauses and three order clauses after the key.
	 */
	@Deprecated
	public TrVersionDefProcedimiento[] obtenerVersionesDefProcedimientoPCT(TpoPK idDefProcedimiento, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;
	
	@Deprecated
	public TrFase[] obtenerDatosFasePCT(TpoPK idFase, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	/**
	 * Deprecated. The newer obtenerExpedientesCaducadosPCT takes three where clauses and three
	 * order clauses instead of one pair.
	 */
	@Deprecated
	public TrExpedienteCaducado[] obtenerExpedientesCaducadosPCT(TpoPK idSistema, TpoDate fechaInicioConsulta, TpoDate fechaFinConsulta, String tipoBusquedaFecha, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	@Deprecated
	public TrTipoDocumento[] obtenerTiposDocumentoPCT(TpoPK idSistema, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;
	
	/**
	 * Deprecated obtenerDocumentosExpedientePCT in two forms, with or without a ClausulaExclusion.
	 * The newer forms with several clause groups remain available.
	 */
	@Deprecated
	public TrDocumentoExpediente[] obtenerDocumentosExpedientePCT(TpoPK idExpediente, boolean seleccion, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;
	
	@Deprecated
	public TrDocumentoExpediente[] obtenerDocumentosExpedientePCT(TpoPK idExpediente, boolean seleccion, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy, ClausulaExclusion clausulaExclusion) throws TrException;

	@Deprecated
	public TrVariable[] obtenerVariablesSistemaPCT(TpoPK idSistema, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	/**
	 * Deprecated explorarExpedientesPCT overloads, at ten, four and five parameters, all return
	 * TrExplorador[]. The newer form returns a List, so moving a caller over changes the result
	 * type as well as the arguments.
	 */
	@Deprecated
	public TrExplorador[] explorarExpedientesPCT(TpoPK idSistema, TpoPK idUnidadGestora, TpoPK idUsuario, TpoDate fechaInicio, TpoDate fechaFin, String texto, String rol, String nombre, String apellidos, String observaciones) throws TrException;

	@Deprecated
	public TrTareaExpediente[] obtenerTareasExpedientePCT(TpoPK idExpediente, boolean firrmaDigitalizada, ClausulaWhere nombre, ClausulaOrderBy usuarios) throws TrException;

	@Deprecated
	public TrDefProcedimiento[] obtenerDefProcedimientosDefinidosPCT(TpoPK idSistema, ClausulaWhere nombre, ClausulaOrderBy entidE) throws TrException;

	@Deprecated
	public TrPerfilUsuario[] obtenerPerfilesUsuarioPCT(String usuario, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	@Deprecated
	public TrFase[] obtenerFasesFinTransicionPCT(TpoPK idTransicion, TpoPK idFase, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	@Deprecated
	public TrExplorador[] explorarExpedientesPCT(TpoPK idSistema, String texto, ClausulaWhere nombre, ClausulaOrderBy etiqueta) throws TrException;

	
	@Deprecated
	public TrExplorador[] explorarExpedientesPCT(TpoPK idSistema, String texto, ClausulaWhere expedientes, ClausulaOrderBy modifFecha, ClausulaExclusion exclusion) throws TrException;

	/**
	 * Deprecated two-argument obtenerPerfilesUsuarioPCT. The newer form takes four where clauses
	 * and four order clauses and returns the same TrUsuarioPerfilUsuario[] type.
	 */
	@Deprecated
	public TrUsuarioPerfilUsuario[] obtenerPerfilesUsuarioPCT(ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;
	/**
	 * Actualiza los datos de la acción tras el envío de la petición a portafirmas.
	 */
	
	public void actualizarDatosTrasEnvioPortaFirmaPCT(String idAccion,String codigoRetorno, String tokenPortaFirmas) throws TrException;
	
	
	/**
	 * Método para consultar la/s petición/es generada/s en Portafirmas.
	 */
	
	public void consultarPeticionesPortaFirmaPCT(String metadatoUsuario, ArrayList referencias)	throws TrException;
	
	
	/**
	 * Método para actualizar las firmas de los documentos.
	 */
	
	public void actualizarFirmaDigitalPCT(EntregaWS ent, String codigoJustificante, StringBuffer sListaDocs, String lineaFirma, byte[] firma, Timestamp fecha, String valor) throws TrException;
	
	
	/**
	 * Método para bloquear los documentos después del proceso de firma en portafirma.
	 */
	
	public void bloqueoDocumentoTrasFirmaEnPortaFirmaPCT(String valor) throws TrException;
	
}
