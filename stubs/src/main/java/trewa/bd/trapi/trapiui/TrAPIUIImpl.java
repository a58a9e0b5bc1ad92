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

	/** Ends the transaction with a commit (true) or a rollback; a connection that is not fixed is closed. */
	public void cerrarSesion(boolean valor) {
		if (conexion == null)
			return;
		if (valor)
			commit();
		else
			rollback();
		if (!conexionFija) {
			try {
				conexion.cerrar();
			} catch (SQLException e) {
				log.error(e);
			}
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
		return new TrException("Error " + codigo + " del motor de tramitación");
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

	/** Evaluates the conditions of the permitted document. */
	protected int evaluarCondAccDocu(TpoPK idExpediente, TpoPK idTipoDoc, TpoPK idDefProc, Timestamp fecha,
			ArrayList<TrMensajeCondicionAccion> mensajes, String tipo, String valida) throws TrException {
		return evaluarCondiciones("TR_CONDACC_X_DOCPERTIPEVOS X WHERE X.DXTE_X_TIDO = ? AND X.DXTE_X_TIEV = ?",
				idTipoDoc, idDefProc, tipo, mensajes);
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
	@SuppressWarnings("unchecked")
	protected <T> T[] consultar(String select, Object[] valores, ClausulaWhere where, ClausulaOrderBy orderBy,
			Class<T> tipo, Fila<T> fila) throws TrException {
		List<Object> parametros = new ArrayList<Object>();
		String sql = "SELECT * FROM (" + select + ") P" + GeneradorWhere.generarWhere(where, parametros)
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

	/* ------------------------------------------------------------------ engine methods */

	public TrSistema[] obtenerSistemas(TpoPK idSistema, ClausulaWhere where, ClausulaOrderBy orderBy) throws TrException {
		boolean porClave = idSistema != null && idSistema.getPkVal() != null;
		return consultar("SELECT X_STMA, C_SISTEMA, D_SISTEMA FROM GN_SISTEMAS" + (porClave ? " WHERE X_STMA = ?" : ""),
				porClave ? new Object[] { idSistema } : new Object[0], where, orderBy, TrSistema.class, this::leerSistema);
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

	public void adjuntarFicheroDocumento(TpoPK p0, InputStream p1, String p2, String p3, long p4) throws TrException {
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

	public TpoPK crearExpediente(TpoPK idTipoExpediente, TpoPK idAdmDefProcedimiento, TpoDate fecha, String observaciones, String nombre, String asunto, TpoPK idOrganismo, TpoPK idDepartamento) throws TrException {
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

	public void eliminarInteresado(TpoPK p0, boolean p1) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece eliminarInteresado");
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

	/** Takes the settings of the document for its PDF generation: true when it is generated as PDF (V_MODOGEN 'P'). */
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

	public TrExplorador[] explorarExpedientes(TpoPK idSistema, String texto, ClausulaWhere clausuulaWhere, ClausulaOrderBy clausulaOrderBy, ClausulaExclusion clausulaExclusion) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece explorarExpedientes");
	}

	public TrExplorador[] explorarExpedientes(TpoPK idSistema, TpoPK idUnidadGestora, TpoPK idUsuario, TpoDate fechaInicio, TpoDate fechaFin, String texto, String rol, String nombre, String apellidos, String observaciones) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece explorarExpedientes");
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

	public TrMensajeCondicionAccion[] generarDocumento(TpoPK idTipoDocumento, TpoPK idDocumento, TpoPK idEstado, TpoDate fecha, TpoDate fecha2, String ejecutable, TrValorParametro[] valores, TpoPK idTipoFirma) throws TrException {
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

	public TrMensajeCondicionAccion[] incorporarDocumento(TpoPK idExpediente, TpoPK idTipoDocumento, TpoPK idEstado, TpoDate fecha, String nombreDocumento, String rutaDocumento, TpoDate fechaMaxima, String ejecutable, TpoPK idEstadoFinal) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece incorporarDocumento");
	}

	public void incorporarDocumentoNoDefinido(TpoPK idExpediente, TpoPK idTipoDocumento, TpoPK idEstado, TpoDate fecha, String nombreDocumento, String rutaDocumento, TpoDate fechaMaxima, String ejecutable, TpoPK idEstadoFinal) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece incorporarDocumentoNoDefinido");
	}

	public void incorporarParrafosDocumento(TpoPK idDocumento, TrParrafo[] parrafos) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece incorporarParrafosDocumento");
	}

	public TrMensajeCondicionAccion[] iniciarTareaExpediente(TpoPK idTarea, TpoPK idFase, TpoPK idFaseActual, String nombre, TpoDate fecha, TpoDate fecha2, String tipo, TpoPK idExpediente) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece iniciarTareaExpediente");
	}

	public TpoPK insertarInteresado(TrInteresado p0, TrDatosContacto p1) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece insertarInteresado");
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

	public void modificarEstadoDocumento(TpoPK idTipoDocumento, String numReg, TpoDate fechaReg) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece modificarEstadoDocumento");
	}

	public void modificarEstadoMensaje(TpoPK idMensaje, String estado) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece modificarEstadoMensaje");
	}

	public void modificarEstadoOtrasTareas(TpoPK idEstadoTarea, String aviso, TpoDate fecha) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece modificarEstadoOtrasTareas");
	}

	public void modificarInteresado(TrInteresado p0, TrDatosContacto p1) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece modificarInteresado");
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

	public TrAccionDocumento[] obtenerAccionesDocumento(TpoPK idDocumento, TpoPK idPlantilla, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerAccionesDocumento");
	}

	public TrAccionTransicion[] obtenerAccionesTransicion(TpoPK idExpediente, TpoPK idTransicion, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerAccionesTransicion");
	}

	public TrAvisoCaducidad[] obtenerAvisosCaducidadExpediente(TpoPK idExpediente, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerAvisosCaducidadExpediente");
	}

	public TrBloque[] obtenerBloquesDefinidos(TpoPK idSistema, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerBloquesDefinidos");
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

	public TrCondicionAccionAviso[] obtenerCondicionesAccionesAvisos(TpoPK idExpediente, TpoPK idUsuario, String asunto, String origen, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerCondicionesAccionesAvisos");
	}

	public TrCondicionDocumento[] obtenerCondicionesDocumento(TpoPK idDocumento, TpoPK idPlantilla, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerCondicionesDocumento");
	}

	public TrCondicionTransicion[] obtenerCondicionesTransicion(TpoPK idExpediente, TpoPK idTransicion, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerCondicionesTransicion");
	}

	public TrConstante[] obtenerConstantes(TpoPK idSistema, String valor, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerConstantes");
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

	public TrDatosContacto[] obtenerDatosContactoInteresado(TpoPK idInteresado, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerDatosContactoInteresado");
	}

	public TrExpediente obtenerDatosExpediente(TpoPK idExpediente) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerDatosExpediente");
	}

	public TrCambioProcedimientoExpediente[] obtenerDatosExpediente(TpoPK idExpediente, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerDatosExpediente");
	}

	public TrExpediente obtenerDatosExpedientePCT(TpoPK idPcto, ClausulaWhere clausulaWhere, ClausulaOrderBy aminusculas, ClausulaExclusion exclusion) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerDatosExpedientePCT");
	}

	public TrFase[] obtenerDatosFase(TpoPK idFase, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerDatosFase");
	}

	public TrRegistroDocumento obtenerDatosRegistroDocumento(TpoPK idDocumento) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerDatosRegistroDocumento");
	}

	public TrTransicion[] obtenerDatosTransicion(TpoPK idExpediente, ClausulaWhere clausulaWhereEstado, ClausulaOrderBy clausulaOrderByCodigo) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerDatosTransicion");
	}

	public TrDefProcedimiento[] obtenerDefProcedimientosDefinidos(TpoPK idDefProcedimiento, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerDefProcedimientosDefinidos");
	}

	public TrTextoDisposicion[] obtenerDisposicionesFirmante(TpoPK idEstado, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerDisposicionesFirmante");
	}

	public TrDocumentoExpediente[] obtenerDocumentosExpediente(TpoPK idExpediente, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerDocumentosExpediente");
	}

	public TrDocumentoExpediente[] obtenerDocumentosExpediente(TpoPK idDocumentoExpediente, boolean omision, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerDocumentosExpediente");
	}

	public TrDocumentoExpediente[] obtenerDocumentosExpediente(TpoPK idExpediente, boolean seleccion, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy, ClausulaExclusion clausulaExclusion) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerDocumentosExpediente");
	}

	public TrDocumentoPermitido[] obtenerDocumentosPermitidos(TpoPK idExpediente, TpoPK idFase, TpoPK idFaseActual, TpoDate fecha, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerDocumentosPermitidos");
	}

	public TrDocumentoPermitido[] obtenerDocumentosPermitidos(TpoPK idDocumentoPermitido, TpoPK idExpediente, TpoPK idPlantillaDocumento, TpoDate fecha, String TipoAdmDef, boolean omision, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerDocumentosPermitidos");
	}

	public TrEmpleado[] obtenerEmpleados(String usuario, TpoPK idEmpleado, String nombre, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerEmpleados");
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

	public TrEvolucionExpediente[] obtenerEvolucionExpediente(TpoPK idExpediente, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerEvolucionExpediente");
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
		throw new TrException("El sustituto de Trewa no ofrece obtenerExpedientesCaducados");
	}

	public TrExpediente[] obtenerExpedientesEnFase(TpoPK p0, TpoPK p1) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerExpedientesEnFase");
	}

	public TrExpediente[] obtenerExpedientesPendientes(TpoPK idFaseActual) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerExpedientesPendientes");
	}

	public TrExpediente[] obtenerExpedientesReservados(TpoPK idFaseActual) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerExpedientesReservados");
	}

	public TrFaseActualExpediente[] obtenerFaseActualExpediente(TpoPK idExpediente, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerFaseActualExpediente");
	}

	public TrFaseExpediente[] obtenerFasesExpediente(TpoPK idExpediente, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerFasesExpediente");
	}

	public TrFase[] obtenerFasesFinTransicion(TpoPK idTransicion, TpoPK idFase, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerFasesFinTransicion");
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

	public TrInteresado[] obtenerInteresados(ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerInteresados");
	}

	public TrInteresadoDocumento[] obtenerInteresadosDocumento(TpoPK idExpediente, TpoPK idDocumento, TpoPK idInteresado, TpoPK idFase, TpoPK idRazon, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerInteresadosDocumento");
	}

	public TrInteresadoExpediente[] obtenerInteresadosExpediente(TpoPK idExpediente, TpoPK idFase, TpoPK idInteresado, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerInteresadosExpediente");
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

	public TrOrganismo[] obtenerOrganismos(TpoPK idOrganismo, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerOrganismos");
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

	public TrPerfilUsuario[] obtenerPerfiles(TpoPK idPerfil, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerPerfiles");
	}

	public TrUsuarioPerfilUsuario[] obtenerPerfilesUsuario(ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerPerfilesUsuario");
	}

	public TrPerfilUsuario[] obtenerPerfilesUsuario(String usuario, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerPerfilesUsuario");
	}

	public TrDefProcedimiento[] obtenerProcedimientosUsuario(String nombre, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerProcedimientosUsuario");
	}

	public TrProvincia[] obtenerProvincias(String usuario, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerProvincias");
	}

	public TrPuestoTrabajo[] obtenerPuestosTrabajo(String usuario, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerPuestosTrabajo");
	}

	public TrPtoTrabOrganismo[] obtenerPuestosTrabajoOrganismo(String usuario, TpoPK idPuestoTrabajo, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerPuestosTrabajoOrganismo");
	}

	public TrRazonInteres[] obtenerRazonesInteres(ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerRazonesInteres");
	}

	public TrRelacionDefinida[] obtenerRelacionesDefinidas(TpoPK idRelacion, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerRelacionesDefinidas");
	}

	public TrRelacionExpediente[] obtenerRelacionesExpediente(TpoPK idExpediente, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerRelacionesExpediente");
	}

	public TrRelacionInteresado[] obtenerRelacionesInteresado(TpoPK idInteresado, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerRelacionesInteresado");
	}

	public TrTareaExpediente[] obtenerTareasExpediente(TpoPK idExpediente, boolean omision, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerTareasExpediente");
	}

	public TrTareaPermitida[] obtenerTareasPermitidas(TpoPK idExpediente, TpoPK idFase, TpoPK idFaseActual, TpoDate fecha, String TipoAdmDef, String TipoVisibilidad, boolean modificable, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerTareasPermitidas");
	}

	public TrTipoActo[] obtenerTiposActoAdmDefProcedimiento(TpoPK idExpediente, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerTiposActoAdmDefProcedimiento");
	}

	public TrTipoContacto[] obtenerTiposContacto(ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerTiposContacto");
	}

	public TrTipoDocumento[] obtenerTiposDocumento(TpoPK idSistema, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerTiposDocumento");
	}

	public String[] obtenerTiposDocumentoPortafirmas() throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerTiposDocumentoPortafirmas");
	}

	public TrTipoExpediente[] obtenerTiposExpediente(TpoPK idSistema, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerTiposExpediente");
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
		throw new TrException("El sustituto de Trewa no ofrece obtenerTiposParrafo");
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

	public TrTransicion[] obtenerTransicionesPermitidas(TpoPK idFaseActual, TpoPK idFase, TpoPK idFaseInicial, TpoDate fecha, String prioridad, boolean omision, ClausulaWhere clausuulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerTransicionesPermitidas");
	}

	public String obtenerURLDocumentoGenerado(TpoPK idDocumento, String TipoDoc) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerURLDocumentoGenerado");
	}

	public TrUsuario[] obtenerUsuarios(String usuario, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerUsuarios");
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
		throw new TrException("El sustituto de Trewa no ofrece obtenerVariablesSistema");
	}

	public TrVersionDefProcedimiento[] obtenerVersionesDefProcedimiento(TpoPK idDefProcedimiento, ClausulaWhere clausulaWhere, ClausulaOrderBy clausulaOrderBy) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece obtenerVersionesDefProcedimiento");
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

	public TrMensajeCondicionAccion[] tramitarExpediente(TpoPK idTransicion, TpoPK idExpediente, TpoPK idFase, TpoPK idFaseActual, TpoDate fecha, TpoDate fecha2, String usuario, String comentario, boolean omision) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece tramitarExpediente");
	}

	public TpoPK versionarDocumentoExpediente(TpoPK idExpediente, TpoDate fecha) throws TrException {
		throw new TrException("El sustituto de Trewa no ofrece versionarDocumentoExpediente");
	}
}
