package trewa.bd.trapi.trapiui;

import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import trewa.bd.Conexion;
import trewa.bd.RecursosBDUtil;
import trewa.bd.sql.ClausulaOrderBy;
import trewa.bd.sql.ClausulaWhere;
import trewa.bd.sql.GeneradorOrderBy;
import trewa.bd.sql.GeneradorWhere;
import trewa.bd.tpo.TpoPK;
import trewa.bd.tpo.TpoString;
import trewa.bd.trapi.trapiui.tpo.TrSistema;
import trewa.exception.TrException;
import trewa.util.GestorResourceBundle;
import trewa.util.Log;
import trewa.util.TrUtil;

import java.util.Map;
import pfirma.ws.EntregaWS;
import trewa.bd.sql.ClausulaExclusion;
import trewa.bd.tpo.TpoBoolean;
import trewa.bd.tpo.TpoDate;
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
import trewa.bd.trapi.trapiui.tpo.TrMetafase;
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

/**
 * Stand-in for the Trewa library: the engine's user-interface API. It holds the connection (from
 * a profile bundle, given Properties, or a JNDI DataSource), the established system and user, and
 * does the plain work of the engine methods that this project calls, in SQL on the stand-in
 * schema (stubs/bd/trewa.sql).
 */
public class TrAPIUIImpl implements TrAPIUI, Serializable {

	private static final long serialVersionUID = 1L;

	protected Log log = new Log(getClass());
	protected transient Conexion conexion;
	protected String strPerfil;
	protected String usuarioConexion;
	protected String claveConexion;
	protected boolean conexionDatasource;
	protected String strUsuario;
	protected boolean autoCommit = true;
	/** "S" when document operations check the user's permissions on the document. */
	protected String comprobarPermisos = "N";
	private boolean conexionFija;
	private TrSistema sistemaEstablecido = new TrSistema();

	public TrAPIUIImpl(String perfil) {
		strPerfil = perfil;
	}

	/** Reads one row of a query into a bean. */
	protected interface Fila<T> {
		T leer(ResultSet rs) throws SQLException;
	}

	/* ------------------------------------------------------------------ connection */

	/** Connects with the URL, driver, user and key of the profile bundle. */
	protected boolean establecerConexion(String stma) {
		return establecerConexion(usuarioConexion, claveConexion, stma);
	}

	/** Connects with the profile bundle's URL and driver, as the given user. */
	protected boolean establecerConexion(String strUsr, String strPwd, String stma) {
		GestorResourceBundle grb = new GestorResourceBundle();
		try {
			grb.cargarResource(strPerfil);
		} catch (RuntimeException e) {
			log.error(e);
			return false;
		}
		return conectar(grb, strUsr, strPwd, stma);
	}

	/** Connects with the URL, driver, user and key given in the Properties. */
	protected boolean establecerConexion(Properties properties, String stma) {
		GestorResourceBundle grb = new GestorResourceBundle();
		grb.cargarResource(properties);
		return conectar(grb, usuarioConexion, claveConexion, stma);
	}

	/** Connects through the DataSource bound in JNDI under the profile name. */
	protected boolean establecerPooledConexion(String perfil, String stma) {
		return establecerPooledConexion(perfil, null, null, stma);
	}

	protected boolean establecerPooledConexion(String perfil, String strUsr, String strPwd, String stma) {
		conexion = Conexion.desdeJndi(perfil, strUsr, strPwd);
		return conexion != null && iniciarSesion(stma);
	}

	private boolean conectar(GestorResourceBundle grb, String strUsr, String strPwd, String stma) {
		try {
			String driver = grb.obtenerString("driver");
			if (driver != null)
				Class.forName(driver);
			conexion = new Conexion(DriverManager.getConnection(grb.obtenerString("url"),
					strUsr != null ? strUsr : grb.obtenerString("nombreUsuario"),
					strUsr != null ? strPwd : grb.obtenerString("claveUsuario")));
			return iniciarSesion(stma);
		} catch (Exception e) {
			log.error(e);
			conexion = null;
			return false;
		}
	}

	/**
	 * Applies the auto-commit mode and establishes the system named by stma or, with none, the
	 * default system of the TRSTMA general constant.
	 */
	private boolean iniciarSesion(String stma) {
		try {
			conexion.setAutoCommit(autoCommit);
			String codigo = stma;
			if (codigo == null || codigo.isEmpty())
				codigo = consultarValor("SELECT T_VALOR FROM TR_CONSTANTES_GN WHERE C_CONSTANTE = ?", "TRSTMA");
			if (codigo != null) {
				TrSistema[] sistemas = consultar("SELECT X_STMA, C_SISTEMA, D_SISTEMA FROM GN_SISTEMAS WHERE C_SISTEMA = ?",
						new Object[] { codigo }, null, null, TrSistema.class, this::leerSistema);
				if (sistemas == null)
					return stma == null || stma.isEmpty();
				sistemaEstablecido = sistemas[0];
			}
			return true;
		} catch (Exception e) {
			log.error(e);
			return false;
		}
	}

	public boolean hayConexion() {
		return conexion != null && conexion.isAbierta();
	}

	protected Connection obtenerConexion() throws TrException {
		if (!hayConexion())
			throw new TrException("Se ha perdido la conexión");
		return conexion.getConnection();
	}

	/** The connection stays open for the session; nothing to give back. */
	protected void devolverConexion() {
	}

	public void setAutoCommit(boolean valor) {
		autoCommit = valor;
		try {
			if (conexion != null)
				conexion.setAutoCommit(valor);
		} catch (SQLException e) {
			log.error(e);
		}
	}

	public boolean getAutoCommit() {
		return autoCommit;
	}

	public boolean commit() {
		try {
			conexion.commit();
			return true;
		} catch (Exception e) {
			log.error(e);
			return false;
		}
	}

	public boolean rollback() {
		try {
			conexion.rollback();
			return true;
		} catch (Exception e) {
			log.error(e);
			return false;
		}
	}

	public void cerrarSesion() {
		cerrarSesion(true);
	}

	/** Ends the session: the transaction with a commit (true) or a rollback, then the connection, fixed or not. */
	public void cerrarSesion(boolean valor) {
		if (conexion == null)
			return;
		if (valor)
			commit();
		else
			rollback();
		try {
			conexion.cerrar();
		} catch (SQLException e) {
			log.error(e);
		}
	}

	public void establecerConexionFija(boolean fijar) {
		conexionFija = fijar;
	}

	public void setConexionFija(boolean fijar) {
		conexionFija = fijar;
	}

	public boolean isConexionFija() {
		return conexionFija;
	}

	public boolean obtenerEstadoConexionFija() {
		return conexionFija;
	}

	/** Sets the user of the session, which must exist in GN_USUARIOS. */
	public void establecerUsuarioSistema(String usuario) throws TrException {
		comprobarUsuario(usuario);
		strUsuario = usuario;
	}

	public String obtenerUsuarioSistema() {
		return strUsuario;
	}

	public String obtenerUsuarioSistema(TpoString usuario) {
		if (usuario != null)
			usuario.setValor(strUsuario);
		return strUsuario;
	}

	public String obtenerFormatoFecha() {
		return "dd/MM/yyyy";
	}

	/** Establishes the system whose key is the third argument. */
	public void establecerConfiguracionSistema(String valor, String idSistema, TpoPK idStma) throws TrException {
		comprobarSistema(idStma);
		sistemaEstablecido = obtenerSistemas(idStma, null, null)[0];
	}

	public TrSistema obtenerSistemaEstablecido() {
		return sistemaEstablecido;
	}

	/** True only when the connected database user holds the role. */
	protected boolean comprobarRoles(String rol) {
		try {
			String sql = conexion.isMySQL() ? "SELECT 1 FROM information_schema.ENABLED_ROLES WHERE UPPER(ROLE_NAME) = UPPER(?)"
					: "SELECT 1 FROM pg_roles R WHERE R.rolname = LOWER(?) AND pg_has_role(current_user, R.oid, 'MEMBER')";
			return consultarValor(sql, rol) != null;
		} catch (Exception e) {
			log.error(e);
			return false;
		}
	}

	/* ------------------------------------------------------------------ checks */

	/** Refuses, with TrException, a value that the table's column doesn't hold. */
	private boolean comprobar(String tabla, String columna, Object valor, String que) throws TrException {
		Object v = valor instanceof TpoPK ? ((TpoPK) valor).getPkVal() : valor;
		if (!conexionValida().existe(tabla, columna, v))
			throw new TrException("No existe " + que + " " + v);
		return true;
	}

	private Conexion conexionValida() throws TrException {
		obtenerConexion();
		return conexion;
	}

	protected boolean comprobarUsuario(String usuario) throws TrException {
		return comprobar("GN_USUARIOS", "C_USUARIO", usuario, "el usuario");
	}

	protected boolean comprobarSistema(TpoPK idSistema) throws TrException {
		return comprobar("GN_SISTEMAS", "X_STMA", idSistema, "el sistema");
	}

	protected boolean comprobarDefProcedimiento(TpoPK idDefProc, boolean comprobarBloqueo) throws TrException {
		return comprobar("TR_TIPOS_EVOLUCIONES", "X_TIEV", idDefProc, "la definición de procedimiento");
	}

	/** The permission type (second argument) is checked only when comprobarPermisos is "S". */
	protected boolean comprobarExpediente(TpoPK idExpediente, String tipoPermiso) throws TrException {
		return comprobar("TR_EXPEDIENTES", "X_EXPE", idExpediente, "el expediente");
	}

	protected boolean comprobarDocExp(TpoPK idDocExp, String tipoPermiso) throws TrException {
		return comprobar("TR_DOCUMENTOS_EXPEDIENTES", "X_DOEX", idDocExp, "el documento de expediente");
	}

	/** Checks that the document exists; its permissions are those of the user on its file. */
	protected boolean comprobarPermisosDoc(TpoPK idDocExp, String tipo, String permiso1, String permiso2) throws TrException {
		return comprobarDocExp(idDocExp, tipo);
	}

	protected boolean comprobarNoPermisosDoc(TpoPK idDocExp, String permiso1, String permiso2) throws TrException {
		return comprobarDocExp(idDocExp, null);
	}

	protected boolean comprobarFase(TpoPK idFase) throws TrException {
		return comprobar("TR_FASES", "X_FASE", idFase, "la fase");
	}

	protected boolean comprobarTransicion(TpoPK idTransicion) throws TrException {
		return comprobar("TR_TRANSICIONES", "X_TRAN", idTransicion, "la transición");
	}

	protected boolean comprobarInteresado(TpoPK idInteresado) throws TrException {
		return comprobar("TR_INTERESADOS", "X_INTE", idInteresado, "el interesado");
	}

	protected boolean comprobarOrganismo(TpoPK idOrganismo) throws TrException {
		return comprobar("GN_UNI_ORG", "X_UORG", idOrganismo, "el organismo");
	}

	protected boolean comprobarPuestoTrabajo(String codPuesto) throws TrException {
		return comprobar("GN_PUESTO_TRAB", "C_PUESTO_TRAB", codPuesto, "el puesto de trabajo");
	}

	protected boolean comprobarRazonInt(TpoPK idRazon) throws TrException {
		return comprobar("TR_RAZONES_INTERES", "X_RAIN", idRazon, "la razón de interés");
	}

	protected boolean comprobarTipoExp(TpoPK idTipoExp) throws TrException {
		return comprobar("TR_TIPOS_EXPEDIENTES", "X_TIEX", idTipoExp, "el tipo de expediente");
	}

	protected boolean comprobarDocuPer(TpoPK idDocPer) throws TrException {
		return comprobar("TR_DOCUMENTOS_PERMITIDOS", "X_DOPE", idDocPer, "el documento permitido");
	}

	protected boolean comprobarBloquePer(TpoPK idBloquePer) throws TrException {
		return comprobar("TR_BLOQUES_PERMITIDOS", "X_BLPE", idBloquePer, "el bloque permitido");
	}

	/** The engine's error of the code. */
	protected TrException gestionError(long codigo) {
		return new TrException((int) codigo);
	}

	/** The key of the given system or, with none, of the established one. */
	protected TpoPK getSistemaPorDefecto(TpoPK idSistema) {
		return idSistema != null ? idSistema : sistemaEstablecido.getREFSTMA();
	}

	protected BigDecimal obtenerValorSecuencia(String secuencia) throws TrException {
		return conexionValida().obtenerValorSecuencia(secuencia);
	}

	/** Leaves a system message on the file, for the user, in TR_SIM. */
	protected void enviarMensajeStma(String texto, String prioridad, String usuario, TpoPK idExpediente) throws TrException {
		actualizar("INSERT INTO TR_SIM (X_SIM, EXPE_X_EXPE, F_MENSAJE, L_LEIDO, T_MENSAJE, USUA_C_USU_REC, V_PRIORIDAD) VALUES (?, ?, ?, 'N', ?, ?, ?)",
				obtenerValorSecuencia("TR_S_SIM"), idExpediente, new Timestamp(System.currentTimeMillis()), texto, usuario, prioridad);
	}

	/**
	 * The deadline that a count of units (D days, M months, A years) gives from the date; the
	 * type and the last two arguments do not change it here.
	 */
	protected Timestamp calculaCaducidad(String tipo, String unidad, int unidades, Timestamp fecha, String inicio, String fin) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(fecha.getTime());
		c.add("M".equals(unidad) ? Calendar.MONTH : "A".equals(unidad) ? Calendar.YEAR : Calendar.DAY_OF_MONTH, unidades);
		return new Timestamp(c.getTimeInMillis());
	}

	/**
	 * Makes room in the target document, from the order on, for the body paragraphs (type placed
	 * 'C') of the source, the ones that including a document copies.
	 */
	protected void desplazarParrafos(TpoPK idDocOrigen, TpoPK idDocDestino, long orden) throws TrException {
		String n = consultarValor("SELECT COUNT(*) FROM TR_PARRAFOS_DOCEXPS PD, TR_TIPOS_PARRAFOS TP WHERE PD.DOEX_X_DOEX = ?"
				+ " AND PD.TIPA_X_TIPA = TP.X_TIPA AND TP.V_UBICACION = 'C'", idDocOrigen.getPkVal());
		actualizar("UPDATE TR_PARRAFOS_DOCEXPS SET N_ORDEN = N_ORDEN + ? WHERE DOEX_X_DOEX = ? AND N_ORDEN >= ?",
				new BigDecimal(n), idDocDestino, BigDecimal.valueOf(orden));
	}

	/** The editor settings of the paragraph type with the abbreviation; null when there is none. */
	protected trewa.bd.trapi.trapiui.tpo.editor.TrTipoParrafoEditor obtenerTipoParrafoEditor(String abreviatura) throws TrException {
		return tipoParrafoEditor("C_ABREVIATURA = ?", abreviatura);
	}

	/** The editor settings of the paragraph type marked as the default one. */
	protected trewa.bd.trapi.trapiui.tpo.editor.TrTipoParrafoEditor obtenerTipoParrafoEditorPorDefecto() throws TrException {
		return tipoParrafoEditor("L_DEFECTO = ?", "S");
	}

	private trewa.bd.trapi.trapiui.tpo.editor.TrTipoParrafoEditor tipoParrafoEditor(String condicion, String valor) throws TrException {
		trewa.bd.trapi.trapiui.tpo.editor.TrTipoParrafoEditor[] tipos = consultar(
				"SELECT C_ABREVIATURA, D_DESCRIPCION, L_DEFECTO FROM TR_TIPOS_PARRAFOS WHERE " + condicion, new Object[] { valor }, null, null,
				trewa.bd.trapi.trapiui.tpo.editor.TrTipoParrafoEditor.class, rs -> {
					trewa.bd.trapi.trapiui.tpo.editor.TrTipoParrafoEditor t = new trewa.bd.trapi.trapiui.tpo.editor.TrTipoParrafoEditor();
					t.setAbreviatura(rs.getString("C_ABREVIATURA"));
					t.setDescripcion(rs.getString("D_DESCRIPCION"));
					t.setPorDefecto("S".equals(rs.getString("L_DEFECTO")));
					return t;
				});
		return tipos == null ? null : tipos[0];
	}

	/* ------------------------------------------------------------------ conditions */

	/** Evaluates the conditions of the transition: -1 when one fails, with its message added. */
	protected int evaluarCondAccTrans(TpoPK idExpediente, TpoPK idTransicion, TpoPK idDocumento, TpoPK idDefProc, Timestamp fecha,
			TpoPK idBloque, ArrayList<TrMensajeCondicionAccion> mensajes, String tipo, String valida) throws TrException {
		return evaluarCondiciones("TR_CONDACC_X_TRANSICIONES X WHERE X.TXTE_X_TRAN = ? AND X.TXTE_X_TIEV = ?",
				idTransicion, idDefProc, tipo, mensajes);
	}

	/** The conditions and actions of a permitted document (DP), joined by its phase and document type. */
	private static final String CONDACC_DOCUMENTO_PERMITIDO = "TR_CONDACC_X_DOCPERTIPEVOS X, TR_DOCUMENTOS_PERMITIDOS DP"
			+ " WHERE X.DXTE_X_FASE = DP.FASE_X_FASE AND X.DXTE_X_TIDO = DP.TIDO_X_TIDO";

	/** Evaluates the conditions of the permitted document (its phase and document type). */
	protected int evaluarCondAccDocu(TpoPK idExpediente, TpoPK idDocPer, TpoPK idDefProc, Timestamp fecha,
			ArrayList<TrMensajeCondicionAccion> mensajes, String tipo, String valida) throws TrException {
		return evaluarCondiciones(CONDACC_DOCUMENTO_PERMITIDO + " AND DP.X_DOPE = ? AND X.DXTE_X_TIEV = ?", idDocPer, idDefProc, tipo, mensajes);
	}

	/** Evaluates the conditions of the permitted block. */
	protected int evaluarCondAcc_OtrasTareas(TpoPK idExpediente, TpoPK idBloque, TpoPK idDefProc, Timestamp fecha,
			ArrayList<TrMensajeCondicionAccion> mensajes, String tipo, String valida) throws TrException {
		return evaluarCondiciones("TR_CONDACC_X_BLOQPERTIPEVOS X WHERE X.BXTE_X_BLPE = ? AND X.BXTE_X_TIEV = ?",
				idBloque, idDefProc, tipo, mensajes);
	}

	private int evaluarCondiciones(String desde, TpoPK idElemento, TpoPK idDefProc, String tipo,
			ArrayList<TrMensajeCondicionAccion> mensajes) throws TrException {
		String[] expresiones = consultar("SELECT C.T_EXPRESION, C.T_MENSAJE FROM TR_CONDICIONES_ACCIONES C, " + desde
				+ " AND X.COAC_X_COAC = C.X_COAC AND C.V_TIPO = ?", new Object[] { idElemento, idDefProc, tipo }, null, null,
				String.class, rs -> rs.getString("T_EXPRESION") + "\u0000" + rs.getString("T_MENSAJE"));
		if (expresiones != null) {
			for (String e : expresiones) {
				String[] partes = e.split("\u0000");
				if (evaluarExpresionCompleja(partes[0]) == 0) {
					TrMensajeCondicionAccion m = new TrMensajeCondicionAccion();
					m.setMENSAJE(partes[1]);
					mensajes.add(m);
					return -1;
				}
			}
		}
		return 0;
	}

	/** 1 when the SQL condition holds, else 0. */
	protected int evaluarExpresionCompleja(String expresion) throws TrException {
		try (PreparedStatement pstmt = obtenerConexion().prepareStatement("SELECT CASE WHEN (" + expresion + ") THEN 1 ELSE 0 END");
				ResultSet rs = pstmt.executeQuery()) {
			return rs.next() ? rs.getInt(1) : 0;
		} catch (SQLException e) {
			throw new TrException(e.getMessage());
		}
	}

	/** Engine hook: the variants move the expiry dates of the file when it is processed. */
	protected void tramitarCaducidades(TpoPK idDefProc, TpoPK idTrans, TpoPK idExp, Timestamp fecha) throws TrException {
	}

	/** Engine hook: the variants restore the expiry dates when a step is undone. */
	protected void deshacerCaducidades(TpoPK idDefProc, TpoPK idTrans, TpoPK idExp, Timestamp fecha) throws TrException {
	}

	/* ------------------------------------------------------------------ query helpers */

	/** Runs an insert, update or delete with the values; keys are bound by their value. */
	protected int actualizar(String sql, Object... valores) throws TrException {
		try (PreparedStatement pstmt = obtenerConexion().prepareStatement(sql)) {
			for (int i = 0; i < valores.length; i++) {
				Object v = valores[i];
				if (v instanceof TpoPK)
					v = ((TpoPK) v).getPkVal();
				else if (v instanceof trewa.bd.tpo.TpoDate)
					v = ((trewa.bd.tpo.TpoDate) v).getDateVal();
				pstmt.setObject(i + 1, v);
			}
			return pstmt.executeUpdate();
		} catch (SQLException e) {
			throw new TrException(e.getMessage());
		} finally {
			devolverConexion();
		}
	}

	/** The first column of the first row of the query, as text; null when there is no row. */
	protected String consultarValor(String sql, Object valor) throws TrException {
		try (PreparedStatement pstmt = obtenerConexion().prepareStatement(sql)) {
			pstmt.setObject(1, valor);
			try (ResultSet rs = pstmt.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		} catch (SQLException e) {
			throw new TrException(e.getMessage());
		}
	}

	/**
	 * Runs the select wrapped as "SELECT * FROM (select) P" with the where and order-by clauses
	 * applied to its output names; the values bind the select's own "?" marks first. An empty
	 * result is null, as in the engine.
	 */
	protected <T> T[] consultar(String select, Object[] valores, ClausulaWhere where, ClausulaOrderBy orderBy,
			Class<T> tipo, Fila<T> fila) throws TrException {
		return consultar(select, "P", valores, where, orderBy, tipo, fila);
	}

	/** As above, with the alias that the clauses' fields name the select by (as "F.STMA_X_STMA"). */
	@SuppressWarnings("unchecked")
	protected <T> T[] consultar(String select, String alias, Object[] valores, ClausulaWhere where, ClausulaOrderBy orderBy,
			Class<T> tipo, Fila<T> fila) throws TrException {
		List<Object> parametros = new ArrayList<Object>();
		String sql = "SELECT * FROM (" + select + ") " + alias + GeneradorWhere.generarWhere(where, parametros)
				+ GeneradorOrderBy.generarOrderBy(orderBy);
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = TrUtil.createPreparedStatement(obtenerConexion(), sql, false);
			int indice = 1;
			for (Object valor : valores)
				pstmt.setObject(indice++, valor instanceof TpoPK ? ((TpoPK) valor).getPkVal() : valor);
			GeneradorWhere.establecerParametrosWhere(pstmt, indice, parametros);
			rs = pstmt.executeQuery();
			List<T> lista = new ArrayList<T>();
			while (rs.next())
				lista.add(fila.leer(rs));
			return lista.isEmpty() ? null : lista.toArray((T[]) Array.newInstance(tipo, lista.size()));
		} catch (SQLException e) {
			throw new TrException(e.getMessage());
		} finally {
			RecursosBDUtil.cerrarRecursos(pstmt, rs);
			devolverConexion();
		}
	}

	protected static TpoPK pk(ResultSet rs, String columna) throws SQLException {
		BigDecimal valor = rs.getBigDecimal(columna);
		return valor == null ? null : new TpoPK(valor);
	}

	private TrSistema leerSistema(ResultSet rs) throws SQLException {
		TrSistema s = new TrSistema();
		s.setREFSTMA(pk(rs, "X_STMA"));
		s.setCODSTMA(rs.getString("C_SISTEMA"));
		s.setDESCRIPCION(rs.getString("D_SISTEMA"));
		return s;
	}

	/* ------------------------------------------------------------------ helpers of the engine queries */

	/** The condition when the value is given (a key with a value, or any other non-null value), binding it; else "". */
	protected static String condicion(String sql, Object valor, List<Object> valores) {
		if (valor == null || (valor instanceof TpoPK && ((TpoPK) valor).getPkVal() == null))
			return "";
		valores.add(valor instanceof TpoPK ? ((TpoPK) valor).getPkVal() : valor);
		return sql;
	}

	/**
	 * Conditions (C), actions (A) or warnings (W) of the procedure (first key) on a transition (T),
	 * a permitted document (D) or a permitted block (O) (second key); a null type gives all three.
	 * The select binds the two keys, then the type when one is given.
	 */
	private String condicionesAcciones(String donde, TpoPK idDefProc, TpoPK idElemento, String tipo) throws TrException {
		comprobarDefProcedimiento(idDefProc, false);
		String sql = "SELECT C.X_COAC, C.V_TIPO, C.T_EXPRESION, C.T_MENSAJE, C.STMA_X_STMA FROM TR_CONDICIONES_ACCIONES C, ";
		if ("T".equalsIgnoreCase(donde)) {
			comprobarTransicion(idElemento);
			sql += "TR_CONDACC_X_TRANSICIONES X WHERE X.TXTE_X_TIEV = ? AND X.TXTE_X_TRAN = ?";
		} else if ("D".equalsIgnoreCase(donde)) {
			comprobarDocuPer(idElemento);
			sql += CONDACC_DOCUMENTO_PERMITIDO + " AND X.DXTE_X_TIEV = ? AND DP.X_DOPE = ?";
		} else {
			comprobarBloquePer(idElemento);
			sql += "TR_CONDACC_X_BLOQPERTIPEVOS X WHERE X.BXTE_X_TIEV = ? AND X.BXTE_X_BLPE = ?";
		}
		return sql + " AND X.COAC_X_COAC = C.X_COAC AND X.L_VALIDA = 'S'" + (tipo == null ? "" : " AND C.V_TIPO = ?");
	}

	private static final String FASES = "SELECT X_FASE, C_NOMBRE, D_DESCRIPCION, N_ORDEN, TIEV_X_TIEV, STMA_X_STMA FROM TR_FASES";

	private TrFase leerFaseConSistema(ResultSet rs) throws SQLException {
		TrFase f = new TrFase();
		f.setREFFASE(pk(rs, "X_FASE"));
		f.setNOMBRE(rs.getString("C_NOMBRE"));
		f.setDESCRIPCION(rs.getString("D_DESCRIPCION"));
		BigDecimal orden = rs.getBigDecimal("N_ORDEN");
		if (orden != null)
			f.setORDEN(orden.intValue());
		TrDefProcedimiento d = new TrDefProcedimiento();
		d.setREFDEFPROC(pk(rs, "TIEV_X_TIEV"));
		f.setDEFPROC(d);
		TrSistema s = new TrSistema();
		s.setREFSTMA(pk(rs, "STMA_X_STMA"));
		f.setSTMA(s);
		return f;
	}

	private TrPerfilUsuario leerPerfil(ResultSet rs) throws SQLException {
		TrPerfilUsuario p = new TrPerfilUsuario();
		p.setREFPERFILUSU(pk(rs, "X_PEUS"));
		p.setNOMBRE(rs.getString("C_NOMBRE"));
		p.setDESCRIPCION(rs.getString("D_DESCRIPCION"));
		TrSistema s = new TrSistema();
		s.setREFSTMA(pk(rs, "STMA_X_STMA"));
		p.setSTMA(s);
		return p;
	}

	/** The joins of the files with their active procedure change and their open phase. */
	private static final String EXPEDIENTES_EN_FASE_ABIERTA = " FROM TR_EXPEDIENTES E, TR_CAMBIOS_EVOLEXPS CEXP, TR_TIPOS_EXPEDIENTES TE, TR_EXPEDIENTES_EN_FASE EF"
			+ " WHERE CEXP.EXPE_X_EXPE = E.X_EXPE AND CEXP.L_ACTIVO = 'S' AND CEXP.VEFL_X_TIEX = TE.X_TIEX"
			+ " AND EF.EXPE_X_EXPE = E.X_EXPE AND EF.F_SALIDA IS NULL";

	/** The files with their active procedure change and their open phase; the condition follows the joins. */
	private static String expedientesActuales(String condicion) {
		return "SELECT DISTINCT E.X_EXPE, E.T_NUM_EXP, E.T_TITULO_EXP, TE.STMA_X_STMA" + EXPEDIENTES_EN_FASE_ABIERTA + condicion;
	}

	private TrExpediente leerExpedienteConSistema(ResultSet rs) throws SQLException {
		TrExpediente e = new TrExpediente();
		e.setREFEXP(pk(rs, "X_EXPE"));
		e.setNUMEXP(rs.getString("T_NUM_EXP"));
		e.setTITULOEXP(rs.getString("T_TITULO_EXP"));
		TrSistema s = new TrSistema();
		s.setREFSTMA(pk(rs, "STMA_X_STMA"));
		e.setSTMA(s);
		return e;
	}

	/** Files in their open phases, RESERVADOS 'S' when the first bound value is the user who reserved it. */
	private static String explorador(String condicion) {
		return "SELECT E.X_EXPE, E.T_NUM_EXP, E.T_TITULO_EXP, TE.STMA_X_STMA, EF.FASE_X_FASE, EF.TIEV_X_TIEV, EF.USUA_C_USUA_BLQ,"
				+ " CASE WHEN EF.USUA_C_USUA_BLQ = ? THEN 'S' ELSE 'N' END AS RESERVADOS" + EXPEDIENTES_EN_FASE_ABIERTA + condicion;
	}

	private TrExplorador leerExplorador(ResultSet rs) throws SQLException {
		TrExplorador x = new TrExplorador();
		x.setEXPEDIENTE(leerExpedienteConSistema(rs));
		TrFase f = new TrFase();
		f.setREFFASE(pk(rs, "FASE_X_FASE"));
		x.setFASE(f);
		x.setREFDEFPROCEXPFASE(pk(rs, "TIEV_X_TIEV"));
		x.setUSUARIOBLQ(rs.getString("USUA_C_USUA_BLQ"));
		x.setRESERVADOS(rs.getString("RESERVADOS"));
		return x;
	}

	/* ------------------------------------------------------------------ engine methods */

	public TrSistema[] obtenerSistemas(TpoPK idSistema, ClausulaWhere where, ClausulaOrderBy orderBy) throws TrException {
		return consultar("SELECT X_STMA, C_SISTEMA, D_SISTEMA FROM GN_SISTEMAS" + (tiene(idSistema) ? " WHERE X_STMA = ?" : ""),
				valorClave(idSistema), where, orderBy, TrSistema.class, this::leerSistema);
	}

	/* ------------------------------------------------------------------ engine methods that ServicioTrewa reaches */

	private static boolean tiene(TpoPK clave) {
		return clave != null && clave.getPkVal() != null;
	}

	/** The key as the only value of a select, or no value when it is empty. */
	private static Object[] valorClave(TpoPK clave) {
		return tiene(clave) ? new Object[] { clave } : new Object[0];
	}

	private static Timestamp momento(TpoDate fecha) {
		return fecha != null && fecha.getDateVal() != null ? fecha.getDateVal() : new Timestamp(System.currentTimeMillis());
	}

	private BigDecimal[] fila(String select, Object... valores) throws TrException {
		BigDecimal[][] filas = consultar(select, valores, null, null, BigDecimal[].class, rs -> {
			BigDecimal[] f = new BigDecimal[rs.getMetaData().getColumnCount()];
			for (int i = 0; i < f.length; i++)
				f[i] = rs.getBigDecimal(i + 1);
			return f;
		});
		return filas == null ? null : filas[0];
	}

	/** The key of the open step (TR_EXPEDIENTES_EN_FASE) of the file in the phase; null when it is not there. */
	private BigDecimal pasoAbierto(TpoPK idExpediente, Object idFase) throws TrException {
		BigDecimal[] f = fila("SELECT X_EXEF FROM TR_EXPEDIENTES_EN_FASE WHERE EXPE_X_EXPE = ? AND FASE_X_FASE = ? AND F_SALIDA IS NULL",
				idExpediente, idFase);
		return f == null ? null : f[0];
	}

	private static final String SELECT_FASE = "F.X_FASE, F.C_NOMBRE AS NOMBFASE, F.D_DESCRIPCION AS DESCFASE, F.STMA_X_STMA, F.N_ORDEN AS ORDENFASE, "
			+ "F.TIEV_X_TIEV, F.META_X_META AS X_META, M.C_NOMBRE AS NOMBMETA";
	private static final String METAFASE = " LEFT JOIN TR_METAFASES M ON M.X_META = F.META_X_META";

	private static TrFase leerFase(ResultSet rs) throws SQLException {
		TrFase f = new TrFase();
		f.setREFFASE(pk(rs, "X_FASE"));
		f.setNOMBRE(rs.getString("NOMBFASE"));
		f.setDESCRIPCION(rs.getString("DESCFASE"));
		TrMetafase m = new TrMetafase();
		m.setREFMETAFASE(pk(rs, "X_META"));
		m.setNOMBRE(rs.getString("NOMBMETA"));
		f.setMETAFASE(m);
		return f;
	}

	public TrOrganismo[] obtenerOrganismos(TpoPK idOrganismo, ClausulaWhere where, ClausulaOrderBy orderBy) throws TrException {
		return consultar("SELECT X_UORG, C_UNI_ORG, D_UNI_ORG, UORG_X_UORG, V_TIPO FROM GN_UNI_ORG" + (tiene(idOrganismo) ? " WHERE X_UORG = ?" : ""),
				valorClave(idOrganismo), where, orderBy, TrOrganismo.class, rs -> {
					TrOrganismo o = new TrOrganismo();
					o.setREFORGANISMO(pk(rs, "X_UORG"));
					o.setCODORG(rs.getString("C_UNI_ORG"));
					o.setDESCRIPCION(rs.getString("D_UNI_ORG"));
					o.setREFORGPADRE(pk(rs, "UORG_X_UORG"));
					o.setTIPO(rs.getString("V_TIPO"));
					return o;
				});
	}

	private static TrUsuario leerUsuario(ResultSet rs, String columnaCodigo) throws SQLException {
		TrUsuario u = new TrUsuario();
		u.setCODUSUARIO(rs.getString(columnaCodigo));
		u.setNOMBRE(rs.getString("T_NOMBRE"));
		u.setAPELLIDO1(rs.getString("T_APELLIDO1"));
		u.setAPELLIDO2(rs.getString("T_APELLIDO2"));
		return u;
	}

	public TrUsuario[] obtenerUsuarios(String usuario, ClausulaWhere where, ClausulaOrderBy orderBy) throws TrException {
		return consultar("SELECT C_USUARIO, T_NOMBRE, T_APELLIDO1, T_APELLIDO2, T_EMAIL FROM GN_USUARIOS" + (usuario != null ? " WHERE C_USUARIO = ?" : ""),
				usuario != null ? new Object[] { usuario } : new Object[0], where, orderBy, TrUsuario.class, rs -> {
					TrUsuario u = leerUsuario(rs, "C_USUARIO");
					u.setEMAIL(rs.getString("T_EMAIL"));
					return u;
				});
	}

	/** The job posts; with a user, only those the user holds. */
	public TrPuestoTrabajo[] obtenerPuestosTrabajo(String usuario, ClausulaWhere where, ClausulaOrderBy orderBy) throws TrException {
		return consultar("SELECT P.C_PUESTO_TRAB, P.D_PUESTO_TRAB, P.S_PUESTO_TRAB FROM GN_PUESTO_TRAB P" + (usuario != null
				? " WHERE EXISTS (SELECT 1 FROM GN_EMPLEADOS E WHERE E.PUOR_C_PUESTO_TRAB = P.C_PUESTO_TRAB AND E.USUA_C_USUARIO = ?)" : ""),
				usuario != null ? new Object[] { usuario } : new Object[0], where, orderBy, TrPuestoTrabajo.class, rs -> {
					TrPuestoTrabajo p = new TrPuestoTrabajo();
					p.setCODPTOTRAB(rs.getString("C_PUESTO_TRAB"));
					p.setDESCRIPCION(rs.getString("D_PUESTO_TRAB"));
					p.setNOMBRE(rs.getString("S_PUESTO_TRAB"));
					return p;
				});
	}

	/** The employees, narrowed by each of the user, the organism and the job post that is given. */
	public TrEmpleado[] obtenerEmpleados(String usuario, TpoPK idOrganismo, String codPuestoTrabajo, ClausulaWhere where, ClausulaOrderBy orderBy) throws TrException {
		StringBuilder sql = new StringBuilder("SELECT E.USUA_C_USUARIO, E.PUOR_X_UORG AS X_UORG, E.PUOR_C_PUESTO_TRAB AS C_PUESTO_TRAB, E.V_TIPO, E.F_NOMBRAMIENTO, E.F_CESE,"
				+ " U.T_NOMBRE, U.T_APELLIDO1, U.T_APELLIDO2, O.C_UNI_ORG, O.D_UNI_ORG, P.D_PUESTO_TRAB"
				+ " FROM GN_EMPLEADOS E JOIN GN_USUARIOS U ON U.C_USUARIO = E.USUA_C_USUARIO"
				+ " LEFT JOIN GN_UNI_ORG O ON O.X_UORG = E.PUOR_X_UORG LEFT JOIN GN_PUESTO_TRAB P ON P.C_PUESTO_TRAB = E.PUOR_C_PUESTO_TRAB WHERE 1 = 1");
		List<Object> valores = new ArrayList<Object>();
		if (usuario != null) {
			sql.append(" AND E.USUA_C_USUARIO = ?");
			valores.add(usuario);
		}
		if (tiene(idOrganismo)) {
			sql.append(" AND E.PUOR_X_UORG = ?");
			valores.add(idOrganismo);
		}
		if (codPuestoTrabajo != null) {
			sql.append(" AND E.PUOR_C_PUESTO_TRAB = ?");
			valores.add(codPuestoTrabajo);
		}
		return consultar(sql.toString(), valores.toArray(), where, orderBy, TrEmpleado.class, rs -> {
			TrEmpleado e = new TrEmpleado();
			e.setUSUARIO(leerUsuario(rs, "USUA_C_USUARIO"));
			TrOrganismo o = new TrOrganismo();
			o.setREFORGANISMO(pk(rs, "X_UORG"));
			o.setCODORG(rs.getString("C_UNI_ORG"));
			o.setDESCRIPCION(rs.getString("D_UNI_ORG"));
			e.setORGANISMO(o);
			TrPuestoTrabajo p = new TrPuestoTrabajo();
			p.setCODPTOTRAB(rs.getString("C_PUESTO_TRAB"));
			p.setDESCRIPCION(rs.getString("D_PUESTO_TRAB"));
			e.setPTOTRABAJO(p);
			e.setTIPO(rs.getString("V_TIPO"));
			e.setFECHANOMBRAMIENTO(rs.getTimestamp("F_NOMBRAMIENTO"));
			e.setFECHACESE(rs.getTimestamp("F_CESE"));
			return e;
		});
	}

	/** The user profiles with their system; with a user, only the user's. */
	public TrPerfilUsuario[] obtenerPerfilesUsuario(String usuario, ClausulaWhere where, ClausulaOrderBy orderBy) throws TrException {
		return consultar("SELECT P.X_PEUS, P.C_NOMBRE, P.D_DESCRIPCION, P.STMA_X_STMA, S.C_SISTEMA FROM TR_PERFILES_USUARIOS P JOIN GN_SISTEMAS S ON S.X_STMA = P.STMA_X_STMA"
				+ (usuario != null ? " WHERE EXISTS (SELECT 1 FROM TR_USUARIOS_X_PERFILES_USUARIO UP WHERE UP.PEUS_X_PEUS = P.X_PEUS AND UP.USUA_C_USUARIO = ?)" : ""),
				usuario != null ? new Object[] { usuario } : new Object[0], where, orderBy, TrPerfilUsuario.class, rs -> {
					TrPerfilUsuario p = new TrPerfilUsuario();
					p.setREFPERFILUSU(pk(rs, "X_PEUS"));
					p.setNOMBRE(rs.getString("C_NOMBRE"));
					p.setDESCRIPCION(rs.getString("D_DESCRIPCION"));
					TrSistema s = new TrSistema();
					s.setREFSTMA(pk(rs, "STMA_X_STMA"));
					s.setCODSTMA(rs.getString("C_SISTEMA"));
					p.setSTMA(s);
					return p;
				});
	}

	public TrFase[] obtenerDatosFase(TpoPK idFase, ClausulaWhere where, ClausulaOrderBy orderBy) throws TrException {
		return consultar("SELECT " + SELECT_FASE + " FROM TR_FASES F" + METAFASE + (tiene(idFase) ? " WHERE F.X_FASE = ?" : ""), valorClave(idFase), where, orderBy,
				TrFase.class, TrAPIUIImpl::leerFase);
	}

	/** The phases the file is in now: its steps not yet left. */
	public TrFaseActualExpediente[] obtenerFaseActualExpediente(TpoPK idExpediente, ClausulaWhere where, ClausulaOrderBy orderBy) throws TrException {
		comprobarExpediente(idExpediente, null);
		return consultar("SELECT EF.X_EXEF, EF.F_ENTRADA, " + SELECT_FASE + " FROM TR_EXPEDIENTES_EN_FASE EF JOIN TR_FASES F ON F.X_FASE = EF.FASE_X_FASE" + METAFASE
				+ " WHERE EF.EXPE_X_EXPE = ? AND EF.F_SALIDA IS NULL", new Object[] { idExpediente }, where, orderBy,
				TrFaseActualExpediente.class, rs -> {
					TrFaseActualExpediente a = new TrFaseActualExpediente();
					a.setFASE(leerFase(rs));
					return a;
				});
	}

	/** Every step of the file, in the order it was taken. */
	public TrEvolucionExpediente[] obtenerEvolucionExpediente(TpoPK idExpediente, ClausulaWhere where, ClausulaOrderBy orderBy) throws TrException {
		comprobarExpediente(idExpediente, null);
		TrEvolucionExpediente[] pasos = consultar("SELECT EF.X_EXEF, EF.EXEF_X_EXEF, EF.F_ENTRADA, EF.F_SALIDA, EF.F_LIMITE, EF.TIEV_X_TIEV, EF.TRAN_X_TRAN,"
				+ " EF.T_OBSERVACIONES, EF.USUA_C_USUARIO, " + SELECT_FASE + " FROM TR_EXPEDIENTES_EN_FASE EF JOIN TR_FASES F ON F.X_FASE = EF.FASE_X_FASE" + METAFASE
				+ " WHERE EF.EXPE_X_EXPE = ?", new Object[] { idExpediente }, where, orderBy,
				TrEvolucionExpediente.class, rs -> {
					TrEvolucionExpediente e = new TrEvolucionExpediente();
					e.setREFEXPXFAS(pk(rs, "X_EXEF"));
					e.setREFEXPXFASPADRE(pk(rs, "EXEF_X_EXEF"));
					e.setFASE(leerFase(rs));
					e.setFECHAENTRADA(rs.getTimestamp("F_ENTRADA"));
					e.setFECHASALIDA(rs.getTimestamp("F_SALIDA"));
					e.setFECHALIMITE(rs.getTimestamp("F_LIMITE"));
					e.setREFDEFPROC(pk(rs, "TIEV_X_TIEV"));
					TrTransicion t = new TrTransicion();
					t.setREFTRANSICION(pk(rs, "TRAN_X_TRAN"));
					e.setTRANSICION(t);
					e.setOBSERVACIONES(rs.getString("T_OBSERVACIONES"));
					e.setUSUARIO(rs.getString("USUA_C_USUARIO"));
					return e;
				});
		if (pasos != null && orderBy == null)
			java.util.Arrays.sort(pasos, (a, b) -> a.getREFEXPXFAS().getPkVal().compareTo(b.getREFEXPXFAS().getPkVal()));
		return pasos;
	}

	private static TrExpediente leerExpediente(ResultSet rs) throws SQLException {
		TrExpediente e = new TrExpediente();
		e.setREFEXP(pk(rs, "X_EXPE"));
		e.setNUMEXP(rs.getString("T_NUM_EXP"));
		e.setTITULOEXP(rs.getString("T_TITULO_EXP"));
		e.setOBSERVACIONES(rs.getString("T_OBSERVACIONES"));
		return e;
	}

	/** The files of the system that are now in the phase. */
	public TrExpediente[] obtenerExpedientesEnFase(TpoPK idSistema, TpoPK idFase) throws TrException {
		comprobarSistema(idSistema);
		comprobarFase(idFase);
		return consultar("SELECT E.X_EXPE, E.T_NUM_EXP, E.T_TITULO_EXP, E.T_OBSERVACIONES FROM TR_EXPEDIENTES E WHERE EXISTS (SELECT 1"
				+ " FROM TR_EXPEDIENTES_EN_FASE EF, TR_FASES F WHERE EF.EXPE_X_EXPE = E.X_EXPE AND EF.F_SALIDA IS NULL AND F.X_FASE = EF.FASE_X_FASE"
				+ " AND F.X_FASE = ? AND F.STMA_X_STMA = ?)", new Object[] { idFase, idSistema }, null, null, TrExpediente.class, TrAPIUIImpl::leerExpediente);
	}

	/** The file with its procedure (the active one of TR_CAMBIOS_EVOLEXPS); null when there is no such file. */
	public TrExpediente obtenerDatosExpediente(TpoPK idExpediente) throws TrException {
		TrExpediente[] e = consultar("SELECT E.X_EXPE, E.T_NUM_EXP, E.T_TITULO_EXP, E.T_OBSERVACIONES, E.UORG_X_UORG, E.USUA_C_USUARIO, C.F_ASOCIACION,"
				+ " TE.X_TIEV, TE.C_ABREVIATURA, TE.D_DESCRIPCION, TE.STMA_X_STMA FROM TR_EXPEDIENTES E"
				+ " LEFT JOIN TR_CAMBIOS_EVOLEXPS C ON C.EXPE_X_EXPE = E.X_EXPE AND C.L_ACTIVO = 'S' LEFT JOIN TR_TIPOS_EVOLUCIONES TE ON TE.X_TIEV = C.VEFL_X_TIEV"
				+ " WHERE E.X_EXPE = ?", new Object[] { idExpediente }, null, null, TrExpediente.class, rs -> {
					TrExpediente x = leerExpediente(rs);
					x.setFECHAALTA(rs.getTimestamp("F_ASOCIACION"));
					x.setPROPIETARIO(rs.getString("USUA_C_USUARIO"));
					TrDefProcedimiento d = new TrDefProcedimiento();
					d.setREFDEFPROC(pk(rs, "X_TIEV"));
					d.setABREVIATURA(rs.getString("C_ABREVIATURA"));
					d.setDESCRIPCION(rs.getString("D_DESCRIPCION"));
					d.setREFSTMA(pk(rs, "STMA_X_STMA"));
					x.setDEFPROC(d);
					return x;
				});
		return e == null ? null : e[0];
	}

	/**
	 * The valid transitions of the procedure that start in the phase or, with no phase, the initial
	 * ones; with soloUsuario, only those a profile of the session user may take (permission T or
	 * A). condVisual S keeps those whose conditions hold, N those whose conditions fail, T all.
	 */
	public TrTransicion[] obtenerTransicionesPermitidas(TpoPK idFase, TpoPK idDefProc, TpoPK idExpediente, TpoDate fecha, String condVisual,
			boolean soloUsuario, ClausulaWhere where, ClausulaOrderBy orderBy) throws TrException {
		comprobarDefProcedimiento(idDefProc, true);
		if (tiene(idExpediente))
			comprobarExpediente(idExpediente, null);
		if (tiene(idFase))
			comprobarFase(idFase);
		List<Object> valores = new ArrayList<Object>();
		valores.add(idDefProc);
		StringBuilder sql = new StringBuilder("SELECT DISTINCT T.X_TRAN, T.T_ETIQUETA, T.D_TRANSICION, T.V_TIPO, T.N_ORDEN, T.FASE_X_FASE_INI, T.FASE_X_FASE_FIN"
				+ " FROM TR_TRANSICIONES T JOIN TR_TRANSICIONES_X_TIPOS_EVOLS TE ON TE.TRAN_X_TRAN = T.X_TRAN WHERE T.L_VALIDA = 'S' AND TE.TIEV_X_TIEV = ?");
		if (soloUsuario) {
			sql.append(" AND EXISTS (SELECT 1 FROM TR_TRANSEVOL_X_PERFILES TP, TR_USUARIOS_X_PERFILES_USUARIO UP WHERE TP.TXTE_X_TRAN = T.X_TRAN"
					+ " AND TP.TXTE_X_TIEV = TE.TIEV_X_TIEV AND TP.PEUS_X_PEUS = UP.PEUS_X_PEUS AND UP.USUA_C_USUARIO = ? AND TP.V_PERMISO IN ('T', 'A'))");
			valores.add(strUsuario);
		}
		if (tiene(idFase)) {
			sql.append(" AND T.FASE_X_FASE_INI = ?");
			valores.add(idFase);
		} else
			sql.append(" AND T.FASE_X_FASE_INI IS NULL AND T.TRAN_X_TRAN IS NULL AND (T.V_TIPO IS NULL OR T.V_TIPO NOT IN ('ES', 'EN'))");
		TrTransicion[] todas = consultar(sql.toString(), valores.toArray(), where, orderBy, TrTransicion.class, rs -> {
			TrTransicion t = new TrTransicion();
			t.setREFTRANSICION(pk(rs, "X_TRAN"));
			t.setETIQUETA(rs.getString("T_ETIQUETA"));
			t.setDESCRIPCION(rs.getString("D_TRANSICION"));
			t.setTIPO(rs.getString("V_TIPO"));
			t.setREFFASEINI(pk(rs, "FASE_X_FASE_INI"));
			TrFase fin = new TrFase();
			fin.setREFFASE(pk(rs, "FASE_X_FASE_FIN"));
			t.setFASEFIN(fin);
			return t;
		});
		if (todas == null)
			return null;
		String visual = condVisual == null ? "S" : condVisual.toUpperCase();
		List<TrTransicion> elegidas = new ArrayList<TrTransicion>();
		for (TrTransicion t : todas) {
			boolean cumple = evaluarCondAccTrans(idExpediente, t.getREFTRANSICION(), new TpoPK(), idDefProc, momento(fecha), new TpoPK(),
					new ArrayList<TrMensajeCondicionAccion>(), "C", "V") != -1;
			if ("T".equals(visual) || cumple == "S".equals(visual))
				elegidas.add(t);
		}
		return elegidas.isEmpty() ? null : elegidas.toArray(new TrTransicion[0]);
	}

	/**
	 * The valid permitted documents of the procedure in the phase; with soloUsuario, only those a
	 * profile of the session user may handle. condVisual as in obtenerTransicionesPermitidas.
	 */
	public TrDocumentoPermitido[] obtenerDocumentosPermitidos(TpoPK idFase, TpoPK idDefProc, TpoPK idExpediente, TpoDate fecha, String condVisual,
			boolean soloUsuario, ClausulaWhere where, ClausulaOrderBy orderBy) throws TrException {
		comprobarDefProcedimiento(idDefProc, true);
		if (tiene(idExpediente))
			comprobarExpediente(idExpediente, null);
		List<Object> valores = new ArrayList<Object>();
		valores.add(idDefProc);
		StringBuilder sql = new StringBuilder("SELECT D.X_DOPE, D.T_ETIQUETA, D.D_DESCRIPCION, D.TIDO_X_TIDO, D.FASE_X_FASE, D.L_OBLIGATORIO"
				+ " FROM TR_DOCUMENTOS_PERMITIDOS D JOIN TR_DOCPER_X_TIPOS_EVOL X ON X.DOPE_X_FASE = D.FASE_X_FASE AND X.DOPE_X_TIDO = D.TIDO_X_TIDO"
				+ " WHERE D.L_VALIDO = 'S' AND X.TIEV_X_TIEV = ?");
		if (tiene(idFase)) {
			comprobarFase(idFase);
			sql.append(" AND D.FASE_X_FASE = ?");
			valores.add(idFase);
		}
		if (soloUsuario) {
			sql.append(" AND EXISTS (SELECT 1 FROM TR_DOCPEREVOL_X_PERFILES DP, TR_USUARIOS_X_PERFILES_USUARIO UP WHERE DP.DXTE_X_FASE = D.FASE_X_FASE"
					+ " AND DP.DXTE_X_TIDO = D.TIDO_X_TIDO AND DP.DXTE_X_TIEV = X.TIEV_X_TIEV AND DP.PEUS_X_PEUS = UP.PEUS_X_PEUS AND UP.USUA_C_USUARIO = ?)");
			valores.add(strUsuario);
		}
		BigDecimal[] todos = consultar(sql.toString(), valores.toArray(), where, orderBy, BigDecimal.class, rs -> rs.getBigDecimal("X_DOPE"));
		if (todos == null)
			return null;
		String visual = condVisual == null ? "S" : condVisual.toUpperCase();
		List<TrDocumentoPermitido> elegidos = new ArrayList<TrDocumentoPermitido>();
		for (BigDecimal d : todos) {
			boolean cumple = evaluarCondAccDocu(idExpediente, new TpoPK(d), idDefProc, momento(fecha), new ArrayList<TrMensajeCondicionAccion>(), "C", "V") != -1;
			if ("T".equals(visual) || cumple == "S".equals(visual)) {
				TrDocumentoPermitido p = new TrDocumentoPermitido();
				p.setREFDOCPER(new TpoPK(d));
				elegidos.add(p);
			}
		}
		return elegidos.isEmpty() ? null : elegidos.toArray(new TrDocumentoPermitido[0]);
	}

	/**
	 * Creates a file (key from TR_S_EXPE) under the procedure, from the date given: its row and
	 * the active association with the procedure (TR_CAMBIOS_EVOLEXPS).
	 */
	public TpoPK crearExpediente(TpoPK idTipoExpediente, TpoPK idDefProc, TpoDate fecha, String numExp, String titulo, String observaciones,
			TpoPK idOrganismo, TpoPK idDepartamento) throws TrException {
		comprobarDefProcedimiento(idDefProc, true);
		if (tiene(idTipoExpediente))
			comprobarTipoExp(idTipoExpediente);
		if (tiene(idOrganismo))
			comprobarOrganismo(idOrganismo);
		BigDecimal clave = obtenerValorSecuencia("TR_S_EXPE");
		actualizar("INSERT INTO TR_EXPEDIENTES (X_EXPE, T_NUM_EXP, T_TITULO_EXP, T_OBSERVACIONES, UORG_X_UORG, USUA_C_USUARIO) VALUES (?, ?, ?, ?, ?, ?)",
				clave, numExp, titulo, observaciones, idOrganismo, strUsuario);
		actualizar("INSERT INTO TR_CAMBIOS_EVOLEXPS (EXPE_X_EXPE, F_ASOCIACION, L_ACTIVO, USUA_C_USUARIO, VEFL_X_TIEV, VEFL_X_TIEX) VALUES (?, ?, 'S', ?, ?, ?)",
				clave, momento(fecha), strUsuario, idDefProc, idTipoExpediente);
		return new TpoPK(clave);
	}

	/**
	 * Takes the transition of the procedure on the file: the step in the transition's start phase
	 * (none for an initial transition) is left, and a step in its end phase is recorded. With
	 * comprobarTareas, the mandatory tasks of the phase left must be finished. The variant's
	 * expiry hook runs in the same transaction, which is committed here in auto-commit mode.
	 */
	public TrMensajeCondicionAccion[] tramitarExpediente(TpoPK idExpediente, TpoPK idFaseActual, TpoPK idTransicion, TpoPK idDefProc, TpoDate fecha,
			TpoDate fechaLimite, String usuario, String observaciones, boolean comprobarTareas) throws TrException {
		comprobarExpediente(idExpediente, null);
		comprobarTransicion(idTransicion);
		comprobarDefProcedimiento(idDefProc, true);
		BigDecimal[] fases = fila("SELECT T.FASE_X_FASE_INI, T.FASE_X_FASE_FIN FROM TR_TRANSICIONES T, TR_TRANSICIONES_X_TIPOS_EVOLS TE"
				+ " WHERE T.X_TRAN = ? AND TE.TRAN_X_TRAN = T.X_TRAN AND TE.TIEV_X_TIEV = ?", idTransicion, idDefProc);
		if (fases == null)
			throw new TrException("La transición " + idTransicion + " no es de la definición de procedimiento " + idDefProc);
		if (tiene(idFaseActual) && (fases[0] == null || fases[0].compareTo(idFaseActual.getPkVal()) != 0))
			throw new TrException("La transición " + idTransicion + " no parte de la fase " + idFaseActual);
		BigDecimal anterior = null;
		if (fases[0] != null) {
			anterior = pasoAbierto(idExpediente, fases[0]);
			if (anterior == null)
				throw new TrException("El expediente " + idExpediente + " no se encuentra en la fase " + fases[0]);
			if (comprobarTareas && fila("SELECT B.X_BLPE FROM TR_BLOQUES_PERMITIDOS B, TR_BLOQPERS_X_TIPOS_EVOLS BT WHERE BT.BLPE_X_BLPE = B.X_BLPE"
					+ " AND BT.TIEV_X_TIEV = ? AND B.FASE_X_FASE = ? AND B.L_OBLIGATORIO = 'S' AND NOT EXISTS (SELECT 1 FROM TR_TAREAS_EXPEDIENTE TA"
					+ " WHERE TA.BLPE_X_BLPE = B.X_BLPE AND TA.EXEF_X_EXEF = ? AND TA.F_FINALIZACION IS NOT NULL)", idDefProc, fases[0], anterior) != null)
				throw new TrException("Quedan tareas obligatorias sin finalizar en la fase " + fases[0] + " del expediente " + idExpediente);
		}
		Timestamp cuando = momento(fecha);
		Connection conn = obtenerConexion();
		try {
			boolean confirmar = conn.getAutoCommit();
			conn.setAutoCommit(false);
			try {
				if (anterior != null)
					actualizar("UPDATE TR_EXPEDIENTES_EN_FASE SET F_SALIDA = ? WHERE X_EXEF = ?", cuando, anterior);
				actualizar("INSERT INTO TR_EXPEDIENTES_EN_FASE (X_EXEF, EXEF_X_EXEF, EXPE_X_EXPE, FASE_X_FASE, F_ENTRADA, F_LIMITE, TIEV_X_TIEV, TRAN_X_TRAN,"
						+ " T_OBSERVACIONES, USUA_C_USUARIO) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", obtenerValorSecuencia("TR_S_EXEF"), anterior, idExpediente,
						fases[1], cuando, fechaLimite, idDefProc, idTransicion, observaciones, usuario != null ? usuario : strUsuario);
				tramitarCaducidades(idDefProc, idTransicion, idExpediente, cuando);
				if (confirmar)
					conn.commit();
			} catch (TrException | SQLException | RuntimeException e) {
				if (confirmar)
					conn.rollback();
				throw e;
			} finally {
				conn.setAutoCommit(confirmar);
			}
		} catch (SQLException e) {
			throw new TrException(e.getMessage());
		}
		return new TrMensajeCondicionAccion[0];
	}

	/** Registers a document of the type in the file's step; its key (TR_S_DOEX) is set in idDocExp. */
	private void registrarDocumento(TpoPK idExpediente, BigDecimal idTipoDoc, BigDecimal idPaso, Timestamp fecha, TpoDate fechaLimite, String presentado,
			String correcto, String observaciones, TpoPK idDocExp) throws TrException {
		BigDecimal clave = obtenerValorSecuencia("TR_S_DOEX");
		actualizar("INSERT INTO TR_DOCUMENTOS_EXPEDIENTES (X_DOEX, EXPE_X_EXPE, EXEF_X_EXEF, TIDO_X_TIDO, F_ALTA, F_ENTRADA, F_LIMITE, L_PRESENTADO, L_CORRECTO,"
				+ " T_OBSERVACIONES, USUA_C_USUARIO) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", clave, idExpediente, idPaso, idTipoDoc, fecha, fecha, fechaLimite,
				presentado, correcto, observaciones, strUsuario);
		if (idDocExp != null)
			idDocExp.setPkVal(clave);
	}

	/** The document type and the step of the file in the phase of the permitted document of the procedure. */
	private BigDecimal[] documentoPermitido(TpoPK idExpediente, TpoPK idDocPermitido, TpoPK idDefProc) throws TrException {
		comprobarExpediente(idExpediente, null);
		comprobarDocuPer(idDocPermitido);
		BigDecimal[] doc = fila("SELECT D.TIDO_X_TIDO, D.FASE_X_FASE FROM TR_DOCUMENTOS_PERMITIDOS D, TR_DOCPER_X_TIPOS_EVOL X WHERE D.X_DOPE = ?"
				+ " AND X.DOPE_X_FASE = D.FASE_X_FASE AND X.DOPE_X_TIDO = D.TIDO_X_TIDO AND X.TIEV_X_TIEV = ?", idDocPermitido, idDefProc);
		if (doc == null)
			throw new TrException("El documento permitido " + idDocPermitido + " no es de la definición de procedimiento " + idDefProc);
		BigDecimal paso = pasoAbierto(idExpediente, doc[1]);
		if (paso == null)
			throw new TrException("El expediente " + idExpediente + " no se encuentra en la fase " + doc[1]);
		return new BigDecimal[] { doc[0], paso };
	}

	/**
	 * Generates the permitted document in the file: registers it in the file's step in the
	 * document's phase. The stand-in merges no template, so the parameter values are not used.
	 */
	public TrMensajeCondicionAccion[] generarDocumento(TpoPK idExpediente, TpoPK idDocPermitido, TpoPK idDefProc, TpoDate fecha, TpoDate fechaLimite,
			String observaciones, TrValorParametro[] valores, TpoPK idDocExp) throws TrException {
		BigDecimal[] doc = documentoPermitido(idExpediente, idDocPermitido, idDefProc);
		registrarDocumento(idExpediente, doc[0], doc[1], momento(fecha), fechaLimite, null, null, observaciones, idDocExp);
		return new TrMensajeCondicionAccion[0];
	}

	/** Incorporates the permitted document of the procedure in the file; its key is set in idDocExp. */
	public TrMensajeCondicionAccion[] incorporarDocumento(TpoPK idExpediente, TpoPK idDocPermitido, TpoPK idDefProc, TpoDate fecha, String presentado,
			String correcto, TpoDate fechaLimite, String observaciones, TpoPK idDocExp) throws TrException {
		BigDecimal[] doc = documentoPermitido(idExpediente, idDocPermitido, idDefProc);
		registrarDocumento(idExpediente, doc[0], doc[1], momento(fecha), fechaLimite, presentado, correcto, observaciones, idDocExp);
		return new TrMensajeCondicionAccion[0];
	}

	/** Incorporates a document of the type, not defined as permitted, in the file's step in the phase; its key is set in idDocExp. */
	public void incorporarDocumentoNoDefinido(TpoPK idExpediente, TpoPK idTipoDocumento, TpoPK idFase, TpoDate fecha, String presentado, String correcto,
			TpoDate fechaLimite, String observaciones, TpoPK idDocExp) throws TrException {
		comprobarExpediente(idExpediente, null);
		comprobarFase(idFase);
		if (fila("SELECT X_TIDO FROM TR_TIPOS_DOCUMENTOS WHERE X_TIDO = ?", idTipoDocumento) == null)
			throw new TrException("No existe el tipo de documento " + idTipoDocumento);
		BigDecimal paso = pasoAbierto(idExpediente, idFase);
		if (paso == null)
			throw new TrException("El expediente " + idExpediente + " no se encuentra en la fase " + idFase);
		registrarDocumento(idExpediente, idTipoDocumento.getPkVal(), paso, momento(fecha), fechaLimite, presentado, correcto, observaciones, idDocExp);
	}

	/** Stores the file of the document: its bytes, name, MIME type and size. */
	public void adjuntarFicheroDocumento(TpoPK idDocExp, InputStream contenido, String nombre, String tipoMime, long tamano) throws TrException {
		comprobarDocExp(idDocExp, null);
		byte[] bytes;
		try {
			bytes = contenido == null ? null : contenido.readAllBytes();
		} catch (java.io.IOException e) {
			throw new TrException(e.getMessage());
		}
		actualizar("UPDATE TR_DOCUMENTOS_EXPEDIENTES SET B_FICHERO = ?, T_NOMB_FICHERO = ?, T_FORMATO = ?, N_TAMANO = ? WHERE X_DOEX = ?", bytes, nombre,
				tipoMime, BigDecimal.valueOf(tamano), idDocExp);
	}

	public TrInteresado[] obtenerInteresados(ClausulaWhere where, ClausulaOrderBy orderBy) throws TrException {
		return consultar("SELECT X_INTE, T_IDENTIFICADOR, TIID_C_ABREVIATURA, T_NOMBRE, T_APELLIDO1, T_APELLIDO2, V_SEXO, T_COMENTARIOS, DACO_X_DACO FROM TR_INTERESADOS",
				new Object[0], where, orderBy, TrInteresado.class, rs -> {
					TrInteresado i = new TrInteresado();
					i.setREFINTERESADO(pk(rs, "X_INTE"));
					i.setNUMIDENT(rs.getString("T_IDENTIFICADOR"));
					i.setTIPOIDENT(rs.getString("TIID_C_ABREVIATURA"));
					i.setNOMBRE(rs.getString("T_NOMBRE"));
					i.setAPELLIDO1(rs.getString("T_APELLIDO1"));
					i.setAPELLIDO2(rs.getString("T_APELLIDO2"));
					i.setSEXO(rs.getString("V_SEXO"));
					i.setCOMENTARIOS(rs.getString("T_COMENTARIOS"));
					i.setREFDATOCONT(pk(rs, "DACO_X_DACO"));
					return i;
				});
	}

	/** The contact data of the interested party: its default ones and those of its files. */
	public TrDatosContacto[] obtenerDatosContactoInteresado(TpoPK idInteresado, ClausulaWhere where, ClausulaOrderBy orderBy) throws TrException {
		comprobarInteresado(idInteresado);
		return consultar("SELECT D.X_DACO, D.TIVA_C_TIPO_VIA, D.T_NOMBRE_VIA, D.N_NUMERO, D.N_PISO, D.T_PUERTA, D.C_POSTAL, D.T_TELEFONO, D.T_EMAIL,"
				+ " CASE WHEN D.X_DACO = I.DACO_X_DACO THEN 'S' ELSE 'N' END AS L_DEFECTO FROM TR_DATOS_CONTACTO D, TR_INTERESADOS I WHERE I.X_INTE = ?"
				+ " AND (D.X_DACO = I.DACO_X_DACO OR D.X_DACO IN (SELECT IE.DACO_X_DACO FROM TR_INTERESADOS_EXPEDIENTE IE WHERE IE.INTE_X_INTE = I.X_INTE))",
				new Object[] { idInteresado }, where, orderBy, TrDatosContacto.class, rs -> {
					TrDatosContacto d = new TrDatosContacto();
					d.setREFDATOCONT(pk(rs, "X_DACO"));
					d.setCODTIPOVIA(rs.getString("TIVA_C_TIPO_VIA"));
					d.setNOMBREVIA(rs.getString("T_NOMBRE_VIA"));
					d.setNUMERO(entero(rs, "N_NUMERO"));
					d.setPISO(entero(rs, "N_PISO"));
					d.setPUERTA(rs.getString("T_PUERTA"));
					d.setCODPOSTAL(entero(rs, "C_POSTAL"));
					d.setTELEFONO(rs.getString("T_TELEFONO"));
					d.setEMAIL(rs.getString("T_EMAIL"));
					d.setPORDEFECTO(rs.getString("L_DEFECTO"));
					return d;
				});
	}

	private static Integer entero(ResultSet rs, String columna) throws SQLException {
		BigDecimal valor = rs.getBigDecimal(columna);
		return valor == null ? null : valor.intValue();
	}

	private static final String COLUMNAS_CONTACTO = "TIVA_C_TIPO_VIA = ?, T_NOMBRE_VIA = ?, N_NUMERO = ?, N_PISO = ?, T_PUERTA = ?, C_POSTAL = ?, T_TELEFONO = ?, T_EMAIL = ?";

	private Object[] valoresContacto(TrDatosContacto d, BigDecimal clave) {
		return new Object[] { d.getCODTIPOVIA(), d.getNOMBREVIA(), d.getNUMERO(), d.getPISO(), d.getPUERTA(), d.getCODPOSTAL(), d.getTELEFONO(), d.getEMAIL(), clave };
	}

	/** New contact data (key from TR_S_DACO), set in the bean. */
	private BigDecimal insertarDatosContacto(TrDatosContacto d) throws TrException {
		BigDecimal clave = obtenerValorSecuencia("TR_S_DACO");
		actualizar("INSERT INTO TR_DATOS_CONTACTO (X_DACO) VALUES (?)", clave);
		actualizar("UPDATE TR_DATOS_CONTACTO SET " + COLUMNAS_CONTACTO + " WHERE X_DACO = ?", valoresContacto(d, clave));
		d.setREFDATOCONT(new TpoPK(clave));
		return clave;
	}

	private static final String COLUMNAS_INTERESADO = "T_IDENTIFICADOR = ?, TIID_C_ABREVIATURA = ?, T_NOMBRE = ?, T_APELLIDO1 = ?, T_APELLIDO2 = ?, V_SEXO = ?, T_COMENTARIOS = ?";

	private void guardarInteresado(TrInteresado i, BigDecimal clave) throws TrException {
		actualizar("UPDATE TR_INTERESADOS SET " + COLUMNAS_INTERESADO + " WHERE X_INTE = ?", i.getNUMIDENT(), i.getTIPOIDENT(), i.getNOMBRE(), i.getAPELLIDO1(),
				i.getAPELLIDO2(), i.getSEXO(), i.getCOMENTARIOS(), clave);
	}

	/** A new interested party (key from TR_S_INTE) with its default contact data; the keys are set in the beans. */
	public TpoPK insertarInteresado(TrInteresado interesado, TrDatosContacto contacto) throws TrException {
		BigDecimal daco = contacto == null ? null : insertarDatosContacto(contacto);
		BigDecimal clave = obtenerValorSecuencia("TR_S_INTE");
		actualizar("INSERT INTO TR_INTERESADOS (X_INTE, DACO_X_DACO) VALUES (?, ?)", clave, daco);
		guardarInteresado(interesado, clave);
		interesado.setREFINTERESADO(new TpoPK(clave));
		interesado.setREFDATOCONT(daco == null ? null : new TpoPK(daco));
		return new TpoPK(clave);
	}

	/** Changes the interested party and the contact data given (by default its default ones, created when it has none). */
	public void modificarInteresado(TrInteresado interesado, TrDatosContacto contacto) throws TrException {
		comprobarInteresado(interesado.getREFINTERESADO());
		BigDecimal clave = interesado.getREFINTERESADO().getPkVal();
		guardarInteresado(interesado, clave);
		if (contacto == null)
			return;
		BigDecimal daco = tiene(contacto.getREFDATOCONT()) ? contacto.getREFDATOCONT().getPkVal()
				: fila("SELECT DACO_X_DACO FROM TR_INTERESADOS WHERE X_INTE = ?", clave)[0];
		if (daco == null)
			actualizar("UPDATE TR_INTERESADOS SET DACO_X_DACO = ? WHERE X_INTE = ?", insertarDatosContacto(contacto), clave);
		else
			actualizar("UPDATE TR_DATOS_CONTACTO SET " + COLUMNAS_CONTACTO + " WHERE X_DACO = ?", valoresContacto(contacto, daco));
	}

	/** Deletes the interested party and its default contact data; its relations with files only when eliminarRelaciones. */
	public void eliminarInteresado(TpoPK idInteresado, boolean eliminarRelaciones) throws TrException {
		comprobarInteresado(idInteresado);
		if (!eliminarRelaciones && fila("SELECT INTE_X_INTE FROM TR_INTERESADOS_EXPEDIENTE WHERE INTE_X_INTE = ?", idInteresado) != null)
			throw new TrException("El interesado " + idInteresado + " está relacionado con expedientes");
		BigDecimal daco = fila("SELECT DACO_X_DACO FROM TR_INTERESADOS WHERE X_INTE = ?", idInteresado)[0];
		actualizar("DELETE FROM TR_INTERESADOS_EXPEDIENTE WHERE INTE_X_INTE = ?", idInteresado);
		actualizar("DELETE FROM TR_INTERESADOS WHERE X_INTE = ?", idInteresado);
		if (daco != null)
			actualizar("DELETE FROM TR_DATOS_CONTACTO WHERE X_DACO = ?", daco);
	}

	// @generados

	public void actualizaEntregas(TpoPK idEntrega) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece actualizaEntregas");
	}

	public void actualizarDocumentosMultiples(TpoPK idTipoDocumento, String numReg) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece actualizarDocumentosMultiples");
	}

	public void actualizarOtrosDatos(TpoPK idExpediente, String nombre, String datos) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece actualizarOtrosDatos");
	}

	public void actualizarVariablesDocumentoExp(TpoPK idDocumento, TrVariableDocExp[] variables, boolean seguir) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece actualizarVariablesDocumentoExp");
	}

	public void adjuntarFicheroDocumento(TpoPK idFichero, java.io.InputStream contenido, String longitud, String nombreDocumento, String nombrePlantilla, String i, TpoPK idFirma) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece adjuntarFicheroDocumento");
	}

	public void ampliarReducirCaducidadExpediente(TpoPK idExpediente, String idCaducidad, String tipo, int plazo, TpoDate fecha) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece ampliarReducirCaducidadExpediente");
	}

	public void anularArchivoExpediente(TpoPK idExpediente) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece anularArchivoExpediente");
	}

	public void anularFirmaDocumento(TpoPK idDocumento, String usuario, TpoPK idFirma, String motivo) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece anularFirmaDocumento");
	}

	public void archivarExpediente(TpoPK idExpediente, TpoDate fecha) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece archivarExpediente");
	}

	public void crearAviso(String origen, String usuario, String asunto, int tipo, int tipoAviso, String[] usuarios, String[] valores1, String[] valores2) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece crearAviso");
	}

	public TpoPK crearExpediente(TpoPK idTipoExpediente, TpoPK idDefProcedimiento, TpoDate fechaEntrada) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece crearExpediente");
	}

	public TpoPK crearExpediente(TpoPK idTipoExpediente, TpoPK idAdmDefProcedimiento, TpoDate fecha, String observaciones, String nombre, String tipo, TpoPK idOrganismo, TpoPK idDepartamento, String asunto) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece crearExpediente");
	}

	public void crearMensaje(String remitente, String destinatario, String asunto, TpoPK texto) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece crearMensaje");
	}

	public void crearMensaje(String origen, String usuario, String valorAsunto, TpoPK idExpediente, TpoDate fecha, TpoPK idDocumento) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece crearMensaje");
	}

	public void crearMensajeAviso(String origen, String usuario, String asunto, int tipo, int tipoAviso, String tipoMensaje, TpoPK idTipoMensaje) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece crearMensajeAviso");
	}

	public void delegarSustituirFirmante(String usuario, TpoPK idFirmante, String usuarioDelegado, TpoPK idComponente, TpoPK idFase, TpoDate fechaInicio, TpoDate fechaFin, String tipoSustitucion, TpoPK idAdmDefProcedimiento) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece delegarSustituirFirmante");
	}

	public void descartarTareaExpediente(TpoPK idTarea, String nombre, TpoDate fecha) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece descartarTareaExpediente");
	}

	/**
	 * Undoes the file's last step: removes its newest phase entry reached by a transition, reopens
	 * the entry it came from, and restores the expiries through the deshacerCaducidades hook. No
	 * condition messages: null.
	 */
	public TrMensajeCondicionAccion[] deshacerTramitacion(TpoPK idExpediente) throws TrException {
		comprobarExpediente(idExpediente, null);
		ClausulaOrderBy orden = new ClausulaOrderBy();
		orden.addExpresion(new trewa.bd.Campo("F_ENTRADA"), trewa.bd.sql.OperadorOrderBy.DESCENDENTE);
		orden.addExpresion(new trewa.bd.Campo("X_EXEF"), trewa.bd.sql.OperadorOrderBy.DESCENDENTE);
		Object[][] pasos = consultar("SELECT X_EXEF, EXEF_X_EXEF, TIEV_X_TIEV, TRAN_X_TRAN, F_ENTRADA FROM TR_EXPEDIENTES_EN_FASE WHERE EXPE_X_EXPE = ? AND TRAN_X_TRAN IS NOT NULL",
				new Object[] { idExpediente }, null, orden, Object[].class,
				rs -> new Object[] { rs.getBigDecimal("X_EXEF"), rs.getBigDecimal("EXEF_X_EXEF"), pk(rs, "TIEV_X_TIEV"), pk(rs, "TRAN_X_TRAN"), rs.getTimestamp("F_ENTRADA") });
		if (pasos == null)
			throw new TrException("El expediente " + idExpediente.getPkVal() + " no tiene tramitación que deshacer");
		Object[] paso = pasos[0];
		actualizar("DELETE FROM TR_EXPEDIENTES_EN_FASE WHERE X_EXEF = ?", paso[0]);
		if (paso[1] != null)
			actualizar("UPDATE TR_EXPEDIENTES_EN_FASE SET F_SALIDA = NULL WHERE X_EXEF = ?", paso[1]);
		deshacerCaducidades((TpoPK) paso[2], (TpoPK) paso[3], idExpediente, (Timestamp) paso[4]);
		return null;
	}

	public void eliminarDocumento(TpoPK idDocumento) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece eliminarDocumento");
	}

	public void eliminarDocumentosMultiples(TpoPK idExpediente) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece eliminarDocumentosMultiples");
	}

	public void eliminarExpediente(TpoPK idExpediente) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece eliminarExpediente");
	}

	public void eliminarFirmaDigital(TpoPK idFirmaDigital, String motivo, TpoPK idFirma, String nombre) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece eliminarFirmaDigital");
	}

	public void eliminarInteresadoDocumento(TpoPK idExpediente, TpoPK idDocumento, TpoPK idInteresado, TpoPK idFase, TpoPK idRazon, boolean borrarContacto) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece eliminarInteresadoDocumento");
	}

	public void eliminarInteresadoExpediente(TpoPK idExpediente, TpoPK idFase, TpoPK idInteresado, boolean forzar) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece eliminarInteresadoExpediente");
	}

	public void eliminarMensaje(TpoPK idMensaje) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece eliminarMensaje");
	}

	public void eliminarNotificacionInteresado(TpoPK idExpediente, TpoPK idFase, TpoPK idInteresado, TpoPK idDocumento, TpoPK idRegistroDocumento) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece eliminarNotificacionInteresado");
	}

	public void eliminarParrafoDocumento(TpoPK idParrafo) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece eliminarParrafoDocumento");
	}

	public TrPeticionEliminada[] eliminarPeticionPortafirmas(TpoPK idPeticion, boolean b) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece eliminarPeticionPortafirmas");
	}

	public void eliminarRelacionInteresado(TpoPK idInteresado, TpoPK idDatosContacto, TpoPK idTipoRelacion) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece eliminarRelacionInteresado");
	}

	public void eliminarRelacionesExpediente(TpoPK idExpediente, TpoPK idTipoRelacion) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece eliminarRelacionesExpediente");
	}

	public void eliminarReservaExpediente(TpoPK idExpediente, TpoPK idUsuario) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece eliminarReservaExpediente");
	}

	public void eliminarTareaExpediente(TpoPK idTarea, String nombre) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece eliminarTareaExpediente");
	}

	public void eliminarUsuarioAsignadosExpediente(TpoPK idExpediente, String usuario) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece eliminarUsuarioAsignadosExpediente");
	}

	public void enviaDocumentoExpediente(TpoPK idLogDocPortafirmas, String asunto, String descripcion, boolean cargarFicheros, boolean cargarURLs, String[] ficheros, TpoDate fecha, TpoDate fecha2, String firmantes, String firmantes2, String criterios, String intervinientes, java.math.BigDecimal sustJust, String textoxxx) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece enviaDocumentoExpediente");
	}

	public void enviaDocumentoExpediente(TpoPK[] idLogDocPortafirmas, String asunto, String descripcion, boolean cargarFicheros, boolean cargarURLs, String[] ficheros, TpoDate fecha, TpoDate fecha2, String firmantes, String firmantes2, String criterios, String intervinientes, java.math.BigDecimal sustJust, String textoxxx, TrAccionDocumentoPortafirmas[] logDocPortafirmas) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece enviaDocumentoExpediente");
	}

	public void enviarExpedienteA(TpoPK idExpediente, TrEnviarA[] enviarA, String observaciones, String causaDevolucion, TrFaseActualExpediente[] fasesActuales) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece enviarExpedienteA");
	}

	public void estableceParametrosDocumento(TpoPK idDocumento, TrValorParametro[] parametros) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece estableceParametrosDocumento");
	}

	public void establecerAvisoCaducidadExpediente(TpoPK idExpediente, TpoDate fechaAviso, TpoDate fechaCaducidad, TpoPK idAviso, String texto) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece establecerAvisoCaducidadExpediente");
	}

	/** Checks the document; true when it is generated as PDF (generation mode "P"). */
	public boolean establecerConfiguracionGeneracionPdf(TpoPK configpdf) throws TrException {
		comprobarDocExp(configpdf, null);
		return "P".equals(consultarValor("SELECT V_MODOGEN FROM TR_DOCUMENTOS_EXPEDIENTES WHERE X_DOEX = ?", configpdf.getPkVal()));
	}

	public TrMensajeCondicionAccion[] evaluarCondicionesDocumento(TpoPK idAccionCondicion, TpoPK idDocumento, TpoPK idTipoDocumento, String nombreDocumento, TpoBoolean tipo, TpoDate fechaReg) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece evaluarCondicionesDocumento");
	}

	public TrMensajeCondicionAccion[] evaluarCondicionesOtrasTareas(TpoPK idAccionCondicion, TpoPK idExpediente, TpoPK idFase, String nombre, TpoBoolean tipo, TpoDate fecha) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece evaluarCondicionesOtrasTareas");
	}

	public TrMensajeCondicionAccion[] evaluarCondicionesTransicion(TpoPK idAccionCondicion, TpoPK idTransicion, TpoPK idFase, String nombre, TpoBoolean tipo, TpoDate fecha) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece evaluarCondicionesTransicion");
	}

	public boolean existeUsuarioPortafirmas(String usuario) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece existeUsuarioPortafirmas");
	}

	public TrExplorador[] explorarExpedientes(TpoPK idBusquedaTexto, String textoBusqueda, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece explorarExpedientes");
	}

	public TrExplorador[] explorarExpedientes(TpoPK idSistema, String usuario, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy, ClausulaExclusion clausulaExclusion) throws TrException {
		List<Object> valores = new ArrayList<Object>();
		valores.add(usuario);
		// The clauses name the system as F.STMA_X_STMA (as in the project's explorer query): the select takes that alias.
		return consultar(explorador(condicion(" AND TE.STMA_X_STMA = ?", idSistema, valores)), "F", valores.toArray(), clausulaWhere, clausulaOrderBy,
				TrExplorador.class, this::leerExplorador);
	}

	public TrExplorador[] explorarExpedientes(TpoPK idSistema, TpoPK idTipoExpediente, TpoPK idDefProc, TpoDate fechaInicio, TpoDate fechaFin, String soloVigentes, String ordenarPor, String pendientes, String caducados, String reservados) throws TrException {
		List<Object> valores = new ArrayList<Object>();
		valores.add(strUsuario);
		String filtro = condicion(" AND TE.STMA_X_STMA = ?", idSistema, valores)
				+ condicion(" AND TE.X_TIEX = ?", idTipoExpediente, valores)
				+ condicion(" AND CEXP.VEFL_X_TIEV = ?", idDefProc, valores)
				+ condicion(" AND CEXP.F_ASOCIACION >= ?", fechaInicio == null ? null : fechaInicio.getDateVal(), valores)
				+ condicion(" AND CEXP.F_ASOCIACION <= ?", fechaFin == null ? null : fechaFin.getDateVal(), valores)
				+ ("S".equals(soloVigentes) ? " AND TE.L_VIGENTE = 'S'" : "")
				+ ("S".equals(reservados) ? condicion(" AND EF.USUA_C_USUA_BLQ = ?", strUsuario, valores) : "")
				+ ("S".equals(caducados) ? " AND EXISTS (SELECT 1 FROM TR_CADUCIDADES_EXPS CE WHERE CE.EXPE_X_EXPE = E.X_EXPE AND CE.L_ACTIVA = 'S' AND CE.F_LIMITE < CURRENT_TIMESTAMP)" : "")
				+ ("S".equals(pendientes) ? condicion(" AND EXISTS (SELECT 1 FROM TR_TRANSICIONES T, TR_TRANSEVOL_X_PERFILES TP, TR_USUARIOS_X_PERFILES_USUARIO UPU"
						+ " WHERE T.FASE_X_FASE_INI = EF.FASE_X_FASE AND T.L_VALIDA = 'S' AND TP.TXTE_X_TRAN = T.X_TRAN AND TP.TXTE_X_TIEV = EF.TIEV_X_TIEV"
						+ " AND TP.V_PERMISO IN ('T', 'A') AND TP.PEUS_X_PEUS = UPU.PEUS_X_PEUS AND UPU.USUA_C_USUARIO = ?)", strUsuario, valores) : "");
		// The order is by the column of the select that ordenarPor names (a plain column name only).
		ClausulaOrderBy orden = null;
		if (ordenarPor != null && ordenarPor.matches("[A-Za-z_]+")) {
			orden = new ClausulaOrderBy();
			orden.addExpresion(new trewa.bd.Campo(ordenarPor), trewa.bd.sql.OperadorOrderBy.ASCENDENTE);
		}
		return consultar(explorador(filtro), valores.toArray(), null, orden, TrExplorador.class, this::leerExplorador);
	}

	public boolean fechaFirmaTipoDocumento(TpoPK idTipoDocumento) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece fechaFirmaTipoDocumento");
	}

	public void finalizarTareaExpediente(TpoPK idTarea, String nombre, TpoDate fecha) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece finalizarTareaExpediente");
	}

	public void firmarDocumento(TpoPK idDocumento, TpoDate fecha, String usuario, TpoPK idIdentificador, String cargoFirmante, String lugar, String documentoFirma, String firmaTotal) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece firmarDocumento");
	}

	public TrMensajeCondicionAccion[] generarDocumento(TpoPK idExpediente, TpoPK idTipoDocumento, TpoPK idEstado, TpoDate fecha, String ejecutable, TrValorParametro[] valores, TpoPK idTipoFirma) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece generarDocumento");
	}

	public TrMensajeCondicionAccion[] generarDocumentoMultiple(TpoPK idDocumentoMultiple, TpoPK idDocumento, TpoPK idEstadoFinal, TpoDate fecha, TpoDate fecha2, String valor, TrValorParametro[] parametros, TrDocMultiple[] documentos) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece generarDocumentoMultiple");
	}

	public byte[] generarDocumentoPDF(TpoPK[] idDocumento, boolean generarCodigoBarras, boolean forzar, String extension) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece generarDocumentoPDF");
	}

	public byte[] generarDocumentoPDF(TpoPK[] idDocumento, boolean generarCodigoBarras, boolean forzar, String extension, boolean cargarUrl) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece generarDocumentoPDF");
	}

	public void incluirDocumento(TpoPK idDocumento, TpoPK idExpediente, long orden) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece incluirDocumento");
	}

	public void incluirFirmaDigital(TpoPK idFirmaDigital, TpoPK idDocumento, String nombre, TpoPK idEstadoFinal, String valorFirma, TpoDate fecha, String Año, byte[] firma) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece incluirFirmaDigital");
	}

	public void incorporarParrafosDocumento(TpoPK idDocumento, TrParrafo[] parrafos) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece incorporarParrafosDocumento");
	}

	public TrMensajeCondicionAccion[] iniciarTareaExpediente(TpoPK idTarea, TpoPK idFase, TpoPK idFaseActual, String nombre, TpoDate fecha, TpoDate fecha2, String tipo, TpoPK idExpediente) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece iniciarTareaExpediente");
	}

	public void insertarInteresadoDocumento(TpoPK idExpediente, TpoPK idDocumento, TpoPK idInteresado, TpoPK idFase, TpoPK idRazon, String sinUso) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece insertarInteresadoDocumento");
	}

	public void insertarInteresadoExpediente(TpoPK idExpediente, TpoPK idFase, TrInteresado valoresInteresado, TrDatosContacto datosContacto, String valor1) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece insertarInteresadoExpediente");
	}

	public void insertarNotificacionInteresado(TrNotificacionInteresado notificacion) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece insertarNotificacionInteresado");
	}

	public TpoPK insertarRelacionExpediente(TpoPK idExpediente, TrRelacionExpediente relacion) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece insertarRelacionExpediente");
	}

	public void insertarRelacionInteresado(TpoPK idInteresado, TpoPK idDatosContacto, TpoPK idTipoRelacion) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece insertarRelacionInteresado");
	}

	public void insertarUsuarioAsignadoExpediente(TpoPK idExpediente, TrUsuarioAsignado datos_usuario) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece insertarUsuarioAsignadoExpediente");
	}

	public void intercambiarOrdenParrafosDocumento(TpoPK idDocOrigen, TpoPK idDocDestino) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece intercambiarOrdenParrafosDocumento");
	}

	public void modificarDatosDocumento(TrDocumentoExpediente datos) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece modificarDatosDocumento");
	}

	public void modificarDatosDocumentoExterno(TpoPK idDocumento, String nombreDocumento, String rutaDocumento, TpoPK idEstado) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece modificarDatosDocumentoExterno");
	}

	public void modificarDatosExpediente(TpoPK idExpediente, String nombre, String tipo, String valores3, TpoPK idOrganismo, TpoPK idDepartamento) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece modificarDatosExpediente");
	}

	public void modificarDatosExpediente(TpoPK idExpediente, String tipo, String valores1, String valores2, TpoPK idOrganismo, TpoPK idDepartamento, String nombre) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece modificarDatosExpediente");
	}

	public void modificarDatosFaseActual(TrFaseActualExpediente fase) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece modificarDatosFaseActual");
	}

	public void modificarDatosRegistroDocumento(TpoPK idDocumento, TrRegistroDocumento datos) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece modificarDatosRegistroDocumento");
	}

	public void modificarDefProcedimientoExpediente(TpoPK idExpediente, TpoPK idTipoExpediente, TpoPK idOrganismo, TpoDate fecha, String observaciones) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece modificarDefProcedimientoExpediente");
	}

	public void modificarEstadoDocumento(TpoPK idDocumento, String estado, TpoDate fecha) throws TrException {
		comprobarDocExp(idDocumento, null);
		actualizar("UPDATE TR_DOCUMENTOS_EXPEDIENTES SET V_ESTADO = ? WHERE X_DOEX = ?", estado, idDocumento);
	}

	public void modificarEstadoMensaje(TpoPK idMensaje, String estado) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece modificarEstadoMensaje");
	}

	public void modificarEstadoOtrasTareas(TpoPK idEstadoTarea, String aviso, TpoDate fecha) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece modificarEstadoOtrasTareas");
	}

	public void modificarInteresadoDocumento(TpoPK idExpediente, TpoPK idDocumento, TpoPK idInteresado, TpoPK idFase, TpoPK idRazon, TpoPK idDatosContacto, String valor) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece modificarInteresadoDocumento");
	}

	public void modificarInteresadoExpediente(TpoPK idExpediente, TpoPK idFase, TpoPK idInteresado, TrDatosContacto valoresInteresado, TpoPK idRelacionModalidad, String Valor3) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece modificarInteresadoExpediente");
	}

	public void modificarNotificacionInteresado(TrNotificacionInteresado notificacion) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece modificarNotificacionInteresado");
	}

	public void modificarOrdenParrafoDocumento(TpoPK idParrafo, long orden) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece modificarOrdenParrafoDocumento");
	}

	public void modificarParrafoDocumento(TrParrafo datos) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece modificarParrafoDocumento");
	}

	public void modificarPropietarioExpediente(TpoPK idExpediente, String texto) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece modificarPropietarioExpediente");
	}

	public void modificarRelacionExpediente(TpoPK idExpediente, TrRelacionExpediente nuevos) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece modificarRelacionExpediente");
	}

	public void modificarRelacionInteresado(TpoPK idInteresado, TpoPK idDatosContacto, TpoPK idTipoRelacion, TpoPK idDatosContacto2, TpoPK idRepresentante) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece modificarRelacionInteresado");
	}

	public void modificarTareaExpediente(TpoPK idTarea, String nombre, TpoDate fecha, TpoDate fecha2, String tipo) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece modificarTareaExpediente");
	}

	public void modificarUsuarioAsignadoExpediente(TpoPK idExpediente, TrUsuarioAsignado datos_usuario) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece modificarUsuarioAsignadoExpediente");
	}

	public void notificaDocumentosInteresados(TrInteresadoDocumento[] interesados, String tipo, String valores3) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece notificaDocumentosInteresados");
	}

	public TrAccionDocumento[] obtenerAccionesDocumento(TpoPK idDefProc, TpoPK idDocPer, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		return consultar(condicionesAcciones("D", idDefProc, idDocPer, "A"), new Object[] { idDefProc, idDocPer, "A" }, clausulaWhere, clausulaOrderBy,
				TrAccionDocumento.class, rs -> {
					TrAccionDocumento a = new TrAccionDocumento();
					a.setREFACCION(pk(rs, "X_COAC"));
					return a;
				});
	}

	public TrAccionTransicion[] obtenerAccionesTransicion(TpoPK idDefProc, TpoPK idTransicion, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		return consultar(condicionesAcciones("T", idDefProc, idTransicion, "A"), new Object[] { idDefProc, idTransicion, "A" }, clausulaWhere, clausulaOrderBy,
				TrAccionTransicion.class, rs -> {
					TrAccionTransicion a = new TrAccionTransicion();
					a.setREFACCION(pk(rs, "X_COAC"));
					return a;
				});
	}

	public TrAvisoCaducidad[] obtenerAvisosCaducidadExpediente(TpoPK idExpediente, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerAvisosCaducidadExpediente");
	}

	public TrBloque[] obtenerBloquesDefinidos(TpoPK idBloque, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		List<Object> valores = new ArrayList<Object>();
		return consultar("SELECT X_BLOQ, C_NOMBRE, D_DESCRIPCION, STMA_X_STMA, V_TIPO FROM TR_BLOQUES WHERE 1 = 1"
				+ condicion(" AND X_BLOQ = ?", idBloque, valores), valores.toArray(), clausulaWhere, clausulaOrderBy, TrBloque.class, rs -> {
					TrBloque b = new TrBloque();
					b.setREFBLOQUE(pk(rs, "X_BLOQ"));
					b.setNOMBRE(rs.getString("C_NOMBRE"));
					return b;
				});
	}

	public TrBloquePermitido[] obtenerBloquesPermitidos(String nombreBloque, TpoPK idComponenteHijo, TpoPK idComponente, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerBloquesPermitidos");
	}

	public TrBloquePermitido[] obtenerBloquesPermitidos(String nombreBloque, TpoPK idBloque, TpoPK idComponente, TpoPK idFase, TpoDate fecha, String prioridad, boolean omision, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerBloquesPermitidos");
	}

	public TrCaducidad[] obtenerCaducidadesDefProcedimiento(TpoPK idFase, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerCaducidadesDefProcedimiento");
	}

	public TrCaducidadExpediente[] obtenerCaducidadesExpediente(TpoPK idExpediente, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerCaducidadesExpediente");
	}

	public TrComponente[] obtenerComponentes(TpoPK idComponente, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerComponentes");
	}

	public TrCondicionAccionAviso[] obtenerCondicionesAccionesAvisos(TpoPK idDefProc, TpoPK idElemento, String donde, String tipo, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		return consultar(condicionesAcciones(donde, idDefProc, idElemento, tipo),
				tipo == null ? new Object[] { idDefProc, idElemento } : new Object[] { idDefProc, idElemento, tipo }, clausulaWhere, clausulaOrderBy,
				TrCondicionAccionAviso.class, rs -> {
					TrCondicionAccionAviso c = new TrCondicionAccionAviso();
					c.setREFCONDACCAVI(pk(rs, "X_COAC"));
					c.setTIPO(rs.getString("V_TIPO"));
					return c;
				});
	}

	public TrCondicionDocumento[] obtenerCondicionesDocumento(TpoPK idDefProc, TpoPK idDocPer, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		return consultar(condicionesAcciones("D", idDefProc, idDocPer, "C"), new Object[] { idDefProc, idDocPer, "C" }, clausulaWhere, clausulaOrderBy,
				TrCondicionDocumento.class, rs -> {
					TrCondicionDocumento c = new TrCondicionDocumento();
					c.setREFCONDICION(pk(rs, "X_COAC"));
					return c;
				});
	}

	public TrCondicionTransicion[] obtenerCondicionesTransicion(TpoPK idDefProc, TpoPK idTransicion, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		return consultar(condicionesAcciones("T", idDefProc, idTransicion, "C"), new Object[] { idDefProc, idTransicion, "C" }, clausulaWhere, clausulaOrderBy,
				TrCondicionTransicion.class, rs -> {
					TrCondicionTransicion c = new TrCondicionTransicion();
					c.setREFCONDICION(pk(rs, "X_COAC"));
					return c;
				});
	}

	public TrConstante[] obtenerConstantes(TpoPK idSistema, String codigo, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		List<Object> valores = new ArrayList<Object>();
		String sql = "SELECT C_CONSTANTE, STMA_X_STMA, T_VALOR, D_DESCRIPCION FROM TR_CONSTANTES WHERE 1 = 1"
				+ condicion(" AND STMA_X_STMA = ?", idSistema, valores) + condicion(" AND C_CONSTANTE = ?", codigo, valores);
		return consultar(sql, valores.toArray(), clausulaWhere, clausulaOrderBy, TrConstante.class, rs -> {
			TrConstante c = new TrConstante();
			c.setCODCONSTANTE(rs.getString("C_CONSTANTE"));
			c.setVALOR(rs.getString("T_VALOR"));
			return c;
		});
	}

	/** The general constants, or the one of the code given; the clauses apply to the column names. */
	public TrConstanteGn[] obtenerConstantesGenerales(String codigo, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		boolean porCodigo = codigo != null;
		return consultar("SELECT C_CONSTANTE, T_VALOR, D_DESCRIPCION FROM TR_CONSTANTES_GN" + (porCodigo ? " WHERE C_CONSTANTE = ?" : ""),
				porCodigo ? new Object[] { codigo } : new Object[0], clausulaWhere, clausulaOrderBy, TrConstanteGn.class, rs -> {
					TrConstanteGn c = new TrConstanteGn();
					c.setVALOR(rs.getString("T_VALOR"));
					return c;
				});
	}

	public TrDatoComponente[] obtenerDatosComponente(TpoPK idComponente, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerDatosComponente");
	}

	public TrCambioProcedimientoExpediente[] obtenerDatosExpediente(TpoPK idExpediente, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerDatosExpediente");
	}

	public TrExpediente obtenerDatosExpedientePCT(TpoPK idPcto, ClausulaWhere clausulaWhere, ClausulaOrderBy aminusculas, ClausulaExclusion exclusion) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerDatosExpedientePCT");
	}

	public TrRegistroDocumento obtenerDatosRegistroDocumento(TpoPK idDocumento) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerDatosRegistroDocumento");
	}

	public TrTransicion[] obtenerDatosTransicion(TpoPK idExpediente, ClausulaWhere clausulaWhereEstado, ClausulaOrderBy clausulaOrderByCodigo) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerDatosTransicion");
	}

	public TrDefProcedimiento[] obtenerDefProcedimientosDefinidos(TpoPK idSistema, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		List<Object> valores = new ArrayList<Object>();
		return consultar("SELECT X_TIEV, C_ABREVIATURA, D_DESCRIPCION, L_VIGENTE, STMA_X_STMA FROM TR_TIPOS_EVOLUCIONES WHERE 1 = 1"
				+ condicion(" AND STMA_X_STMA = ?", idSistema, valores), valores.toArray(), clausulaWhere, clausulaOrderBy,
				TrDefProcedimiento.class, rs -> {
					TrDefProcedimiento d = new TrDefProcedimiento();
					d.setREFDEFPROC(pk(rs, "X_TIEV"));
					d.setABREVIATURA(rs.getString("C_ABREVIATURA"));
					d.setDESCRIPCION(rs.getString("D_DESCRIPCION"));
					d.setVIGENTE(rs.getString("L_VIGENTE"));
					d.setREFSTMA(pk(rs, "STMA_X_STMA"));
					return d;
				});
	}

	public TrTextoDisposicion[] obtenerDisposicionesFirmante(TpoPK idEstado, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerDisposicionesFirmante");
	}

	public TrDocumentoExpediente[] obtenerDocumentosExpediente(TpoPK idExpediente, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		return obtenerDocumentosExpediente(idExpediente, false, clausulaWhere, clausulaOrderBy, null);
	}

	public TrDocumentoExpediente[] obtenerDocumentosExpediente(TpoPK idDocumentoExpediente, boolean omision, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerDocumentosExpediente");
	}

	public TrDocumentoExpediente[] obtenerDocumentosExpediente(TpoPK idExpediente, boolean soloUsuario, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy, ClausulaExclusion clausulaExclusion) throws TrException {
		comprobarExpediente(idExpediente, null);
		List<Object> valores = new ArrayList<Object>();
		valores.add(idExpediente);
		String sql = "SELECT DE.X_DOEX, DE.EXPE_X_EXPE, DE.TIDO_X_TIDO, DE.T_NOMB_FICHERO, DE.V_ESTADO, DE.USUA_C_USUARIO, TD.STMA_X_STMA"
				+ " FROM TR_DOCUMENTOS_EXPEDIENTES DE, TR_TIPOS_DOCUMENTOS TD WHERE DE.TIDO_X_TIDO = TD.X_TIDO AND DE.EXPE_X_EXPE = ?"
				+ (soloUsuario ? condicion(" AND DE.USUA_C_USUARIO = ?", strUsuario, valores) : "");
		return consultar(sql, valores.toArray(), clausulaWhere, clausulaOrderBy, TrDocumentoExpediente.class, rs -> {
			TrDocumentoExpediente d = new TrDocumentoExpediente();
			d.setREFDOCEXP(pk(rs, "X_DOEX"));
			d.setREFEXPEDIENTE(pk(rs, "EXPE_X_EXPE"));
			d.setNOMBREFICHERO(rs.getString("T_NOMB_FICHERO"));
			d.setESTADO(rs.getString("V_ESTADO"));
			d.setUSUARIO(rs.getString("USUA_C_USUARIO"));
			return d;
		});
	}

	public TrDocumentoPermitido[] obtenerDocumentosPermitidos(TpoPK idExpediente, TpoPK idFase, TpoPK idFaseActual, TpoDate fecha, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerDocumentosPermitidos");
	}

	public String[] obtenerEstadosPortafirmas() throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerEstadosPortafirmas");
	}

	public TrTransicion[] obtenerEventosPosibles(TpoPK idExpediente, TpoPK idFaseActual, TpoDate fecha, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerEventosPosibles");
	}

	public TrTransicion[] obtenerEventosPosibles(TpoPK idFaseActual, TpoPK idFase, TpoDate fecha, String prioridad, boolean omision, ClausulaWhere clausuulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerEventosPosibles");
	}

	public TrExpediente[] obtenerExpedientes(TpoPK idExpediente, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerExpedientes");
	}

	public TrExpediente[] obtenerExpedientes(TpoPK idExpediente, ClausulaWhere clausuulaWhere, ClausulaOrderBy clausulaOrderBy, ClausulaExclusion clausulaExclusion) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerExpedientes");
	}

	public TrExpedienteCaducado[] obtenerExpedientesCaducados(TpoPK idSistema, TpoDate fechaConsulta, String tipoBusquedaFecha, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerExpedientesCaducados");
	}

	public TrExpedienteCaducado[] obtenerExpedientesCaducados(TpoPK idSistema, TpoDate fechaInicioConsulta, TpoDate fechaFinConsulta, String tipoBusquedaFecha, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		List<Object> valores = new ArrayList<Object>();
		String columna = "I".equals(tipoBusquedaFecha) ? "CE.F_INICIO" : "CE.F_LIMITE";
		String sql = "SELECT E.X_EXPE, E.T_NUM_EXP, E.T_TITULO_EXP, TE.STMA_X_STMA, CE.X_CAEX, CE.F_LIMITE, EF.FASE_X_FASE"
				+ " FROM TR_CADUCIDADES_EXPS CE, TR_EXPEDIENTES E, TR_CAMBIOS_EVOLEXPS CEXP, TR_TIPOS_EXPEDIENTES TE, TR_EXPEDIENTES_EN_FASE EF"
				+ " WHERE CE.EXPE_X_EXPE = E.X_EXPE AND CE.L_ACTIVA = 'S' AND CEXP.EXPE_X_EXPE = E.X_EXPE AND CEXP.L_ACTIVO = 'S'"
				+ " AND CEXP.VEFL_X_TIEX = TE.X_TIEX AND EF.EXPE_X_EXPE = E.X_EXPE AND EF.F_SALIDA IS NULL"
				+ condicion(" AND TE.STMA_X_STMA = ?", idSistema, valores)
				+ condicion(" AND " + columna + " >= ?", fechaInicioConsulta == null ? null : fechaInicioConsulta.getDateVal(), valores)
				+ condicion(" AND " + columna + " <= ?", fechaFinConsulta == null ? null : fechaFinConsulta.getDateVal(), valores);
		return consultar(sql, valores.toArray(), clausulaWhere, clausulaOrderBy, TrExpedienteCaducado.class, rs -> {
			TrExpedienteCaducado c = new TrExpedienteCaducado();
			c.setEXPEDIENTE(leerExpedienteConSistema(rs));
			TrCaducidadExpediente ce = new TrCaducidadExpediente();
			ce.setREFCADUEXP(pk(rs, "X_CAEX"));
			c.setCADUCIDADEXP(ce);
			TrFase f = new TrFase();
			f.setREFFASE(pk(rs, "FASE_X_FASE"));
			c.setFASE(f);
			return c;
		});
	}

	public TrExpediente[] obtenerExpedientesPendientes(TpoPK idFaseActual) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerExpedientesPendientes");
	}

	public TrExpediente[] obtenerExpedientesReservados(TpoPK idSistema) throws TrException {
		List<Object> valores = new ArrayList<Object>();
		valores.add(strUsuario);
		return consultar(expedientesActuales(" AND EF.USUA_C_USUA_BLQ = ?" + condicion(" AND TE.STMA_X_STMA = ?", idSistema, valores)),
				valores.toArray(), null, null, TrExpediente.class, this::leerExpedienteConSistema);
	}

	public TrFaseExpediente[] obtenerFasesExpediente(TpoPK idExpediente, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerFasesExpediente");
	}

	public TrFase[] obtenerFasesFinTransicion(TpoPK idTransicion, TpoPK idDefProc, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		comprobarTransicion(idTransicion);
		List<Object> valores = new ArrayList<Object>();
		valores.add(idTransicion);
		return consultar(FASES + " WHERE X_FASE IN (SELECT FASE_X_FASE_FIN FROM TR_TRANSICIONES WHERE X_TRAN = ?"
				+ condicion(" AND X_TRAN IN (SELECT TRAN_X_TRAN FROM TR_TRANSICIONES_X_TIPOS_EVOLS WHERE TIEV_X_TIEV = ?)", idDefProc, valores) + ")",
				valores.toArray(), clausulaWhere, clausulaOrderBy, TrFase.class, this::leerFaseConSistema);
	}

	public TpoDate obtenerFechaActoAdmExpediente(TpoPK idExpediente, TpoPK idTipoActo) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerFechaActoAdmExpediente");
	}

	public String obtenerFechaFirmaDocumento(TpoPK idDocumento) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerFechaFirmaDocumento");
	}

	public TrFirmante[] obtenerFirmantesDefinidos(ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerFirmantesDefinidos");
	}

	public TrFirmanteTipoDocumento[] obtenerFirmantesTipoDocumento(TpoPK idFirmante, TpoDate fechaActual) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerFirmantesTipoDocumento");
	}

	public TrFirmaDocumentoExpediente[] obtenerFirmasDocumento(TpoPK idDocumento, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerFirmasDocumento");
	}

	public TrIndicacionFicha[] obtenerIndicacionesFichaProcedimiento(TpoPK idDefProcedimiento, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerIndicacionesFichaProcedimiento");
	}

	public TrInteresadoDocumento[] obtenerInteresadosDocumento(TpoPK idExpediente, TpoPK idDocumento, TpoPK idInteresado, TpoPK idFase, TpoPK idRazon, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerInteresadosDocumento");
	}

	/** The relations of interested parties with files, by file, party and reason (each optional). */
	public TrInteresadoExpediente[] obtenerInteresadosExpediente(TpoPK idExpediente, TpoPK idInteresado, TpoPK idRazon, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		List<Object> valores = new ArrayList<Object>();
		return consultar("SELECT IE.EXPE_X_EXPE, IE.INTE_X_INTE, IE.RAIN_X_RAIN, IE.T_OBSERVACIONES, E.T_NUM_EXP, I.T_NOMBRE, R.D_RAZON_INTERES"
				+ " FROM TR_INTERESADOS_EXPEDIENTE IE JOIN TR_EXPEDIENTES E ON E.X_EXPE = IE.EXPE_X_EXPE JOIN TR_INTERESADOS I ON I.X_INTE = IE.INTE_X_INTE"
				+ " LEFT OUTER JOIN TR_RAZONES_INTERES R ON R.X_RAIN = IE.RAIN_X_RAIN WHERE 1 = 1" + condicion(" AND IE.EXPE_X_EXPE = ?", idExpediente, valores)
				+ condicion(" AND IE.INTE_X_INTE = ?", idInteresado, valores) + condicion(" AND IE.RAIN_X_RAIN = ?", idRazon, valores),
				valores.toArray(), clausulaWhere, clausulaOrderBy, TrInteresadoExpediente.class, rs -> {
					TrInteresadoExpediente ie = new TrInteresadoExpediente();
					TrExpediente e = new TrExpediente();
					e.setREFEXP(pk(rs, "EXPE_X_EXPE"));
					e.setNUMEXP(rs.getString("T_NUM_EXP"));
					ie.setEXPEDIENTE(e);
					ie.setREFEXPEDIENTE(e.getREFEXP());
					TrInteresado i = new TrInteresado();
					i.setREFINTERESADO(pk(rs, "INTE_X_INTE"));
					i.setNOMBRE(rs.getString("T_NOMBRE"));
					ie.setINTERESADO(i);
					TrRazonInteres r = new TrRazonInteres();
					r.setREFRAZONINT(pk(rs, "RAIN_X_RAIN"));
					r.setDESCRIPCION(rs.getString("D_RAZON_INTERES"));
					ie.setRAZONINT(r);
					ie.setOBSERVACIONES(rs.getString("T_OBSERVACIONES"));
					return ie;
				});
	}

	public String obtenerMensajeError(long l) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerMensajeError");
	}

	public TrMensaje[] obtenerMensajesEnviados(ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerMensajesEnviados");
	}

	public TrMensaje[] obtenerMensajesUsuario(ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerMensajesUsuario");
	}

	public TrModificacionCaducidadExpediente[] obtenerModificacionesCaducidadExpediente(TpoPK idExpediente, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerModificacionesCaducidadExpediente");
	}

	public TrMunicipio[] obtenerMunicipios(String usuario, String comunidadAutonoma, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerMunicipios");
	}

	public TrNotificacionInteresado[] obtenerNotificacionesInteresado(TpoPK idExpediente, TpoPK idFase, TpoPK idInteresado, TpoPK idDocumento, TpoPK idRegistroDocumento, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerNotificacionesInteresado");
	}

	public String obtenerOtrosDatos(TpoPK idExpediente, String nombre) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerOtrosDatos");
	}

	public TrPais[] obtenerPaises(String usuario, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerPaises");
	}

	public TrParametroBloque[] obtenerParametrosBloques(TpoPK idBloque, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerParametrosBloques");
	}

	public TrParrafo[] obtenerParrafosDocumento(TpoPK idTipoParrafo, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerParrafosDocumento");
	}

	public TrParrafoTipoDocumento[] obtenerParrafosTipoDocumento(TpoPK idParrafo, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerParrafosTipoDocumento");
	}

	public TrPerfilUsuario[] obtenerPerfiles(TpoPK idSistema, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		List<Object> valores = new ArrayList<Object>();
		return consultar("SELECT X_PEUS, C_NOMBRE, D_DESCRIPCION, STMA_X_STMA FROM TR_PERFILES_USUARIOS WHERE 1 = 1"
				+ condicion(" AND STMA_X_STMA = ?", idSistema, valores), valores.toArray(), clausulaWhere, clausulaOrderBy, TrPerfilUsuario.class, this::leerPerfil);
	}

	public TrUsuarioPerfilUsuario[] obtenerPerfilesUsuario(ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		return consultar("SELECT UP.USUA_C_USUARIO, P.X_PEUS, P.C_NOMBRE, P.D_DESCRIPCION, P.STMA_X_STMA FROM TR_PERFILES_USUARIOS P, TR_USUARIOS_X_PERFILES_USUARIO UP"
				+ " WHERE UP.PEUS_X_PEUS = P.X_PEUS", new Object[0], clausulaWhere, clausulaOrderBy, TrUsuarioPerfilUsuario.class, rs -> {
					TrUsuarioPerfilUsuario up = new TrUsuarioPerfilUsuario();
					TrUsuario u = new TrUsuario();
					u.setCODUSUARIO(rs.getString("USUA_C_USUARIO"));
					up.setUSUARIO(u);
					up.setPERFILUSU(leerPerfil(rs));
					return up;
				});
	}

	public TrDefProcedimiento[] obtenerProcedimientosUsuario(String nombre, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerProcedimientosUsuario");
	}

	public TrProvincia[] obtenerProvincias(String usuario, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerProvincias");
	}

	public TrPtoTrabOrganismo[] obtenerPuestosTrabajoOrganismo(String usuario, TpoPK idPuestoTrabajo, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerPuestosTrabajoOrganismo");
	}

	public TrRazonInteres[] obtenerRazonesInteres(ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerRazonesInteres");
	}

	public TrRelacionDefinida[] obtenerRelacionesDefinidas(TpoPK idSistema, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		List<Object> valores = new ArrayList<Object>();
		return consultar("SELECT X_REDE, C_ABREVIATURA, D_DESCRIPCION, STMA_X_STMA FROM TR_RELACIONES_DEFINIDAS WHERE 1 = 1"
				+ condicion(" AND STMA_X_STMA = ?", idSistema, valores), valores.toArray(), clausulaWhere, clausulaOrderBy, TrRelacionDefinida.class, rs -> {
					TrRelacionDefinida r = new TrRelacionDefinida();
					r.setREFRELACION(pk(rs, "X_REDE"));
					r.setABREVIATURA(rs.getString("C_ABREVIATURA"));
					return r;
				});
	}

	public TrRelacionExpediente[] obtenerRelacionesExpediente(TpoPK idExpediente, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerRelacionesExpediente");
	}

	public TrRelacionInteresado[] obtenerRelacionesInteresado(TpoPK idInteresado, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerRelacionesInteresado");
	}

	public TrTareaExpediente[] obtenerTareasExpediente(TpoPK idExpediente, boolean soloUsuario, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		comprobarExpediente(idExpediente, null);
		List<Object> valores = new ArrayList<Object>();
		valores.add(idExpediente);
		String sql = "SELECT TA.X_TAEX, TA.EXPE_X_EXPE, TA.USUA_C_USUARIO, TA.V_ESTADO, BL.X_BLOQ, BL.C_NOMBRE, BL.STMA_X_STMA AS X_STMA"
				+ " FROM TR_TAREAS_EXPEDIENTE TA, TR_BLOQUES_PERMITIDOS BP, TR_BLOQUES BL"
				+ " WHERE TA.BLPE_X_BLPE = BP.X_BLPE AND BP.BLOQ_X_BLOQ_FIN = BL.X_BLOQ AND TA.EXPE_X_EXPE = ?"
				+ (soloUsuario ? condicion(" AND TA.USUA_C_USUARIO = ?", strUsuario, valores) : "");
		return consultar(sql, valores.toArray(), clausulaWhere, clausulaOrderBy, TrTareaExpediente.class, rs -> {
			TrTareaExpediente t = new TrTareaExpediente();
			t.setREFTAREAEXP(pk(rs, "X_TAEX"));
			t.setREFEXPEDIENTE(pk(rs, "EXPE_X_EXPE"));
			t.setUSUARIO(rs.getString("USUA_C_USUARIO"));
			t.setESTADO(rs.getString("V_ESTADO"));
			t.setREFTAREA(pk(rs, "X_BLOQ"));
			t.setNOMBRETAREA(rs.getString("C_NOMBRE"));
			t.setREFSTMA(pk(rs, "X_STMA"));
			return t;
		});
	}

	public TrTareaPermitida[] obtenerTareasPermitidas(TpoPK idExpediente, TpoPK idFase, TpoPK idFaseActual, TpoDate fecha, String TipoAdmDef, String TipoVisibilidad, boolean modificable, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerTareasPermitidas");
	}

	public TrTipoActo[] obtenerTiposActoAdmDefProcedimiento(TpoPK idDefProc, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		comprobarDefProcedimiento(idDefProc, false);
		return consultar("SELECT DISTINCT TA.X_TIAC, TA.C_ABREVIATURA, TA.D_DESCRIPCION, TE.STMA_X_STMA"
				+ " FROM TR_TIPOS_ACTOS TA, TR_TRANSICIONES T, TR_TRANSICIONES_X_TIPOS_EVOLS TXT, TR_TIPOS_EVOLUCIONES TE"
				+ " WHERE T.TIAC_X_TIAC = TA.X_TIAC AND TXT.TRAN_X_TRAN = T.X_TRAN AND TXT.TIEV_X_TIEV = TE.X_TIEV AND TE.X_TIEV = ?",
				new Object[] { idDefProc }, clausulaWhere, clausulaOrderBy, TrTipoActo.class, rs -> {
					TrTipoActo t = new TrTipoActo();
					t.setREFTIPOACTO(pk(rs, "X_TIAC"));
					t.setABREVIATURA(rs.getString("C_ABREVIATURA"));
					t.setDESCRIPCION(rs.getString("D_DESCRIPCION"));
					return t;
				});
	}

	public TrTipoContacto[] obtenerTiposContacto(ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerTiposContacto");
	}

	public TrTipoDocumento[] obtenerTiposDocumento(TpoPK idSistema, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		List<Object> valores = new ArrayList<Object>();
		return consultar("SELECT X_TIDO, C_NOMBRE, D_DESCRIPCION, T_ETIQUETA, STMA_X_STMA FROM TR_TIPOS_DOCUMENTOS WHERE 1 = 1"
				+ condicion(" AND STMA_X_STMA = ?", idSistema, valores), valores.toArray(), clausulaWhere, clausulaOrderBy, TrTipoDocumento.class, rs -> {
					TrTipoDocumento t = new TrTipoDocumento();
					t.setREFTIPODOC(pk(rs, "X_TIDO"));
					t.setNOMBRE(rs.getString("C_NOMBRE"));
					t.setDESCRIPCION(rs.getString("D_DESCRIPCION"));
					t.setETIQUETA(rs.getString("T_ETIQUETA"));
					return t;
				});
	}

	public String[] obtenerTiposDocumentoPortafirmas() throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerTiposDocumentoPortafirmas");
	}

	public TrTipoExpediente[] obtenerTiposExpediente(TpoPK idSistema, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		List<Object> valores = new ArrayList<Object>();
		return consultar("SELECT X_TIEX, C_ABREVIATURA, D_DESCRIPCION, L_VIGENTE, STMA_X_STMA FROM TR_TIPOS_EXPEDIENTES WHERE 1 = 1"
				+ condicion(" AND STMA_X_STMA = ?", idSistema, valores), valores.toArray(), clausulaWhere, clausulaOrderBy, TrTipoExpediente.class, rs -> {
					TrTipoExpediente t = new TrTipoExpediente();
					t.setREFTIPOEXP(pk(rs, "X_TIEX"));
					t.setABREVIATURA(rs.getString("C_ABREVIATURA"));
					t.setDESCRIPCION(rs.getString("D_DESCRIPCION"));
					t.setVIGENTE(rs.getString("L_VIGENTE"));
					return t;
				});
	}

	public TrTipoIdentificador[] obtenerTiposIdentificador(ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerTiposIdentificador");
	}

	public TrTipoOrganismo[] obtenerTiposOrganismo(TpoPK idTipoOrganismo, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerTiposOrganismo");
	}

	public TrTipoOrganizacion[] obtenerTiposOrganizacion(ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerTiposOrganizacion");
	}

	public TrTipoParrafo[] obtenerTiposParrafo(ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		return consultar("SELECT X_TIPA, C_ABREVIATURA, D_DESCRIPCION, STMA_X_STMA FROM TR_TIPOS_PARRAFOS", new Object[0], clausulaWhere, clausulaOrderBy,
				TrTipoParrafo.class, rs -> {
					TrTipoParrafo t = new TrTipoParrafo();
					t.setREFTIPOPARR(pk(rs, "X_TIPA"));
					t.setABREVIATURA(rs.getString("C_ABREVIATURA"));
					t.setDESCRIPCION(rs.getString("D_DESCRIPCION"));
					return t;
				});
	}

	public TrTipoVia[] obtenerTiposVia(String usuario, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerTiposVia");
	}

	public TrTransicionDefProcedimiento[] obtenerTransicionesDefProcedimiento(TpoPK idExpediente, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerTransicionesDefProcedimiento");
	}

	public TrTransicion[] obtenerTransicionesPermitidas(TpoPK idExpediente, TpoPK idFase, TpoPK idFaseActual, TpoDate fecha, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerTransicionesPermitidas");
	}

	public String obtenerURLDocumentoGenerado(TpoPK idDocumento, String TipoDoc) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerURLDocumentoGenerado");
	}

	public TrUsuarioAsignado[] obtenerUsuariosAsignadosExpediente(TpoPK idExpediente, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerUsuariosAsignadosExpediente");
	}

	public String obtenerValorVariable(TpoPK idVariable, TpoPK idExpediente) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerValorVariable");
	}

	public Map obtenerValoresVariablesDocumento(TpoPK idDocumento, boolean seleccion) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerValoresVariablesDocumento");
	}

	public TrVariableDocExp[] obtenerVariablesDocumentoExp(TpoPK idDocumento, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerVariablesDocumentoExp");
	}

	public TrVariable[] obtenerVariablesSistema(TpoPK idSistema, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		List<Object> valores = new ArrayList<Object>();
		return consultar("SELECT X_VARI, C_NOMBRE, D_DESCRIPCION, STMA_X_STMA FROM TR_VARIABLES WHERE 1 = 1"
				+ condicion(" AND STMA_X_STMA = ?", idSistema, valores), valores.toArray(), clausulaWhere, clausulaOrderBy, TrVariable.class, rs -> {
					TrVariable v = new TrVariable();
					v.setREFVARIABLE(pk(rs, "X_VARI"));
					v.setNOMBRE(rs.getString("C_NOMBRE"));
					v.setDESCRIPCION(rs.getString("D_DESCRIPCION"));
					return v;
				});
	}

	public TrVersionDefProcedimiento[] obtenerVersionesDefProcedimiento(TpoPK idTipoExp, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		comprobarTipoExp(idTipoExp);
		return consultar("SELECT VF.TIEX_X_TIEX, VF.TIEV_X_TIEV, VF.D_DESCRIPCION, VF.F_VIGOR, TE.STMA_X_STMA FROM TR_VERSIONES_FLUJOS VF, TR_TIPOS_EXPEDIENTES TE"
				+ " WHERE VF.TIEX_X_TIEX = TE.X_TIEX AND VF.TIEX_X_TIEX = ?", new Object[] { idTipoExp }, clausulaWhere, clausulaOrderBy,
				TrVersionDefProcedimiento.class, rs -> {
					TrVersionDefProcedimiento v = new TrVersionDefProcedimiento();
					TrTipoExpediente t = new TrTipoExpediente();
					t.setREFTIPOEXP(pk(rs, "TIEX_X_TIEX"));
					v.setTIPOEXP(t);
					TrDefProcedimiento d = new TrDefProcedimiento();
					d.setREFDEFPROC(pk(rs, "TIEV_X_TIEV"));
					v.setDEFPROC(d);
					v.setVERSION(rs.getString("D_DESCRIPCION"));
					v.setFECHAVIGOR(rs.getTimestamp("F_VIGOR"));
					return v;
				});
	}

	public void reanudarTareaExpediente(TpoPK idTarea, String nombre) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece reanudarTareaExpediente");
	}

	public java.io.InputStream recuperarDocumentoExpediente(TpoPK idDocumento, TpoString nombre, TpoString ruta) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece recuperarDocumentoExpediente");
	}

	public void reservarExpediente(TpoPK idExpediente, TpoPK idUsuario) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece reservarExpediente");
	}

	public void revisaNotificacionesPendientes() throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece revisaNotificacionesPendientes");
	}

	public void revisaNotificacionesPendientes(TpoPK idExpediente, TpoPK idFase, TpoPK idInteresado) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece revisaNotificacionesPendientes");
	}

	public void revocarDelegacionSustitucionFirmante(String usuario, TpoPK idFirmante, String usuarioDelegado, TpoPK idComponente, TpoDate fechaActual, String TipoSustitucion, TpoPK idAdmDefProcedimiento) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece revocarDelegacionSustitucionFirmante");
	}

	public void suspenderReanudarCaducidad(TpoPK idExpediente, String idCaducidad, TpoDate fechaImpedimento) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece suspenderReanudarCaducidad");
	}

	public void sustituirVariablesDocumento(TpoPK[] idParrafo, boolean forzar) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece sustituirVariablesDocumento");
	}

	/**
	 * The text of the document paragraph (second argument) with each variable of the system (first
	 * argument), written #NAME# in it, replaced by its value for the paragraph's document
	 * (TR_VARIABLES_DOCEXP.T_VALOR); null when there is no such paragraph.
	 */
	public String sustituirVariablesParrafoDocumento(TpoPK idSistema, TpoPK idParrafo) throws TrException {
		String[] textos = consultar("SELECT B_PARRAFO FROM TR_PARRAFOS_DOCEXPS WHERE X_PADO = ?", new Object[] { idParrafo }, null, null,
				String.class, rs -> rs.getBytes("B_PARRAFO") == null ? "" : new String(rs.getBytes("B_PARRAFO")));
		if (textos == null)
			return null;
		String texto = textos[0];
		String[][] variables = consultar("SELECT V.C_NOMBRE, VD.T_VALOR FROM TR_VARIABLES V, TR_VARIABLES_DOCEXP VD, TR_PARRAFOS_DOCEXPS PD"
				+ " WHERE PD.X_PADO = ? AND VD.DOEX_X_DOEX = PD.DOEX_X_DOEX AND VD.VARI_X_VARI = V.X_VARI AND V.STMA_X_STMA = ?",
				new Object[] { idParrafo, idSistema }, null, null, String[].class, rs -> new String[] { rs.getString("C_NOMBRE"), rs.getString("T_VALOR") });
		if (variables != null)
			for (String[] v : variables)
				texto = texto.replace("#" + v[0] + "#", v[1] == null ? "" : v[1]);
		return texto;
	}

	public TrMensajeCondicionAccion[] tramitarExpediente(TpoPK idTransicion, TpoPK idExpediente, TpoPK idFase, TpoPK idFaseActual, TpoDate fecha, String usuario, String comentarios) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece tramitarExpediente");
	}

	public TpoPK versionarDocumentoExpediente(TpoPK idExpediente, TpoDate fecha) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece versionarDocumentoExpediente");
	}
}
