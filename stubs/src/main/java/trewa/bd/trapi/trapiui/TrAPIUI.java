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

	public void adjuntarFicheroDocumento(TpoPK idDocExp, InputStream contenido, String nombre, String tipoMime, long tamano) throws TrException;

	public TpoPK crearExpediente(TpoPK idTipoExpediente, TpoPK idDefProc, TpoDate fecha, String numExp, String titulo, String observaciones, TpoPK idOrganismo, TpoPK idDepartamento) throws TrException;

	public void eliminarInteresado(TpoPK idInteresado, boolean eliminarRelaciones) throws TrException;

	public TrMensajeCondicionAccion[] generarDocumento(TpoPK idExpediente, TpoPK idDocPermitido, TpoPK idDefProc, TpoDate fecha, TpoDate fechaLimite, String observaciones, TrValorParametro[] valores, TpoPK idDocExp) throws TrException;

	public TrMensajeCondicionAccion[] incorporarDocumento(TpoPK idExpediente, TpoPK idDocPermitido, TpoPK idDefProc, TpoDate fecha, String presentado, String correcto, TpoDate fechaLimite, String observaciones, TpoPK idDocExp) throws TrException;

	public void incorporarDocumentoNoDefinido(TpoPK idExpediente, TpoPK idTipoDocumento, TpoPK idFase, TpoDate fecha, String presentado, String correcto, TpoDate fechaLimite, String observaciones, TpoPK idDocExp) throws TrException;

	public TpoPK insertarInteresado(TrInteresado interesado, TrDatosContacto contacto) throws TrException;

	public void modificarInteresado(TrInteresado interesado, TrDatosContacto contacto) throws TrException;

	public TrDatosContacto[] obtenerDatosContactoInteresado(TpoPK idInteresado, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	public TrExpediente obtenerDatosExpediente(TpoPK idExpediente) throws TrException;

	public TrFase[] obtenerDatosFase(TpoPK idFase, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	public TrDefProcedimiento[] obtenerDefProcedimientosDefinidos(TpoPK idDefProcedimiento, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	public TrDocumentoPermitido[] obtenerDocumentosPermitidos(TpoPK idFase, TpoPK idDefProc, TpoPK idExpediente, TpoDate fecha, String condVisual, boolean soloUsuario, ClausulaWhere where, ClausulaOrderBy orderBy) throws TrException;

	public TrEmpleado[] obtenerEmpleados(String usuario, TpoPK idOrganismo, String codPuestoTrabajo, ClausulaWhere where, ClausulaOrderBy orderBy) throws TrException;

	public TrEvolucionExpediente[] obtenerEvolucionExpediente(TpoPK idExpediente, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	public TrExpediente[] obtenerExpedientesEnFase(TpoPK idSistema, TpoPK idFase) throws TrException;

	public TrFaseActualExpediente[] obtenerFaseActualExpediente(TpoPK idExpediente, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	public TrInteresado[] obtenerInteresados(ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	public TrOrganismo[] obtenerOrganismos(TpoPK idOrganismo, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	public TrPerfilUsuario[] obtenerPerfilesUsuario(String usuario, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	public TrPuestoTrabajo[] obtenerPuestosTrabajo(String usuario, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	public TrSistema[] obtenerSistemas(TpoPK idSistema, ClausulaWhere clausuulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	public TrTransicion[] obtenerTransicionesPermitidas(TpoPK idFase, TpoPK idDefProc, TpoPK idExpediente, TpoDate fecha, String condVisual, boolean soloUsuario, ClausulaWhere where, ClausulaOrderBy orderBy) throws TrException;

	public TrUsuario[] obtenerUsuarios(String usuario, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException;

	public TrMensajeCondicionAccion[] tramitarExpediente(TpoPK idExpediente, TpoPK idFaseActual, TpoPK idTransicion, TpoPK idDefProc, TpoDate fecha, TpoDate fechaLimite, String usuario, String observaciones, boolean comprobarTareas) throws TrException;
}
