package trewa.bd.trapi.trapiui;

import java.io.InputStream;
import trewa.bd.sql.ClausulaOrderBy;
import trewa.bd.sql.ClausulaWhere;
import trewa.bd.tpo.TpoDate;
import trewa.bd.tpo.TpoPK;
import trewa.bd.trapi.trapiui.tpo.TrDatosContacto;
import trewa.bd.trapi.trapiui.tpo.TrDefProcedimiento;
import trewa.bd.trapi.trapiui.tpo.TrDocumentoPermitido;
import trewa.bd.trapi.trapiui.tpo.TrEmpleado;
import trewa.bd.trapi.trapiui.tpo.TrEvolucionExpediente;
import trewa.bd.trapi.trapiui.tpo.TrExpediente;
import trewa.bd.trapi.trapiui.tpo.TrFase;
import trewa.bd.trapi.trapiui.tpo.TrFaseActualExpediente;
import trewa.bd.trapi.trapiui.tpo.TrInteresado;
import trewa.bd.trapi.trapiui.tpo.TrMensajeCondicionAccion;
import trewa.bd.trapi.trapiui.tpo.TrOrganismo;
import trewa.bd.trapi.trapiui.tpo.TrPerfilUsuario;
import trewa.bd.trapi.trapiui.tpo.TrPuestoTrabajo;
import trewa.bd.trapi.trapiui.tpo.TrSistema;
import trewa.bd.trapi.trapiui.tpo.TrTransicion;
import trewa.bd.trapi.trapiui.tpo.TrUsuario;
import trewa.bd.trapi.trapiui.tpo.TrValorParametro;
import trewa.exception.TrException;

/**
 * Stand-in for the Trewa library: the engine's user-interface API, with the engine methods that this project calls on it.
 */
public interface TrAPIUI {

	public void adjuntarFicheroDocumento(TpoPK p0, InputStream p1, String p2, String p3, long p4) throws TrException;

	public TpoPK crearExpediente(TpoPK idTipoExpediente, TpoPK idAdmDefProcedimiento, TpoDate fecha, String observaciones, String nombre, String asunto, TpoPK idOrganismo, TpoPK idDepartamento) throws TrException;

	public void eliminarInteresado(TpoPK p0, boolean p1) throws TrException;

	public TrMensajeCondicionAccion[] generarDocumento(TpoPK idTipoDocumento, TpoPK idDocumento, TpoPK idEstado, TpoDate fecha, TpoDate fecha2, String ejecutable, TrValorParametro[] valores, TpoPK idTipoFirma) throws TrException;

	public TrMensajeCondicionAccion[] incorporarDocumento(TpoPK idExpediente, TpoPK idTipoDocumento, TpoPK idEstado, TpoDate fecha, String nombreDocumento, String rutaDocumento, TpoDate fechaMaxima, String ejecutable, TpoPK idEstadoFinal) throws TrException;

	public void incorporarDocumentoNoDefinido(TpoPK idExpediente, TpoPK idTipoDocumento, TpoPK idEstado, TpoDate fecha, String nombreDocumento, String rutaDocumento, TpoDate fechaMaxima, String ejecutable, TpoPK idEstadoFinal) throws TrException;

	public TpoPK insertarInteresado(TrInteresado p0, TrDatosContacto p1) throws TrException;

	public void modificarInteresado(TrInteresado p0, TrDatosContacto p1) throws TrException;

	public TrDatosContacto[] obtenerDatosContactoInteresado(TpoPK idInteresado, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	public TrExpediente obtenerDatosExpediente(TpoPK idExpediente) throws TrException;

	public TrFase[] obtenerDatosFase(TpoPK idFase, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	public TrDefProcedimiento[] obtenerDefProcedimientosDefinidos(TpoPK idDefProcedimiento, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	public TrDocumentoPermitido[] obtenerDocumentosPermitidos(TpoPK idDocumentoPermitido, TpoPK idExpediente, TpoPK idPlantillaDocumento, TpoDate fecha, String TipoAdmDef, boolean omision, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	public TrEmpleado[] obtenerEmpleados(String usuario, TpoPK idEmpleado, String nombre, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	public TrEvolucionExpediente[] obtenerEvolucionExpediente(TpoPK idExpediente, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	public TrExpediente[] obtenerExpedientesEnFase(TpoPK p0, TpoPK p1) throws TrException;

	public TrFaseActualExpediente[] obtenerFaseActualExpediente(TpoPK idExpediente, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	public TrInteresado[] obtenerInteresados(ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	public TrOrganismo[] obtenerOrganismos(TpoPK idOrganismo, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	public TrPerfilUsuario[] obtenerPerfilesUsuario(String usuario, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	public TrPuestoTrabajo[] obtenerPuestosTrabajo(String usuario, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	public TrSistema[] obtenerSistemas(TpoPK idSistema, ClausulaWhere clausuulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	public TrTransicion[] obtenerTransicionesPermitidas(TpoPK idFaseActual, TpoPK idFase, TpoPK idFaseInicial, TpoDate fecha, String prioridad, boolean omision, ClausulaWhere clausuulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	public TrUsuario[] obtenerUsuarios(String usuario, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	public TrMensajeCondicionAccion[] tramitarExpediente(TpoPK idTransicion, TpoPK idExpediente, TpoPK idFase, TpoPK idFaseActual, TpoDate fecha, TpoDate fecha2, String usuario, String comentario, boolean omision) throws TrException;
}
