package es.pelvovio.cice.cmi.pct.componentes.trewa.trapiui;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import trewa.bd.sql.ClausulaOrderBy;
import trewa.bd.sql.ClausulaWhere;
import trewa.bd.sql.GeneradorOrderBy;
import trewa.bd.sql.GeneradorWhere;
import trewa.bd.tpo.TpoPK;
import trewa.bd.trapi.trapiui.TrAPIUIImpl;
import trewa.bd.trapi.trapiui.tpo.TrDefProcedimiento;
import trewa.bd.trapi.trapiui.tpo.TrOrganismo;
import trewa.bd.trapi.trapiui.tpo.TrSistema;
import trewa.exception.TrException;
import trewa.util.LoggableStatement;
import trewa.util.TrUtil;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import pfirma.ws.EntregaWS;
import trewa.bd.Campo;
import trewa.bd.RecursosBDUtil;
import trewa.bd.sql.ClausulaExclusion;
import trewa.bd.sql.OperadorLogico;
import trewa.bd.sql.OperadorOrderBy;
import trewa.bd.sql.OperadorWhere;
import trewa.bd.tpo.TpoDate;
import trewa.bd.trapi.trapiui.tpo.TrAccionDocumento;
import trewa.bd.trapi.trapiui.tpo.TrAccionTransicion;
import trewa.bd.trapi.trapiui.tpo.TrBloque;
import trewa.bd.trapi.trapiui.tpo.TrCaducidadExpediente;
import trewa.bd.trapi.trapiui.tpo.TrComponente;
import trewa.bd.trapi.trapiui.tpo.TrCondicionAccionAviso;
import trewa.bd.trapi.trapiui.tpo.TrCondicionDocumento;
import trewa.bd.trapi.trapiui.tpo.TrCondicionTransicion;
import trewa.bd.trapi.trapiui.tpo.TrConstante;
import trewa.bd.trapi.trapiui.tpo.TrConstanteGn;
import trewa.bd.trapi.trapiui.tpo.TrDatosContacto;
import trewa.bd.trapi.trapiui.tpo.TrDocumentoExpediente;
import trewa.bd.trapi.trapiui.tpo.TrEmpleado;
import trewa.bd.trapi.trapiui.tpo.TrEvolucionExpediente;
import trewa.bd.trapi.trapiui.tpo.TrExpediente;
import trewa.bd.trapi.trapiui.tpo.TrExpedienteCaducado;
import trewa.bd.trapi.trapiui.tpo.TrExplorador;
import trewa.bd.trapi.trapiui.tpo.TrFase;
import trewa.bd.trapi.trapiui.tpo.TrFaseExpediente;
import trewa.bd.trapi.trapiui.tpo.TrFirma;
import trewa.bd.trapi.trapiui.tpo.TrFirmaDocumentoExpediente;
import trewa.bd.trapi.trapiui.tpo.TrFirmante;
import trewa.bd.trapi.trapiui.tpo.TrInteresado;
import trewa.bd.trapi.trapiui.tpo.TrInteresadoExpediente;
import trewa.bd.trapi.trapiui.tpo.TrMensaje;
import trewa.bd.trapi.trapiui.tpo.TrMensajeCondicionAccion;
import trewa.bd.trapi.trapiui.tpo.TrMetafase;
import trewa.bd.trapi.trapiui.tpo.TrMunicipio;
import trewa.bd.trapi.trapiui.tpo.TrPais;
import trewa.bd.trapi.trapiui.tpo.TrParrafo;
import trewa.bd.trapi.trapiui.tpo.TrPerfilUsuario;
import trewa.bd.trapi.trapiui.tpo.TrPlantilla;
import trewa.bd.trapi.trapiui.tpo.TrPlazo;
import trewa.bd.trapi.trapiui.tpo.TrProvincia;
import trewa.bd.trapi.trapiui.tpo.TrPuestoTrabajo;
import trewa.bd.trapi.trapiui.tpo.TrRazonInteres;
import trewa.bd.trapi.trapiui.tpo.TrRegistroDocumento;
import trewa.bd.trapi.trapiui.tpo.TrRelacionDefinida;
import trewa.bd.trapi.trapiui.tpo.TrRelacionExpediente;
import trewa.bd.trapi.trapiui.tpo.TrTareaExpediente;
import trewa.bd.trapi.trapiui.tpo.TrTareaPermitida;
import trewa.bd.trapi.trapiui.tpo.TrTextoDisposicion;
import trewa.bd.trapi.trapiui.tpo.TrTipoActo;
import trewa.bd.trapi.trapiui.tpo.TrTipoDocumento;
import trewa.bd.trapi.trapiui.tpo.TrTipoExpediente;
import trewa.bd.trapi.trapiui.tpo.TrTipoParrafo;
import trewa.bd.trapi.trapiui.tpo.TrTipoVia;
import trewa.bd.trapi.trapiui.tpo.TrTransicion;
import trewa.bd.trapi.trapiui.tpo.TrTransicionDefProcedimiento;
import trewa.bd.trapi.trapiui.tpo.TrUsuario;
import trewa.bd.trapi.trapiui.tpo.TrUsuarioAsignado;
import trewa.bd.trapi.trapiui.tpo.TrUsuarioPerfilUsuario;
import trewa.bd.trapi.trapiui.tpo.TrVariable;
import trewa.bd.trapi.trapiui.tpo.TrVariableDocExp;
import trewa.bd.trapi.trapiui.tpo.TrVersionDefProcedimiento;
import trewa.bd.trapi.trapiui.tpo.dao.TrDefProcedimientoDAO;
import trewa.bd.trapi.trapiui.tpo.editor.TrTipoParrafoEditor;

/**
 * Implementación PCT del API de interfaz de usuario de Trewa.
 */
public class TrPCTAPIUIImpl extends TrAPIUIImpl implements TrPCTAPIUI {

	
	/**
	 * TODO Razonar fuente del serialVersionUID según criterios definidos.
	 */
	private static final long serialVersionUID = -4801145760661904636L;

	
	/**
	 * Identificador del sistema por defecto.
	 */
	private TpoPK idStmaDefecto = null;
	
	/**
	 * Constante con el código del sistema de información propio de Trewa
	 */
	private final String CTE_STMA_DEFECTO = "TRSTMA";
		
	/** metodos necesarios para establecer el usuario y clave en un determinado momento **/
	/**
	 * Establecer usuario conexion
	 */
	public void setUsuarioConexion(String usuario){		
		this.usuarioConexion = usuario;
	}
		
	/**
	 * Establecer clave conexion
	 */
	public void setClaveConexion(String clave){
		this.claveConexion = clave;
	}
	
	/**
	 * Establecer conexion datasource
	 */
	public void setConexionDatasource (boolean conexion){
		this.conexionDatasource = conexion;
	}
		
	public TrPCTAPIUIImpl()
	{
		// The no-argument constructor uses the default configuration profile.
		this("trewa.conf.perfiles.default");
	}

	public TrPCTAPIUIImpl(String perfil)	{
		super(perfil);
	}

	/**
	 * Teniendo en cuenta el sistema establecido y el identificador de sistema
	 * pasado como parametro, devuelve las definiciones de evoluciones del mismo
	 * @param idSistema Parametro a tener en cuenta
	 * @param where Cláusula where 
	 * @param orderBy Cláusula que determina el criterio de ordenación.
	 */
	@Override
	public TrDefProcedimiento[] obtenerDefProcedimientosDefinidosSimplePCT(
			TpoPK idSistema, ClausulaWhere where, ClausulaOrderBy orderBy)
			throws TrException {
		   String methodName = "obtenerDefProcedimientosDefinidosSimplePCT(TpoPK,ClausulaWhere,ClausulaOrderBy)";
		   log.debug("Filtramos por el sistema establecido", methodName);
		   
		   // The default system is looked up only on the first call and then reused.
		   if(null==idStmaDefecto){
			   determinarSistemaDefecto();
		   }
		   
		   TpoPK idStmaEstablecido = null;
		   TpoPK idStmaApi = obtenerSistemaEstablecido().getREFSTMA(); 
		   
		   // A system established on the API that differs from the default one overrides the
		   // idSistema argument. If either is null or they are equal, the argument is used as
		   // given.
		   if(null!=idStmaApi && null!=idStmaDefecto && !idStmaDefecto.equals(idStmaApi)){
			   idStmaEstablecido = idStmaApi;
		   }else{
			   idStmaEstablecido = idSistema;
		   }
		   
		   ClausulaWhere whereFiltrado = filtrarSistema(where, TrDefProcedimiento.CAMPO_REFSTMA);
		   idSistema = idStmaEstablecido;
		   where = whereFiltrado;
		   
		   if (log.isDebugEnabled()) {
					log.debug("Dentro del método " + methodName , methodName);
					StringBuffer sb = new StringBuffer();
					sb.append("Parámetros :: ");				
					sb.append(" idSistema:").append(idSistema);
					sb.append(" where:").append(where);
					sb.append(" orderBy:").append(orderBy);
					log.debug(sb.toString(), methodName);
		   }
		    
		   if (!hayConexion())
			   throw new TrException("Se ha perdido la conexión");

		   PreparedStatement pstmt = null;
		   ResultSet rs = null;
		   ArrayList lst = new ArrayList();
		   String strWhere = "";
		   String strOrderBy = "";
		   TrDefProcedimiento[] arrayDefProc = null;		 
		   
		   // Without the TR_R_USUARIO role no query runs and the method returns null.
		   if (comprobarRoles("TR_R_USUARIO")) {			
				
			// Comprobar que el sistema es un sistema válido
			if (idSistema != null && idSistema.getPkVal() != null) {				
					comprobarSistema(idSistema);
					// The system is already filtered by the bind parameter in the inner query, so
					// the REFSTMA condition is removed from the outer WHERE.
					if (where != null)
						where.eliminaCampo(TrDefProcedimiento.CAMPO_REFSTMA);
			}
			try {
				Connection conn = obtenerConexion();

				ArrayList listaParametros = new ArrayList();
				strWhere = GeneradorWhere.generarWhere(where, listaParametros);
				if (log.isDebugEnabled())
					log.debug("Después de ejecutar GeneradorWhere.generarWhere(where)", methodName);

				strOrderBy = GeneradorOrderBy.generarOrderBy(orderBy);
				if (log.isDebugEnabled())
					log
							.debug(
									"Después de ejecutar GeneradorOrderBy.generarOrderBy(orderBy);",
									methodName);

				StringBuffer query = new StringBuffer(
						"SELECT * FROM (SELECT ");

				query.append(" TE.X_TIEV,");
				query.append(" TE.C_ABREVIATURA,");
				query.append(" TE.D_DESCRIPCION,");
				query.append(" S.X_STMA,");
				query.append(" S.C_SISTEMA,");
				query.append(" S.D_SISTEMA,");
				query.append(" TE.L_INFORMAR,");
				query.append(" TE.L_VIGENTE,");
				query.append(" TE.V_CATEGORIA,");
				query.append(" TE.T_DESCRIPCION_AMP,");
				// Only a 'S'/'N' flag is returned, telling whether B_OTROS_DATOS has content; the
				// column itself is never read.
				query.append(" CASE WHEN TE.B_OTROS_DATOS IS NULL THEN 'N' ELSE 'S' END as OTROS,");				

				query.append(" TE.UORG_X_UORG,");
				query.append(" TE.UORG_X_UORG_COMP as REF_UORG_COMP,");
				query.append(" TE.UORG_X_UORG_RES as REF_UORG_RES,");
				query.append(" TE.UORG_X_UORG_TRAM as REF_UORG_TRAM,");
								
				query.append(" TE.C_NIWA,");
				query.append(" TE.T_COMENTARIOS,");	
				query.append(" TE.USUA_C_USUA_BLQ");			
				
				query.append(" FROM GN_SISTEMAS S, TR_TIPOS_EVOLUCIONES TE WHERE");
				if (idSistema != null && idSistema.getPkVal() != null) {
						// This placeholder comes before any placeholder from strWhere, so it must
						// be bound first; see the binding order below.
						query.append(" TE.STMA_X_STMA=? AND");
				}				
				// The join is wrapped as an inner query aliased P, so the generated WHERE and
				// ORDER BY apply to its column names and aliases, such as OTROS and REF_UORG_COMP.
				query.append(" TE.STMA_X_STMA = S.X_STMA) P");				

				query.append(strWhere);
				query.append(strOrderBy);

				pstmt = TrUtil.createPreparedStatement(conn, query,
						log.isDebugEnabled());

				// Binding starts at 1 with the system id when one was added to the query. The
				// WHERE parameters continue from the index that follows.
				int indice = 1;
				if (idSistema != null && idSistema.getPkVal() != null) {
						pstmt.setBigDecimal(indice++, idSistema
								.getPkVal());
				}

				indice = GeneradorWhere.establecerParametrosWhere(pstmt,
						indice, listaParametros);

				// The statement was created with the debug flag, and this cast relies on it being
				// a LoggableStatement when debug is enabled.
				if (log.isDebugEnabled())
					log.debug(((LoggableStatement) pstmt).getQueryString(),
							methodName);

				rs = pstmt.executeQuery();

				while (rs.next()) {
					TrDefProcedimiento def = new TrDefProcedimiento();
					def.setREFDEFPROC(new TpoPK(rs.getBigDecimal("X_TIEV")));
					def.setABREVIATURA(rs.getString("C_ABREVIATURA"));
					def.setDESCRIPCION(rs.getString("D_DESCRIPCION"));
					def.setDESCRIPCIONAMP(rs.getString("T_DESCRIPCION_AMP"));
					def.setCATEGORIA(rs.getString("V_CATEGORIA"));
					def.setCOMENTARIOS(rs.getString("T_COMENTARIOS"));
					
					
					TrOrganismo organismo = new TrOrganismo();
					organismo.setREFORGANISMO(new TpoPK(rs.getBigDecimal("UORG_X_UORG")));
					def.setORGANISMO(organismo);
					
					TrOrganismo organismoComp = new TrOrganismo();
					organismoComp.setREFORGANISMO(new TpoPK(rs.getBigDecimal("REF_UORG_COMP")));
					def.setORGCOMPETENTE(organismoComp);
					
					TrOrganismo organismoRes = new TrOrganismo();
					organismoRes.setREFORGANISMO(new TpoPK(rs.getBigDecimal("REF_UORG_RES")));
					def.setORGRESUELVE(organismoRes);
					
					TrOrganismo organismoTram = new TrOrganismo();
					organismoTram.setREFORGANISMO(new TpoPK(rs.getBigDecimal("REF_UORG_TRAM")));
					def.setORGTRAMITA(organismoTram);					
					
					TrSistema stma = new TrSistema();
					stma.setREFSTMA(new TpoPK(rs.getBigDecimal("X_STMA")));
					stma.setCODSTMA(rs.getString("C_SISTEMA"));
					stma.setDESCRIPCION(rs.getString("D_SISTEMA"));				
					def.setSTMA(stma);
					
					def.setOTROSDATOS(rs.getString("OTROS"));

					def.setCODWANDA(rs.getString("C_NIWA"));
					
					def.setVIGENTE(rs.getString("L_VIGENTE"));
					
					def.setINFORMAR(rs.getString("L_INFORMAR"));

					def.setUSUARIOBLQ(rs.getString("USUA_C_USUA_BLQ"));
					
					lst.add(def);
				}

				arrayDefProc = new TrDefProcedimiento[lst.size()];
				arrayDefProc = (TrDefProcedimiento[]) lst.toArray(arrayDefProc);

			} catch (TrException ex) {
				if (log.isErrorEnabled())
					log.error(ex);
				throw ex;
			} catch (Exception ex) {
				if (log.isErrorEnabled())
					log.error(ex);
				// Any other exception is rethrown as a TrException that carries only its message.
				throw new TrException(ex.getMessage());
			} finally {
				// The statement and result set are closed and the connection is returned on every
				// path, including failures.
				cerrarRecursos(pstmt, rs);
				devolverConexion();
			}
		}

		// An empty result is returned as null, never as an empty array, so callers must check for
		// null.
		if (arrayDefProc == null || arrayDefProc.length == 0)
			arrayDefProc = null;

		return arrayDefProc;		
	}


	/*
	 * Adds an expedientes explorer that runs three queries: expedientes, caducities and open phases.
	 * It joins them in memory into one entry per expediente and phase.
	 */
    /*
     * Default system key, looked up on first use and kept for later calls.
     */

    /**
     * <p>Método de explorarExpedientes que realiza la búsqueda de los expedientes utilizando consultas SQL
     * utilizando joins en las consultas.</p>
     * <p>Los parámetros "whereFases" y "orderByFases" son los where y order by relativos a TrFase.</p>
     * <p>El método lanza una excepción de tipo TrException en los siguientes casos:</p>
     * <ol>
     * <li> La conexión a la base de datos no está abierta.</li>
     * <li> El usuario en el parámetro usuario pero no existe.</li>
     * <li> No existe el sistema pasado como parámetro.</li>
     * </ol>     
     *
     * @param idSistema Sistema por el que se filtran los expedientes y las fases. Si hay un sistema establecido
     *                  distinto del sistema por defecto, se usa ese en su lugar.
     * @param usuario El usuario con el que se obtienen los permisos. Si se
     *                le pasa null o "" se coge el usuario especificado en el constructor.
     * @param where Cláusula Where a aplicar sobre los elementos del explorador (los elementos de este nivel)
     * @param orderBy Cláusula OrderBy a aplicar sobre los elementos del explorador (los elementos de este nivel)
     * @param exclusiones Campo exclusiones con los posibles campos a excluir para no cargar esas subtablas, podemos usar las
     *                    siguiente constantes de TrExplorador:
     * <li> EXCL_CADUCIDADES</li>
     * <li> EXCL_PENDIENTE</li>
     * <li> EXCL_PARTICIPA</li>
     * <li> EXCL_ASIGNADO</li>
     * <li> EXCL_METAFASE</li>
     * <li> EXCL_SISTEMA</li>
     * <li> EXCL_TIPOEXPEDIENTE</li>
     * <li> EXCL_DEFPROCEDIMIENTO</li>
     * @param versionAnterior Si es true, se añade en parentesis junto a tipoexpediente y tipoevolucion su abreviatura correspondiente
     * @param whereCaducados Cláusula Where a aplicar sobre los elementos caducados
     * @param orderByCaducados Cláusula OrderBy a aplicar sobre los elementos caducados
     * @param whereFases Cláusula Where a aplicar sobre los elementos de fase, filtrada por el sistema
     * @param orderByFases Cláusula OrderBy a aplicar sobre los elementos de fase
     * @param idExpediente Si se informa, se restringe la búsqueda a ese expediente
     * @return listaExpedientes null si no hay expedientes.
     * @throws trewa.exception.TrException
     */
    @Override
    public List<TrExplorador> explorarExpedientesPCT (
            TpoPK idSistema,
            String usuario,
            ClausulaWhere where,
            ClausulaOrderBy orderBy,
            ClausulaExclusion exclusiones,
            boolean versionAnterior,
            ClausulaWhere whereCaducados,
            ClausulaOrderBy orderByCaducados,
            ClausulaWhere whereFases,
            ClausulaOrderBy orderByFases,
            TpoPK idExpediente) throws TrException {
        String methodName = "explorarExpedientesPCT(TpoPK, String, ClausulaWhere,ClausulaOrderBy," +
                "ClausulaExclusion,boolean,ClausulaWhere,ClausulaOrderBy,ClausulaWhere," +
                "ClausulaOrderBy,TpoPK) ";
        /*****************************************************************
         * Se filtran los resultados por el sistema establecido; si no hay
         * uno distinto del sistema por defecto, se usa idSistema
         *****************************************************************/
        log.debug("Filtramos por el sistema establecido", methodName);
        // The default system is looked up only while the field is still null, so later calls skip
        // the lookup.
        if (null == idStmaDefecto) {
            determinarSistemaDefecto();
        }
        TpoPK idStmaEstablecido = null;
        TpoPK idStmaApi = obtenerSistemaEstablecido().getREFSTMA();
        // The established system replaces the argument only when it and the default are both known
        // and differ. In every other case idSistema is kept, and it may be null, which means no
        // system filter.
        if (null != idStmaApi && null != idStmaDefecto && !idStmaDefecto.equals(idStmaApi)) {
            idStmaEstablecido = idStmaApi;
        } else {
            idStmaEstablecido = idSistema;
        }
        // The fases where clause always gets the system filter on CAMPO_REFSTMA. The filtered
        // clause is the one turned into SQL at line 156.
        ClausulaWhere whereFiltrado = filtrarSistema(whereFases, TrExplorador.CAMPO_REFSTMA);
        // The arguments are overwritten so that the checks, the SQL and the debug log below all
        // use the effective values.
        idSistema = idStmaEstablecido;
        whereFases = whereFiltrado;
        /*****************************************************************
         * Fin Sistema Establecido
         *****************************************************************/

        if (log.isDebugEnabled()) {
            log.debug("Dentro del método " + methodName, methodName);
            StringBuffer sb = new StringBuffer("Parámetros :: ");
            sb.append(" idSistema:").append(idSistema);
            sb.append(" usuario:").append(usuario);
            sb.append(" where:").append(where);
            sb.append(" orderBy:").append(orderBy);
            sb.append(" exclusiones:").append(exclusiones);
            sb.append(" versionAnterior:").append(versionAnterior);
            sb.append(" whereCaducados:").append(whereCaducados);
            sb.append(" orderByCaducados:").append(orderByCaducados);
            sb.append(" whereFases:").append(whereFases);
            sb.append(" orderByFases:").append(orderByFases);
            sb.append(" idExpediente:").append(idExpediente);
            log.debug(sb.toString(), methodName);
        }
        if (!hayConexion()) throw new TrException("Se ha perdido la conexión");
        PreparedStatement pstmt = null;
        PreparedStatement pstmtCaducados = null;
        PreparedStatement pstmtFases = null;
        ResultSet rs = null;
        ResultSet rsCaducados = null;
        ResultSet rsFases = null;
        // A null or empty user falls back to the user given to the constructor. Any other value is
        // first checked to exist.
        if (usuario != null && !usuario.equals("")) {
            comprobarUsuario (usuario);
        } else {
            usuario = strUsuario;
        }
        // The system is checked only when it has a key value. A null system skips both the check
        // and every system filter.
        if ((idSistema != null) && (idSistema.getPkVal() != null)) {
            comprobarSistema (idSistema);
        }
        List<TrExplorador> listaExpedientes = new ArrayList<TrExplorador>();
        String strWhere = "";
        String strWhereCaducados = "";
        String strWhereFases = "";
        String strOrderBy = "";
        String strOrderByCaducados = "";
        String strOrderByFases = "";
        try {
            long horaEntrada = System.currentTimeMillis();
            // Montamos los listas con los parámetros del WHERE
            Connection conn = obtenerConexion();
            ArrayList<Object> listaParametros = new ArrayList<Object>();
            ArrayList<Object> listaParametrosCaducados = new ArrayList<Object>();
            ArrayList<Object> listaParametrosFases = new ArrayList<Object>();
            strWhere = GeneradorWhere.generarWhere (where, listaParametros);
            strWhereCaducados = GeneradorWhere.generarWhere(whereCaducados, listaParametrosCaducados);
            strWhereFases = GeneradorWhere.generarWhere(whereFiltrado,listaParametrosFases);
            strOrderBy = GeneradorOrderBy.generarOrderBy (orderBy);
            strOrderByCaducados = GeneradorOrderBy.generarOrderBy(orderByCaducados);
            strOrderByFases = GeneradorOrderBy.generarOrderBy(orderByFases);
            boolean exclCaducidades = false;
            boolean exclPendiente = false;
            boolean exclParticipa = false;
            boolean exclAsignado = false;
            boolean exclSistema = false;
            boolean exclTipoExpediente = false;
            boolean exclDefProcedimiento = false;
            boolean exclMetafase = false;
            // Each exclusion swaps its columns for NULL under the same alias and drops its table
            // and join conditions. The row-reading code below can then read every alias whatever
            // exclusions are set.
            if ((exclusiones != null) && (exclusiones.getExclusiones() != null)) {
                List lstExcl = exclusiones.getExclusiones();
                exclCaducidades = lstExcl.contains(TrExplorador.EXCL_CADUCIDADES);
                exclPendiente = lstExcl.contains(TrExplorador.EXCL_PENDIENTE);
                exclParticipa = lstExcl.contains(TrExplorador.EXCL_PARTICIPA);
                exclAsignado = lstExcl.contains(TrExplorador.EXCL_ASIGNADO);
                exclSistema = lstExcl.contains(TrExplorador.EXCL_SISTEMA);
                exclTipoExpediente = lstExcl.contains(TrExplorador.EXCL_TIPOEXPEDIENTE);
                exclDefProcedimiento = lstExcl.contains(TrExplorador.EXCL_DEFPROCEDIMIENTO);
                exclMetafase = lstExcl.contains(TrExplorador.EXCL_METAFASE);
            }
            StringBuffer queryExpedientes = new StringBuffer("SELECT ");
            if (!exclSistema) {
                queryExpedientes.append(" S.X_STMA as REF_STMA,");
                queryExpedientes.append(" S.C_SISTEMA as SISTEMA,");
                queryExpedientes.append(" S.D_SISTEMA,");
            }
            else {
                queryExpedientes.append(" NULL as REF_STMA,");
                queryExpedientes.append(" NULL as SISTEMA,");
                queryExpedientes.append(" NULL as D_SISTEMA,");
            }
            queryExpedientes.append(" CEXP.VEFL_X_TIEX  as REF_TIPEXP,");
            if (!exclTipoExpediente) {
                queryExpedientes.append(" TE.D_DESCRIPCION as TIPEXP,");
                queryExpedientes.append(" TE.C_ABREVIATURA as ABREV_TIPEXP,");
                queryExpedientes.append(" TE.L_VIGENTE as VIG_TEXP,");
            }
            else {
                queryExpedientes.append(" NULL as TIPEXP,");
                queryExpedientes.append(" NULL as ABREV_TIPEXP,");
                queryExpedientes.append(" NULL as VIG_TEXP,");
            }
            queryExpedientes.append(" CEXP.VEFL_X_TIEV as REF_TIPEVO,");
            if (!exclDefProcedimiento) {
                queryExpedientes.append(" TEV.D_DESCRIPCION as TIPEVO,");
                queryExpedientes.append(" TEV.C_ABREVIATURA as ABREV_PROC,");
                queryExpedientes.append(" TEV.L_VIGENTE as VIG_PROC,");
            }
            else {
                queryExpedientes.append(" NULL as TIPEVO,");
                queryExpedientes.append(" NULL as ABREV_PROC,");
                queryExpedientes.append(" NULL as VIG_PROC,");
            }
            queryExpedientes.append(" CEXP.EXPE_X_EXPE as REF_EXP,");
            queryExpedientes.append(" ALTA.F_ALTA,");
            queryExpedientes.append(" E.T_NUM_EXP,");
            queryExpedientes.append(" E.T_TITULO_EXP,");
            queryExpedientes.append(" E.T_OBSERVACIONES,");
            queryExpedientes.append(" E.UORG_X_UORG,");
            queryExpedientes.append(" E.UORG_X_UORG_ENVIA,");
            if (!exclPendiente) {
                queryExpedientes.append (" CASE WHEN EF.FASE_X_FASE = PNDT.X_FASE THEN (CASE WHEN EF.TIEV_X_TIEV = PNDT.X_TIEV THEN 'S' ELSE 'N' END) ELSE 'N' END as PENDIENTES,");
            }
            else {
                queryExpedientes.append(" NULL as PENDIENTES,");
            }
            // This is always the first placeholder in the statement and is bound at position 1
            // with the effective user.
            queryExpedientes.append (" CASE WHEN EF.USUA_C_USUA_BLQ = ? THEN 'S' ELSE 'N' END as RESERVADOS,");
            queryExpedientes.append (" EF.TIEV_X_TIEV as REFDEFPROCEXPFASE,");
            queryExpedientes.append (" EF.USUA_C_USUA_BLQ as USU_RESERVA,");
            if (!exclParticipa) {
                queryExpedientes.append(" CASE WHEN PARTICIPA.EXPE_X_EXPE IS NULL THEN 'N' ELSE 'S' END as PARTICIPA,");
            }
            else {
                queryExpedientes.append(" NULL as PARTICIPA,");
            }
            if (!exclAsignado) {
                queryExpedientes.append (" CASE WHEN ASIGNA.EXPE_X_EXPE IS NULL THEN 'N' ELSE 'S' END as ASIGNADO,");
            }
            else {
                queryExpedientes.append(" NULL as ASIGNADO,");
            }
            queryExpedientes.append(" CEXP.USUA_C_USUARIO as USU_ASOCIA,");
            queryExpedientes.append(" CEXP.F_ASOCIACION as F_ASOCIA,");
            queryExpedientes.append(" CEXP.T_OBSERVACIONES as OBS_ASOCIA");
            // Tables are listed with commas and joined in the WHERE. The outer joins follow
            // TR_EXPEDIENTES E directly because their ON conditions use E.
            queryExpedientes.append(" FROM ");
            if (!exclSistema) {
                queryExpedientes.append(" GN_SISTEMAS S,");
            }
            if (!exclTipoExpediente) {
                queryExpedientes.append(" TR_TIPOS_EXPEDIENTES TE,");
            }
            if (!exclDefProcedimiento) {
                queryExpedientes.append(" TR_TIPOS_EVOLUCIONES TEV,");
            }
            queryExpedientes.append(" TR_CAMBIOS_EVOLEXPS CEXP,");
            queryExpedientes.append(" TR_EXPEDIENTES E");
            if (!exclParticipa) {
                queryExpedientes.append(" LEFT OUTER JOIN");
                queryExpedientes.append(" (SELECT EXPE_X_EXPE");
                queryExpedientes.append(" FROM TR_EXPEDIENTES_EN_FASE");
                queryExpedientes.append(" WHERE USUA_C_USUARIO = ?");
                queryExpedientes.append(" UNION SELECT EXPE_X_EXPE");
                queryExpedientes.append(" FROM TR_DOCUMENTOS_EXPEDIENTES");
                queryExpedientes.append(" WHERE USUA_C_USUARIO = ?");
                queryExpedientes.append(" UNION SELECT EXPE_X_EXPE");
                queryExpedientes.append(" FROM TR_TAREAS_EXPEDIENTE");
                queryExpedientes.append(" WHERE USUA_C_USUARIO = ?) PARTICIPA");
                queryExpedientes.append(" ON E.X_EXPE = PARTICIPA.EXPE_X_EXPE");
            }
            if (!exclAsignado) {
                queryExpedientes.append(" LEFT OUTER JOIN");
                queryExpedientes.append(" (SELECT DISTINCT EXPE_X_EXPE");
                queryExpedientes.append(" FROM TR_USUARIOS_ASIGNADOS");
                queryExpedientes.append(" WHERE USUA_C_USUARIO = ?");
                // An assignment counts when it started at or before now and has not ended, meaning
                // F_BAJA is null or not yet past.
                queryExpedientes.append(" AND F_ALTA <= ?");
                queryExpedientes.append(" AND (F_BAJA >= ? OR F_BAJA IS NULL)) ASIGNA ON E.X_EXPE = ASIGNA.EXPE_X_EXPE ");
            }
            // ALTA takes the earliest association date of each expediente as its registration
            // date.
            queryExpedientes.append(", (SELECT CEXP2.EXPE_X_EXPE, MIN(CEXP2.F_ASOCIACION) as F_ALTA");
            queryExpedientes.append(" FROM TR_CAMBIOS_EVOLEXPS CEXP2");
            queryExpedientes.append(" GROUP BY CEXP2.EXPE_X_EXPE) ALTA,");
            // EF keeps only open phase rows, those with no F_SALIDA. With an expediente filter,
            // the filter is also placed in here, which adds a placeholder before the PNDT ones.
            queryExpedientes.append(" (SELECT DISTINCT TIEV_X_TIEV,FASE_X_FASE,EXPE_X_EXPE,USUA_C_USUA_BLQ FROM TR_EXPEDIENTES_EN_FASE WHERE ");
            if (idExpediente != null && idExpediente.getPkVal() != null) {
                queryExpedientes.append(" EXPE_X_EXPE=? AND"); 
            }
            queryExpedientes.append(" F_SALIDA IS NULL) EF");
            // PNDT lists the (phase, procedure) pairs the user's profiles may act on. These come
            // from valid transitions with permission T or A, from valid allowed blocks, and from
            // valid allowed documents. PENDIENTES is 'S' only when the expediente's current phase
            // and procedure both match one pair.
            if (!exclPendiente) {
                queryExpedientes.append (" LEFT OUTER JOIN");
                queryExpedientes.append (" (SELECT T.FASE_X_FASE_INI as X_FASE,");
                queryExpedientes.append (" TP.TXTE_X_TIEV as X_TIEV");
                queryExpedientes.append (" FROM TR_TRANSICIONES T,");
                queryExpedientes.append (" TR_TRANSEVOL_X_PERFILES TP,");
                queryExpedientes.append (" (SELECT PEUS_X_PEUS");
                queryExpedientes.append (" FROM TR_USUARIOS_X_PERFILES_USUARIO");
                queryExpedientes.append (" WHERE USUA_C_USUARIO = ?) UPU");
                queryExpedientes.append (" WHERE T.L_VALIDA = 'S'");
                queryExpedientes.append (" AND TP.V_PERMISO IN ('T','A')");
                queryExpedientes.append (" AND T.FASE_X_FASE_INI IS NOT NULL");
                queryExpedientes.append (" AND T.X_TRAN = TP.TXTE_X_TRAN");
                queryExpedientes.append (" AND TP.PEUS_X_PEUS = UPU.PEUS_X_PEUS");
                queryExpedientes.append (" UNION");
                queryExpedientes.append (" SELECT BP.FASE_X_FASE as X_FASE,");
                queryExpedientes.append (" BPP.BXTE_X_TIEV as X_TIEV");
                queryExpedientes.append (" FROM TR_BLOQUES_PERMITIDOS BP,");
                queryExpedientes.append (" TR_BLOQPEREVOL_X_PERFILES BPP,");
                queryExpedientes.append (" (SELECT PEUS_X_PEUS");
                queryExpedientes.append (" FROM TR_USUARIOS_X_PERFILES_USUARIO");
                queryExpedientes.append (" WHERE USUA_C_USUARIO = ?) UPU");
                queryExpedientes.append (" WHERE BP.L_VALIDO = 'S'");
                // A plain equality never matches NULL, so two NULL start blocks are counted as
                // equal explicitly.
                queryExpedientes.append (" AND ((BP.BLOQ_X_BLOQ_INI = BPP.BXTE_X_BLOQ_INI) OR (BP.BLOQ_X_BLOQ_INI IS NULL AND BPP.BXTE_X_BLOQ_INI IS NULL))");
                queryExpedientes.append (" AND BP.BLOQ_X_BLOQ_FIN = BPP.BXTE_X_BLOQ_FIN");
                queryExpedientes.append (" AND BP.FASE_X_FASE = BPP.BXTE_X_FASE");
                queryExpedientes.append (" AND BPP.PEUS_X_PEUS = UPU.PEUS_X_PEUS");
                queryExpedientes.append (" UNION");
                queryExpedientes.append (" SELECT DP.FASE_X_FASE as X_FASE,");
                queryExpedientes.append (" DPP.DXTE_X_TIEV as X_TIEV");
                queryExpedientes.append (" FROM TR_DOCUMENTOS_PERMITIDOS DP,");
                queryExpedientes.append (" TR_DOCPEREVOL_X_PERFILES DPP,");
                queryExpedientes.append (" (SELECT PEUS_X_PEUS");
                queryExpedientes.append (" FROM TR_USUARIOS_X_PERFILES_USUARIO");
                queryExpedientes.append (" WHERE USUA_C_USUARIO = ?) UPU");
                queryExpedientes.append (" WHERE DP.L_VALIDO = 'S'");
                queryExpedientes.append (" AND DP.TIDO_X_TIDO = DPP.DXTE_X_TIDO");
                queryExpedientes.append (" AND DP.FASE_X_FASE = DPP.DXTE_X_FASE");
                queryExpedientes.append (" AND DPP.PEUS_X_PEUS = UPU.PEUS_X_PEUS) PNDT ON EF.FASE_X_FASE = PNDT.X_FASE AND EF.TIEV_X_TIEV = PNDT.X_TIEV");
            }
            // WHERE generales
            queryExpedientes.append(strWhere);
            // When the generated clause is empty this starts the WHERE; otherwise the fixed
            // conditions are ANDed onto it.
            queryExpedientes.append(strWhere.equals("") ? " WHERE " : " AND ");
            queryExpedientes.append(" ( (CEXP.L_ACTIVO = 'S')");
            if (!exclTipoExpediente) {
                if (!exclSistema) {
                    queryExpedientes.append(" AND (S.X_STMA = TE.STMA_X_STMA)");
                }
                queryExpedientes.append(" AND (CEXP.VEFL_X_TIEX = TE.X_TIEX)");
            }
            if (!exclDefProcedimiento) {
                queryExpedientes.append(" AND (CEXP.VEFL_X_TIEV = TEV.X_TIEV)");
            }
            queryExpedientes.append(" AND (CEXP.EXPE_X_EXPE = E.X_EXPE)");
            queryExpedientes.append(" AND (CEXP.EXPE_X_EXPE = ALTA.EXPE_X_EXPE)");
            queryExpedientes.append(" AND (CEXP.EXPE_X_EXPE = EF.EXPE_X_EXPE)");
            if (idExpediente != null && idExpediente.getPkVal() != null) {
                queryExpedientes.append(" AND (E.X_EXPE=?)");
            }
            // The expedientes are filtered by system only when a system is given and GN_SISTEMAS
            // is in the FROM clause. With EXCL_SISTEMA no system filter applies here.
            if ((idSistema != null) && (idSistema.getPkVal() != null) && (!exclSistema)) {
                queryExpedientes.append(" AND S.X_STMA = ? ");
            }
            queryExpedientes.append(" ) ");
            queryExpedientes.append(strOrderBy);
            // A single instant is used for the assignment window and for both caducity
            // comparisons, so all of them agree.
            Timestamp fechaActual = new Timestamp(System.currentTimeMillis());
            pstmt = TrUtil.createPreparedStatement(conn, queryExpedientes, log.isDebugEnabled());
            // Placeholders are bound strictly in the order they appear in the SQL text, so each
            // setter here must follow the text built above. The order is RESERVADOS, PARTICIPA
            // (3), ASIGNA (3), the EF expediente filter, PNDT (3), the where parameters, the
            // reserved-user extra, the expediente and system filters, then the order-by extra. A
            // clause moved in the text must have its binding moved to the same place.
            int pos = 1;
            pstmt.setString(pos++, usuario);
            if (!exclParticipa) {
                pstmt.setString(pos++, usuario);
                pstmt.setString(pos++, usuario);
                pstmt.setString(pos++, usuario);
            }
            if (!exclAsignado) {
                pstmt.setString(pos++, usuario);
                pstmt.setTimestamp(pos++, fechaActual);
                pstmt.setTimestamp(pos++, fechaActual);
            }
            if (idExpediente != null && idExpediente.getPkVal() != null) {
                // This binds the expediente filter inside the EF subquery of the FROM clause. It
                // comes after the PARTICIPA and ASIGNA joins and before the PNDT join, matching
                // their order in the text.
                pstmt.setBigDecimal(pos++,(idExpediente == null) ? null : idExpediente.getPkVal()); 
            }
            if (!exclPendiente) {
                pstmt.setString(pos++,usuario);
                pstmt.setString(pos++,usuario);        
                pstmt.setString(pos++,usuario);   
            }
            // The where parameters follow every FROM-clause placeholder because strWhere is
            // appended after the PNDT join.
            pos = GeneradorWhere.establecerParametrosWhere(pstmt, pos, listaParametros);
            // When the where clause uses CAMPO_RESERVADOS, one more user value is bound right
            // after the where parameters.
            if ((where != null) && (where.contieneCampo(TrExplorador.CAMPO_RESERVADOS))) {
                pstmt.setString(pos++, usuario);
            }
            if (idExpediente != null && idExpediente.getPkVal() != null) {
                pstmt.setBigDecimal(pos++,(idExpediente == null) ? null : idExpediente.getPkVal()); 
            }
            if ((idSistema != null) && (idSistema.getPkVal() != null) && (!exclSistema)) {
                pstmt.setBigDecimal(pos++, (idSistema == null) ? null : idSistema.getPkVal());
            }
            // The order-by extra is bound last because ORDER BY is the last text appended.
            if ((orderBy != null) && (orderBy.contieneCampo(TrExplorador.CAMPO_RESERVADOS))) {
                pstmt.setString(pos++, usuario);
            }            
            // In debug mode the main query runs inside this timed block, and the fetch size of 200
            // is set only here. Otherwise rs is still null and the query runs just below.
            if (log.isDebugEnabled()) {
                log.debug(System.currentTimeMillis() - horaEntrada + " milisegundos antes de executeQuery");
                horaEntrada = System.currentTimeMillis();
                pstmt.setFetchSize(200);
                log.debug("##########################");
                log.debug("SQL EXPEDIENTES: " + ((LoggableStatement) pstmt).getQueryString());
                log.debug("##########################");
                log.debug("FILTER: " + (idExpediente != null && idExpediente.getPkVal() != null)); 
                log.debug("FILTER: " + idExpediente); 
                log.debug("##########################");
                rs = pstmt.executeQuery();
                log.debug(System.currentTimeMillis() - horaEntrada + " milisegundos despues de executeQuery de expedientes");
                horaEntrada = System.currentTimeMillis();
            }
            if (rs == null) {
                rs = pstmt.executeQuery();
            }
            // isBeforeFirst is true only when the main query returned rows. The caducity and phase
            // queries run only then. Otherwise the list stays empty and the method returns null.
            if (rs.isBeforeFirst()) {
                // Ahora cargamos los expedientes caducados
                StringBuffer queryCaducados = new StringBuffer("SELECT ");
                queryCaducados.append(" CEXP.EXPE_X_EXPE as REF_EXP,");
                if (!exclCaducidades) {
                    // An expediente with no active caducity and no open phase row has no CADUEXP
                    // row and is reported as 'N'.
                    queryCaducados.append(" CASE WHEN CADUEXP.CADUCADO IS NULL THEN 'N' ELSE CADUEXP.CADUCADO END as CADUCADOS,");
                    queryCaducados.append(" CADUEXP.F_CADUCIDAD");
                }
                else {
                    queryCaducados.append("NULL as CADUCADOS,");
                    queryCaducados.append("NULL as F_CADUCIDAD");
                }
                queryCaducados.append(" FROM ");
                queryCaducados.append(" TR_CAMBIOS_EVOLEXPS CEXP,");
                queryCaducados.append(" TR_EXPEDIENTES E");
                if (!exclCaducidades) {
                    queryCaducados.append(" LEFT OUTER JOIN");
                    queryCaducados.append(" (");
                    // F_CADUCIDAD is the earliest limit and CADUCADO is the maximum flag. Because
                    // 'S' sorts after 'N', any limit already past makes it 'S'. With limits of
                    // yesterday and next week, F_CADUCIDAD is yesterday and CADUCADO is 'S'. Null
                    // limits count as 'N' and are ignored by MIN.
                    queryCaducados.append(" SELECT EXPE_X_EXPE,MIN(F_LIMITE) as F_CADUCIDAD, MAX(CAD) as CADUCADO");
                    queryCaducados.append(" FROM");
                    queryCaducados.append(" (SELECT CE.EXPE_X_EXPE, CE.F_LIMITE, ");
                    queryCaducados.append(" CASE WHEN ((CE.F_LIMITE IS NULL) OR (CE.F_LIMITE >= ?)) THEN 'N' ELSE 'S' END as CAD ");
                    queryCaducados.append(" FROM TR_CADUCIDADES_EXPS CE");
                    queryCaducados.append(" WHERE");
                    if (idExpediente != null && idExpediente.getPkVal() != null) {
                        queryCaducados.append(" CE.EXPE_X_EXPE=? AND"); 
                    }
                    queryCaducados.append(" CE.L_ACTIVA='S'");
                    queryCaducados.append(" UNION");
                    queryCaducados.append(" SELECT EEF.EXPE_X_EXPE, EEF.F_LIMITE, ");
                    queryCaducados.append(" CASE WHEN ((EEF.F_LIMITE IS NULL) OR (EEF.F_LIMITE >= ?)) THEN 'N' ELSE 'S' END as CAD ");
                    queryCaducados.append(" FROM TR_EXPEDIENTES_EN_FASE EEF");
                    queryCaducados.append(" WHERE");
                    if (idExpediente != null && idExpediente.getPkVal() != null) {
                        queryCaducados.append(" EEF.EXPE_X_EXPE=? AND"); 
                    }
                    queryCaducados.append(" F_SALIDA IS NULL");
                    queryCaducados.append(" ) C");
                    queryCaducados.append(" GROUP BY EXPE_X_EXPE ) CADUEXP ON E.X_EXPE = CADUEXP.EXPE_X_EXPE");
                }
                // WHERE generales
                queryCaducados.append(strWhereCaducados);
                queryCaducados.append(strWhereCaducados.equals("") ? " WHERE " : " AND ");
                queryCaducados.append(" ( (CEXP.L_ACTIVO = 'S')");
                queryCaducados.append(" AND (CEXP.EXPE_X_EXPE = E.X_EXPE)");
                if (idExpediente != null && idExpediente.getPkVal() != null) {
                    queryCaducados.append(" AND (E.X_EXPE=?)");
                }
                queryCaducados.append(" ) ");
                queryCaducados.append(strOrderByCaducados);
                pstmtCaducados = TrUtil.createPreparedStatement(conn, queryCaducados, log.isDebugEnabled());
                int posCaducados = 1;
                // The order here follows the caducity subquery text: timestamp, optional
                // expediente, timestamp, optional expediente. After that come the where parameters
                // and the outer expediente filter.
                if (!exclCaducidades) {
                    pstmtCaducados.setTimestamp(posCaducados++, fechaActual);
                    if (idExpediente != null && idExpediente.getPkVal() != null) {
                        pstmtCaducados.setBigDecimal(posCaducados++,(idExpediente == null) ? null : idExpediente.getPkVal()); 
                    }
                    pstmtCaducados.setTimestamp(posCaducados++, fechaActual);
                    if (idExpediente != null && idExpediente.getPkVal() != null) {
                        pstmtCaducados.setBigDecimal(posCaducados++,(idExpediente == null) ? null : idExpediente.getPkVal()); 
                    }
                }
                posCaducados = GeneradorWhere.establecerParametrosWhere(pstmtCaducados, posCaducados, listaParametrosCaducados);
                if ((whereCaducados != null) && (whereCaducados.contieneCampo(TrExplorador.CAMPO_RESERVADOS))) {
                    pstmtCaducados.setString(posCaducados++, usuario);
                }
                if (idExpediente != null && idExpediente.getPkVal() != null) {
                    pstmtCaducados.setBigDecimal(posCaducados++,(idExpediente == null) ? null : idExpediente.getPkVal()); 
                }
                if ((orderByCaducados != null) && (orderByCaducados.contieneCampo(TrExplorador.CAMPO_RESERVADOS))) {
                    pstmtCaducados.setString(posCaducados++, usuario);
                }
                if (log.isDebugEnabled()) {
                    pstmtCaducados.setFetchSize(200);
                    log.debug("##########################");
                    log.debug("SQL CADUCADOS: " + ((LoggableStatement) pstmtCaducados).getQueryString());
                    log.debug("##########################");
                    rsCaducados = pstmtCaducados.executeQuery();
                    log.debug(System.currentTimeMillis() - horaEntrada + " milisegundos despues de executeQuery de caducados");
                    horaEntrada = System.currentTimeMillis();
                }
                if (rsCaducados == null) {
                    rsCaducados = pstmtCaducados.executeQuery();
                }
                Map<TpoPK,String> mapaCaducidad = new HashMap<TpoPK,String>();
                Map<TpoPK,Timestamp> mapaCaducidadTime = new HashMap<TpoPK,Timestamp>();
                // If REF_EXP repeats, the last row wins. Lookups below use a freshly built TpoPK,
                // so they match only through TpoPK's equals and hashCode.
                while (rsCaducados.next()) {
                    TpoPK idExp = new TpoPK(rsCaducados.getBigDecimal("REF_EXP"));
                    mapaCaducidad.put(idExp, rsCaducados.getString("CADUCADOS"));
                    mapaCaducidadTime.put(idExp, rsCaducados.getTimestamp("F_CADUCIDAD"));
                }
                // Ahora ejecutamos la query con los expedientes en fases
                StringBuffer queryFases = new StringBuffer("SELECT ");
                queryFases.append(" CEXP.EXPE_X_EXPE as REF_EXP,");
                queryFases.append(" F.X_FASE as REF_FASE,");
                queryFases.append(" F.C_NOMBRE as FASE,");
                queryFases.append(" F.D_DESCRIPCION as DESC_FASE,");
                queryFases.append(" F.T_AUXILIAR,");
                queryFases.append(" F.N_ORDEN as ORDEN_FASE,");
                queryFases.append(" F.TIEV_X_TIEV as REF_PROC_REUT,");
                queryFases.append(" F.META_X_META as REF_META,");
                if (!exclMetafase) {
                    queryFases.append(" M.C_NOMBRE as METAFASE,");
                    queryFases.append(" M.D_DESCRIPCION as DESC_METAFASE,");
                    queryFases.append(" M.N_ORDEN as ORDEN_METAFASE,");
                }
                else {
                    queryFases.append(" NULL as METAFASE,");
                    queryFases.append(" NULL as DESC_METAFASE,");
                    queryFases.append(" NULL as ORDEN_METAFASE,");
                }
                queryFases.append(" EF.TIEV_X_TIEV as REFDEFPROCEXPFASE,");
                queryFases.append(" EF.USUA_C_USUA_BLQ as USU_RESERVA");
                queryFases.append(" FROM ");
                queryFases.append(" TR_CAMBIOS_EVOLEXPS CEXP,");
                queryFases.append(" TR_FASES F,");
                if (!exclMetafase) {
                    queryFases.append(" TR_METAFASES M,");
                }
                queryFases.append(" (SELECT DISTINCT TIEV_X_TIEV,FASE_X_FASE,EXPE_X_EXPE,USUA_C_USUA_BLQ FROM TR_EXPEDIENTES_EN_FASE");
                queryFases.append(" WHERE F_SALIDA IS NULL");
                if (idExpediente != null && idExpediente.getPkVal() != null) {
                    queryFases.append(" AND EXPE_X_EXPE=?"); 
                }
                queryFases.append(" ) EF");
                // WHERE generales
                queryFases.append(strWhereFases);
                queryFases.append(strWhereFases.equals("") ? " WHERE " : " AND ");
                queryFases.append(" ( (CEXP.L_ACTIVO = 'S')");
                queryFases.append(" AND (CEXP.EXPE_X_EXPE = EF.EXPE_X_EXPE)");
                queryFases.append(" AND (EF.FASE_X_FASE = F.X_FASE)");
                if (!exclMetafase) {
                    queryFases.append(" AND (F.META_X_META = M.X_META) ");
                }
                // Unlike the main query, the phases are filtered by system whenever a system is
                // given, even with EXCL_SISTEMA.
                if ((idSistema != null) && (idSistema.getPkVal() != null)) {
                    queryFases.append(" AND F.STMA_X_STMA = ? ");
                }
                queryFases.append(" ) ");
                queryFases.append(strOrderByFases);
                pstmtFases = TrUtil.createPreparedStatement(conn, queryFases, log.isDebugEnabled());
                int posFases = 1;
                // The expediente filter sits in the EF subquery in the FROM clause, so it takes
                // position 1, ahead of the where parameters.
                if (idExpediente != null && idExpediente.getPkVal() != null) {
                    pstmtFases.setBigDecimal(posFases++,(idExpediente == null) ? null : idExpediente.getPkVal());
                }
                posFases = GeneradorWhere.establecerParametrosWhere(pstmtFases, posFases, listaParametrosFases);
                if ((whereFases != null) && (whereFases.contieneCampo(TrExplorador.CAMPO_RESERVADOS))) {
                    pstmtFases.setString(posFases++, usuario);
                }
                if ((idSistema != null) && (idSistema.getPkVal() != null)) {
                    pstmtFases.setBigDecimal(posFases++, (idSistema == null) ? null : idSistema.getPkVal());
                }
                if ((orderByFases != null) && (orderByFases.contieneCampo(TrExplorador.CAMPO_RESERVADOS))) {
                    pstmtFases.setString(posFases++, usuario);
                }
                // Unlike the other two statements, the fetch size for the phase query is set
                // whether or not debug is enabled.
                pstmtFases.setFetchSize(200);
                if (log.isDebugEnabled()) {
                    log.debug("##########################");
                    log.debug("SQL FASES: " + ((LoggableStatement) pstmtFases).getQueryString());
                    log.debug("##########################");
                    rsFases = pstmtFases.executeQuery();
                    log.debug(System.currentTimeMillis() - horaEntrada + " milisegundos despues de executeQuery de fases");
                    horaEntrada = System.currentTimeMillis();
                }
                if (rsFases == null) {
                    rsFases = pstmtFases.executeQuery();
                }
                // Phases are grouped per expediente in the order the phase query returned them,
                // which follows orderByFases.
                Map<TpoPK,List<TrFase>> mapaFases = new HashMap<TpoPK,List<TrFase>>();
                while (rsFases.next()) {
                    TrFase fase = new TrFase();
                    fase.setREFFASE(new TpoPK(rsFases.getBigDecimal("REF_FASE")));
                    fase.setNOMBRE(rsFases.getString("FASE"));
                    fase.setDESCRIPCION(rsFases.getString("DESC_FASE"));
                    fase.setTEXTOAUXILIAR(rsFases.getString("T_AUXILIAR"));
                    // JDBC getInt and getLong return 0 for SQL NULL. So ORDEN_FASE, and
                    // ORDEN_METAFASE when metafases are excluded, become 0.
                    fase.setORDEN(new Integer(rsFases.getInt("ORDEN_FASE")));
                    BigDecimal idDefProcReut = rsFases.getBigDecimal("REF_PROC_REUT");
                    if (idDefProcReut != null) {
                        TrDefProcedimiento defProcReut = new TrDefProcedimiento();
                        defProcReut.setREFDEFPROC(new TpoPK(idDefProcReut));
                        fase.setDEFPROC(defProcReut);
                    }
                    TrMetafase metaFase = new TrMetafase();
                    metaFase.setREFMETAFASE(new TpoPK(rsFases.getBigDecimal("REF_META")));
                    metaFase.setNOMBRE(rsFases.getString("METAFASE"));
                    metaFase.setDESCRIPCION(rsFases.getString("DESC_METAFASE"));
                    metaFase.setORDEN(rsFases.getLong("ORDEN_METAFASE"));
                    fase.setMETAFASE(metaFase);
                    TpoPK idExp = new TpoPK (rsFases.getBigDecimal("REF_EXP"));
                    if (mapaFases.containsKey (idExp)) {
                        List<TrFase> fases = mapaFases.get (idExp);
                        fases.add(fase);
                        mapaFases.put(idExp, fases);
                    }
                    else {
                        List<TrFase> fases = new ArrayList<TrFase>();
                        fases.add(fase);
                        mapaFases.put (idExp, fases);
                    }
                }
                // Ahora que tenemos todo, vamos montando la lista
                List<TpoPK> visitados = new ArrayList<TpoPK>();
                TrExpediente exp = null;
                while (rs.next()) {
                    TpoPK idExp = new TpoPK(rs.getBigDecimal("REF_EXP"));
                    // The main query yields one row per open phase row of an expediente, so an
                    // expediente can repeat. Only its first row is used, and its PENDIENTES,
                    // RESERVADOS and other flags are taken from that row. Expedientes with no
                    // phase in mapaFases, for example because of whereFases or the system filter,
                    // are left out.
                    if ((mapaFases.containsKey(idExp)) && (null != idExp) && (!visitados.contains(idExp))) {
                        visitados.add(idExp);
                        exp = new TrExpediente();
                        exp.setNUMEXP(rs.getString ("T_NUM_EXP"));
                        exp.setTITULOEXP(rs.getString ("T_TITULO_EXP"));
                        exp.setOBSERVACIONES(rs.getString ("T_OBSERVACIONES"));
                        BigDecimal idOrg = rs.getBigDecimal("UORG_X_UORG");
                        if (idOrg != null) {
                            TrOrganismo organismo = new TrOrganismo();
                            organismo.setREFORGANISMO(new TpoPK(idOrg));
                            exp.setORGANISMO(organismo);
                        }
                        BigDecimal idOrgEnvia = rs.getBigDecimal("UORG_X_UORG_ENVIA");
                        if (idOrgEnvia != null) {
                            TrOrganismo organismoEnv = new TrOrganismo();
                            organismoEnv.setREFORGANISMO(new TpoPK(idOrgEnvia));
                            exp.setORGENVIA(organismoEnv);
                        }
                        TrSistema stma = new TrSistema();
                        // With EXCL_SISTEMA these columns are NULL, so the system holds a key with
                        // a null value and null texts.
                        stma.setREFSTMA(new TpoPK(rs.getBigDecimal("REF_STMA")));
                        stma.setCODSTMA(rs.getString("SISTEMA"));
                        stma.setDESCRIPCION(rs.getString("D_SISTEMA"));
                        exp.setSTMA(stma);
                        TrTipoExpediente tipoExp = new TrTipoExpediente();
                        tipoExp.setREFTIPOEXP(new TpoPK(rs.getBigDecimal("REF_TIPEXP")));
                        tipoExp.setDESCRIPCION(rs.getString("TIPEXP"));
                        // With versionAnterior the abbreviation is appended in parentheses, for
                        // example "Licencia" and "LIC" give "Licencia (LIC)".
                        if (versionAnterior) {
                            tipoExp.setDESCRIPCION(tipoExp.getDESCRIPCION() + " (" + rs.getString("ABREV_TIPEXP") + ")");
                        }
                        tipoExp.setABREVIATURA(rs.getString("ABREV_TIPEXP"));
                        tipoExp.setVIGENTE(rs.getString("VIG_TEXP"));
                        exp.setTIPOEXP(tipoExp);
                        TrDefProcedimiento tipoEv = new TrDefProcedimiento();
                        tipoEv.setREFDEFPROC(new TpoPK(rs.getBigDecimal("REF_TIPEVO")));
                        tipoEv.setDESCRIPCION(rs.getString("TIPEVO"));
                        if (versionAnterior) {
                            tipoEv.setDESCRIPCION(tipoEv.getDESCRIPCION() + " (" + rs.getString("ABREV_PROC") + ")");
                        }
                        tipoEv.setABREVIATURA(rs.getString("ABREV_PROC"));
                        tipoEv.setVIGENTE(rs.getString("VIG_PROC"));
                        exp.setDEFPROC(tipoEv);
                        exp.setREFEXP(idExp);
                        exp.setFECHAALTA(rs.getTimestamp ("F_ALTA"));
                        String pendientes = rs.getString ("PENDIENTES");
                        String reservados = rs.getString ("RESERVADOS");
                        String caducados;
                        // Expedientes missing from the caducity results default to 'N' with no
                        // date.
                        if (mapaCaducidad.containsKey(idExp)) {
                            caducados = mapaCaducidad.get(idExp);
                        }
                        else {
                            caducados = "N";
                        }
                        Timestamp fechaCaducidad;
                        if (mapaCaducidadTime.containsKey(idExp)) {
                            fechaCaducidad = mapaCaducidadTime.get(idExp);
                        }
                        else {
                            fechaCaducidad = null;
                        }
                        TpoPK refDefProceExpFase = new TpoPK(rs.getBigDecimal("REFDEFPROCEXPFASE"));
                        String usuBlq = rs.getString("USU_RESERVA");
                        String participa = rs.getString("PARTICIPA");
                        String usuarioAsocia = rs.getString("USU_ASOCIA");
                        Timestamp fechaAsocia = rs.getTimestamp("F_ASOCIA");
                        String observacionesAsocia = rs.getString("OBS_ASOCIA");
                        String asignado = rs.getString("ASIGNADO");
                        List<TrFase> fases = mapaFases.get(idExp);
                        TrExplorador expedienteParaLaLista = null;
                        // One TrExplorador is built per phase, and all of them share the same
                        // TrExpediente instance and the same expediente-level flags. An expediente
                        // in 3 phases gives 3 entries.
                        for (TrFase f : fases) {
                            expedienteParaLaLista = new TrExplorador();
                            expedienteParaLaLista.setEXPEDIENTE(exp);
                            expedienteParaLaLista.setFASE(f);
                            expedienteParaLaLista.setPENDIENTES(pendientes);
                            expedienteParaLaLista.setRESERVADOS(reservados);
                            expedienteParaLaLista.setCADUCADOS(caducados);
                            expedienteParaLaLista.setFECHACADUCIDAD(fechaCaducidad);
                            expedienteParaLaLista.setREFDEFPROCEXPFASE(refDefProceExpFase);
                            // An empty or null reservation user is left unset on the entry.
                            if ((usuBlq != null) && (!usuBlq.equals(""))) {
                                expedienteParaLaLista.setUSUARIOBLQ(usuBlq);
                            }
                            expedienteParaLaLista.setPARTICIPA(participa);
                            expedienteParaLaLista.setUSUARIOASOCIA(usuarioAsocia);
                            expedienteParaLaLista.setFECHAASOCIA(fechaAsocia);
                            expedienteParaLaLista.setOBSERVACIONESASOCIA(observacionesAsocia);
                            expedienteParaLaLista.setASIGNADO(asignado);
                            listaExpedientes.add(expedienteParaLaLista);
                        }
                    }
                }
                if (log.isDebugEnabled()) {
                    log.debug(System.currentTimeMillis() - horaEntrada + " milisegundos despues de rs.next()");
                }
            }
        }
        catch (TrException ex) {
            if (log.isErrorEnabled()) {
                log.error(ex);
            }
            throw ex;
        } 
        catch (Exception ex) {
            if (log.isErrorEnabled()) {
                log.error(ex);
            }
            throw new TrException (ex.getMessage());
        }
        finally {
            cerrarRecursos (pstmt, rs);  
            cerrarRecursos (pstmtCaducados, rsCaducados);
            cerrarRecursos (pstmtFases, rsFases);
            devolverConexion();
        }
        // An empty result is returned as null, never as an empty list.
        if ((listaExpedientes == null) || (listaExpedientes.size() == 0)) {
            return null;
        }
        return listaExpedientes;
    }

	/*
	 * UI API that lists procedure definitions with their organisms and system, narrowed to the system
	 * in effect.
	 */
	@SuppressWarnings("serial")
  
  /*
   * Default system, filled on first use and compared with the API's established system.
   */

	/* (non-Javadoc)
	 * @see es.pelvovio.cice.cmi.pct.componentes.trewa.trapiui.TrPCTAPIUI#obtenerDefProcedimientosDefinidosPCT(trewa.bd.tpo.TpoPK, trewa.bd.sql.ClausulaWhere, trewa.bd.sql.ClausulaWhere, trewa.bd.sql.ClausulaOrderBy, trewa.bd.sql.ClausulaOrderBy)
	 */
	@Override
	public TrDefProcedimiento[] obtenerDefProcedimientosDefinidosPCT(TpoPK idSistema, ClausulaWhere where, ClausulaWhere whereOrg,
			ClausulaOrderBy orderBy, ClausulaOrderBy orderByOrg) throws TrException {
		String methodName = "obtenerDefProcedimientosDefinidosPCT(TpoPK,ClausulaWhere,ClausulaWhere,ClausulaOrderBy,ClausulaOrderBy)";
		ArrayList<TrDefProcedimiento> resultadoFinal = new ArrayList<TrDefProcedimiento>();
	    log.debug("Filtramos por el sistema establecido", methodName );
	    
	    // The default system is resolved once and cached in idStmaDefecto for later calls.
	    if(null == idStmaDefecto){
	      determinarSistemaDefecto();
	    }
	    
	    /*
	     * Si el API no se ha establecido, o el API se ha establecido al sistema por defecto,
	     * tomamos el sistema por parametro en la pantalla.
	     * En el resto de casos, tomamos el API.
	     */
	    TpoPK idStmaEstablecido=null;
	    // The API's established system is used only when it is set and differs from the default
	    // one; otherwise the idSistema argument stands. For example, API on the default system
	    // gives the screen's system.
	    TpoPK idStmaApi=this.obtenerSistemaEstablecido().getREFSTMA();
	    if (null!=idStmaApi && null!=idStmaDefecto && !idStmaDefecto.equals(idStmaApi)){
	      idStmaEstablecido=idStmaApi;
	    }else{
	      idStmaEstablecido=idSistema;
	    }
	    // Cargar datos de contexto: Sistema actual
	    idSistema=idStmaEstablecido;
	        		
        // Log de par\u00e1metros
        if (log.isDebugEnabled()) {
            log.debug("Dentro del m\u00e9todo " + methodName, methodName);
            StringBuffer sb = new StringBuffer("Par\u00e1metros :: ");
            sb.append(" idSistema:").append(idSistema);
            sb.append(" where:").append(where);
            sb.append(" whereOrg:").append(whereOrg);
            sb.append(" orderBy:").append(orderBy);
            sb.append(" orderByOrg:").append(orderByOrg);
            log.debug(sb.toString(), methodName);
        }

		// Se comprueba que existe conexi\u00f3n con la BBDD
		if (!hayConexion())
			throw new TrException("Se ha perdido la conexi\u00f3n");

		List<TrDefProcedimiento> listaDefProcedimientos = new ArrayList<TrDefProcedimiento>();

		String strWhere = "";
		String strOrderBy = "";

		String strWhereOrg = "";
		String strOrderByOrg = "";
		PreparedStatement pstmtDefProc = null;
		PreparedStatement pstmtOrganismos = null;
		ResultSet rsDefProc = null;
		ResultSet rsOrganismos = null;

		ArrayList<Object> listaParametros = new ArrayList<Object>();

		ArrayList<Object> listaParametrosOrg = new ArrayList<Object>();
		ArrayList<TpoPK> listaRefOrganismo = new ArrayList<TpoPK>();

		try {
			Connection conn = obtenerConexion();

			strWhere = GeneradorWhere.generarWhere(where, listaParametros);
			strOrderBy = GeneradorOrderBy.generarOrderBy(orderBy);

			strWhereOrg = GeneradorWhere.generarWhere(whereOrg, listaParametrosOrg);
			strOrderByOrg = GeneradorOrderBy.generarOrderBy(orderByOrg);

			StringBuffer query = new StringBuffer("SELECT");
			query.append(" X_TIEV,");
			query.append(" C_ABREVIATURA,");
			query.append(" D_DESCRIPCION,");
			query.append(" T_DESCRIPCION_AMP,");
			query.append(" V_CATEGORIA,");
			query.append(" T_COMENTARIOS,");
			query.append(" UORG_X_UORG,");
			query.append(" REF_UORG_COMP,");
			query.append(" REF_UORG_RES,");
			query.append(" REF_UORG_TRAM,");
			query.append(" X_STMA,");
			query.append(" C_SISTEMA,");
			query.append(" D_SISTEMA,");
			query.append(" OTROS,");
			query.append(" C_NIWA,");
			query.append(" L_VIGENTE,");
			query.append(" L_INFORMAR,");
			query.append(" TIEV_X_TIEV,");
			query.append(" USUA_C_USUA_BLQ");
			query.append(" FROM (SELECT ");
			query.append(" TE.X_TIEV,");
			query.append(" TE.C_ABREVIATURA,");
			query.append(" TE.D_DESCRIPCION,");
			query.append(" TE.T_DESCRIPCION_AMP,");
			query.append(" TE.V_CATEGORIA,");
			query.append(" TE.T_COMENTARIOS,");
			query.append(" TE.UORG_X_UORG,");
			query.append(" TE.UORG_X_UORG_COMP as REF_UORG_COMP,");
			query.append(" TE.UORG_X_UORG_RES as REF_UORG_RES,");
			query.append(" TE.UORG_X_UORG_TRAM as REF_UORG_TRAM,");
			query.append(" S.X_STMA,");
			query.append(" S.C_SISTEMA,");
			query.append(" S.D_SISTEMA,");
			// OTROS is 'S' whenever B_OTROS_DATOS holds any value and 'N' when it is null.
			query.append(" CASE WHEN TE.B_OTROS_DATOS IS NULL THEN 'N' ELSE 'S' END as OTROS,");
			query.append(" TE.C_NIWA,");
			query.append(" TE.L_VIGENTE,");
			query.append(" TE.L_INFORMAR,");
			query.append(" TE.TIEV_X_TIEV, ");
			query.append(" TE.USUA_C_USUA_BLQ ");
			query.append(" FROM GN_SISTEMAS S, TR_TIPOS_EVOLUCIONES TE WHERE");
			// The system placeholder is added only when idSistema has a value; the binding below
			// must follow the same test so parameter indexes stay aligned.
			if (idSistema != null && idSistema.getPkVal() != null) {
				query.append(" TE.STMA_X_STMA=? AND");
			}

			// This closes the inner select aliased P. The caller's where and order by apply to P,
			// so they must use its column names, such as REF_UORG_COMP.
			query.append(" TE.STMA_X_STMA = S.X_STMA) P");

			query.append(strWhere);
			query.append(strOrderBy);

			pstmtDefProc = TrUtil.createPreparedStatement(conn, query, log.isDebugEnabled());
			int indice = 1;
			int indiceOrg = 1;

			// The system id takes index 1, so the caller's where parameters start after it.
			if (idSistema != null && idSistema.getPkVal() != null) {
				pstmtDefProc.setBigDecimal(indice++, idSistema.getPkVal());
			}

			indice = GeneradorWhere.establecerParametrosWhere(pstmtDefProc, indice, listaParametros);

			if (log.isDebugEnabled()) {
				log.debug("Consulta para los procedimientos", methodName);
				log.debug(((LoggableStatement) pstmtDefProc).getQueryString(), methodName);
			}

			rsDefProc = pstmtDefProc.executeQuery();

			while (rsDefProc.next()) {
				TpoPK refOrg = null;
				TpoPK refOrgComp = null;
				TpoPK refOrgRes = null;
				TpoPK refOrgTram = null;

				refOrg = new TpoPK(rsDefProc.getBigDecimal("UORG_X_UORG"));
				refOrgComp = new TpoPK(rsDefProc.getBigDecimal("REF_UORG_COMP"));
				refOrgRes = new TpoPK(rsDefProc.getBigDecimal("REF_UORG_RES"));
				refOrgTram = new TpoPK(rsDefProc.getBigDecimal("REF_UORG_TRAM"));

				// The four organism columns feed one list without duplicates, using TpoPK
				// equality; a null column value is not added.
				if (refOrg != null && refOrg.getPkVal() != null && !listaRefOrganismo.contains(refOrg)) {
					listaRefOrganismo.add(refOrg);
				}

				if (refOrgComp != null && refOrgComp.getPkVal() != null && !listaRefOrganismo.contains(refOrgComp)) {
					listaRefOrganismo.add(refOrgComp);
				}

				if (refOrgRes != null && refOrgRes.getPkVal() != null && !listaRefOrganismo.contains(refOrgRes)) {
					listaRefOrganismo.add(refOrgRes);
				}

				if (refOrgTram != null && refOrgTram.getPkVal() != null && !listaRefOrganismo.contains(refOrgTram)) {
					listaRefOrganismo.add(refOrgTram);
				}

				TrDefProcedimiento def = new TrDefProcedimiento();
				def.setREFDEFPROC(new TpoPK(rsDefProc.getBigDecimal("X_TIEV")));
				def.setABREVIATURA(rsDefProc.getString("C_ABREVIATURA"));
				def.setDESCRIPCION(rsDefProc.getString("D_DESCRIPCION"));
				def.setDESCRIPCIONAMP(rsDefProc.getString("T_DESCRIPCION_AMP"));
				def.setCATEGORIA(rsDefProc.getString("V_CATEGORIA"));
				def.setCOMENTARIOS(rsDefProc.getString("T_COMENTARIOS"));

				TrOrganismo organismo = new TrOrganismo();
				organismo.setREFORGANISMO(refOrg);
				def.setORGANISMO(organismo);

				TrOrganismo organismoComp = new TrOrganismo();
				organismoComp.setREFORGANISMO(refOrgComp);
				def.setORGCOMPETENTE(organismoComp);

				TrOrganismo organismoRes = new TrOrganismo();
				organismoRes.setREFORGANISMO(refOrgRes);
				def.setORGRESUELVE(organismoRes);

				TrOrganismo organismoTram = new TrOrganismo();
				organismoTram.setREFORGANISMO(refOrgTram);
				def.setORGTRAMITA(organismoTram);

				TrSistema stma = new TrSistema();
				stma.setREFSTMA(new TpoPK(rsDefProc.getBigDecimal("X_STMA")));
				stma.setCODSTMA(rsDefProc.getString("C_SISTEMA"));
				stma.setDESCRIPCION(rsDefProc.getString("D_SISTEMA"));
				def.setSTMA(stma);

				def.setOTROSDATOS(rsDefProc.getString("OTROS"));
				def.setCODWANDA(rsDefProc.getString("C_NIWA"));
				def.setVIGENTE(rsDefProc.getString("L_VIGENTE"));
				def.setINFORMAR(rsDefProc.getString("L_INFORMAR"));
				def.setUSUARIOBLQ(rsDefProc.getString("USUA_C_USUA_BLQ"));

				BigDecimal tievXtiev = rsDefProc.getBigDecimal("TIEV_X_TIEV");

				// Family and subfamily are looked up only for definitions with a parent
				// TIEV_X_TIEV; otherwise they stay unset.
				if (tievXtiev != null) {
					TrDefProcedimientoDAO procDAO = new TrDefProcedimientoDAO(conexion);

					// "F": familia, "S": subfamilia
					def.setFAMILIA(procDAO.obtenerFamiliaSubfamilia(tievXtiev, "F", getSistemaPorDefecto(null)));
					def.setSUBFAMILIA(procDAO.obtenerFamiliaSubfamilia(tievXtiev, "S", getSistemaPorDefecto(null)));
				}

				listaDefProcedimientos.add(def);
			}

			if (listaDefProcedimientos.size() > 0) {
				Map<TpoPK, TrOrganismo> mapaOrganismos = new HashMap<TpoPK, TrOrganismo>();
				
				if (listaRefOrganismo.size() > 0) {
					StringBuffer queryOrganimosAux = new StringBuffer("");

					for (Iterator<TpoPK> itOrganismos = listaRefOrganismo.iterator(); itOrganismos.hasNext();) {
						// This builds an OR list of the collected ids. For example, ids 10 and 12
						// give " X_UORG=10 OR  X_UORG=12".
						queryOrganimosAux.append(" X_UORG=" + itOrganismos.next().getPkVal());

						if (itOrganismos.hasNext()) {
							queryOrganimosAux.append(" OR ");
						}
					}

					StringBuffer queryOrganismos = new StringBuffer(
							"SELECT X_UORG, S_UNI_ORG FROM ( SELECT X_UORG, S_UNI_ORG FROM GN_UNI_ORG  ");
					queryOrganismos.append(" WHERE " + queryOrganimosAux);
					queryOrganismos.append(" ) P ");
					// The organism filter and order apply to the outer select over P; their
					// parameters are numbered from 1 because no other placeholder precedes them.
					queryOrganismos.append(strWhereOrg);
					queryOrganismos.append(strOrderByOrg);

					pstmtOrganismos = TrUtil.createPreparedStatement(conn, queryOrganismos, log.isDebugEnabled());

					indiceOrg = GeneradorWhere.establecerParametrosWhere(pstmtOrganismos, indiceOrg, listaParametrosOrg);

					if (log.isDebugEnabled()) {
						log.debug("Consulta para los organismos", methodName);
						log.debug(((LoggableStatement) pstmtOrganismos).getQueryString(), methodName);
					}

					rsOrganismos = pstmtOrganismos.executeQuery();

					while (rsOrganismos.next()) {
						TrOrganismo organismo = new TrOrganismo();

						TpoPK idOrganismo = new TpoPK(rsOrganismos.getBigDecimal("X_UORG"));

						organismo.setREFORGANISMO(idOrganismo);
						organismo.setNOMBRE(rsOrganismos.getString("S_UNI_ORG"));

						mapaOrganismos.put(idOrganismo, organismo);
					}
				}

				// If no organism was found, definitions are returned with organisms holding only
				// their references and no names.
				if (mapaOrganismos.size() > 0) {
					for (int i = 0; i < listaDefProcedimientos.size(); i++) {
						TrDefProcedimiento proc = listaDefProcedimientos.get(i);

						TpoPK refOrg = proc.getORGANISMO().getREFORGANISMO();
						TpoPK refOrgCompetente = proc.getORGCOMPETENTE().getREFORGANISMO();
						TpoPK refOrganismoTramita = proc.getORGTRAMITA().getREFORGANISMO();
						TpoPK refOrganismoResuelve = proc.getORGRESUELVE().getREFORGANISMO();

						// A definition is kept only when every organism reference it holds was
						// found by the organism query, so whereOrg filters definitions by their
						// organisms. The trailing whereOrg == null binds looser than the && chain,
						// so with no organism filter every definition is kept.
						if ((mapaOrganismos.containsKey(refOrg) || refOrg == null)
								&& (mapaOrganismos.containsKey(refOrgCompetente) || refOrgCompetente == null)
								&& (mapaOrganismos.containsKey(refOrganismoTramita) || refOrganismoTramita == null)
								&& (mapaOrganismos.containsKey(refOrganismoResuelve) || refOrganismoResuelve == null) || whereOrg == null) {
							// Each placeholder organism is replaced by the looked-up one that
							// carries the name; a reference absent from the map leaves that
							// organism null.
							proc.setORGANISMO(mapaOrganismos.get(refOrg));
							proc.setORGCOMPETENTE(mapaOrganismos.get(refOrgCompetente));
							proc.setORGTRAMITA(mapaOrganismos.get(refOrganismoTramita));
							proc.setORGRESUELVE(mapaOrganismos.get(refOrganismoResuelve));

							resultadoFinal.add(proc);
						}
					}
				} else {
					resultadoFinal.addAll(listaDefProcedimientos);
				}
			}
		} catch (TrException ex) {
			if (log.isErrorEnabled())
				log.error(ex);
			throw ex;
		} catch (Exception ex) {
			if (log.isErrorEnabled())
				log.error(ex);
			// Other exceptions are rethrown as TrException carrying only the original message.
			throw new TrException(ex.getMessage());
		} finally {
			// Statements and result sets are closed and the connection returned on every path,
			// including errors.
			cerrarRecursos(pstmtOrganismos, rsOrganismos);
			cerrarRecursos(pstmtDefProc, rsDefProc);

			devolverConexion();
		}

		// An empty array, never null, is returned when nothing matches.
		TrDefProcedimiento[] datosProc = new TrDefProcedimiento[resultadoFinal.size()];
		datosProc = resultadoFinal.toArray(datosProc);

		return datosProc;
	}


	/*
	 * Extends the base UI API with a document-type query that also loads each type's template,
	 * restricted to the system in effect.
	 */

	/* identificador del sistema por defecto */

	
	/**
	 * Returns the document types that match where/orderBy, each linked to its template, or null
	 * when none match (never an empty array).
	 */
	@Override
	public TrTipoDocumento[] obtenerTiposDocumentoPCT(TpoPK idStma, ClausulaWhere where,
        ClausulaOrderBy orderBy, ClausulaWhere wherePlantilla, ClausulaOrderBy orderByPlantilla)
        throws TrException {
        final String method = "obtenerTiposDocumentoPCT(TpoPK,ClausulaWhere,ClausulaOrderBy,ClausulaWhere,ClausulaOrderBy)";

        log.debug("Filtramos por el sistema establecido", method);
        // The default system is resolved only while still null; later calls reuse the stored
        // value.
        if (null == idStmaDefecto) {
            determinarSistemaDefecto();
        }
        // Se establece el TpoPK a considerar
        TpoPK idStmaEstablecido = null;
        // The system set on the API wins only when both it and the default are non-null and they
        // differ. Example: default 1, API 5, parameter 3 filters by 5; default 1, API 1, parameter
        // 3 filters by 3.
        TpoPK idStmaApi = obtenerSistemaEstablecido().getREFSTMA();
        // Si se ha establecido un sistema diferente al por defecto
        // lo establecemos como sistema a considerar a la hora de filtrar
        if (null != idStmaApi && null != idStmaDefecto && !idStmaDefecto.equals(idStmaApi)) {
            idStmaEstablecido = idStmaApi;
        // En caso contrario se considera el recibido como parámetro
        } else {
            idStmaEstablecido = idStma;
        }
        // The caller's clause passes through filtrarSistema with the system field before any SQL
        // is generated from it.
        ClausulaWhere whereFiltrado = filtrarSistema(where, TrTipoDocumento.CAMPO_REFSTMA);
        idStma = idStmaEstablecido;
        where = whereFiltrado;
        
        if (log.isDebugEnabled()) {
            log.debug("Dentro del método " + method, method);
            StringBuffer sb = new StringBuffer("Parámetros :: ");
            sb.append(" idStma:").append(idStma);
            sb.append(" where:").append(where);
            sb.append(" orderBy:").append(orderBy);
            sb.append(" wherePlantilla:").append(wherePlantilla);
            sb.append(" orderByPlantilla:").append(orderByPlantilla);
            log.debug(sb.toString(), method);
        }
        
        TrTipoDocumento resultado[] = null;
        List<TrTipoDocumento> lstDocumentos = new ArrayList<TrTipoDocumento>();
        
        // Checked before the try, so a lost connection throws without reaching devolverConexion in
        // the finally.
        if (!hayConexion()) {
            throw new TrException("Se ha perdido la conexión");
        }

        PreparedStatement pstmtPlantillas = null;
        ResultSet rsPlantillas = null;
        
        PreparedStatement pstmtTipoDocumentos = null;
        ResultSet rsTipoDocumentos = null;
        
        try {
            // comprobarSistema runs only when a system value is present; with no value, neither
            // query is restricted by system.
            if (idStma != null && idStma.getPkVal() != null) {
                log.debug("Filtro: idStma=" + idStma.getPkVal());
                comprobarSistema(idStma);
            }

            String strWhere = "";
            String strOrderBy = "";
            ArrayList<Object> listaParametros = new ArrayList<Object>();
            
            String strWherePlantilla = "";
            String strOrderByPlantilla = "";
            // Each query keeps its own parameter list, because each prepared statement numbers its
            // placeholders from 1.
            ArrayList<Object> listaParametrosPlantilla = new ArrayList<Object>();
            
            Connection conn = obtenerConexion();
            
            strWherePlantilla = GeneradorWhere.generarWhere(wherePlantilla, listaParametrosPlantilla);
            strOrderByPlantilla = GeneradorOrderBy.generarOrderBy(orderByPlantilla);
            StringBuffer queryPlantillas = new StringBuffer("SELECT");
            queryPlantillas.append(" P.X_PLAN,");
            queryPlantillas.append(" P.C_NOMBRE as NOMBREPLAN,");
            queryPlantillas.append(" P.D_DESCRIPCION as DESCPLAN,");
            queryPlantillas.append(" P.T_NOMB_INFORME,");
            queryPlantillas.append(" P.STMA_X_STMA");
            queryPlantillas.append(" FROM TR_PLANTILLAS P");
            // A non-empty generated clause already carries its own WHERE, so the system condition
            // is joined with AND; otherwise WHERE must be added here.
            if (strWherePlantilla.equals("")) {
                if (idStma != null && idStma.getPkVal() != null) {
                    queryPlantillas.append(" WHERE ");
                    // The system value goes into the SQL text, not into the parameter list, so the
                    // bound placeholder indices are unaffected.
                    queryPlantillas.append(" P.STMA_X_STMA=" + idStma.getPkVal());
                }
            } else {
                queryPlantillas.append(strWherePlantilla);
                if (idStma != null && idStma.getPkVal() != null) {
                    queryPlantillas.append(" AND ");
                    queryPlantillas.append(" P.STMA_X_STMA=" + idStma.getPkVal());
                }
            }
            // ORDER BY is appended last so that it follows the system condition.
            queryPlantillas.append(strOrderByPlantilla);
            
            pstmtPlantillas = TrUtil.createPreparedStatement(conn, queryPlantillas, log.isDebugEnabled());
            int indicePlantilla = 1;
            indicePlantilla = GeneradorWhere.establecerParametrosWhere(pstmtPlantillas, indicePlantilla, listaParametrosPlantilla);
            if (log.isDebugEnabled()) {
                log.debug("Consulta para las plantillas", method);
                // The cast is made only under the same debug check that was passed to
                // createPreparedStatement.
                log.debug(((LoggableStatement) pstmtPlantillas).getQueryString(), method);
            }
            
            rsPlantillas = pstmtPlantillas.executeQuery();
            // Templates are read first so that every document-type row can be matched to one by
            // PLAN_X_PLAN without a query per row.
            Map<TpoPK, TrPlantilla> mapaPlantillas = new HashMap<TpoPK, TrPlantilla>();
            while (rsPlantillas.next()) {
                TrPlantilla plantilla = new TrPlantilla();
                TpoPK refPlantilla = new TpoPK(rsPlantillas.getBigDecimal("X_PLAN"));
                plantilla.setREFPLANTILLA(refPlantilla);
                plantilla.setNOMBRE(rsPlantillas.getString("NOMBREPLAN"));
                plantilla.setDESCRIPCION(rsPlantillas.getString("DESCPLAN"));
                plantilla.setNOMBINFORME(rsPlantillas.getString("T_NOMB_INFORME"));
                plantilla.setREFSTMA(new TpoPK(rsPlantillas.getBigDecimal("STMA_X_STMA")));
                // Keys are new TpoPK instances. The lookup below finds them only if TpoPK equality
                // compares the wrapped value.
                mapaPlantillas.put(refPlantilla, plantilla);
            }
            
            log.debug("Creado el mapa con todas las plantillas correspondientes al filtro: "+mapaPlantillas.size()+" elementos encontrados.");
            strWhere = GeneradorWhere.generarWhere(where, listaParametros);
            strOrderBy = GeneradorOrderBy.generarOrderBy(orderBy);
            StringBuffer queryTipoDocumentos = new StringBuffer("SELECT ");
            queryTipoDocumentos.append("X_TIDO, ");
            queryTipoDocumentos.append("TD.T_ETIQUETA, ");
            queryTipoDocumentos.append("TD.C_NOMBRE as NOMBRETIPDOC, ");
            queryTipoDocumentos.append("TD.D_DESCRIPCION as DESCTIPODOC, ");
            queryTipoDocumentos.append("TD.V_ENT_SAL, ");
            queryTipoDocumentos.append("TD.V_INC_GEN, ");
            queryTipoDocumentos.append("TD.STMA_X_STMA, ");
            queryTipoDocumentos.append("TD.L_MULTIPLE, ");
            queryTipoDocumentos.append("TD.T_AUXILIAR, ");
            queryTipoDocumentos.append("TD.L_INFORMAR, ");
            queryTipoDocumentos.append("TD.L_VERSIONABLE, ");
            queryTipoDocumentos.append("TD.L_REUTILIZABLE, ");
            queryTipoDocumentos.append("TD.V_MODOGEN, ");
            queryTipoDocumentos.append("TD.L_FUSIONAR_VAR, ");
            queryTipoDocumentos.append("TD.L_FIRMA_DIGI, ");
            queryTipoDocumentos.append("TD.V_TIPO_FIRMA, ");
            queryTipoDocumentos.append("TD.B_PLANTILLA, ");
            queryTipoDocumentos.append("TD.T_FORMATO, ");
            queryTipoDocumentos.append("TD.T_NOMB_FICHERO, ");
            queryTipoDocumentos.append("TD.L_REGISTRABLE, ");
            queryTipoDocumentos.append("TD.L_NOTIFICABLE, ");
            queryTipoDocumentos.append("TD.L_OBSOLETO, ");
            queryTipoDocumentos.append("TD.C_NIWA, ");
            queryTipoDocumentos.append("TD.PLAN_X_PLAN as REFPLAN ");
            
            queryTipoDocumentos.append("FROM TR_TIPOS_DOCUMENTOS TD ");
            // Same WHERE/AND rule as for the templates, here on TD.STMA_X_STMA.
            if (strWhere.equals("")) {
                if (idStma != null && idStma.getPkVal() != null) {
                    queryTipoDocumentos.append(" WHERE ");
                    queryTipoDocumentos.append(" TD.STMA_X_STMA=" + idStma.getPkVal());
                }
            } else {
                queryTipoDocumentos.append(strWhere);
                if (idStma != null && idStma.getPkVal() != null) {
                    queryTipoDocumentos.append(" AND ");
                    queryTipoDocumentos.append(" TD.STMA_X_STMA=" + idStma.getPkVal());
                }
            }
            queryTipoDocumentos.append(strOrderBy);
            
            pstmtTipoDocumentos = TrUtil.createPreparedStatement(conn, queryTipoDocumentos, log.isDebugEnabled());
            int indice = 1;
            indice = GeneradorWhere.establecerParametrosWhere(pstmtTipoDocumentos, indice, listaParametros);
            if (log.isDebugEnabled()) {
                log.debug("Consulta para los tipos de documentos", method);
                log.debug(((LoggableStatement) pstmtTipoDocumentos).getQueryString(), method);
            }
            
            rsTipoDocumentos = pstmtTipoDocumentos.executeQuery();
            while (rsTipoDocumentos.next()) {
                TpoPK refPlantilla = new TpoPK(rsTipoDocumentos.getBigDecimal("REFPLAN"));
                TrPlantilla plantilla = new TrPlantilla();
                TrTipoDocumento tipDoc = new TrTipoDocumento();
                // A type whose template was not loaded, because it was filtered out or the
                // reference is null, gets an empty TrPlantilla rather than null.
                if(mapaPlantillas.containsKey(refPlantilla)){
                    tipDoc.setPLANTILLA(mapaPlantillas.get(refPlantilla));
                }else{
                    tipDoc.setPLANTILLA(plantilla);
                }
                tipDoc.setREFTIPODOC(new TpoPK(rsTipoDocumentos.getBigDecimal("X_TIDO")));
                tipDoc.setETIQUETA(rsTipoDocumentos.getString("T_ETIQUETA"));
                tipDoc.setNOMBRE(rsTipoDocumentos.getString("NOMBRETIPDOC"));
                tipDoc.setDESCRIPCION(rsTipoDocumentos.getString("DESCTIPODOC"));
                tipDoc.setENTRADASALIDA(rsTipoDocumentos.getString("V_ENT_SAL"));
                tipDoc.setINCGEN(rsTipoDocumentos.getString("V_INC_GEN"));
                // Only the system reference is filled in; no other system data is read here.
                TrSistema stma = new TrSistema();
                stma.setREFSTMA(new TpoPK(rsTipoDocumentos.getBigDecimal("STMA_X_STMA")));
                tipDoc.setSTMA(stma);
                tipDoc.setMULTIPLE(rsTipoDocumentos.getString("L_MULTIPLE"));
                tipDoc.setTEXTOAUXILIAR(rsTipoDocumentos.getString("T_AUXILIAR"));
                tipDoc.setINFORMAR(rsTipoDocumentos.getString("L_INFORMAR"));
                tipDoc.setVERSIONABLE(rsTipoDocumentos.getString("L_VERSIONABLE"));
                tipDoc.setREUTILIZABLE(rsTipoDocumentos.getString("L_REUTILIZABLE"));
                tipDoc.setMODOGEN(rsTipoDocumentos.getString("V_MODOGEN"));
                tipDoc.setFUSIONARVAR(rsTipoDocumentos.getString("L_FUSIONAR_VAR"));
                tipDoc.setFIRMADIGI(rsTipoDocumentos.getString("L_FIRMA_DIGI"));
                tipDoc.setTIPOFIRMA(rsTipoDocumentos.getString("V_TIPO_FIRMA"));
                tipDoc.setREGISTRABLE(rsTipoDocumentos.getString("L_REGISTRABLE"));
                tipDoc.setNOTIFICABLE(rsTipoDocumentos.getString("L_NOTIFICABLE"));
                tipDoc.setOBSOLETO(rsTipoDocumentos.getString("L_OBSOLETO"));
                tipDoc.setCODWANDA(rsTipoDocumentos.getString("C_NIWA"));
                lstDocumentos.add(tipDoc);
            }
        }
        catch (TrException ex) {
        	
            if (log.isErrorEnabled()) {
                log.error(ex);
            }
            // TrException is rethrown as is; any other exception is wrapped in a TrException that
            // keeps only its message.
            throw ex;
        }
        catch (Exception ex) {
            if (log.isErrorEnabled()) {
                log.error(ex);
            }
            throw new TrException(ex.getMessage());
        }
        finally {
            // Runs on every path after the connection check, so both statements are closed and the
            // connection is returned even when the first query fails.
            cerrarRecursos(pstmtPlantillas, rsPlantillas);
            cerrarRecursos(pstmtTipoDocumentos, rsTipoDocumentos);
            devolverConexion();
        }
        
        // No rows give null, so callers must check for null instead of checking the length.
        if (lstDocumentos != null && lstDocumentos.size() > 0) {
            resultado = new TrTipoDocumento[lstDocumentos.size()];
            resultado = lstDocumentos.toArray(resultado);
        }
        else {
            resultado = null;
        }
        return resultado;
    }


	/*
	 * Adds queries on phases, metaphases, systems and procedure types on top of TrAPIUIImpl. Every
	 * public method throws TrException if the connection is lost. Any other failure is logged and
	 * rethrown as a TrException that keeps only the message.
	 */

	/*
	 * Starts as null. obtenerDatosFasePCT calls determinarSistemaDefecto each time this is still
	 * null.
	 */
	
	/**
	 * Recupera un array de fases del sistema establecido, con los datos de su metafase
	 * y de su procedimiento, filtrando por elementos de la fase y de la metafase
	 * 
	 * @param idFase Id de la fase. Si es nulo se obtienen todas
	 * @param where Clausula where. Para aplicar a la tabla TR_FASES
	 * @param whereMetafase Clausula where. Para aplicar a la tabla TR_METAFASES
	 * @param orderBy Clausula orderBy. Para aplicar a la tabla TR_FASES
	 * @param orderByMetafase orderBy. Para aplicar a la tabla TR_METAFASES
	 * @return Array de TRFase con los datos recuperados
	 * @throws TrException
	 */
	@Override
	public TrFase[] obtenerDatosFasePCT(TpoPK idFase, ClausulaWhere where, ClausulaWhere whereMetafase, ClausulaOrderBy orderBy, ClausulaOrderBy orderByMetafase) throws TrException {
		final String methodName="obtenerDatosFasePCT(TpoPK,ClausulaWhere,ClausulaWhere,ClausulaOrderBy,ClausulaOrderBy)";
		TrFase [] resultado = null;
		this.log.debug("Filtramos por el sistema establecido", methodName);
		// The system filter is applied before the branch, so both the three-query path and the
		// delegated path get the where restricted on TrFase.CAMPO_REFSTMA.
		if (null==idStmaDefecto) {
				determinarSistemaDefecto();
		}
		ClausulaWhere whereFiltrado = this.filtrarSistema(where, TrFase.CAMPO_REFSTMA);
		where=whereFiltrado;
		// With no phase id, the result is built here from three separate queries and joined in
		// memory. Otherwise the call goes to the inherited obtenerDatosFase.
		if (((idFase == null) || (idFase.getPkVal() == null))) {
			
				if (this.log.isDebugEnabled()) {
					this.log.debug( "Dentro del m" + (char) 233 + "todo " + methodName, methodName );
					StringBuffer sb = new StringBuffer( "Par" + (char) 225 + "metros :: " );
					sb.append( " idFase:" ).append( idFase );
					sb.append( " where:" ).append( where );
					sb.append( " orderBy:" ).append( orderBy );
					sb.append(" whereMetafase:").append(whereMetafase);
					sb.append(" orderByMetafase:").append(orderByMetafase);
					this.log.debug( sb.toString(), methodName );
				}
				List<TrFase> lst=new ArrayList<>(); //Lista de la fase que se devolverá
				
				if (!hayConexion()) {
					throw new TrException("Se ha perdido la conexión");
				}
				PreparedStatement pstmtDefProc = null;
				ResultSet rsDefProc = null;
				PreparedStatement pstmtMetafase = null;
				ResultSet rsMetafase = null;		
				PreparedStatement pstmt = null;
				ResultSet rs = null;
			
				try {
					//comprobamos la fase si se le ha pasado
					if ((null != idFase) && (null != idFase.getPkVal())) {
						this.comprobarFase(idFase);
					}
					Connection conn = this.obtenerConexion();
					
					String strWhereMetafase = "";
					String strOrderByMetafase = "";
					ArrayList<Object> listaParametrosMetafase =new ArrayList<>();   				
					String strWhere = "";
					String strOrderBy = "";
					ArrayList<Object> listaParametros =new ArrayList<>();
			
					// Tipos de Evolución o Procedimiento
					StringBuffer queryDefPro = new StringBuffer("SELECT ");
					queryDefPro.append("FA.X_TIEV, ");
					queryDefPro.append("FA.D_DESCRIPCION as DESCTIEV, ");
					queryDefPro.append("FA.T_DESCRIPCION_AMP, ");
					queryDefPro.append("FA.C_ABREVIATURA ");
					queryDefPro.append("FROM TR_TIPOS_EVOLUCIONES FA ");
					
					pstmtDefProc = TrUtil.createPreparedStatement(conn, queryDefPro, this.log.isDebugEnabled());
					if (this.log.isDebugEnabled()) {
						this.log.debug( "########### SQL PROCEDIMIENTOS ###########", methodName );
						this.log.debug( ( (LoggableStatement) pstmtDefProc ).getQueryString(), methodName );
					}
					rsDefProc = pstmtDefProc.executeQuery();
					// Procedure types are read without any filter. Each phase row then looks up
					// its own type here by reference.
					Map<TpoPK, TrDefProcedimiento> mapaTIEV = new HashMap<>();   // tipos de evolución
					while ( rsDefProc.next() ) {
						TrDefProcedimiento defProc = new TrDefProcedimiento();
						TpoPK refProcedimiento = new TpoPK(rsDefProc.getBigDecimal("X_TIEV"));
						defProc.setREFDEFPROC(refProcedimiento);
						defProc.setABREVIATURA(rsDefProc.getString("C_ABREVIATURA"));
						defProc.setDESCRIPCIONAMP(rsDefProc.getString("T_DESCRIPCION_AMP"));
						defProc.setDESCRIPCION(rsDefProc.getString("DESCTIEV"));
						mapaTIEV.put(refProcedimiento, defProc);
					}
					
					// Metafases
					strWhereMetafase = GeneradorWhere.generarWhere( whereMetafase, listaParametrosMetafase );
					strOrderByMetafase = GeneradorOrderBy.generarOrderBy( orderByMetafase );
					// The metaphase table is wrapped in a subselect aliased FA. whereMetafase and
					// orderByMetafase therefore apply to the exposed names NOMBMETA, X_META,
					// DESCMETA, ORDENMETA and INFMETA, not to the raw table columns.
					StringBuffer queryMetafase = new StringBuffer("SELECT * FROM ( SELECT ");
					queryMetafase.append("C_NOMBRE as NOMBMETA, ");
					queryMetafase.append("X_META, ");
					queryMetafase.append("D_DESCRIPCION as DESCMETA, ");
					queryMetafase.append("N_ORDEN as ORDENMETA, ");
					queryMetafase.append("L_INFORMAR as INFMETA ");
					queryMetafase.append("FROM TR_METAFASES ) FA ");
					queryMetafase.append(strWhereMetafase);
					queryMetafase.append( strOrderByMetafase );
		
					pstmtMetafase = TrUtil.createPreparedStatement(conn, queryMetafase, this.log.isDebugEnabled());
					int indiceMetafase = 1;
					// Establecer los parámetros de la cláusula where
					indiceMetafase = GeneradorWhere.establecerParametrosWhere(pstmtMetafase, indiceMetafase, listaParametrosMetafase);
					if (this.log.isDebugEnabled()) {
						this.log.debug( "########### SQL METAFASES ###########", methodName );
						this.log.debug( ( (LoggableStatement) pstmtMetafase ).getQueryString(), methodName );
					}
					rsMetafase = pstmtMetafase.executeQuery();
					Map<TpoPK, TrMetafase> mapaMETA = new HashMap<>();   // metafases
					while ( rsMetafase.next() ) { 
						TrMetafase metaFase = new TrMetafase();
						TpoPK refMetafase = new TpoPK(rsMetafase.getBigDecimal("X_META"));
						
						metaFase.setREFMETAFASE(refMetafase);
						metaFase.setNOMBRE(rsMetafase.getString("NOMBMETA"));
						metaFase.setINFORMARBUS(rsMetafase.getString("INFMETA"));
						metaFase.setDESCRIPCION(rsMetafase.getString("DESCMETA"));
						metaFase.setORDEN(rsMetafase.getLong("ORDENMETA"));
						mapaMETA.put(refMetafase, metaFase);					
					}
							
					// datos principal 
					strWhere = GeneradorWhere.generarWhere( where, listaParametros );
					strOrderBy = GeneradorOrderBy.generarOrderBy( orderBy );
		
					// Same subselect pattern for TR_FASES. where and orderBy must use the aliases,
					// e.g. NOMBFASE or ORDENFASE. TIEV_X_TIEV is selected twice, the second time
					// as REFTIEV for the lookup below.
					StringBuffer query = new StringBuffer("SELECT * FROM ");
					query.append("(SELECT X_FASE, ");
					query.append("C_NOMBRE as NOMBFASE, ");
					query.append("D_DESCRIPCION as DESCFASE, ");
					query.append("STMA_X_STMA, ");
					query.append("T_AUXILIAR, ");
					query.append("N_ORDEN as ORDENFASE, ");
					query.append("TIEV_X_TIEV, ");
					query.append("L_INFORMAR as INFFASE, ");
					query.append("TIEV_X_TIEV as REFTIEV, ");
					query.append("META_X_META as REFMETA "); // Metafase
					query.append("FROM TR_FASES) FA"); 
					query.append(strWhere);
					
					if (where != null) {
						if ((idFase != null) && (idFase.getPkVal() != null)) {
							query.append( " AND FA.X_FASE=" + idFase.getPkVal() );
						}
					} else if ((idFase != null) && (idFase.getPkVal() != null)) {
						query.append( " WHERE FA.X_FASE=" + idFase.getPkVal() );
					}
					query.append( strOrderBy );
		
					pstmt = TrUtil.createPreparedStatement(conn, query, this.log.isDebugEnabled());
					int indice = 1;
					indice = GeneradorWhere.establecerParametrosWhere(pstmt, indice, listaParametros);
					if (this.log.isDebugEnabled()) {
						this.log.debug( "########### SQL PRINCIPAL ###########", methodName );
						this.log.debug( ( (LoggableStatement) pstmt ).getQueryString(), methodName );
					}
					rs = pstmt.executeQuery();
					while ( rs.next() ) {
						TpoPK refMETA = new TpoPK(rs.getBigDecimal("REFMETA"));
						TpoPK refTIEV = new TpoPK(rs.getBigDecimal("REFTIEV"));
						
						// Only phases whose metaphase came back from the metaphase query are kept.
						// whereMetafase therefore also filters phases: a phase whose metaphase was
						// excluded, or that has no metaphase, is dropped.
						if ( (refMETA != null) && (mapaMETA.containsKey(refMETA))) { // Con metafase
							TrFase faseMf = new TrFase();
							faseMf.setREFFASE(new TpoPK(rs.getBigDecimal("X_FASE")));
							faseMf.setNOMBRE(rs.getString("NOMBFASE"));
							faseMf.setDESCRIPCION(rs.getString("DESCFASE"));
							faseMf.setINFORMARBUS(rs.getString("INFFASE"));
							faseMf.setTEXTOAUXILIAR(rs.getString("T_AUXILIAR"));
							BigDecimal orden = rs.getBigDecimal("ORDENFASE");
							// A null order leaves ORDEN unset. BigDecimal.intValue drops any
							// fraction, e.g. 3.7 becomes 3.
							if (orden != null){faseMf.setORDEN(new Integer(orden.intValue()));}
							TrSistema stma = new TrSistema();
							stma.setREFSTMA(new TpoPK(rs.getBigDecimal("STMA_X_STMA")));
							faseMf.setSTMA(stma);
							
							if (mapaMETA.containsKey(refMETA)){
								faseMf.setMETAFASE(mapaMETA.get(refMETA));
							} else {faseMf.setMETAFASE(new TrMetafase());}
							
							// If the procedure type is not found, an empty TrDefProcedimiento is
							// set, so the phase never carries a null DEFPROC.
							if (mapaTIEV.containsKey(refTIEV)){
								faseMf.setDEFPROC(mapaTIEV.get(refTIEV));	
							} else {faseMf.setDEFPROC(new TrDefProcedimiento());}
							
							lst.add(faseMf);
						}	
					}
					// When no phase matched, the method returns null, not an empty array.
					if ((lst!=null) && (lst.size()>0)) {
						resultado=new TrFase[lst.size()];
						resultado=lst.toArray(resultado);
					}	
				}
				catch( TrException ex ) {
					if (this.log.isErrorEnabled()) {this.log.error( ex );}
					throw ex;
				}
				catch( Exception ex ) {
					if (this.log.isErrorEnabled()) { this.log.error( ex );}
					throw new TrException( ex.getMessage() );
				}
				finally {
					// Resources are closed in reverse order of opening, and the connection is
					// returned last.
					this.cerrarRecursos( pstmt, rs );
					this.cerrarRecursos( pstmtMetafase, rsMetafase );
					this.cerrarRecursos( pstmtDefProc, rsDefProc );
					this.devolverConexion();
				}
		
		} else { // se ha indicado una fase
			
			this.log.debug("###################### Llamada a original ######################", methodName);
			// The phase and metaphase conditions are merged into one clause, leaving out null or
			// empty ones. The inherited method receives a single where and a single order.
			ClausulaWhere whereOriginal= new ClausulaWhere();
			if ((where!=null) && (where.obtenerNumExpresiones()!=0)) {
				whereOriginal.addExpresion(where);
			}
			if ((whereMetafase!=null) && (whereMetafase.obtenerNumExpresiones()!=0)) {
				whereOriginal.addExpresion(whereMetafase);
			}
			// Phase orderings come first and metaphase orderings after, so the phase keys take
			// precedence in the combined ORDER BY.
			ClausulaOrderBy orderByOriginal= new ClausulaOrderBy();
			if (orderBy!=null) {
				for (int i=0; i<orderBy.obtenerNumExpresiones();i++) {
					orderByOriginal.addExpresion(orderBy.obtenerExpresion(i));
				}
			}
			if (orderByMetafase!=null) {
				for (int i=0; i<orderByMetafase.obtenerNumExpresiones();i++) {
					orderByOriginal.addExpresion(orderByMetafase.obtenerExpresion(i));
				}
			}
			resultado=this.obtenerDatosFase(idFase, whereOriginal, orderByOriginal);
		}
		return resultado;
		
	}
	
	
	/**
	 * Looks up X_STMA in GN_SISTEMAS by system code. Returns null when no row matches. If several
	 * rows match, the last one read wins.
	 */
	@Override
	public TpoPK obtenerReferenciaSistemaPCT(String codSistema) throws TrException {
		final String methodName = "obtenerReferenciaSistemaPCT(String)";
		if( this.log.isDebugEnabled() ) {
			this.log.debug( "Dentro del m" + (char) 233 + "todo " + methodName, methodName );
			StringBuffer sb = new StringBuffer( "Par" + (char) 225 + "metros :: " );
			sb.append( " codSistema:" ).append( codSistema );
			this.log.debug( sb.toString(), methodName );
		}
		
		// The connection is checked before the argument, so a lost connection is reported even
		// when codSistema is missing.
		if( !this.hayConexion() ) {
			throw new TrException( "Se ha perdido la conexi" + (char) 243 + "n" );
		}
		TpoPK refSistema = null;
	
		// A null code ends in the else branch and throws TrException.
		if (codSistema != "" && codSistema != null){
			PreparedStatement pstmt = null;
			ResultSet rs = null;		

			try {
				Connection conn = this.obtenerConexion();
				StringBuffer query = new StringBuffer( "SELECT X_STMA FROM GN_SISTEMAS WHERE " );
				query.append("C_SISTEMA=?");
				
				pstmt = TrUtil.createPreparedStatement(conn, query, this.log.isDebugEnabled());
				pstmt.setString(1, codSistema);
				if( this.log.isDebugEnabled() ) {
					this.log.debug( ( (LoggableStatement) pstmt ).getQueryString(), methodName );
				}
				rs = pstmt.executeQuery();					
				// Each row overwrites refSistema, so only the last row survives.
				while( rs.next() ) {
					refSistema = new TpoPK(rs.getBigDecimal("X_STMA"));
				}
			}
			catch( TrException ex ) {
				if( this.log.isErrorEnabled() ) {
					this.log.error( ex );
				}
				throw ex;
			}
			catch( Exception ex ) {
				if( this.log.isErrorEnabled() ) {
					this.log.error( ex );
				}
				throw new TrException( ex.getMessage() );
			}
			finally {
				this.cerrarRecursos( pstmt, rs );
				this.devolverConexion();
			}
		}  else {
			throw new TrException("Se debe indicar el código del sistema.");
		}
		return refSistema;
	}
	
	/**
	 * Resolves the procedure type (X_TIEV) from the system code and the procedure abbreviation,
	 * joining through STMA_X_STMA. Returns null when nothing matches. With several matches, the
	 * last row read wins.
	 */
	@Override
	public TpoPK obtenerReferenciaProcedimientoPCT(String codSistema, String abreviaturaProc) throws TrException {
		final String methodName = "obtenerReferenciaProcedimientoPCT(String,String)";
		if( this.log.isDebugEnabled() ) {
			this.log.debug( "Dentro del m" + (char) 233 + "todo " + methodName, methodName );
			StringBuffer sb = new StringBuffer( "Par" + (char) 225 + "metros :: " );
			sb.append( " codSistema:" ).append( codSistema );
			sb.append( " abreviaturaProc:" ).append( abreviaturaProc );
			this.log.debug( sb.toString(), methodName );
		}
		
		if( !this.hayConexion() ) {
			throw new TrException( "Se ha perdido la conexi" + (char) 243 + "n" );
		}
		TpoPK refProcedimiento = null;
		
		// The system code is validated before the abbreviation, so a call missing both reports the
		// system code.
		if (codSistema != "" && codSistema != null){
			if (abreviaturaProc != "" && abreviaturaProc != null){
				PreparedStatement pstmt = null;
				ResultSet rs = null;		

				try {
					Connection conn = this.obtenerConexion();
					StringBuffer query = new StringBuffer( "SELECT X_TIEV FROM TR_TIPOS_EVOLUCIONES P, GN_SISTEMAS S " );
					query.append("WHERE P.STMA_X_STMA=S.X_STMA ");
					query.append("AND S.C_SISTEMA=? ");
					query.append("AND P.C_ABREVIATURA=?");
					
					pstmt = TrUtil.createPreparedStatement(conn, query, this.log.isDebugEnabled());
					pstmt.setString(1, codSistema);
					pstmt.setString(2, abreviaturaProc);
					if( this.log.isDebugEnabled() ) {
						this.log.debug( ( (LoggableStatement) pstmt ).getQueryString(), methodName );
					}
					rs = pstmt.executeQuery();					
					while( rs.next() ) {
						refProcedimiento = new TpoPK(rs.getBigDecimal("X_TIEV"));
					}
				}
				catch( TrException ex ) {
					if( this.log.isErrorEnabled() ) {
						this.log.error( ex );
					}
					throw ex;
				}
				catch( Exception ex ) {
					if( this.log.isErrorEnabled() ) {
						this.log.error( ex );
					}
					throw new TrException( ex.getMessage() );
				}
				finally {
					this.cerrarRecursos( pstmt, rs );
					this.devolverConexion();
				}
			} else {
				throw new TrException("Se debe indicar la abreviatura del procedimiento.");
			}
		} else {
			throw new TrException("Se debe indicar el código del sistema.");
		}
		return refProcedimiento;
	}
	
	/**
	 * True when the file has at least one open entry, meaning F_SALIDA is null, in a phase with
	 * that name belonging to the given system. Entries the file has already left are not counted.
	 */
	@Override
	public boolean comprobarExpedienteEnFasePCT(String nombreFase, String refExp,String codSistema) throws TrException {
		final String methodName = "comprobarExpedienteEnFasePCT(String,String,String)";
		if( this.log.isDebugEnabled() ) {
			this.log.debug( "Dentro del m" + (char) 233 + "todo " + methodName, methodName );
			StringBuffer sb = new StringBuffer( "Par" + (char) 225 + "metros :: " );
			sb.append( " nombreFase:" ).append( nombreFase );
			sb.append( " refExp:" ).append( refExp );
			sb.append( " codSistema:" ).append( codSistema );
			this.log.debug( sb.toString(), methodName );
		}
		
		if( !this.hayConexion() ) {
			throw new TrException( "Se ha perdido la conexi" + (char) 243 + "n" );
		}
		boolean estaEnFase = false;
		int count = 0;		
			
		// All three arguments must be non-null and non-empty. They are checked in the order
		// nombreFase, refExp, codSistema, and the first one missing decides the TrException
		// message.
		if ((nombreFase != null)&&(!nombreFase.equals(""))){
			if ((refExp != null)&&(!refExp.equals(""))){
				if ((codSistema != null)&&(!codSistema.equals(""))){
				
					PreparedStatement pstmt = null;
					ResultSet rs = null;		

					try {
						Connection conn = this.obtenerConexion();
						StringBuffer query = new StringBuffer( "SELECT COUNT(*) FROM " );
						query.append("TR_EXPEDIENTES_EN_FASE E, ");
						query.append("TR_FASES F, ");
						query.append("GN_SISTEMAS S "); 
						
						query.append("WHERE E.EXPE_X_EXPE = ? ");
						query.append("AND E.FASE_X_FASE = F.X_FASE ");
						query.append("AND F.C_NOMBRE=? ");
						query.append("AND F.STMA_X_STMA=S.X_STMA ");
						query.append("AND S.C_SISTEMA=? ");
						query.append("AND E.F_SALIDA is NULL");
								
						pstmt = TrUtil.createPreparedStatement(conn, query, this.log.isDebugEnabled());
						// refExp is bound as a string against EXPE_X_EXPE, and conversion is left
						// to the database.
						pstmt.setString(1, refExp);
						pstmt.setString(2, nombreFase);
						pstmt.setString(3, codSistema);
						if( this.log.isDebugEnabled() ) {
							this.log.debug( ( (LoggableStatement) pstmt ).getQueryString(), methodName );
						}
						rs = pstmt.executeQuery();					
						// COUNT(*) returns exactly one row, so count holds the number of matching
						// open entries.
						while( rs.next() ) {
							count = (rs.getInt(1));
						}
						if (count == 0){
							estaEnFase = false;
						} else {
							estaEnFase = true;
						}
					}
					catch( TrException ex ) {
						if( this.log.isErrorEnabled() ) {
							this.log.error( ex );
						}
						throw ex;
					}
					catch( Exception ex ) {
						if( this.log.isErrorEnabled() ) {
							this.log.error( ex );
						}
						throw new TrException( ex.getMessage() );
					}
					finally {
						this.cerrarRecursos( pstmt, rs );
						this.devolverConexion();
					}
				} else {throw new TrException("Se debe indicar el código del sistema.");}	
			} else {throw new TrException("Se debe indicar la referencia del expediente.");}
		} else {throw new TrException("Se debe indicar el nombre de la fase.");}	
		
		return estaEnFase;
	}
	
	/**
	 * True when the file has at least one open entry in any phase of the given metaphase. Unlike
	 * the phase check, there is no filter by system.
	 */
	@Override
	public boolean comprobarExpedienteEnMetafasePCT(String refMetafase, String refExp) throws TrException {
		final String methodName = "comprobarExpedienteEnMetafasePCT(String,String) ";
		if( this.log.isDebugEnabled() ) {
			this.log.debug( "Dentro del m" + (char) 233 + "todo " + methodName, methodName );
			StringBuffer sb = new StringBuffer( "Par" + (char) 225 + "metros :: " );
			sb.append( " refMetafase:" ).append( refMetafase );
			sb.append( " refExp:" ).append( refExp );
			this.log.debug( sb.toString(), methodName );
		}
		
		if( !this.hayConexion() ) {
			throw new TrException( "Se ha perdido la conexi" + (char) 243 + "n" );
		}
		boolean estaEnMetafase = false;
		int count = 0;		
		
		// Both arguments must be non-null and non-empty. refMetafase is checked first.
		if ((refMetafase != null)&&(!refMetafase.equals(""))){
			if ((refExp != null)&&(!refExp.equals(""))){
				PreparedStatement pstmt = null;
				ResultSet rs = null;		

				try {
					Connection conn = this.obtenerConexion();
					StringBuffer query = new StringBuffer( "SELECT COUNT(*) FROM " );
					query.append("TR_EXPEDIENTES_EN_FASE E, ");
					query.append("TR_FASES F ");
				
					query.append("WHERE E.EXPE_X_EXPE = ? ");
					query.append("AND E.FASE_X_FASE = F.X_FASE ");
					// refMetafase is compared directly with META_X_META as a bound string, not by
					// metaphase name.
					query.append("AND F.META_X_META=? ");
					query.append("AND E.F_SALIDA is NULL");
							
					pstmt = TrUtil.createPreparedStatement(conn, query, this.log.isDebugEnabled());
					pstmt.setString(1, refExp);
					pstmt.setString(2, refMetafase);
					if( this.log.isDebugEnabled() ) {
						this.log.debug( ( (LoggableStatement) pstmt ).getQueryString(), methodName );
					}
					rs = pstmt.executeQuery();					
					while( rs.next() ) {
						count = (rs.getInt(1));
					}
					if (count == 0){
						estaEnMetafase = false;
					} else {
						estaEnMetafase = true;
					}
				}
				catch( TrException ex ) {
					if( this.log.isErrorEnabled() ) {
						this.log.error( ex );
					}
					throw ex;
				}
				catch( Exception ex ) {
					if( this.log.isErrorEnabled() ) {
						this.log.error( ex );
					}
					throw new TrException( ex.getMessage() );
				}
				finally {
					this.cerrarRecursos( pstmt, rs );
					this.devolverConexion();
				}
			} else {throw new TrException("Se debe indicar la referencia del expediente.");}
		} else {throw new TrException("Se debe indicar la referencia de la metafase.");}	
		
		return estaEnMetafase;
	}


	/*
	 * Extends TrAPIUIImpl with its own queries. Every method follows the same order: check the
	 * connection, validate the arguments, build the SQL text, bind the parameters in placeholder
	 * order, and close resources and return the connection in finally.
	 */

	/**
	 * Devuelve un boolean indicando si existe el código de usuario proporcionado
	 * 
	 * @param codUsuario Obligatorio. Identifica el usuario del cual se quiere saber si existe.
	 * @param where Permite filtrar por cualquier campo disponible en <b>TrUsuario</b>.
	 * 
	 * @return boolean. Flag indicando si se ha encontrado el valor indicado
	 * 		   como TrUsuario
	 */
	@Override
	public boolean existeUsuarioPCT(String codUsuario, ClausulaWhere where) throws TrException {

		String methodName = "existeUsuarioPCT(String,ClausulaWhere) ";

		if (log.isDebugEnabled()) {
			log.debug("Dentro del método " + methodName, methodName);
			StringBuffer sb = new StringBuffer("Parámetros :: ");
			sb.append(" codUsuario:").append(codUsuario);
			sb.append(" where:").append(where);
			log.debug(sb.toString(), methodName);
		}

		//
		// Comprobamos que haya conexion
		//
		if (!hayConexion()) {
			throw new TrException("Se ha perdido la conexión");
		}

		// An empty code is rejected the same way as null.
		if (codUsuario == null || codUsuario.equals("")) {
			throw new TrException("Se debe indicar el código de usuario");
		}

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		boolean existe = false;
		Connection conn = null;
		ArrayList<Object> listaParametros = new ArrayList<Object>();

		try {
			conn = obtenerConexion();

			// Quitamos del where el campo C_USUARIO, que se filtra aparte.
			if (where != null) {
				where.eliminaCampo(TrUsuario.CAMPO_CODUSUARIO);
			}

			String strWhere = GeneradorWhere.generarWhere(where, listaParametros);

			StringBuffer query = new StringBuffer("SELECT C_USUARIO ");
			query.append(" FROM GN_USUARIOS ");
			// The AND form assumes strWhere already opens the WHERE clause whenever where is not
			// null.
			if (where != null) {
				query.append(strWhere);
				query.append(" AND C_USUARIO = ?");
			} else {
				query.append(" WHERE C_USUARIO = ?");
			}
			pstmt = TrUtil.createPreparedStatement(conn, query, log.isDebugEnabled());

			// Ejecutamos la consulta
			int indice = 1;

			// Binding order must match the placeholder order in the text. The where parameters
			// come first and the user code comes last, because " AND C_USUARIO = ?" is appended
			// after strWhere.
			indice = GeneradorWhere.establecerParametrosWhere(pstmt, indice, listaParametros);
			pstmt.setString(indice++, codUsuario);

			if (log.isDebugEnabled()) {
				log.debug(((LoggableStatement) pstmt).getQueryString(), methodName);
			}

			rs = pstmt.executeQuery();
			// Existence means at least one row. Later rows are never read.
			if (rs.next()) {
				existe = true;
			}

		} catch (Exception ex) {
			if (log.isErrorEnabled()) {
				log.error(ex);
			}
			// Every failure, including a TrException, leaves here as a new TrException that
			// carries only the message.
			throw new TrException(ex.getMessage());
		} finally {
			// Statement and result set are closed, and the connection is returned, on success and
			// on failure alike.
			cerrarRecursos(pstmt, rs);
			devolverConexion();
		}

		return existe;

	} 

	/**
	 * Comprueba si un expediente ha pasado por una fase.
	 *
	 * @param idExpediente Obligatorio. Identifica el expediente en el que se quiere
	 *                     consultar.
	 * @param idFase       Identifica la fase en la que se quiere consultar.
	 *                     Obligatorio si no se indica where.
	 * @param where        Permite filtrar por cualquier campo disponible en
	 *                     <b>TrExpedienteEnFase</b> y en <b>TrFase</b>.
	 *
	 * @return boolean. Flag indicando si se ha encontrado la fase
	 */
	@Override
	public boolean comprobarExpedientePasadoFasePCT(TpoPK idExpediente, TpoPK idFase, ClausulaWhere where)
			throws TrException {

		String methodName = "comprobarExpedientePasadoFasePCT(TpoPK,TpoPK,ClausulaWhere)";

		if (log.isDebugEnabled()) {
			log.debug("Dentro del método " + methodName, methodName);
			StringBuffer sb = new StringBuffer("Parámetros :: ");
			sb.append(" idExpediente:").append(idExpediente);
			sb.append(" idFase:").append(idFase);
			sb.append(" where:").append(where);
			log.debug(sb.toString(), methodName);
		}

		//
		// Comprobamos que haya conexion
		//
		if (!hayConexion()) {
			throw new TrException("Se ha perdido la conexión");
		}

		boolean existe = false;

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Connection conn = null;
		ArrayList<Object> listaParametros = new ArrayList<Object>();

		if (idExpediente == null || idExpediente.getPkVal() == null) {
			throw new TrException("Se debe indicar la referencia del expediente.");
		}

		// A fase may be omitted only when a where is given. Without a where, the query needs
		// idFase at line 199.
		if ((idFase == null || idFase.getPkVal() == null) && (where == null)) {
			throw new TrException("Se debe indicar la referencia de la fase o algún filtro.");
		}

		try {
			conn = obtenerConexion();

			String strWhere = GeneradorWhere.generarWhere(where, listaParametros);

			StringBuffer query = new StringBuffer("SELECT * FROM ( SELECT ");

			// With a where, the inline view FA also joins TR_FASES and exposes fase columns under
			// aliases such as NOMBFASE and ORDENFASE. strWhere is applied outside the view, so its
			// fields must use those names.
			if (where != null) {
				query.append("X_FASE, ");
				query.append("F.C_NOMBRE as NOMBFASE, ");
				query.append("F.D_DESCRIPCION as DESCFASE, ");
				query.append("F.STMA_X_STMA, ");
				query.append("F.T_AUXILIAR, ");
				query.append("F.N_ORDEN as ORDENFASE, ");
				query.append("F.TIEV_X_TIEV, ");
				query.append("F.META_X_META as X_META, ");
				query.append("F.L_INFORMAR as INFFASE, ");
			}

			query.append("X_EXEF, ");
			query.append("EXPE_X_EXPE, ");
			query.append("FASE_X_FASE ");

			query.append("FROM TR_EXPEDIENTES_EN_FASE E ");
			if (where != null) {
				// TR_FASES is listed without a join inside the view. The link
				// FA.X_FASE=FA.FASE_X_FASE is applied outside it, at line 194.
				query.append(", TR_FASES F) FA");
			} else {
				// Without a where, the view reads only TR_EXPEDIENTES_EN_FASE and the WHERE is
				// opened here.
				query.append(" ) FA WHERE ");
			}
			if (where != null) {
				query.append(strWhere);
				// The expediente and fase keys are written into the text, not bound. Only the
				// where parameters are bound at line 207.
				query.append(" AND FA.EXPE_X_EXPE=" + idExpediente.getPkVal());
				query.append(" AND FA.X_FASE=FA.FASE_X_FASE");
				if (idFase != null && idFase.getPkVal() != null) {
					query.append(" AND FA.X_FASE=" + idFase.getPkVal());
				}
			} else {
				// idFase is non-null here, because the check at line 158 requires it when where is
				// null.
				query.append(" FA.FASE_X_FASE=" + idFase.getPkVal());
				query.append(" AND FA.EXPE_X_EXPE=" + idExpediente.getPkVal());
			}
			pstmt = TrUtil.createPreparedStatement(conn, query, log.isDebugEnabled());

			// Ejecutamos la consulta
			int indice = 1;

			indice = GeneradorWhere.establecerParametrosWhere(pstmt, indice, listaParametros);

			if (log.isDebugEnabled()) {
				log.debug(((LoggableStatement) pstmt).getQueryString(), methodName);
			}

			rs = pstmt.executeQuery();
			if (rs.next()) {
				existe = true;
			}
		} catch (TrException ex) {
			if (log.isErrorEnabled()) {
				log.error(ex);
			}
			throw ex;
		} catch (Exception ex) {
			if (log.isErrorEnabled()) {
				log.error(ex);
			}
			throw new TrException(ex.getMessage());
		} finally {
			cerrarRecursos(pstmt, rs);
			devolverConexion();
		}

		return existe;

	}

	
	/**
	 * Returns the transitions that are valid for the definición de procedimiento, optionally
	 * limited to the active user's T or A permission and to a starting fase, and filtered by the
	 * result of evaluarCondAccTrans against condVisual. The expediente and fase are checked only
	 * when given. A null fecha means now. The result is never null and is empty when nothing
	 * matches.
	 */
	@Override
	public TrTransicion[] obtenerTransicionesPermitidasPCT(TpoPK idFase, TpoPK idDefProc, TpoPK idExpediente, TpoDate fecha,
            String condVisual, boolean soloUsuario, ClausulaWhere where, ClausulaOrderBy orderBy)
            throws TrException {

		String methodName = "obtenerTransicionesPermitidasPCT(TpoPK,TpoPK,TpoPK,TpoDate,String,boolean,ClausulaWhere,ClausulaOrderBy)";

		if (log.isDebugEnabled()) {
			log.debug("Dentro del método " + methodName, methodName);
			StringBuffer sb = new StringBuffer("Parámetros :: ");
			sb.append(" idFase:").append(idFase);
			sb.append(" idDefProc:").append(idDefProc);
			sb.append(" idExpediente:").append(idExpediente);
			sb.append(" fecha:").append(fecha);
			sb.append(" condVisual:").append(condVisual);
			sb.append(" soloUsuario:").append(soloUsuario);
			sb.append(" where:").append(where);
			sb.append(" orderBy:").append(orderBy);
			log.debug(sb.toString(), methodName);
		}

		//
		// Comprobamos que haya conexion
		//
		if (!hayConexion()) {
			throw new TrException("Se ha perdido la conexión");
		}

		TrTransicion[] transiciones = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Connection conn = null;
		ArrayList<TrMensajeCondicionAccion> msjCondAcc = new ArrayList<TrMensajeCondicionAccion>();
		ArrayList<TrTransicion> datosTrans = new ArrayList<TrTransicion>();
		String strWhere = "";
		String strOrderBy = "";

		ArrayList<Object> listaParametros = new ArrayList<Object>();

		//
		// Comprobaciones previas
		//

		// Debe estar mantenido como usuario, definición de procedimiento
		comprobarRoles("TR_R_USUARIO");

		// Comprobar definición de procedimiento
		comprobarDefProcedimiento(idDefProc, true);


		// Si existe expediente, hay que comprobarlo
		if (idExpediente != null && idExpediente.getPkVal() != null) {
			// Comprobar la existencia del expediente pasado por parámetro, y si
			// hace falta,
			// comprobamos que no esté cerrado.
			comprobarExpediente(idExpediente, null);
		}

		// Si existe fase, hay que comprobarla
		if (idFase != null && idFase.getPkVal() != null) {
			// Comprobar que existe la fase
			comprobarFase(idFase);
		}

		// Si no se ha pasado una fecha se toma la del sistema
		if (fecha == null) {
			// When fecha is not null but holds no value, the caller's object is changed in place
			// to the current time.
			fecha = new TpoDate(new Timestamp(System.currentTimeMillis()));
		} else if (fecha.getDateVal() == null) {
			fecha.setDateVal(new Timestamp(System.currentTimeMillis()));
		}

		// The check is case-insensitive, so "s", "n" and "t" pass. Any other non-null value raises
		// error 20126.
		if (condVisual != null && (!condVisual.equalsIgnoreCase("S") && !condVisual.equalsIgnoreCase("N") && !condVisual.equalsIgnoreCase("T"))) {
			throw gestionError(20126L);

		}

		if (condVisual == null) {
			condVisual = "S";
		}

		try {
			conn = obtenerConexion();
			// Generar clausula WHERE y ORDER BY
			strWhere = GeneradorWhere.generarWhere(where, listaParametros);
			strOrderBy = GeneradorOrderBy.generarOrderBy(orderBy);

			// Formamos la Query y ejecutamos la consulta
			StringBuffer query = new StringBuffer("SELECT DISTINCT");
			query.append(" T.X_TRAN,");
			query.append(" T.T_ETIQUETA,");
			query.append(" T.D_TRANSICION,");
			query.append(" T.V_TIPO");
			query.append(" FROM  TR_TRANSICIONES T,");
			query.append(" TR_TRANSICIONES_X_TIPOS_EVOLS TE");
			if (soloUsuario) {
				query.append(" ,TR_TRANSEVOL_X_PERFILES TP");
				query.append(" ,TR_USUARIOS_X_PERFILES_USUARIO UPU");
			}
			query.append(strWhere);
			// The join conditions open the WHERE clause themselves when the generated where is
			// empty, and otherwise extend it with AND.
			query.append((strWhere.equals("") ? " WHERE " : " AND "));
			query.append(" T.X_TRAN=TE.TRAN_X_TRAN");
			if (soloUsuario) {
				query.append(" AND TE.TRAN_X_TRAN=TP.TXTE_X_TRAN");
				query.append(" AND TE.TIEV_X_TIEV=TP.TXTE_X_TIEV");
				// Together with the profile joins above, this keeps only transitions reachable
				// through a profile of the user bound at line 381.
				query.append(" AND TP.PEUS_X_PEUS = UPU.PEUS_X_PEUS");
				// Filtrar SOLO las transiciones para las que el usuario
				// activo del sistema tiene permiso
				query.append(" AND UPU.USUA_C_USUARIO = ?");
			}

			// Obteniendo solamente transiciones validas; despues se
			// evalua la condicion de accion segun el expediente y la
			// fecha (evaluarCondAccTrans) para decidir si se incluyen
			// en los datos devueltos.
			query.append(" AND T.L_VALIDA = 'S'");

			// Filtrar solamente las transiciones que posean como valor de permiso
			// T (Total) o A (Administrador) para el usuario activo.
			if (soloUsuario) {
				query.append(" AND (TP.V_PERMISO='T' OR TP.V_PERMISO='A')");
			}

			// Filtrando las transiciones segun su tipo de evolucion
			query.append(" AND TE.TIEV_X_TIEV = ? ");

			// Filtrando las transiciones segun la fase
			if (idFase != null && idFase.getPkVal() != null) {
				// The fase is written into the text, so it adds no placeholder to bind.
				query.append(" AND T.FASE_X_FASE_INI = " + idFase.toString() + " ");
			} else {
				// Filtrando por tipo distinto de EN (Eventuales en General) y
				// ES (Eventual espec)
				query.append(" AND T.V_TIPO NOT IN ('ES','EN')");
				// Without a fase, only non-eventual transitions with no parent transition and no
				// starting fase are returned.
				query.append(" AND T.TRAN_X_TRAN IS NULL");
				query.append(" AND T.FASE_X_FASE_INI IS NULL ");
			}

			query.append(strOrderBy);

			pstmt = TrUtil.createPreparedStatement(conn, query, log.isDebugEnabled());

			// Ejecutamos la consulta
			int indice = 1;
			// Placeholders are bound in text order: the where parameters first, then the user only
			// when soloUsuario is true, then the TE.TIEV_X_TIEV value. Reordering the SQL requires
			// reordering these calls.
			indice = GeneradorWhere.establecerParametrosWhere(pstmt, indice, listaParametros);
			if (soloUsuario) {
				// strUsuario is inherited and is the active user matched against
				// UPU.USUA_C_USUARIO.
				pstmt.setString(indice++, strUsuario);
			}
			// The TE.TIEV_X_TIEV placeholder is bound with the key of idDefProc.
			pstmt.setBigDecimal(indice++, idDefProc.getPkVal());

			if (log.isDebugEnabled()) {
				log.debug(((LoggableStatement) pstmt).getQueryString(), methodName);
			}

			rs = pstmt.executeQuery();
			while (rs.next()) {
				TpoPK idTrans = new TpoPK(rs.getBigDecimal("X_TRAN"));
				// The condition is evaluated once per row. Empty TpoPK objects are passed for the
				// other keys, and msjCondAcc is shared across all rows.
				int temp = evaluarCondAccTrans(idExpediente, idTrans, new TpoPK(), idDefProc, fecha.getDateVal(), new TpoPK(), msjCondAcc, "C", "V");
				// S keeps rows where temp is not -1, N keeps rows where temp is -1, and T keeps
				// every row.
				if ((temp != -1 && (condVisual.equalsIgnoreCase("S") || condVisual.equalsIgnoreCase("T"))) || (temp == -1 && (condVisual.equalsIgnoreCase("N") || condVisual.equalsIgnoreCase("T")))) {

					//
					// Guardamos los datos de las transiciones que permiten
					// ejecutar acciones sobre expedientes
					//
					TrTransicion trans = new TrTransicion();

					trans.setREFTRANSICION(idTrans);
					trans.setETIQUETA(rs.getString("T_ETIQUETA"));
					trans.setTIPO(rs.getString("V_TIPO"));
					trans.setDESCRIPCION(rs.getString("D_TRANSICION"));// Se recupera la descripción

					datosTrans.add(trans);
				}
			}
		} catch (TrException ex) {
			if (log.isErrorEnabled())
				log.error(ex);
			throw ex;
		} catch (Exception ex) {
			if (log.isErrorEnabled())
				log.error(ex);
			throw new TrException(ex.getMessage());
		} finally {
			cerrarRecursos(pstmt, rs);
			devolverConexion();
		}

		// Obtenemos las transiciones
		transiciones = new TrTransicion[datosTrans.size()];
		// The array is sized exactly, so toArray fills it and returns it. With no rows it is an
		// empty array.
		transiciones = datosTrans.toArray(transiciones);

		return transiciones;
	}


	/**
	 * Obtiene los eventos eventuales, espec&iacute;ficos y generales dados una
	 * definici&oacute;n de procedimiento y un estado de evoluci&oacute;n.
	 *
	 * @param idDefProc    Obligatorio. Identifica la definici&oacute;n de
	 *                     procedimiento en la cual se van a recuperar los eventos
	 *                     del procedimiento.
	 * @param idExpediente Identifica el expediente y su estado completo sobre el
	 *                     cual se quieren recuperar los eventos.
	 * @param fecha        Permite consultar los eventos posibles en unos
	 *                     determinados momentos en el tiempo. Por defecto, se pasa
	 *                     el momento actual
	 * @param soloUsuario  Si es true, busca los eventos para los que el usuario
	 *                     activo del sistema tiene permiso. Si es false, entonces
	 *                     busca todos los eventos posibles sin tener en cuenta una
	 *                     determinada asignación.
	 * @param condVisual   Permitido S,N,T. Indica si se debe
	 *                     comprobar la condición visual de los eventos
	 *                     encontrados.<br>
	 *                     S: añade al resultado los eventos con condición visual. <br>
	 *                     N: añade los eventos con condición visual falsa. <br>
	 *                     T: no tiene en cuenta la condición visual y añade todos
	 *                     los eventos encontrados. <br>
	 *                     Por defecto si no se indica se asume S.
	 * @param where        Permite filtrar por cualquier campo disponible en
	 *                     <b>TrTransicion</b>.
	 * @param orderBy      Permite establecer campos de ordenación diferentes al
	 *                     código del evento.
	 *
	 * @return array de <b>TrTransicion</b>. Array de los eventos definidos para un
	 *         estado de evolución determinado
	 */
	@Override
	public TrTransicion[] obtenerEventosPosiblesPCT(TpoPK idDefProc, TpoPK idExpediente, TpoDate fecha,
			String condVisual, boolean soloUsuario, ClausulaWhere where, ClausulaOrderBy orderBy)
			throws TrException {

		String methodName = "obtenerEventosPosiblesPCT(TpoPK,TpoPK,TpoDate,String,boolean,ClausulaWhere,ClausulaOrderBy)";

		if (log.isDebugEnabled()) {
			log.debug("Dentro del método " + methodName, methodName);
			StringBuffer sb = new StringBuffer("Parámetros :: ");
			sb.append(" idDefProc:").append(idDefProc);
			sb.append(" idExpediente:").append(idExpediente);
			sb.append(" fecha:").append(fecha);
			sb.append(" condVisual:").append(condVisual);
			sb.append(" soloUsuario:").append(soloUsuario);
			sb.append(" where:").append(where);
			sb.append(" orderBy:").append(orderBy);
			log.debug(sb.toString(), methodName);
		}

		//
		// Comprobamos que haya conexion
		//
		if (!hayConexion()) {
			throw new TrException("Se ha perdido la conexión");
		}

		TrTransicion[] eventos = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Connection conn = null;
		ArrayList<TrMensajeCondicionAccion> msjCondAcc = new ArrayList<TrMensajeCondicionAccion>();
		ArrayList<TrTransicion> datosEventos = new ArrayList<TrTransicion>();
		String strWhere = "";
		String strOrderBy = "";

		ArrayList<Object> listaParametros = new ArrayList<Object>();

		//
		// Comprobaciones previas
		//

		// Debe estar mantenido como usuario, definición de procedimiento
		comprobarRoles("TR_R_USUARIO");

		// Comprobar definición de procedimiento
		comprobarDefProcedimiento(idDefProc, true);

		// Si existe expediente, hay que comprobarlo
		if (idExpediente != null && idExpediente.getPkVal() != null) {
			// Comprobar la existencia del expediente pasado por parámetro, y si
			// hace falta,
			// comprobamos que no esté cerrado.
			comprobarExpediente(idExpediente, null);
		}

		// Si no se ha pasado una fecha se toma la del sistema
		if (fecha == null)
			fecha = new TpoDate(new Timestamp(System.currentTimeMillis()));
		else if (fecha.getDateVal() == null)
			fecha.setDateVal(new Timestamp(System.currentTimeMillis()));

		// La condicion visual solo admite S, N o T
		if (condVisual != null &&
				(!condVisual.equalsIgnoreCase("S") && !condVisual.equalsIgnoreCase("N") && !condVisual.equalsIgnoreCase("T"))
				)
			throw gestionError(20126L);

		// Si no se indica la condicion visual se asume S
		if (condVisual == null) condVisual = "S";

		// The same validation order and defaults as obtenerTransicionesPermitidasPCT apply here,
		// except that no fase is checked or filtered.
		try {
			conn = obtenerConexion();
			// Generar clausula WHERE y ORDER BY
			strWhere = GeneradorWhere.generarWhere(where, listaParametros);
			strOrderBy = GeneradorOrderBy.generarOrderBy(orderBy);

			// Formamos la Query y ejecutamos la consulta
			StringBuffer query = new StringBuffer("SELECT DISTINCT");
			query.append(" T.X_TRAN,");
			query.append(" T.T_ETIQUETA,");
			query.append(" T.D_TRANSICION,");
			query.append(" T.V_TIPO");
			query.append(" FROM  TR_TRANSICIONES T,");
			query.append(" TR_TRANSICIONES_X_TIPOS_EVOLS TE");
			if (soloUsuario) {
				query.append(" ,TR_TRANSEVOL_X_PERFILES TP");
				query.append(" ,TR_USUARIOS_X_PERFILES_USUARIO UPU");
			}
			query.append(strWhere);
			query.append((strWhere.equals("") ? " WHERE " : " AND "));
			query.append(" T.X_TRAN=TE.TRAN_X_TRAN");
			if (soloUsuario) {
				query.append(" AND TE.TRAN_X_TRAN=TP.TXTE_X_TRAN");
				query.append(" AND TE.TIEV_X_TIEV=TP.TXTE_X_TIEV");
				query.append(" AND TP.PEUS_X_PEUS = UPU.PEUS_X_PEUS");
				// Filtrar SOLO las transiciones para las que el usuario
				// activo del sistema tiene permiso
				query.append(" AND UPU.USUA_C_USUARIO = ?");
			}

			// Obteniendo solamente transiciones validas; despues se
			// evalua la condicion de accion segun el expediente y la
			// fecha (evaluarCondAccTrans) para decidir si se incluyen
			// en los datos devueltos.
			query.append(" AND T.L_VALIDA = 'S'");

			// Filtrar solamente las transiciones que posean como valor de permiso
			// T (Total) o A (Administrador) para el usuario activo.
			if (soloUsuario)
				query.append(" AND (TP.V_PERMISO='T' OR TP.V_PERMISO='A')");

			// Filtrando las transiciones segun su tipo de evolucion
			query.append(" AND TE.TIEV_X_TIEV = ? ");

			// Filtrando por tipo EN (Eventuales en General)
			// o ES (Eventual espec)
			query.append(" AND T.V_TIPO IN ('ES','EN') ");

			// Only types ES and EN are kept, which is the complement of the no-fase branch in
			// obtenerTransicionesPermitidasPCT.
			query.append(strOrderBy);

			pstmt = TrUtil.createPreparedStatement(conn, query, log.isDebugEnabled());

			// Ejecutamos la consulta
			int indice = 1;
			indice = GeneradorWhere.establecerParametrosWhere(pstmt, indice, listaParametros);
			if (soloUsuario) pstmt.setString(indice++, strUsuario);
			// As in obtenerTransicionesPermitidasPCT, the where parameters are bound first, then
			// the user when soloUsuario is true, then the idDefProc key for TE.TIEV_X_TIEV.
			pstmt.setBigDecimal(indice++, idDefProc.getPkVal());

			if (log.isDebugEnabled()) log.debug(((LoggableStatement) pstmt).getQueryString(), methodName);

			rs = pstmt.executeQuery();
			while (rs.next()) {
				TpoPK idTrans = new TpoPK(rs.getBigDecimal("X_TRAN"));
				int temp = evaluarCondAccTrans(idExpediente, idTrans, new TpoPK(), idDefProc, fecha.getDateVal(), new TpoPK(), msjCondAcc, "C", "V");

				// Según el valor de la condición visual se devolverán
				// o no las transiciones obtenidas por esta consulta.
				if ((temp != -1 && (condVisual.equalsIgnoreCase("S") || condVisual.equalsIgnoreCase("T"))) ||
						(temp == -1 && (condVisual.equalsIgnoreCase("N") || condVisual.equalsIgnoreCase("T")))) {

					//
					// Guardamos los datos de las transiciones que permiten ejecutar acciones sobre
					// expedientes
					//
					TrTransicion trans = new TrTransicion();

					trans.setREFTRANSICION(idTrans);
					trans.setETIQUETA(rs.getString("T_ETIQUETA"));
					trans.setTIPO(rs.getString("V_TIPO"));
					trans.setDESCRIPCION(rs.getString("D_TRANSICION"));// Se recupera la descripción

					datosEventos.add(trans);
				}
			}

		} catch (TrException ex) {
			if (log.isErrorEnabled())
				log.error(ex);
			throw ex;
		} catch (Exception ex) {
			if (log.isErrorEnabled())
				log.error(ex);
			throw new TrException(ex.getMessage());
		} finally {
			cerrarRecursos(pstmt, rs);
			devolverConexion();
		}

		// Obtenemos las transiciones
		eventos = new TrTransicion[datosEventos.size()];
		// The result is never null. With no matching events it is an empty array.
		eventos = datosEventos.toArray(eventos);
		return eventos;
	}



	@Override
	public TrTareaPermitida[] obtenerTareasPermitidasPCT(TpoPK idFase, TpoPK idDefProc, TpoPK idExpediente, TpoDate fecha,
			String condVisual, boolean soloUsuario, ClausulaWhere where,
			ClausulaOrderBy orderBy) throws TrException {

		String methodName= "obtenerTareasPermitidasPCT(TpoPK,TpoPK,TpoPK,TpoDate,String,boolean,ClausulaWhere,ClausulaOrderBy)";

		if (log.isDebugEnabled()) {
			log.debug("Dentro del método " + methodName, methodName);
			StringBuffer sb = new StringBuffer("Parámetros :: ");
			sb.append(" idFase:").append(idFase);
			sb.append(" idDefProc:").append(idDefProc);
			sb.append(" idExpediente:").append(idExpediente);
			sb.append(" fecha:").append(fecha);
			sb.append(" condVisual:").append(condVisual);
			sb.append(" soloUsuario:").append(soloUsuario);
			sb.append(" where:").append(where);
			sb.append(" orderBy:").append(orderBy);
			log.debug(sb.toString(), methodName);
		}

		if (! hayConexion()) {
			String mensaje = "Se ha perdido la conexión";
			throw new TrException(mensaje);
		}

		comprobarRoles("TR_R_USUARIO");

		TrTareaPermitida[] arrayTareas = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		ArrayList<TrTareaPermitida> lst = new ArrayList<TrTareaPermitida>();

		String strWhere = "";
		String strOrderBy = "";

		// A missing date, or one with no value, means now. A caller's TpoDate with a null value is
		// modified in place.
		if (fecha == null) {
			fecha = new TpoDate(new Timestamp(System.currentTimeMillis()));
		} else if (fecha.getDateVal() == null) {
			fecha.setDateVal(new Timestamp(System.currentTimeMillis()));
		}

		//comprobar fase
		comprobarFase(idFase);

		//comprobar la definición del procedimiento
		comprobarDefProcedimiento(idDefProc, true);

		//comprobar el expediente solo si se recibe
		if ((idExpediente != null) && (idExpediente.getPkVal() != null)) {
			comprobarExpediente(idExpediente, null);
		}

		// condVisual "S" keeps tasks whose evaluation is not -1, "N" keeps only those that
		// evaluate to -1, and "T" keeps both. Any other value returns no tasks.
		if (condVisual == null) {
			condVisual = "S";
		}

		try {
			// obtener conexión
			Connection conn = obtenerConexion();

			ArrayList<Object> listaParametros = new ArrayList<Object>();
			strWhere = GeneradorWhere.generarWhere(where, listaParametros);

			strOrderBy = GeneradorOrderBy.generarOrderBy(orderBy);

			StringBuffer query = new StringBuffer("SELECT ");
			query.append(" REF_TAREA_FASE,");
			query.append(" REF_TAREA,");
			query.append(" TAREA,");
			query.append(" T_ETIQUETA,");
			query.append(" D_DESCRIPCION,");
			query.append(" TIPO,");
			query.append(" L_OBLIGATORIO,");
			query.append(" EVALUAR ");
			// The UNION is wrapped in a subquery so the caller's filter and ordering can use the
			// aliased columns, such as TIPO and REF_TAREA, for both documents and blocks.
			query.append(" FROM (");
			query.append(" SELECT DISTINCT");
			query.append(" DP.X_DOPE as REF_TAREA_FASE,");
			query.append(" TD.X_TIDO as REF_TAREA,");
			query.append(" TD.C_NOMBRE as TAREA,");
			query.append(" DP.T_ETIQUETA,");
			query.append(" DP.D_DESCRIPCION,");
			query.append(" TD.V_INC_GEN as TIPO,");
			query.append(" DP.L_OBLIGATORIO,");
			query.append(" 'DOC' as EVALUAR ");
			query.append(" FROM TR_DOCUMENTOS_PERMITIDOS DP,");
			query.append(" TR_TIPOS_DOCUMENTOS TD,");
			query.append(" TR_DOCPER_X_TIPOS_EVOL DTE,");
			query.append(" TR_DOCPEREVOL_X_PERFILES DXP");
			if (soloUsuario) {
				query.append(",TR_USUARIOS_X_PERFILES_USUARIO UPU");
			}
			query.append(" WHERE DP.TIDO_X_TIDO = TD.X_TIDO");
			query.append(" AND DP.FASE_X_FASE = DTE.DOPE_X_FASE");
			query.append(" AND DP.TIDO_X_TIDO = DTE.DOPE_X_TIDO");
			query.append(" AND DTE.DOPE_X_FASE = DXP.DXTE_X_FASE");
			query.append(" AND DTE.DOPE_X_TIDO = DXP.DXTE_X_TIDO");
			query.append(" AND DTE.TIEV_X_TIEV = DXP.DXTE_X_TIEV");
			query.append(" AND DP.L_VALIDO = 'S'");
			query.append(" AND DP.FASE_X_FASE = ?");
			query.append(" AND DXP.DXTE_X_TIEV = ?");
			if (soloUsuario) {
				query.append(" AND DXP.PEUS_X_PEUS = UPU.PEUS_X_PEUS ");
				query.append(" AND UPU.USUA_C_USUARIO = ? ");
			}
			query.append(" UNION ");
			query.append(" SELECT DISTINCT");
			query.append(" BP.X_BLPE as REF_TAREA_FASE,");
			query.append(" B.X_BLOQ as REF_TAREA,");
			query.append(" B.C_NOMBRE as TAREA,");
			query.append(" BP.T_ETIQUETA,");
			query.append(" BP.D_DESCRIPCION,");
			// A block whose type is 'O' is reported as 'O'. Any other type, including null, is
			// reported as 'M'.
			query.append(" CASE B.V_TIPO WHEN 'O' THEN 'O' ELSE 'M' END as TIPO,");
			query.append(" BP.L_OBLIGATORIO,");
			query.append(" 'BLQ' as EVALUAR ");
			query.append(" FROM TR_BLOQUES_PERMITIDOS BP,");
			query.append(" TR_BLOQPERS_X_TIPOS_EVOLS BTE,");
			query.append(" TR_BLOQPEREVOL_X_PERFILES BXP,");
			query.append(" TR_BLOQUES B");
			if (soloUsuario) {
				query.append(",TR_USUARIOS_X_PERFILES_USUARIO UPU ");
			}
			query.append(" WHERE BP.X_BLPE = BTE.BLPE_X_BLPE");
			query.append(" AND BTE.BLPE_X_BLPE = BXP.BXTE_X_BLPE");
			query.append(" AND BTE.TIEV_X_TIEV = BXP.BXTE_X_TIEV");
			query.append(" AND BP.BLOQ_X_BLOQ_FIN = B.X_BLOQ");
			query.append(" AND BP.L_VALIDO = 'S'");
			query.append(" AND BXP.BXTE_X_FASE = ?");
			query.append(" AND BXP.BXTE_X_TIEV = ?");
			if (soloUsuario) {
				query.append(" AND BXP.PEUS_X_PEUS = UPU.PEUS_X_PEUS ");
				query.append(" AND UPU.USUA_C_USUARIO = ? ");
			}
			query.append(" ) TAREAS_PERMITIDAS");
			query.append(strWhere);
			query.append(strOrderBy);

			// generar PreparedStatement
			pstmt = TrUtil.createPreparedStatement(conn, query, log.isDebugEnabled());
			// Placeholders are bound in the order they appear: the document branch, then the block
			// branch, then the caller's filter, which is appended after the UNION. idDefProc's
			// value goes to the TIEV columns. The user parameter takes a slot only when
			// soloUsuario is true.
			int indice = 1;
			pstmt.setBigDecimal(indice++, idFase.getPkVal());
			pstmt.setBigDecimal(indice++, idDefProc.getPkVal());
			if (soloUsuario) {
				pstmt.setString(indice++, strUsuario);
			}
			pstmt.setBigDecimal(indice++, idFase.getPkVal());
			pstmt.setBigDecimal(indice++, idDefProc.getPkVal());
			if (soloUsuario) {
				pstmt.setString(indice++, strUsuario);
			}
			// The caller's filter parameters must come last because strWhere is appended after
			// both UNION branches.
			indice = GeneradorWhere.establecerParametrosWhere(pstmt, indice,
					listaParametros);

			// ejecutar query
			if (log.isDebugEnabled()) {
				log.debug(((LoggableStatement) pstmt).getQueryString(), methodName);
			}
			rs = pstmt.executeQuery();
			while (rs.next()) {

				String evaluar = rs.getString("EVALUAR");
				TpoPK idTareaFase = new TpoPK(rs.getBigDecimal("REF_TAREA_FASE"));

				//evaluar condiciones y acciones de la tarea permitida
				int temp=0;
				ArrayList<TrMensajeCondicionAccion> lstMsjCondAcc = new ArrayList<TrMensajeCondicionAccion>();
				// temp stays 0 when EVALUAR is neither DOC nor BLQ, so such a row counts as not
				// -1.
				if ((evaluar!=null)&&(evaluar.equalsIgnoreCase("DOC"))) {
					temp=evaluarCondAccDocu(idExpediente,idTareaFase,
											idDefProc,fecha.getDateVal(),lstMsjCondAcc,"C","V");
				} else if ((evaluar!=null)&&(evaluar.equalsIgnoreCase("BLQ"))) {
					temp = evaluarCondAcc_OtrasTareas(idExpediente,idTareaFase,
											idDefProc,fecha.getDateVal(),lstMsjCondAcc,"C","V");
				}

				//comprobar que la tarea debe devolverse
				if (((temp != -1) && (condVisual.equalsIgnoreCase("S") ||
						condVisual.equalsIgnoreCase("T")))
			     || ((temp == -1)&&(condVisual.equalsIgnoreCase("N") ||
						condVisual.equalsIgnoreCase("T")))) {

					TrTareaPermitida tarea = new TrTareaPermitida();

					/*********************DATOS PRINCIPALES TAREA********************/
					tarea.setREFTAREAFASE(idTareaFase);
					tarea.setREFTAREA(new TpoPK(rs.getBigDecimal("REF_TAREA")));
					tarea.setTAREA(rs.getString("TAREA"));
					tarea.setETIQUETA(rs.getString("T_ETIQUETA"));
					tarea.setDESCRIPCION(rs.getString("D_DESCRIPCION"));
					tarea.setTIPO(rs.getString("TIPO"));
					tarea.setOBLIGATORIA(rs.getString("L_OBLIGATORIO"));

					lst.add(tarea);
				}
			}
		} catch(TrException ex) {
			if (log.isErrorEnabled()) {
				log.error(ex);
			}
			// TrException is rethrown unchanged. Other exceptions are wrapped, and only their
			// message is kept.
			throw ex;
		} catch(Exception ex) {
			if (log.isErrorEnabled()) {
				log.error(ex);
			}
			throw new TrException(ex.getMessage());
		} finally {
			// This always runs, so the connection is returned before the array is built.
			cerrarRecursos(pstmt, rs);
			devolverConexion();
		}

		// With no matching rows the result is a zero-length array, never null.
		arrayTareas = new TrTareaPermitida[lst.size()];
		arrayTareas = lst.toArray(arrayTareas);
		return arrayTareas;
	}
	
	
	
	@Override
	public Map<String, Integer> contarCondicionesAccionesAvisosPCT(TpoPK idDefProc, 
			TpoPK idTranDocuOtTa, String tranDocuOtTa,
			String tipo,ClausulaWhere where)
			throws TrException {

		String methodName="contarCondicionesAccionesAvisosPCT(TpoPK,TpoPK,String,String,ClausulaWhere)";
		if (log.isDebugEnabled()) {
			log.debug("Dentro del método " + methodName, methodName);

			StringBuffer sb = new StringBuffer("Parámetros :: ");
			sb.append(" idDefProc:").append(idDefProc);
			sb.append(" idTranDocuOtTa:").append(idTranDocuOtTa);
			sb.append(" tranDocuOtTa:").append(tranDocuOtTa);
			sb.append(" tipo:").append(tipo);
			sb.append(" where:").append(where);
			log.debug(sb.toString(), methodName);
		}

		if (! hayConexion()) {
			String mensaje = "Se ha perdido la conexión";
			throw new TrException(mensaje);
		}

		Map<String,Integer> mapa= new HashMap<String,Integer>();
		
		comprobarRoles("TR_R_USUARIO");

		comprobarDefProcedimiento(idDefProc, true);
		
		
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try{
			
			String strWhere="";

			Connection conn = obtenerConexion();

			StringBuffer strSelectAux=new StringBuffer("SELECT ");
			strSelectAux.append(" CAW.V_TIPO");
			StringBuffer strFromAux =new StringBuffer(" FROM TR_CONDICIONES_ACCIONES CAW, ");
			StringBuffer strWhereAux=new StringBuffer(" CAW.X_COAC=CX.COAC_X_COAC ");
			// tipo is bound to both placeholders, so a null tipo disables the type filter.
			strWhereAux.append(" AND (CAW.V_TIPO = ? OR ? IS NULL) ");
			strWhereAux.append(" AND CX.L_VALIDA = 'S'");			
			
			
			strSelectAux.append(strFromAux);
			
			// Si Transicion
			if (tranDocuOtTa.equalsIgnoreCase("T")){
				comprobarTransicion(idTranDocuOtTa);
				
				strSelectAux.append(" TR_CONDACC_X_TRANSICIONES CX ");
				// These ids are concatenated into the SQL rather than bound, so they take no
				// placeholder.
				strWhereAux.append(" AND CX.TXTE_X_TIEV = "+idDefProc);
				strWhereAux.append(" AND CX.TXTE_X_TRAN = "+idTranDocuOtTa);
				strWhereAux.append(" AND ( CX.V_COMPROBAR='T' OR CX.V_COMPROBAR='A' ) ");
		    //Si Tipo Doc	
			}else if (tranDocuOtTa.equalsIgnoreCase("D")){
				comprobarDocuPer(idTranDocuOtTa);
			
				strSelectAux.append(" TR_CONDACC_X_DOCPERTIPEVOS CX, ");
				strSelectAux.append(" TR_DOCUMENTOS_PERMITIDOS DP ");
				
				strWhereAux.append(" AND CX.DXTE_X_FASE = DP.FASE_X_FASE ");
				strWhereAux.append(" AND CX.DXTE_X_TIDO = DP.TIDO_X_TIDO ");
				strWhereAux.append(" AND CX.DXTE_X_TIEV =  "+idDefProc);
				strWhereAux.append(" AND DP.X_DOPE =  "+idTranDocuOtTa);
				
			
			//Si Tipo Bloque	
			}else if (tranDocuOtTa.equalsIgnoreCase("O")){
				
				comprobarBloquePer(idTranDocuOtTa);
			
				strSelectAux.append(" TR_CONDACC_X_BLOQPERTIPEVOS CX ");
				strWhereAux.append(" AND CX.BXTE_X_TIEV = "+idDefProc);
				strWhereAux.append(" AND CX.BXTE_X_BLPE = "+idTranDocuOtTa);
			}
			
			//Último where opcional
			
			if (where!=null){
				// When tipo is given, the type condition comes from the tipo parameter, so it is
				// removed from the caller's where. A tipo of 'W' also removes the comprobar
				// condition, and any tipo other than 'C' removes the obligatoria condition. These
				// calls modify the caller's ClausulaWhere.
				if (tipo!=null)where.eliminaCampo(TrCondicionAccionAviso.CAMPO_TIPO);
				if (tipo!=null && tipo.equalsIgnoreCase("W"))where.eliminaCampo(TrCondicionAccionAviso.CAMPO_COMPROBAR);	
				if (tipo!=null && !tipo.equalsIgnoreCase("C"))where.eliminaCampo(TrCondicionAccionAviso.CAMPO_OBLIGATORIA);
			}
			
			
			// The caller's clause is nested only when it still has expressions after the removals
			// above.
			ClausulaWhere w=new ClausulaWhere();
			if(where != null && where.obtenerNumExpresiones() > 0){
				w.addExpresion(where);
			}
			
			ArrayList<Object> listaParametros = new ArrayList<Object>();
			strWhere = GeneradorWhere.generarWhere(w, listaParametros);
			strSelectAux.append(strWhere);
			// strWhere already starts the WHERE clause when it is non-empty. In that case the
			// fixed conditions are joined with AND.
			strSelectAux.append(strWhere.equals("")?" WHERE ":" AND ");
			strSelectAux.append(strWhereAux);

			// generar PreparedStatement		
			int indice = 1;
			pstmt = TrUtil.createPreparedStatement(conn, strSelectAux, log.isDebugEnabled());
			indice = GeneradorWhere.establecerParametrosWhere(pstmt, indice,	listaParametros);
			// The two tipo parameters follow the caller's filter parameters because strWhereAux
			// comes after strWhere in the SQL.
			pstmt.setString(indice++, tipo);
			pstmt.setString(indice++, tipo);

			if (log.isDebugEnabled()) {
				log.debug(((LoggableStatement) pstmt).getQueryString(), methodName);
			}

			rs = pstmt.executeQuery();

			int contC=0;
			int contA=0;
			int contW=0;
			
			while(rs.next()){
				String t=rs.getString("V_TIPO");
				
				// V_TIPO values other than C, A and W are not counted.
				if(t.equalsIgnoreCase("C"))contC++;
				else if(t.equalsIgnoreCase("A"))contA++;
				else if(t.equalsIgnoreCase("W"))contW++;
			}
			
			// The map always holds all three keys, each 0 when no matching rows exist.
			mapa.put("C",contC);
			mapa.put("A",contA);
			mapa.put("W",contW);
			
		}catch (TrException ex) {
			if (log.isErrorEnabled()) {
				log.error(ex);
			}
			throw ex;
		} catch(Exception ex) {
			if (log.isErrorEnabled()) {
				log.error(ex);
			}
			throw new TrException(ex.getMessage());
		} finally {
			cerrarRecursos(pstmt, rs);
			devolverConexion();
		}
		return mapa;
	}
	

	@SuppressWarnings({ "rawtypes", "unchecked" })

	// Returns the first row for the expediente, or null when none matches. If idExpediente or its
	// value is null, no id filter is added, and only the first row of the where/orderBy result is
	// returned.
	@Override
	public TrExpediente obtenerDatosExpedientePCT (
		TpoPK             idExpediente,
		ClausulaWhere     where,
		ClausulaOrderBy   orderBy,
		ClausulaExclusion exclusiones
	) throws TrException
	{
		String methodName = "obtenerDatosExpediente(TpoPK,ClausulaWhere,ClausulaOrderBy,ClausulaExclusion)";
		if (log.isDebugEnabled()) {
			log.debug("Dentro del método " + methodName, methodName);
			StringBuffer sb = new StringBuffer("Parámetros :: ");
			sb.append(" idExpediente:").append(idExpediente);
			sb.append(" where:").append(where);
			sb.append(" orderBy:").append(orderBy);
			sb.append(" exlusiones:").append(exclusiones);
			log.debug(sb.toString(), methodName);
		}
		
		if (!hayConexion()) {
			throw new TrException("Se ha perdido la conexión");
		}
		comprobarExpediente(idExpediente, null);
		
		Connection        conn    = obtenerConexion();
		PreparedStatement pstmt   = null;
		ResultSet         rs      = null;
		ArrayList         lst     = new ArrayList();
		String            strWhere = "";
		String            strOrderBy = "";
		try {
			ArrayList listaParametros = new ArrayList();
			strWhere = GeneradorWhere.generarWhere(where,listaParametros);
			if (log.isDebugEnabled()) {
				log.debug("Después de ejecutar GeneradorWhere.generarWhere(where)", methodName);
			}
			strOrderBy = GeneradorOrderBy.generarOrderBy(orderBy);
			if (log.isDebugEnabled()) {
				log.debug("Después de ejecutar GeneradorOrderBy.generarOrderBy(orderBy);", methodName);
			}
			boolean   exclSistema    = false;
			boolean   exclOrganismo  = false;
			boolean   exclOrgEnvia   = false;			
			if (exclusiones != null && exclusiones.getExclusiones() != null) {
				List lstExcl   = exclusiones.getExclusiones();
				exclSistema	   = lstExcl.contains(TrExpediente.EXCL_SISTEMA);
				exclOrganismo  = lstExcl.contains(TrExpediente.EXCL_ORGANISMO);
				exclOrgEnvia   = lstExcl.contains(TrExpediente.EXCL_ORGENVIA);
			}
			
			StringBuffer query = new StringBuffer("");
			query.append(" SELECT E.X_EXPE,");
			query.append(" E.T_NUM_EXP,");
			query.append(" E.T_TITULO_EXP,");
			query.append(" ALTA.F_ALTA as FECHA_ALTA,");
			query.append(" E.T_OBSERVACIONES,");
			query.append(" E.T_URL_WANDA,");
			query.append(" E.USUA_C_USUARIO as USUPROPEXP,");
			query.append(" E.UORG_X_UORG,");
			// Excluded parts still return NULL columns under the same aliases, so the row mapping
			// below reads the same column names whatever is excluded.
			if (!exclOrganismo) {
				query.append(" UO.C_UNI_ORG as CODORG,");
				query.append(" UO.S_UNI_ORG as NOMBORG,");
				query.append(" UO.D_UNI_ORG as DESCORG,");
				query.append(" UO.C_CIWA as CIWAORG, ");
				query.append(" UO.C_PRELACION as ORDENPRELAORG, ");
			} else {
				query.append(" NULL as CODORG,");
				query.append(" NULL as NOMBORG,");
				query.append(" NULL as DESCORG,");
				query.append(" NULL as CIWAORG, ");
				query.append(" NULL as ORDENPRELAORG, ");
			}
			query.append(" E.UORG_X_UORG_ENVIA,");
			if (!exclOrgEnvia) {
				query.append(" UOE.C_UNI_ORG as CODORGENVIA,");
				query.append(" UOE.S_UNI_ORG as NOMBORGENVIA,");
				query.append(" UOE.D_UNI_ORG as DESCORGENVIA,");
				query.append(" UOE.C_CIWA as CIWAORGENVIA, ");
				query.append(" UOE.C_PRELACION as ORDENPRELAORGENVIA, ");
			} else {
				query.append(" NULL as CODORGENVIA,");
				query.append(" NULL as NOMBORGENVIA,");
				query.append(" NULL as DESCORGENVIA,");
				query.append(" NULL as CIWAORGENVIA, ");
				query.append(" NULL as ORDENPRELAORGENVIA, ");
			}
			query.append(" CE.VEFL_X_TIEV as VEFL_X_TIEV,");
			query.append(" TV.C_ABREVIATURA,");
			query.append(" TV.D_DESCRIPCION,");
			query.append(" CE.VEFL_X_TIEX,");
			query.append(" TE.C_ABREVIATURA as ABREVTIPOEXP,");
			query.append(" TE.D_DESCRIPCION as DESCTIPOEXP,");
			query.append(" TV.STMA_X_STMA,");
			if (!exclSistema) {
				query.append(" S.C_SISTEMA,");
			} else {
				query.append(" NULL as C_SISTEMA,");
			}
			// Only an 'S'/'N' flag for B_OTROS_DATOS is read, not its content.
			query.append(" CASE WHEN E.B_OTROS_DATOS IS NULL THEN 'N' ELSE 'S' END as OTROS_DATOS,");
			query.append(" E.F_ARCHIVO,");
			query.append(" E.COMP_X_COMP,");
			query.append(" E.L_INFORMADO");
			query.append(" FROM TR_EXPEDIENTES E");
			if (!exclOrganismo) {
				query.append(" LEFT OUTER JOIN GN_UNI_ORG UO ON E.UORG_X_UORG = UO.X_UORG");
			}
			if (!exclOrgEnvia) {
				query.append(" LEFT OUTER JOIN GN_UNI_ORG UOE ON E.UORG_X_UORG_ENVIA = UOE.X_UORG");
			}
			query.append(" ,TR_CAMBIOS_EVOLEXPS CE,");
			// The earliest F_ASOCIACION per expediente is used as its creation date (FECHA_ALTA).
			// When an id is given, the grouping is limited to that expediente.
			query.append(" (SELECT CEXP2.EXPE_X_EXPE, MIN(CEXP2.F_ASOCIACION) as F_ALTA ");
			query.append(" FROM TR_CAMBIOS_EVOLEXPS CEXP2");
			// This placeholder sits in the ALTA subquery, which comes before the generated WHERE
			// text, so its value is bound first. The outer id filter is bound last, after the
			// where-clause values.
			if (idExpediente != null && idExpediente.getPkVal() != null) {
				query.append(" WHERE CEXP2.EXPE_X_EXPE = ?");
			}	
			query.append(" GROUP BY CEXP2.EXPE_X_EXPE) ALTA,");
			query.append(" TR_TIPOS_EVOLUCIONES TV,");
			query.append(" TR_TIPOS_EXPEDIENTES TE");
			// The GN_SISTEMAS table and its join condition must be added or dropped together.
			// Keeping the table without the condition would cross-join every system.
			if (!exclSistema) {
				query.append(" ,GN_SISTEMAS S ");
			}
			query.append(strWhere);
			// The join conditions always follow the generated clause. A non-empty strWhere is
			// therefore expected to open the WHERE itself, and these conditions are chained with
			// AND.
			query.append(strWhere.equals("") ? " WHERE " : " AND ");
			query.append(" E.X_EXPE = CE.EXPE_X_EXPE");
			query.append(" AND CE.EXPE_X_EXPE = ALTA.EXPE_X_EXPE");
			// Only the active evolution row is joined. If more than one row is active, several
			// rows come back and only the first is returned. If none is active, the result is
			// null.
			query.append(" AND CE.L_ACTIVO = 'S'");
			query.append(" AND CE.VEFL_X_TIEV = TV.X_TIEV");
			query.append(" AND CE.VEFL_X_TIEX = TE.X_TIEX");	
			if (!exclSistema) {
				query.append(" AND TV.STMA_X_STMA = S.X_STMA");
			}
			if (idExpediente != null && idExpediente.getPkVal() != null) {
				query.append(" AND E.X_EXPE = ? ");
			}

			query.append(strOrderBy);
			pstmt = TrUtil.createPreparedStatement(conn, query, log.isDebugEnabled());
			// Parameter order: subquery id, where-clause values, then the outer id
			int indice = 1;
			if (idExpediente != null && idExpediente.getPkVal() != null) {
				pstmt.setBigDecimal(indice++, idExpediente != null ? idExpediente.getPkVal() : null);
			}
			indice = GeneradorWhere.establecerParametrosWhere(pstmt, indice, listaParametros);
			if (idExpediente != null && idExpediente.getPkVal() != null) {
				pstmt.setBigDecimal(indice++, idExpediente != null ? idExpediente.getPkVal() : null);
			}

			
			if (log.isDebugEnabled()) {
				log.debug(((LoggableStatement)pstmt).getQueryString(), methodName);
			}			
			rs = pstmt.executeQuery();			
			while (rs.next()) {
				TrExpediente exp = new TrExpediente();
				exp.setREFEXP(new TpoPK(rs.getBigDecimal("X_EXPE")));
				exp.setNUMEXP(rs.getString("T_NUM_EXP"));
				exp.setTITULOEXP(rs.getString("T_TITULO_EXP"));
				exp.setFECHAALTA(rs.getTimestamp("FECHA_ALTA"));
				exp.setOBSERVACIONES(rs.getString("T_OBSERVACIONES"));
				exp.setURLWANDA(rs.getString("T_URL_WANDA"));
				exp.setPROPIETARIO(rs.getString("USUPROPEXP"));
				java.math.BigDecimal idOrg = rs.getBigDecimal("UORG_X_UORG");
				// An organism is built whenever the foreign key is set, even when it is excluded.
				// In that case only its reference is filled and the other fields stay null.
				if (idOrg != null) {
					TrOrganismo org = new TrOrganismo();
					org.setREFORGANISMO(new TpoPK(idOrg));
					org.setCODORG(rs.getString("CODORG"));
					org.setNOMBRE(rs.getString("NOMBORG"));
					org.setDESCRIPCION(rs.getString("DESCORG"));
					org.setCIWA(rs.getString("CIWAORG"));
					org.setORDENPRELACION(rs.getString("ORDENPRELAORG"));
					exp.setORGANISMO(org);
				}	
				java.math.BigDecimal idOrgEnv = rs.getBigDecimal("UORG_X_UORG_ENVIA");
				if (idOrgEnv != null) {
					TrOrganismo orgEnvia = new TrOrganismo();
					orgEnvia.setREFORGANISMO(new TpoPK(idOrgEnv));
					orgEnvia.setCODORG(rs.getString("CODORGENVIA"));
					orgEnvia.setNOMBRE(rs.getString("NOMBORGENVIA"));
					orgEnvia.setDESCRIPCION(rs.getString("DESCORGENVIA"));
					orgEnvia.setCIWA(rs.getString("CIWAORGENVIA"));
					orgEnvia.setORDENPRELACION(rs.getString("ORDENPRELAORGENVIA"));
					exp.setORGENVIA(orgEnvia);
				}			
				TrDefProcedimiento defProc = new TrDefProcedimiento();
				defProc.setREFDEFPROC(new TpoPK(rs.getBigDecimal("VEFL_X_TIEV")));
				defProc.setDESCRIPCION(rs.getString("D_DESCRIPCION"));
				defProc.setABREVIATURA(rs.getString("C_ABREVIATURA"));
				exp.setDEFPROC(defProc);
				TrTipoExpediente tipoExp = new TrTipoExpediente();
				tipoExp.setREFTIPOEXP(new TpoPK(rs.getBigDecimal("VEFL_X_TIEX")));
				tipoExp.setDESCRIPCION(rs.getString("DESCTIPOEXP"));
				tipoExp.setABREVIATURA(rs.getString("ABREVTIPOEXP"));
				exp.setTIPOEXP(tipoExp);
				// The system is always built from STMA_X_STMA. C_SISTEMA is null when the system
				// is excluded.
				TrSistema stma = new TrSistema();
				stma.setREFSTMA(new TpoPK(rs.getBigDecimal("STMA_X_STMA")));
				stma.setCODSTMA(rs.getString("C_SISTEMA"));
				exp.setSTMA(stma);
				exp.setOTROSDATOS(rs.getString("OTROS_DATOS"));
				exp.setFECHAARCHIVO(rs.getTimestamp("F_ARCHIVO"));
				exp.setINFORMADO(rs.getString("L_INFORMADO"));

				java.math.BigDecimal idComp = rs.getBigDecimal("COMP_X_COMP");
				if (idComp != null) {
					exp.setREFCOMPONENTE(new TpoPK(idComp));
				}
				lst.add(exp);				
			}
		} catch (Exception ex) {
			if (log.isErrorEnabled()) {
				log.error(ex);
			}
			throw new TrException(ex.getMessage());
		} finally {
			cerrarRecursos(pstmt,rs);
			devolverConexion();
		}
		if (lst != null && lst.size() > 0) {
			return (TrExpediente)lst.get(0);
		} else {
			return null;
		}
	}


  /**
   * Builds the full evolution of an expediente as a flat array. It walks the phase tree, then
   * fills in user names, phases and transitions from three lookup queries. Only rows whose user,
   * blocking user, phase and transition all survive those lookups are returned. The result is a
   * zero-length array rather than null when nothing matches.
   */
  @Override
  public TrEvolucionExpediente[] obtenerEvolucionExpedientePCT(TpoPK idExpediente,
                                               ClausulaWhere where, ClausulaWhere wFases, ClausulaWhere wUsuarios, ClausulaWhere wTransiciones,
                                               ClausulaOrderBy orderBy, ClausulaOrderBy orderByFases, ClausulaOrderBy orderByUsuarios, 
                                               ClausulaOrderBy orderByTransiciones, boolean simple)
                                                                                  throws TrException {
    final String methodName = "obtenerEvolucionExpedientePCT(TpoPK,ClausulaWhere,ClausulaWhere,ClausulaWhere,ClausulaWhere,ClausulaOrderBy," +
            "ClausulaOrderBy,ClausulaOrderBy,ClausulaOrderBy,boolean)";
    ArrayList<TrEvolucionExpediente> resultadoFinal = new ArrayList<TrEvolucionExpediente>();
    TrEvolucionExpediente[] datosEvolExp=null;
    if (log.isDebugEnabled()) {
        log.debug("Dentro del método " + methodName, methodName);
        StringBuffer sb = new StringBuffer("Parámetros :: ");
        sb.append(" idExpediente:").append(idExpediente);
        sb.append(" where:").append(where);
        sb.append(" wFases:").append(wFases);
        sb.append(" wUsuarios:").append(wUsuarios);
        sb.append(" wTransiciones:").append(wTransiciones);
        sb.append(" orderBy:").append(orderBy);
        sb.append(" orderByFases:").append(orderByFases);
        sb.append(" orderByUsuarios:").append(orderByUsuarios);
        sb.append(" orderByTransiciones:").append(orderByTransiciones);
        sb.append(" simple:").append(simple);
        log.debug(sb.toString(),methodName);
    }
    if (hayConexion()){
        ArrayList<TrEvolucionExpediente> lstEvolExp = new ArrayList<TrEvolucionExpediente>();
        ArrayList<String> lstUsuarios = new ArrayList<String>();
        ArrayList<BigDecimal> lstFases = new ArrayList<BigDecimal>();
        ArrayList<BigDecimal> lstTransiciones = new ArrayList<BigDecimal>();
        // Without the TR_R_USUARIO role the traversal is skipped, lstEvolExp stays empty, and an
        // empty array is returned instead of an error.
        if(comprobarRoles("TR_R_USUARIO")) {
            comprobarExpediente(idExpediente,null);
            // recorrerEvolExptePCT passes where to generarWhere at every level, so a null where is
            // replaced by an empty clause here.
            if (where == null) {
                where = new ClausulaWhere();
            }
            try {
                // 0 starts the traversal at the top-level phases of the expediente.
                recorrerEvolExptePCT(idExpediente,BigDecimal.valueOf(0),lstEvolExp,lstUsuarios,lstFases,lstTransiciones,
                								where,orderBy,simple);
            }
            catch(TrException ex) {
                if (log.isErrorEnabled()) {
                     log.error(ex);
                }
                // TrException passes through unchanged. Any other exception is rethrown as a
                // TrException carrying only its message.
                throw ex;
            }
            catch(Exception ex){
                 if (log.isErrorEnabled()) {
                     log.error(ex);
                 }
                throw new TrException (ex.getMessage ());
            }
        }
        // The three lookup queries are only run when the traversal found at least one row.
        if(lstEvolExp.size() != 0) {
            PreparedStatement pstmtUsuarios = null;
            ResultSet rsUsuarios = null;
            PreparedStatement psmtTransiciones = null;
            ResultSet rsTransiciones = null;
            PreparedStatement pstmtFases = null;
            ResultSet rsFases = null;
            try {
                Connection conn = this.obtenerConexion();
                
                ArrayList<Object> listaParametrosUsuarios = new ArrayList<Object>();
                String strWhereUsuarios = "";
	            String strOrderByUsuarios = "";
	            if (wUsuarios != null)
	                strWhereUsuarios = GeneradorWhere.generarWhere(wUsuarios,listaParametrosUsuarios);
	            if (orderByUsuarios != null)
	                strOrderByUsuarios = GeneradorOrderBy.generarOrderBy(orderByUsuarios);
                
                StringBuffer queryUsuariosAux = new StringBuffer("");
                
                // Generacion de usuarios (los codigos se enlazan como parametros)
                Iterator<String> itUsuarios = lstUsuarios.iterator();
                // One "U.C_USUARIO=?" per distinct user code. The codes are bound as parameters,
                // not concatenated into the SQL.
                while(itUsuarios.hasNext()) {
                    itUsuarios.next();
                    queryUsuariosAux.append(" U.C_USUARIO=?");
                    if (itUsuarios.hasNext())
                        queryUsuariosAux.append(" OR ");
                }
                
                StringBuffer queryUsuarios = new StringBuffer("SELECT USUA_C_USUARIO,USUA_C_USUA_BLQ, NOMBRE_USU, NOMBRE_USU_BLQ FROM (SELECT ");
                queryUsuarios.append(" U.C_USUARIO as USUA_C_USUARIO,");
                // The same code and name are exposed under a second alias each, so a caller filter
                // can be written against either the user or the blocking-user column names.
                queryUsuarios.append(" U.C_USUARIO as USUA_C_USUA_BLQ,");
                queryUsuarios.append(" U.T_NOMBRE || ' '  || U.T_APELLIDO1 || ' '  || U.T_APELLIDO2 as NOMBRE_USU,");
                queryUsuarios.append(" U.T_NOMBRE || ' '  || U.T_APELLIDO1 || ' '  || U.T_APELLIDO2 as NOMBRE_USU_BLQ");
                queryUsuarios.append(" FROM GN_USUARIOS U ");
                queryUsuarios.append(" WHERE ");
                queryUsuarios.append(queryUsuariosAux);
                // Wrapping the query as subquery FA lets caller filters and orderings use the
                // aliased column names. Those names are USUA_C_USUARIO and NOMBRE_USU here, FASE
                // and METAFASE in the phase query.
                queryUsuarios.append(" ) FA");
                queryUsuarios.append(strWhereUsuarios);
                queryUsuarios.append(strOrderByUsuarios);
                
                pstmtUsuarios = TrUtil.createPreparedStatement(conn,queryUsuarios,log.isDebugEnabled());
                int indiceUsuario = 1;
                // Binds in the same order as the loop above generated the placeholders, one per
                // entry of lstUsuarios.
                for (String usuario : lstUsuarios) {
                    pstmtUsuarios.setString(indiceUsuario++, usuario);
                }
                // Filter parameters are bound after the user codes. With 3 users the codes take
                // placeholders 1 to 3 and the filter values start at 4.
                GeneradorWhere.establecerParametrosWhere(pstmtUsuarios,indiceUsuario,listaParametrosUsuarios);
                
                if (log.isDebugEnabled()) {
                    log.debug("########### SQL USUARIOS ###########",methodName);
                    log.debug(((LoggableStatement)pstmtUsuarios).getQueryString(),methodName);
                }
                
                // Query para usuarios
                rsUsuarios = pstmtUsuarios.executeQuery();
                
                Map<String,String> mapaUsuarios = new HashMap<String,String>();
                
                while(rsUsuarios.next()) {
                	mapaUsuarios.put(rsUsuarios.getString("USUA_C_USUARIO"),rsUsuarios.getString("NOMBRE_USU"));
                }
                
                // If any lookup comes back empty, no row could pass the filter below, so the
                // remaining queries are skipped and the result is empty.
                if (mapaUsuarios.size() != 0) {
                    
                    // Transiciones
                    ArrayList<Object> listaParametrosTransiciones = new ArrayList<Object>();
                    String strWhereTransiciones = "";
    	            String strOrderByTransiciones = "";
    	            
    	            if (wTransiciones != null)
    	                strWhereTransiciones = GeneradorWhere.generarWhere(wTransiciones,listaParametrosTransiciones);
    	            if (orderByTransiciones != null)
    	                strOrderByTransiciones = GeneradorOrderBy.generarOrderBy(orderByTransiciones);
                    
                    // Generar clausula WHERE
                    StringBuffer whereTransiciones = new StringBuffer("");
                    
                    Iterator<BigDecimal> itTransiciones = lstTransiciones.iterator();
                    while(itTransiciones.hasNext()) {
                        // Transition ids come from BigDecimal columns and are written into the SQL
                        // as numeric literals. This query therefore has no placeholders of its
                        // own, and the filter parameters start at 1.
                        whereTransiciones.append(" X_TRAN=" + itTransiciones.next());
                        if (itTransiciones.hasNext())
                            whereTransiciones.append(" OR ");
                    }
                    
                    // Crear query
                    StringBuffer queryTransiciones = new StringBuffer("SELECT ");
                    queryTransiciones.append(" X_TRAN,");
                    queryTransiciones.append(" D_TRANSICION,");
	                queryTransiciones.append(" V_TIPO,");
	                queryTransiciones.append(" TIAC_X_TIAC");
                    queryTransiciones.append(" FROM (SELECT X_TRAN,");
                    queryTransiciones.append(" D_TRANSICION,");
	                queryTransiciones.append(" V_TIPO,");
                    queryTransiciones.append(" TIAC_X_TIAC");
                    queryTransiciones.append(" FROM TR_TRANSICIONES ");
                    queryTransiciones.append(" WHERE ");
                    // The parentheses keep the OR chain self-contained inside the subquery's
                    // WHERE.
                    queryTransiciones.append("(" + whereTransiciones + ")");
                    queryTransiciones.append(" ) FA ");
                    queryTransiciones.append(strWhereTransiciones);
        	        queryTransiciones.append(strOrderByTransiciones);
                    
                    psmtTransiciones = TrUtil.createPreparedStatement(conn,queryTransiciones,log.isDebugEnabled());
                    GeneradorWhere.establecerParametrosWhere(psmtTransiciones,1,listaParametrosTransiciones);
                    
                    if (log.isDebugEnabled()) {
                        log.debug("########### SQL TRANSICIONES ###########",methodName);
                        log.debug(((LoggableStatement)psmtTransiciones).getQueryString(),methodName);
                    }
                    
                    // Query para tranisiciones
                    rsTransiciones = psmtTransiciones.executeQuery();
                    
                    // Keys are new TpoPK instances built from the same column values as in the
                    // traversal, so these lookups rely on TpoPK comparing by value.
                    Map<TpoPK,TrTransicion> mapaTransiciones = new HashMap<TpoPK,TrTransicion>();
                    
                    while(rsTransiciones.next()) {
                        TrTransicion trans = new TrTransicion();
                        TpoPK refTransicion = new TpoPK(rsTransiciones.getBigDecimal("X_TRAN"));
                        trans.setREFTRANSICION(refTransicion);
                        trans.setDESCRIPCION(rsTransiciones.getString("D_TRANSICION"));
                        trans.setTIPO(rsTransiciones.getString("V_TIPO"));
                        TrTipoActo tipoActo = new TrTipoActo();
                        tipoActo.setREFTIPOACTO(new TpoPK(rsTransiciones.getBigDecimal("TIAC_X_TIAC")));
                        trans.setTIPOACTO(tipoActo);
                        mapaTransiciones.put(refTransicion,trans);
                    }
                    
                    // Same as for users: without transitions no row can qualify.
                    if (mapaTransiciones.size() != 0) {
                        
                        // Fases
                        ArrayList<Object> listaParametrosFases = new ArrayList<Object>();
                        String strWhereFases = "";
        	            String strOrderByFases = "";
        	            if (wFases != null)
        	                strWhereFases = GeneradorWhere.generarWhere(wFases,listaParametrosFases);
        	            if (orderByFases != null)
        	                strOrderByFases = GeneradorOrderBy.generarOrderBy(orderByFases);
                        
                        // Generar clausula WHERE
                        StringBuffer whereFases = new StringBuffer("");
                        
                        Iterator<BigDecimal> itFases = lstFases.iterator();
                        while(itFases.hasNext()) {
                            whereFases.append(" F.X_FASE=" + itFases.next());
                            if (itFases.hasNext())
                                whereFases.append(" OR ");
                        }
                        
                        // Crear query
                        StringBuffer queryFases = new StringBuffer("SELECT ");
                        queryFases.append(" X_FASE,");
                        queryFases.append(" FASE,");
        		        queryFases.append(" T_AUXILIAR,");
        		        queryFases.append(" D_DESCRIPCION,");
                        queryFases.append(" X_META,");
        		        queryFases.append(" METAFASE");
        		        queryFases.append(" FROM ( SELECT F.X_FASE,");
        		        queryFases.append(" F.C_NOMBRE as FASE,");
        		        queryFases.append(" F.T_AUXILIAR,");
        		        queryFases.append(" F.D_DESCRIPCION,");
        		        queryFases.append(" M.X_META,");
        		        queryFases.append(" M.C_NOMBRE as METAFASE");
        		        queryFases.append(" FROM TR_FASES F, TR_METAFASES M");
        		        queryFases.append(" WHERE ");
        		        // The parentheses are required: without them the following AND join
        		        // condition would bind only to the last OR term.
        		        queryFases.append("(" + whereFases + ")");
        		        // Phase and metaphase must match both on the metaphase id and on
        		        // STMA_X_STMA.
        		        queryFases.append(" AND F.META_X_META = M.X_META AND F.STMA_X_STMA=M.STMA_X_STMA ) FA ");
        		        queryFases.append(strWhereFases);
        		        queryFases.append(strOrderByFases);
                        
                        pstmtFases = TrUtil.createPreparedStatement(conn,queryFases,log.isDebugEnabled());
                        GeneradorWhere.establecerParametrosWhere(pstmtFases,1,listaParametrosFases);
                        
                        if (log.isDebugEnabled()) {
                            log.debug("########### SQL FASES ###########",methodName);
                            log.debug(((LoggableStatement)pstmtFases).getQueryString(),methodName);
                        }
                        
                        // Query para las fases
                        rsFases = pstmtFases.executeQuery();
                        
                        Map<TpoPK,TrFase> mapaFases = new HashMap<TpoPK,TrFase>();
                        
                        while(rsFases.next()) {
                            TpoPK refFase = new TpoPK(rsFases.getBigDecimal("X_FASE"));
                            TrFase fase = new TrFase();
                            fase.setREFFASE(refFase);
                            fase.setNOMBRE(rsFases.getString("FASE"));
                            fase.setTEXTOAUXILIAR(rsFases.getString("T_AUXILIAR"));
                            fase.setDESCRIPCION(rsFases.getString("D_DESCRIPCION"));
                            TrMetafase metafase = new TrMetafase();
                            metafase.setREFMETAFASE(new TpoPK(rsFases.getBigDecimal("X_META")));
        	                metafase.setNOMBRE(rsFases.getString("METAFASE"));
                            fase.setMETAFASE(metafase);
                            mapaFases.put(refFase,fase);
                        }
                        
                        // Same as for users: without phases no row can qualify.
                        if (mapaFases.size() != 0) {
                            // Rellenar los datos de las lista de usuarios, transiciones y fases
                            for(int i=0;i<lstEvolExp.size();i++) {
                            	TrEvolucionExpediente evolucion = lstEvolExp.get(i);
                                String refUsuario = evolucion.getUSUARIO();
                                String refUsuarioBlq = evolucion.getUSUARIOBLQ();
                                TpoPK refFase = evolucion.getFASE().getREFFASE();
                                TpoPK refTransicion = evolucion.getTRANSICION().getREFTRANSICION();
                                
                                // A null user or blocking user is accepted, but any non-null code
                                // must have come back from the user query. Phase and transition
                                // must be found too, so wUsuarios, wFases and wTransiciones act as
                                // filters on the final result.
                                if((mapaUsuarios.containsKey(refUsuario) || refUsuario==null) && 
                                   (mapaUsuarios.containsKey(refUsuarioBlq) || refUsuarioBlq==null) && 
                                   mapaFases.containsKey(refFase) && mapaTransiciones.containsKey(refTransicion)){
                                    // HashMap.get with a null user yields a null name.
                                    evolucion.setNOMBREUSU(mapaUsuarios.get(evolucion.getUSUARIO()));
                                    // A null or empty blocking user gets an empty name instead of
                                    // a map lookup.
                                    if(evolucion.getUSUARIOBLQ()!=null && !evolucion.getUSUARIOBLQ().equals("")) {
                                    	evolucion.setNOMBREUSUBLQ(mapaUsuarios.get(evolucion.getUSUARIOBLQ()));
                                    } else {
                                    	evolucion.setNOMBREUSUBLQ("");
                                    }
                                    // The placeholder TrFase and TrTransicion holding only an id
                                    // are replaced by the fully loaded objects from the lookups.
                                    evolucion.setFASE(mapaFases.get(evolucion.getFASE().getREFFASE()));
                                    evolucion.setTRANSICION(mapaTransiciones.get(evolucion.getTRANSICION().getREFTRANSICION()));
                                    
                                    resultadoFinal.add(evolucion);
                                }
                            }
                        }
                    }
                }
            }
            catch(TrException ex) {
                if(log.isErrorEnabled()) {
                    log.error(ex);
                }
                throw ex;
            }
            catch(Exception ex){
                 if (log.isErrorEnabled()) {
                     log.error(ex);
                 }
                throw new TrException (ex.getMessage ());
            }
            finally {
            	// All three statement and result-set pairs are released here, including those of
            	// queries that were never reached because an earlier lookup was empty.
            	cerrarRecursos(pstmtUsuarios, rsUsuarios);
                cerrarRecursos(psmtTransiciones, rsTransiciones);
                cerrarRecursos(pstmtFases, rsFases);
                devolverConexion();
            } 
        }
        // toArray fills the presized array, so a connected call always returns a non-null array.
        datosEvolExp = new TrEvolucionExpediente[resultadoFinal.size()];
		datosEvolExp = resultadoFinal.toArray(datosEvolExp);
    }
    else
        throw new TrException("Se ha perdido la conexión");

    return datosEvolExp;
  }
  
  /**
   * Recursive helper that appends to the four lists passed in rather than returning. lstEvol
   * collects rows, and the other three collect distinct user codes, phase ids and transition ids.
   * Those distinct lists later drive the lookup queries.
   */
  protected final void recorrerEvolExptePCT(TpoPK idExp, BigDecimal idExef, ArrayList<TrEvolucionExpediente> lstEvol,
								                ArrayList<String> lstUsuarios, ArrayList<BigDecimal> lstFases, ArrayList<BigDecimal> lstTransiciones,
								                ClausulaWhere where, ClausulaOrderBy orderBy, boolean simple) throws TrException {
    
    if (!hayConexion())
        throw new TrException("Se ha perdido la conexión");
    
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    String strWhere = "";
	String strOrderBy = "";

    try {
      Connection conn = this.obtenerConexion();
      
      ArrayList<Object> listaParametros = new ArrayList<Object>();
      strWhere = GeneradorWhere.generarWhere(where,listaParametros);
      strOrderBy = GeneradorOrderBy.generarOrderBy(orderBy);
      StringBuffer query = new StringBuffer(" SELECT ");
      query.append(" X_EXEF,");
	  query.append(" X_FASE,");
      query.append(" F_ENTRADA,");
      query.append(" F_SALIDA,");
      query.append(" F_LIMITE,");
      query.append(" USUA_C_USUARIO,");
      query.append(" USUA_C_USUA_BLQ,");
      query.append(" T_OBSERVACIONES,");
      query.append(" TRAN_X_TRAN,");
      query.append(" EXEF_X_EXEF,");
      query.append(" REF_FASE_PADRE,");
      query.append(" TIEV_X_TIEV,");
      query.append(" L_ABIERTA_EVENTO,");
      query.append(" L_INFORMADO,");
      query.append(" L_INFORMADO_FIN");
	  query.append(" FROM (");
      query.append(" SELECT EF.X_EXEF,");
      query.append(" EF.FASE_X_FASE as X_FASE,");
      query.append(" EF.F_ENTRADA,");
      query.append(" EF.F_SALIDA,");
      query.append(" EF.F_LIMITE,");
      query.append(" EF.USUA_C_USUARIO,");
      query.append(" EF.USUA_C_USUA_BLQ,");
      query.append(" EF.T_OBSERVACIONES,");
      query.append(" EF.TRAN_X_TRAN,");
      query.append(" EF.EXEF_X_EXEF,");
      //Solo se consultará la fase padre si se selecciona la opcion simple false.
      if(simple)
        query.append(" NULL as REF_FASE_PADRE,");
      else
        query.append(" EF2.FASE_X_FASE as REF_FASE_PADRE,");
      query.append(" EF.TIEV_X_TIEV,");
      query.append(" EF.L_ABIERTA_EVENTO,");
      query.append(" EF.L_INFORMADO,");
      query.append(" EF.L_INFORMADO_FIN");
      query.append(" FROM ");
      query.append(" TR_EXPEDIENTES_EN_FASE EF");
      // The self-join to the parent row is only needed to fetch REF_FASE_PADRE, so the simple mode
      // skips it.
      if(!simple) 
      	query.append(" LEFT OUTER JOIN TR_EXPEDIENTES_EN_FASE EF2 ON EF.EXEF_X_EXEF = EF2.X_EXEF");
      query.append(" WHERE (EF.EXPE_X_EXPE = ?)");
      // Parameters 2 to 4 all carry idExef, and 0 means "top level". With idExef 0 the first
      // branch picks rows with no parent phase. With idExef 57 the second branch picks rows whose
      // parent EXEF_X_EXEF is 57.
      query.append(" AND ((EF.EXEF_X_EXEF IS NULL AND ? = 0) OR");
      query.append(" (EF.EXEF_X_EXEF = ? AND ? != 0))");
      query.append(" ) FA ");
	  query.append(strWhere);
      query.append(strOrderBy);
	  
      pstmt = TrUtil.createPreparedStatement(conn,query,log.isDebugEnabled());
      // A null idExp binds SQL NULL, and EXPE_X_EXPE = NULL never matches, so no rows are
      // returned.
      pstmt.setBigDecimal(1,(idExp != null ? idExp.getPkVal():null));
      pstmt.setBigDecimal(2,idExef);
      pstmt.setBigDecimal(3,idExef);
      pstmt.setBigDecimal(4,idExef);
      // The caller's filter placeholders start at 5 because the query already holds four
      // placeholders.
      GeneradorWhere.establecerParametrosWhere(pstmt,5,listaParametros);

      if (log.isDebugEnabled()) {
        log.debug("################### SQL principal ###################");
        log.debug(((LoggableStatement)pstmt).getQueryString());
      }
      
      Calendar ahora1 = Calendar.getInstance();
      long t1 = ahora1.getTimeInMillis();
   	
      rs = pstmt.executeQuery();
    
      Calendar ahora2 = Calendar.getInstance();
      long t2 = ahora2.getTimeInMillis();
    
      // This timing line is logged at debug level without the isDebugEnabled guard used elsewhere.
      log.debug("Se ha tardado: "+(t2 - t1)+" ms");
    
      while (rs.next()) {
        
        // Obtenemos las fases de expediente
        TrEvolucionExpediente datosEvol = new TrEvolucionExpediente();
        BigDecimal exef = rs.getBigDecimal("X_EXEF");
        datosEvol.setREFEXPXFAS(new TpoPK(exef));
        datosEvol.setFECHAENTRADA(rs.getTimestamp("F_ENTRADA"));
        datosEvol.setFECHASALIDA(rs.getTimestamp("F_SALIDA"));
        datosEvol.setFECHALIMITE(rs.getTimestamp("F_LIMITE"));
        datosEvol.setOBSERVACIONES(rs.getString("T_OBSERVACIONES"));
        // Wrapped even when the column is NULL, so top-level rows get a TpoPK around null rather
        // than a null reference.
        datosEvol.setREFEXPXFASPADRE(new TpoPK(rs.getBigDecimal("EXEF_X_EXEF")));
        datosEvol.setREFFASEPADRE(new TpoPK(rs.getBigDecimal("REF_FASE_PADRE")));
        datosEvol.setREFDEFPROC(new TpoPK(rs.getBigDecimal("TIEV_X_TIEV")));
        datosEvol.setABIERTAEVENTO(rs.getString("L_ABIERTA_EVENTO"));
        datosEvol.setINFORMADABUS(rs.getString("L_INFORMADO"));
        datosEvol.setINFORMADAFINBUS(rs.getString("L_INFORMADO_FIN"));
        
        String refUsuario = rs.getString("USUA_C_USUARIO");
        String refUsuarioBlq = rs.getString("USUA_C_USUA_BLQ");
        datosEvol.setUSUARIO(refUsuario);
        datosEvol.setUSUARIOBLQ(refUsuarioBlq);
        // The contains checks keep each code once, so the user query gets exactly one placeholder
        // per distinct user.
        if (refUsuario != null && !lstUsuarios.contains(refUsuario))
        	lstUsuarios.add(refUsuario);
        if (refUsuarioBlq != null && !lstUsuarios.contains(refUsuarioBlq))
			lstUsuarios.add(refUsuarioBlq);
        
        BigDecimal refFase = rs.getBigDecimal("X_FASE");
        TrFase fase = new TrFase();
        fase.setREFFASE(new TpoPK(refFase));
        datosEvol.setFASE(fase);
        if (refFase != null && !lstFases.contains(refFase)) {
            lstFases.add(refFase);
        }
        
        BigDecimal refTransicion = rs.getBigDecimal("TRAN_X_TRAN");
        TrTransicion trans = new TrTransicion();
        trans.setREFTRANSICION(new TpoPK(refTransicion));
        datosEvol.setTRANSICION(trans);
        if (refTransicion != null && !lstTransiciones.contains(refTransicion))
            lstTransiciones.add(refTransicion);
        
        lstEvol.add(datosEvol);
        
        // Depth-first recursion: each row's children are appended right after it, so lstEvol ends
        // up in pre-order with siblings in orderBy order. The caller's where is applied at every
        // level, so a row it excludes also hides all its descendants.
        recorrerEvolExptePCT(idExp,exef == null ? BigDecimal.valueOf(0) : exef,lstEvol,lstUsuarios,lstFases,lstTransiciones,
        					 where,orderBy,simple);
      }
    }
    catch(TrException ex) {
      if (log.isErrorEnabled()) {
        log.error(ex);
      }
      throw ex;
    }
    catch(Exception ex){
      if (log.isErrorEnabled()) {
        log.error(ex);
      }
      throw new TrException(ex.getMessage());
    }
    finally {
		// Each recursion level closes its own statement and result set. Child levels run and
		// return their connection while the parent result set is still being read.
		cerrarRecursos(pstmt,rs);
        devolverConexion();
    }
  }


	/*
	 * Variant of TrAPIUIImpl whose PCT queries first restrict the caller's clauses to the default
	 * system, worked out once and kept in idStmaDefecto.
	 */

    /*
     * Null until determinarSistemaDefecto runs on the first PCT call. After that it is reused for
     * every later call on this instance.
     */

    /**
     * Lists the documents of an expediente, or of all expedientes when idExpediente or its value
     * is null. The caller's where is first narrowed to the default system. Signature dates and
     * user names come from two further queries and are merged into each document. Exclusions drop
     * column groups and their joins.
     */
    @Override
    public TrDocumentoExpediente[] obtenerDocumentosExpedientePCT(TpoPK idExpediente, boolean soloUsuario, ClausulaWhere where, ClausulaWhere whereUsuario, ClausulaWhere whereFirmas, ClausulaOrderBy orderBy, ClausulaOrderBy orderByUsuarios, ClausulaOrderBy orderByFirmas, ClausulaExclusion exclusiones) throws TrException {
        String methodName = "obtenerDocumentosExpedientePCT(TpoPK,boolean,ClausulaWhere,ClausulaWhere,ClausulaWhere,ClausulaOrderBy,ClausulaOrderBy,ClausulaOrderBy,ClausulaExclusion)";
        log.debug("Filtramos por el sistema establecido",methodName);
        // filtrarSistema uses idStmaDefecto, so the default system has to be known before the
        // where is filtered.
        if (null == idStmaDefecto){
            /* Determina el sistema por defecto si aún no se conoce */
            determinarSistemaDefecto();
        }
        // The filtered clause replaces where for the rest of the method, including the debug
        // output and the SQL.
        ClausulaWhere whereFiltrado = filtrarSistema(where, TrDocumentoExpediente.CAMPO_REFSISTEMA);
        where = whereFiltrado;
        if (log.isDebugEnabled()) {
            log.debug("Dentro del método " + methodName,methodName);
            StringBuffer sb = new StringBuffer("Parámetros :: ");
            sb.append(" idExpediente:").append(idExpediente);
            sb.append(" soloUsuario:").append(soloUsuario);
            sb.append(" where:").append(where);
            sb.append(" whereUsuario:").append(whereUsuario);
            sb.append(" whereFirmas:").append(whereFirmas);
            sb.append(" orderBy:").append(orderBy);
            sb.append(" orderByUsuarios:").append(orderByUsuarios);
            sb.append(" orderByFirmas:").append(orderByFirmas);
            sb.append(" exclusiones:").append(exclusiones);
            log.debug(sb.toString(),methodName);
        }
        if (!hayConexion())
            throw new TrException("Se ha perdido la conexión");

        //Validación de parámetros de entrada
        if (idExpediente != null && idExpediente.getPkVal() != null) {
            comprobarExpediente(idExpediente, null);
        }
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        PreparedStatement pstmtUsuarios = null;
        ResultSet rsUsuarios = null;
        ArrayList<TrDocumentoExpediente> lst = new ArrayList<TrDocumentoExpediente>();
        TrDocumentoExpediente datDocExp = null;
        TrSistema stma = null;
        String strWhere = "";
        String strOrderBy = "";
        TrDocumentoExpediente[] datosDocExp = null;
        ArrayList<TrDocumentoExpediente> resultadoFinal = new ArrayList<TrDocumentoExpediente>();

        try {
            long horaEntrada = System.currentTimeMillis();
            Connection conn = this.obtenerConexion();
            //Generación de sql con el where y orderBy recibidos
            ArrayList listaParametros = new ArrayList();
            strWhere = GeneradorWhere.generarWhere(where, listaParametros);
            strOrderBy = GeneradorOrderBy.generarOrderBy(orderBy);
            //Obtener los campos que se desean excluir de la consulta
            boolean exclFechaFirma = false;
            boolean exclExpFase = false;
            boolean exclNombreUsu = false;
            boolean exclSistema = false;
            boolean exclExpediente = false;

            if ((exclusiones != null) && (exclusiones.getExclusiones() != null)) {
                List lstExcl = exclusiones.getExclusiones();
                exclFechaFirma = lstExcl.contains(TrDocumentoExpediente.EXCL_FECHAFIRMA);
                exclExpFase = lstExcl.contains(TrDocumentoExpediente.EXCL_EXPFASE);
                exclNombreUsu = lstExcl.contains(TrDocumentoExpediente.EXCL_NOMBREUSU);
                exclSistema = lstExcl.contains(TrDocumentoExpediente.EXCL_SISTEMA);
                exclExpediente = lstExcl.contains(TrDocumentoExpediente.EXCL_EXPEDIENTE);
            }

            StringBuffer query = new StringBuffer("SELECT * ");
            query.append(" FROM ( ");
            // With soloUsuario the profile tables are joined, and one document can match several
            // of the user's profiles. DISTINCT keeps a single row per document. That join is only
            // added when phases are not excluded, so the same condition is repeated here and
            // below.
            if ((soloUsuario) && (!exclExpFase)) {
                query.append("SELECT DISTINCT");
            } else {
                query.append("SELECT");
            }
            query.append(" DE.EXPE_X_EXPE, DE.X_DOEX,");
            query.append(" TD.T_ETIQUETA,");
            query.append(" TD.C_NOMBRE,");
            query.append(" TD.D_DESCRIPCION,");
            query.append(" DE.F_ALTA,");
            query.append(" DE.L_PRESENTADO,");
            query.append(" DE.L_CORRECTO,");
            query.append(" DE.F_LIMITE,");
            query.append(" DE.V_ESTADO,");
            query.append(" DE.T_NOMB_FICHERO,");
            query.append(" DE.T_FORMATO,");
            query.append(" DE.T_OBSERVACIONES,");
            query.append(" TD.V_ENT_SAL,");
            query.append(" TD.V_INC_GEN,");
            query.append(" DE.EXEF_X_EXEF,");
            query.append(" DE.USUA_C_USUARIO,");

            // When signature dates are not excluded, no F_FIRMA columns are selected here; the
            // dates are filled in later from TR_FIRMAS_DOCEXP.
            if (exclFechaFirma) {
                query.append(" NULL as F_FIRMA,");
                query.append(" NULL as F_FIRMA_DIGI,");
            }
            query.append(" DE.F_FINALIZACION,");
            query.append(" DE.F_CADUCIDAD,");
            query.append(" DE.F_ARCHIVO,");

            if (!exclExpFase) {
                query.append(" EF.FASE_X_FASE,");
                query.append(" F.C_NOMBRE as FASE,");
                query.append(" EF.TIEV_X_TIEV,");
            } else {
                query.append(" NULL as FASE_X_FASE,");
                query.append(" NULL as FASE,");
                query.append(" NULL as TIEV_X_TIEV,");
            }

            // NOMBRE_USU exists in the inner select only when names are excluded; otherwise names
            // come from GN_USUARIOS after the main query.
            if (exclNombreUsu) {
                query.append(" NULL as NOMBRE_USU,");	
            }
            query.append(" TD.L_MULTIPLE,");
            query.append(" TD.T_AUXILIAR,");
            query.append(" DE.V_MODOGEN,");
            query.append(" TD.L_VERSIONABLE,");
            query.append(" TD.L_REGISTRABLE,");
            query.append(" TD.L_NOTIFICABLE,");
            query.append(" DE.L_REUTILIZABLE,");
            query.append(" DE.L_FIRMA_DIGI,");
            query.append(" TD.V_TIPO_FIRMA,");
            query.append(" DE.C_HASH,");
            query.append(" DE.T_VERSION,");
            query.append(" DE.DOEX_X_DOEX,");
            query.append(" TD.X_TIDO,");
            query.append(" DE.N_REG_SALIDA,");
            query.append(" DE.F_SALIDA,");
            query.append(" DE.N_REG_ENTRADA,");
            query.append(" DE.F_ENTRADA,");
            query.append(" DE.T_REMITENTE,");
            query.append(" DE.T_OFICINA_SAL,");
            query.append(" DE.T_ASUNTO,");
            query.append(" DE.T_DESTINATARIO,");
            query.append(" DE.T_OFICINA_ENT,"); 
            query.append(" DE.L_INFORMADO ");

            // Read on every row as the system reference of the document type, whatever the
            // exclusions.
            query.append(" ,TD.STMA_X_STMA");

            //Para obtener documentos
            query.append(" ,DE.REF_WARDA");
            query.append(" ,DE.REF_WARDA_ANX");
            query.append(" ,DE.COMP_X_COMP as COMPDOC");

            if (!exclSistema) {
                query.append(" ,S.C_SISTEMA,");
                query.append(" S.D_SISTEMA,");
                query.append(" S.V_CONEX_BUS,");
                query.append(" S.COMP_X_COMP_INF,");
                query.append(" S.COMP_X_COMP_AVI,");
                query.append(" S.COMP_X_COMP_GUAR,");
                query.append(" S.COMP_X_COMP_ARCH,");
                query.append(" S.COMP_X_COMP_REG,");
                query.append(" S.COMP_X_COMP_FIRMA,");
                query.append(" S.COMP_X_COMP_NOTI");
            } else {
                // Excluded groups still yield their column names as NULL aliases. The row loop
                // below reads C_SISTEMA, FASE_X_FASE, T_NUM_EXP and the rest on every row, and a
                // missing column name would make those reads fail.
                query.append(" ,NULL as C_SISTEMA,");
                query.append(" NULL as D_SISTEMA,");
                query.append(" NULL as V_CONEX_BUS,");
                query.append(" NULL as COMP_X_COMP_INF,");
                query.append(" NULL as COMP_X_COMP_AVI,");
                query.append(" NULL as COMP_X_COMP_GUAR,");
                query.append(" NULL as COMP_X_COMP_ARCH,");
                query.append(" NULL as COMP_X_COMP_REG,");
                query.append(" NULL as COMP_X_COMP_FIRMA,");
                query.append(" NULL as COMP_X_COMP_NOTI");
            }

            if (!exclExpediente) {	
                query.append(" ,E.T_NUM_EXP,");
                query.append(" E.T_TITULO_EXP,");    	  //-- Título Expediente
                query.append(" E.T_OBSERVACIONES as OBSERVEXP,");   //-- Observaciones de Expediente
                query.append(" E.UORG_X_UORG,");      //-- Unidad de origen
                query.append(" E.UORG_X_UORG_ENVIA,"); //-- Unidad actual
                query.append(" E.USUA_C_USUARIO as USUPROPEXP");  //-- Usuario que tiene en propiedad de tarea al expediente
            } else {
                query.append(" ,NULL as T_NUM_EXP,");
                query.append(" NULL as T_TITULO_EXP,");    	  //-- Título Expediente
                query.append(" NULL as OBSERVEXP,");   //-- Observaciones de Expediente
                query.append(" NULL as UORG_X_UORG,");      //-- Unidad de origen
                query.append(" NULL as UORG_X_UORG_ENVIA,"); //-- Unidad actual
                query.append(" NULL as USUPROPEXP");  //-- Usuario que tiene en propiedad de tarea al expediente
            }

            query.append(" FROM TR_DOCUMENTOS_EXPEDIENTES DE ");

            //Se incluyen las tablas necesarias en la from
            if (!exclExpFase) {
                query.append(" ,TR_EXPEDIENTES_EN_FASE EF,");
                query.append(" TR_FASES F");
            }

            if (!exclSistema) {
                query.append(" ,GN_SISTEMAS S");
            }

            if (!exclExpediente) {
                query.append(" ,TR_EXPEDIENTES E");	
            }

            query.append(" ,TR_TIPOS_DOCUMENTOS TD");

            if ((soloUsuario) && (!exclExpFase)) {
                query.append(",TR_DOCPEREVOL_X_PERFILES DXP,TR_USUARIOS_X_PERFILES_USUARIO UPU");
            }

            //Se incluyen las relaciones necesarias en la where

            query.append(" WHERE ");
            if (idExpediente != null
                    && idExpediente.getPkVal() != null) {
                query.append(" DE.EXPE_X_EXPE = ? AND ");
            }

            query.append(" DE.TIDO_X_TIDO = TD.X_TIDO");

            if (!exclExpFase) {
                query.append(" AND DE.EXEF_X_EXEF = EF.X_EXEF");
                query.append(" AND EF.FASE_X_FASE = F.X_FASE");
                // Ties the phase to the same system as the document type, so documents whose phase
                // belongs to another system are left out.
                query.append(" AND F.STMA_X_STMA = TD.STMA_X_STMA");
            }

            if (!exclExpediente) {	
                query.append(" AND DE.EXPE_X_EXPE = E.X_EXPE");
            }

            if ((soloUsuario) && (!exclExpFase)) {
                // These conditions link the document to the user's profiles through its
                // definition, phase and document type. The only user bound is strUsuario, the user
                // of this API instance.
                query.append(" AND DXP.DXTE_X_TIEV = EF.TIEV_X_TIEV ");
                query.append(" AND DXP.DXTE_X_FASE = EF.FASE_X_FASE ");
                query.append(" AND DXP.DXTE_X_TIDO = TD.X_TIDO ");
                query.append(" AND DXP.PEUS_X_PEUS = UPU.PEUS_X_PEUS ");
                query.append(" AND UPU.USUA_C_USUARIO = ? ");
            }

            if (!exclSistema) {
                query.append(" AND TD.STMA_X_STMA = S.X_STMA");
            }

            // The inner select is wrapped as "SELECT * FROM (...) DE", so the caller's where and
            // orderBy act on the inner column aliases (FASE, OBSERVEXP, USUPROPEXP, COMPDOC...),
            // not on table columns. Renaming an alias changes what callers can filter on.
            query.append(" ) DE ");

            query.append(strWhere);
            query.append(strOrderBy);

            // The same debug flag is passed here and tested before the LoggableStatement cast
            // below. The cast is only reached when the statement was created with debug on.
            pstmt = TrUtil.createPreparedStatement(conn, query, log.isDebugEnabled());
            int indice = 1;
            // Binding order must follow the placeholder order in the text: expediente id, then
            // user code, then the caller's where parameters. The where comes last because strWhere
            // is appended after the inner query. For example, with an id and soloUsuario set, the
            // where parameters start at index 3.
            if (idExpediente != null && idExpediente.getPkVal() != null)
                pstmt.setBigDecimal(indice++, idExpediente.getPkVal());
            if ((soloUsuario) && (!exclExpFase)) {
                pstmt.setString(indice++, strUsuario);
            }
            GeneradorWhere.establecerParametrosWhere(pstmt, indice, listaParametros);

            if (log.isDebugEnabled()) {
                log.debug("################### SQL principal ###################",methodName);
                log.debug(((LoggableStatement) pstmt).getQueryString(),methodName);
            }

            // Times spent before and during executeQuery are logged separately; horaEntrada is
            // reset after each one.
            log.debug(System.currentTimeMillis() - horaEntrada + " milisegundos antes de executeQuery");
            horaEntrada = System.currentTimeMillis();
            rs = pstmt.executeQuery();
            log.debug(System.currentTimeMillis() - horaEntrada + " milisegundos despues de executeQuery");
            horaEntrada = System.currentTimeMillis();

            ArrayList<TpoPK> listaIds = new ArrayList<TpoPK>();
            ArrayList<String> listaUsuarios = new ArrayList<String>();
            ArrayList<TpoPK> listaExpedientes = new ArrayList<TpoPK>();

            TrTipoDocumento tipDoc2 = null;
            while (rs.next()) {
                datDocExp = new TrDocumentoExpediente();
                datDocExp.setREFEXPEDIENTE(new TpoPK(rs.getBigDecimal("EXPE_X_EXPE")));


                tipDoc2 = new TrTipoDocumento();
                tipDoc2.setREFTIPODOC(new TpoPK(rs.getBigDecimal("X_TIDO")));
                tipDoc2.setETIQUETA(rs.getString("T_ETIQUETA"));
                tipDoc2.setNOMBRE(rs.getString("C_NOMBRE"));
                tipDoc2.setDESCRIPCION(rs.getString("D_DESCRIPCION"));
                tipDoc2.setENTRADASALIDA(rs.getString("V_ENT_SAL"));
                tipDoc2.setINCGEN(rs.getString("V_INC_GEN"));



                stma = new TrSistema();
                stma.setREFSTMA(new TpoPK(rs.getBigDecimal("STMA_X_STMA")));

                stma.setCODSTMA(rs.getString("C_SISTEMA"));
                stma.setDESCRIPCION(rs.getString("D_SISTEMA"));
                stma.setCONEXIONBUS(rs.getString("V_CONEX_BUS"));

                // Component references are wrapped only when present, so a missing component
                // leaves the reference unset instead of holding a null TpoPK.
                BigDecimal inf = rs.getBigDecimal("COMP_X_COMP_INF");
                if (inf != null) {
                    stma.setREFCOMPINF(new TpoPK(inf));
                }
                BigDecimal avi = rs.getBigDecimal("COMP_X_COMP_AVI");
                if (avi != null) {
                    stma.setREFCOMPAVI(new TpoPK(avi));
                }
                BigDecimal guar = rs.getBigDecimal("COMP_X_COMP_GUAR");
                if (guar != null) {
                    stma.setREFCOMPGUAR(new TpoPK(guar));
                }
                BigDecimal arch = rs.getBigDecimal("COMP_X_COMP_ARCH");
                if (arch != null) {
                    stma.setREFCOMPARCH(new TpoPK(arch));
                }
                BigDecimal reg = rs.getBigDecimal("COMP_X_COMP_REG");
                if (reg != null) {
                    stma.setREFCOMPREG(new TpoPK(reg));
                }
                BigDecimal firma = rs.getBigDecimal("COMP_X_COMP_FIRMA");
                if (firma != null) {
                    stma.setREFCOMPFIRMA(new TpoPK(firma));
                }
                BigDecimal noti = rs.getBigDecimal("COMP_X_COMP_NOTI");
                if (noti != null) {
                    stma.setREFCOMPNOTI(new TpoPK(noti));
                }
                tipDoc2.setSTMA(stma);


                tipDoc2.setMULTIPLE(rs.getString("L_MULTIPLE"));
                tipDoc2.setTEXTOAUXILIAR(rs.getString("T_AUXILIAR"));
                tipDoc2.setVERSIONABLE(rs.getString("L_VERSIONABLE"));
                tipDoc2.setREGISTRABLE(rs.getString("L_REGISTRABLE"));
                tipDoc2.setNOTIFICABLE(rs.getString("L_NOTIFICABLE"));
                tipDoc2.setTIPOFIRMA(rs.getString("V_TIPO_FIRMA"));

                datDocExp.setREFDOCEXP(new TpoPK(rs.getBigDecimal("X_DOEX")));
                datDocExp.setFECHA(rs.getTimestamp("F_ALTA"));
                datDocExp.setPRESENTADO(rs.getString("L_PRESENTADO"));
                datDocExp.setCORRECTO(rs.getString("L_CORRECTO"));
                datDocExp.setFECHALIMITE(rs.getTimestamp("F_LIMITE"));
                datDocExp.setESTADO(rs.getString("V_ESTADO"));
                datDocExp.setOBSERVACIONES(rs.getString("T_OBSERVACIONES"));
                datDocExp.setREFEXPXFAS(new TpoPK(rs.getBigDecimal("EXEF_X_EXEF")));
                datDocExp.setUSUARIO(rs.getString("USUA_C_USUARIO"));
                datDocExp.setFECHAFIN(rs.getTimestamp("F_FINALIZACION"));
                datDocExp.setFECHAARCHIVO(rs.getTimestamp("F_ARCHIVO"));
                datDocExp.setFECHACADUCIDAD(rs.getTimestamp("F_CADUCIDAD"));

                // Unlike the component references, these are always wrapped, even when phase
                // columns were excluded and come back NULL.
                datDocExp.setREFFASE(new TpoPK(rs.getBigDecimal("FASE_X_FASE")));
                datDocExp.setNOMBREFASE(rs.getString("FASE"));
                datDocExp.setREFDEFPROC(new TpoPK(rs.getBigDecimal("TIEV_X_TIEV")));
                datDocExp.setMODOGEN(rs.getString("V_MODOGEN"));
                datDocExp.setREUTILIZABLE(rs.getString("L_REUTILIZABLE"));
                datDocExp.setFIRMADIG(rs.getString("L_FIRMA_DIGI"));
                datDocExp.setCODHASH(rs.getString("C_HASH"));
                datDocExp.setINFORMADO(rs.getString("L_INFORMADO"));
                datDocExp.setVERSION(rs.getString("T_VERSION"));
                datDocExp.setNOMBREFICHERO(rs.getString("T_NOMB_FICHERO"));
                datDocExp.setFORMATO(rs.getString("T_FORMATO"));
                BigDecimal versDoc = rs.getBigDecimal("DOEX_X_DOEX");
                if (versDoc != null)
                    datDocExp.setREFDOCEXPVERS(new TpoPK(versDoc));
                   
                datDocExp.setTIPODOC(tipDoc2);
                //    Objeto conteniendo los datos de documentos de expediente y datos de docurepositorio
                datDocExp.setREFWARDA(rs.getString("REF_WARDA"));
                datDocExp.setREFWARDAANX(rs.getString("REF_WARDA_ANX"));

                BigDecimal idComp = rs.getBigDecimal("COMPDOC");
                if (idComp != null)
                    datDocExp.setREFCOMPONENTE(new TpoPK(idComp));
                   

                datDocExp.setNUMEXP(rs.getString("T_NUM_EXP"));
                datDocExp.setTITULOEXP(rs.getString("T_TITULO_EXP"));
                datDocExp.setOBSERVACIONESEXP(rs.getString("OBSERVEXP"));
                datDocExp.setPROPIETARIOEXP(rs.getString("USUPROPEXP"));

                BigDecimal orgExp = rs.getBigDecimal("UORG_X_UORG");
                if (orgExp != null) {
                    datDocExp.setREFORGEXP(new TpoPK(orgExp));
                }
                BigDecimal orgEnvExp = rs.getBigDecimal("UORG_X_UORG_ENVIA");
                if (orgEnvExp != null) {
                    datDocExp.setREFORGENVEXP(new TpoPK(orgEnvExp));
                }

                TrRegistroDocumento datosRegistro = new TrRegistroDocumento();
                datosRegistro.setFECHAENTRADA(rs.getTimestamp("F_ENTRADA"));
                datosRegistro.setFECHASALIDA(rs.getTimestamp("F_SALIDA"));
                datosRegistro.setNUMREGENTRADA(rs.getString("N_REG_ENTRADA"));
                datosRegistro.setNUMREGSALIDA(rs.getString("N_REG_SALIDA"));
                datosRegistro.setREMITENTE(rs.getString("T_REMITENTE"));
                datosRegistro.setOFICINASALIDA(rs.getString("T_OFICINA_SAL"));
                datosRegistro.setASUNTO(rs.getString("T_ASUNTO"));
                datosRegistro.setDESTINATARIO(rs.getString("T_DESTINATARIO"));
                datosRegistro.setOFICINAENTRADA(rs.getString("T_OFICINA_ENT"));
                datDocExp.setREGISTRODOC(datosRegistro);
                				
                lst.add(datDocExp);
                
                // Each document id, user code and expediente is kept once, whatever the number of
                // rows. A null user code is kept too, and is then bound as one of the user
                // parameters.
                TpoPK ref = new TpoPK(rs.getBigDecimal("X_DOEX"));
                if (!listaIds.contains(ref))
                    listaIds.add(ref);
                String codUsuario = rs.getString("USUA_C_USUARIO");
                if (!listaUsuarios.contains(codUsuario))
                    listaUsuarios.add(codUsuario);
                  
                TpoPK refExpediente = new TpoPK(rs.getBigDecimal("EXPE_X_EXPE"));
                if (!listaExpedientes.contains(refExpediente))
                    listaExpedientes.add(refExpediente);
                
            }

            // listaExpedientes gets one entry per row read, so it is empty only when the main
            // query returned nothing. In that case no signature or user query runs and
            // resultadoFinal stays empty.
            if (listaExpedientes.size() != 0) {
                //Se obtienen las fecha de firma para cada documento
                HashMap<TpoPK, Timestamp> mapaFechaFirma = new HashMap<TpoPK, Timestamp>();
                HashMap<TpoPK, Timestamp> mapaFechaFirmaDigital = new HashMap<TpoPK, Timestamp>();

                if (!exclFechaFirma) {
                ArrayList listaParametrosFirmas = new ArrayList() ;
                String strWhereFirmas = GeneradorWhere.generarWhere(whereFirmas, listaParametrosFirmas);
                String strOrderByFirmas = GeneradorOrderBy.generarOrderBy(orderByFirmas);
                StringBuffer queryFechasFirmasAUX = null;
                // The signature query is limited to the documents just read only when an
                // expediente was given. For example, ids 10 and 12 give " DOEX_X_DOEX=10 OR
                // DOEX_X_DOEX=12". With no expediente, every document in TR_FIRMAS_DOCEXP is
                // grouped and only whereFirmas narrows it.
                if (idExpediente != null && idExpediente.getPkVal() != null) {
                    queryFechasFirmasAUX = new StringBuffer("");
                    Iterator<TpoPK> itIds = listaIds.iterator();
                    while (itIds.hasNext()) {
                        queryFechasFirmasAUX.append(" DOEX_X_DOEX=" + itIds.next().getPkVal());
                        if (itIds.hasNext())
                            queryFechasFirmasAUX.append(" OR " );
                    }
                }
                StringBuffer queryFechasFirmas = new StringBuffer();
                // MAX keeps the latest plain and digital signature date per document, one row per
                // DOEX_X_DOEX. The id is aliased F_X_DOEX so the outer whereFirmas and
                // orderByFirmas can refer to it.
                queryFechasFirmas.append(" SELECT * FROM ( SELECT MAX(F_FIRMA) as F_FIRMA, MAX(F_FIRMA_DIGI) as F_FIRMA_DIGI, DOEX_X_DOEX as F_X_DOEX");
                queryFechasFirmas.append(" FROM TR_FIRMAS_DOCEXP ");
                if (queryFechasFirmasAUX != null)
                    queryFechasFirmas.append(" WHERE " + queryFechasFirmasAUX);
                queryFechasFirmas.append(" GROUP BY DOEX_X_DOEX ) DE");
                queryFechasFirmas.append(strWhereFirmas);
                queryFechasFirmas.append(strOrderByFirmas);
                PreparedStatement pstmtFechasFirmas =
                    TrUtil.createPreparedStatement(conn, queryFechasFirmas, log.isDebugEnabled());

                // Only the whereFirmas parameters are bound, starting at 1. Document ids are
                // written into the text, not as placeholders.
                GeneradorWhere.establecerParametrosWhere(pstmtFechasFirmas, 1, listaParametrosFirmas);                                
                    
                if (log.isDebugEnabled()) {
                    log.debug("################### SQL para FIRMAS ###################",methodName);
                    log.debug(((LoggableStatement) pstmtFechasFirmas).getQueryString(),methodName);
                }
                ResultSet rsFechasFirmas = pstmtFechasFirmas.executeQuery();
                
                while (rsFechasFirmas.next()) {
                    TpoPK refDocExp = new TpoPK(rsFechasFirmas.getBigDecimal("F_X_DOEX"));
                    mapaFechaFirma.put(refDocExp, rsFechasFirmas.getTimestamp("F_FIRMA"));
                    mapaFechaFirmaDigital.put(refDocExp, rsFechasFirmas.getTimestamp("F_FIRMA_DIGI"));
                }
                // This statement is closed here; the finally block only closes the main and user
                // statements.
                cerrarRecursos(pstmtFechasFirmas, rsFechasFirmas);
            }
        
                //Se obtienen los nombres de los usuarios implicados
                HashMap<String, String> mapaUsuarios = new HashMap<String, String>();

                if (!exclNombreUsu) {
                    ArrayList listaParametrosUsuarios = new ArrayList() ;
                    String strWhereUsuarios = GeneradorWhere.generarWhere(whereUsuario, listaParametrosUsuarios);
                    String strOrderByUsuarios = GeneradorOrderBy.generarOrderBy(orderByUsuarios);

                    // One "C_USUARIO=?" is added per distinct user code, joined with OR. For
                    // example, three users give three placeholders bound at 1 to 3, and the
                    // whereUsuario parameters start at 4. This block only runs when rows were
                    // read, so the list has at least one entry and the WHERE is never empty.
                    StringBuffer queryUsuariosAUX = new StringBuffer();
                    Iterator<String> itUsuarios = listaUsuarios.iterator();
                    while (itUsuarios.hasNext()) {
                        itUsuarios.next();
                        queryUsuariosAUX.append(" C_USUARIO=?" );
                        if (itUsuarios.hasNext())
                            queryUsuariosAUX.append(" OR " );
                    }
                    StringBuffer queryUsuarios = new StringBuffer();
                    queryUsuarios.append(" SELECT * FROM (SELECT USU.C_USUARIO as USUA_C_USUARIO, USU.T_NOMBRE || ' ' || USU.T_APELLIDO1 || ' ' || USU.T_APELLIDO2 as NOMBRE_USU");
                    queryUsuarios.append(" FROM GN_USUARIOS USU");
                    queryUsuarios.append(" WHERE " + queryUsuariosAUX + ") DE ");
                    queryUsuarios.append(strWhereUsuarios);
                    queryUsuarios.append(strOrderByUsuarios);
                    pstmtUsuarios =
                        TrUtil.createPreparedStatement(conn, queryUsuarios, log.isDebugEnabled());

                    // Los códigos de usuario van como parámetros antes de los del where recibido
                    int indiceUsuarios = 1;
                    for (String usuario : listaUsuarios) {
                        pstmtUsuarios.setString(indiceUsuarios++, usuario);
                    }
                    GeneradorWhere.establecerParametrosWhere(pstmtUsuarios, indiceUsuarios,
                                                                      listaParametrosUsuarios);
                
                    if (log.isDebugEnabled()) {
                        log.debug("################### SQL para USUARIOS ###################",methodName);
                        log.debug(((LoggableStatement) pstmtUsuarios).getQueryString(),methodName);
                    }

                    rsUsuarios = pstmtUsuarios.executeQuery();
                
                    while (rsUsuarios.next()) {
                        String codUsuario = rsUsuarios.getString("USUA_C_USUARIO");
                        String nombreUsuario = rsUsuarios.getString("NOMBRE_USU");
                        mapaUsuarios.put(codUsuario, nombreUsuario);
                    }
                }


                for (TrDocumentoExpediente de: lst) {
                    TpoPK refDE = de.getREFDOCEXP();
                    String codUsuario = de.getUSUARIO();
                
                    // Dates and name are copied only when the document's user has a name in
                    // mapaUsuarios or the document has no user. Otherwise the document is still
                    // returned, just without them. When names are excluded, mapaUsuarios stays
                    // empty, so only documents with no user receive signature dates.
                    if( (mapaUsuarios.containsKey(codUsuario)) ||
                            (codUsuario == null)                  ) {
                        if (!exclFechaFirma) {
                            de.setFECHAFIRMA(mapaFechaFirma.get(refDE));
                            de.setFECHAFIRMADIGITAL(mapaFechaFirmaDigital.get(refDE));
                        }
                        if (!exclNombreUsu) {
                            de.setNOMBREUSU(mapaUsuarios.get(codUsuario));
                        }
        
                    }
                    resultadoFinal.add(de);
                }
          
            }
        } catch (TrException ex) {
            if (log.isErrorEnabled())
                log.error(ex);
            throw ex;
        } catch (Exception ex) {
            if (log.isErrorEnabled())
                log.error(ex);
            throw new TrException(ex.getMessage());
        } finally {
            // Runs on success and on failure: both statements are closed and the connection
            // obtained at the start is given back.
            cerrarRecursos(pstmt, rs);
            cerrarRecursos(pstmtUsuarios, rsUsuarios);
            devolverConexion();
        }

        // No rows gives null rather than an empty array, so callers must check for null.
        if (lst.size() == 0) {
            datosDocExp = null;
        } else {
            datosDocExp = new TrDocumentoExpediente[resultadoFinal.size()];
            datosDocExp = resultadoFinal.toArray(datosDocExp);

        }
        return datosDocExp;
    }

    /**
     * @see TrPCTAPIUI#obtenerTareasExpedientePCT(TpoPK,boolean,ClausulaWhere,ClausulaWhere,ClausulaWhere,ClausulaWhere,ClausulaWhere,ClausulaWhere,ClausulaWhere,ClausulaOrderBy,ClausulaOrderBy,ClausulaOrderBy,ClausulaOrderBy,ClausulaOrderBy,ClausulaOrderBy,ClausulaOrderBy)
     */
    @Override
    public TrTareaExpediente[] obtenerTareasExpedientePCT(TpoPK idExp, boolean soloUsuario, ClausulaWhere where, ClausulaWhere whereTareas, ClausulaWhere whereExpedientes, ClausulaWhere whereFases, ClausulaWhere whereSistemas, ClausulaWhere whereUsuarios, ClausulaWhere whereDefProc, ClausulaOrderBy orderBy, ClausulaOrderBy orderByTareas, ClausulaOrderBy orderByExpedientes, ClausulaOrderBy orderByFases, ClausulaOrderBy orderBySistemas, ClausulaOrderBy orderByUsuarios, ClausulaOrderBy orderByDefProc) throws TrException {
        log.debug("Filtramos por el sistema establecido","obtenerTareasExpedientePCT");
        if (null == idStmaDefecto){
          /* Determina el sistema por defecto si aún no se conoce */
          determinarSistemaDefecto();
        }
        // Tasks and systems are both filtered on CAMPO_REFSTMA, so each clause is narrowed to the
        // default system.
        ClausulaWhere whereFiltradoTareas = filtrarSistema(whereTareas, TrTareaExpediente.CAMPO_REFSTMA);
        ClausulaWhere whereFiltradoSistema = filtrarSistema(whereSistemas, TrTareaExpediente.CAMPO_REFSTMA);
        whereTareas = whereFiltradoTareas;
        whereSistemas = whereFiltradoSistema;
        
        TrTareaExpediente[] resultado = null;
        if (!hayConexion())
            throw new TrException("Se ha perdido la conexión");
        // Without the TR_R_USUARIO role nothing is queried and null is returned. The same happens
        // when the chosen variant finds nothing.
        if (comprobarRoles("TR_R_USUARIO")) {
            if (idExp != null && idExp.getPkVal() != null) {
                comprobarExpediente(idExp, null);
            }
            // soloUsuario only selects which variant runs; both receive the same filtered clauses
            // and order clauses.
            if (soloUsuario) {
                resultado = obtenerTareasExpedientePCT_soloUsuarioTrue(idExp, where, whereTareas, whereExpedientes, whereFases, whereSistemas, whereUsuarios, whereDefProc, orderBy, orderByTareas, orderByExpedientes, orderByFases, orderBySistemas, orderByUsuarios, orderByDefProc);
            } else {
                resultado = obtenerTareasExpedientePCT_soloUsuarioFalse(idExp, where, whereTareas, whereExpedientes, whereFases, whereSistemas, whereUsuarios, whereDefProc, orderBy, orderByTareas, orderByExpedientes, orderByFases, orderBySistemas, orderByUsuarios, orderByDefProc);
            }
        }
        return resultado;
    }


	/*
	 * Adds to TrAPIUIImpl a query of an expediente's tasks and documents, each completed with data
	 * read by separate lookup queries.
	 */

	/**
	* Obtiene las tareas y los documentos de un expediente como array de <code>TrTareaExpediente</code>,
	* completados con los datos de tipos de documento, usuarios, expedientes, fases y definiciones de proceso.
	* Solo se devuelven los elementos cuyo usuario, expediente, expediente en fase y fase se han encontrado.
	*
	* @param idExp : Id del expediente (si es nulo no se filtra por expediente): TpoPK
	* @param where : Cláusula de filtrado de resultados : ClausulaWhere
	* @param whereTareas : Cláusula de filtrado de tareas : ClausulaWhere
	* @param whereExpedientes : Cláusula de filtrado de expedientes : ClausulaWhere
	* @param whereFases : Cláusula de filtrado de fases : ClausulaWhere
	* @param whereSistemas : Cláusula de filtrado de sistemas : ClausulaWhere
	* @param whereUsuarios : Cláusula de filtrado de usuarios : ClausulaWhere
	* @param whereDefProc : Cláusula de filtrado de definiciones de proceso : ClausulaWhere
	* @param orderBy: Cláusula de ordenación : ClausulaOrderBy
	* @param orderByTareas : Cláusula de ordenación tareas: ClausulaOrderBy
	* @param orderByExpedientes : Cláusula de ordenación expedientes: ClausulaOrderBy
	* @param orderByFases : Cláusula de ordenación fases: ClausulaOrderBy
	* @param orderBySistemas : Cláusula de ordenación sistemas : ClausulaOrderBy
	* @param orderByUsuarios : Cláusula de ordenación usuarios : ClausulaOrderBy
	* @param orderByDefProc : Cláusula de ordenación definiciones de proceso: ClausulaOrderBy
	* @return TrTareaExpediente[] : Un array de objetos.
	* @throws TrException
	*/
	private TrTareaExpediente[] obtenerTareasExpedientePCT_soloUsuarioFalse(TpoPK idExp, ClausulaWhere where, ClausulaWhere whereTareas, ClausulaWhere whereExpedientes, ClausulaWhere whereFases, ClausulaWhere whereSistemas, ClausulaWhere whereUsuarios, ClausulaWhere whereDefProc, ClausulaOrderBy orderBy, ClausulaOrderBy orderByTareas, ClausulaOrderBy orderByExpedientes, ClausulaOrderBy orderByFases, ClausulaOrderBy orderBySistemas,ClausulaOrderBy orderByUsuarios, ClausulaOrderBy orderByDefProc) throws TrException {
	    //Formamos el nombre del metodo
	    String methodName = new StringBuffer("obtenerTareaExpediente").append("_soloUsuarioFalse").append("(TpoPK, ClausulaWhere, ...,").append(" ClausulaOrderBy, ...").append(")").toString();

	    //Mostramos los parametros de entrada
	    if (log.isDebugEnabled()) {
		// methodName is used only as a label in the log calls.
		log.debug("Dentro del m\u00e9todo " + methodName, methodName);
		StringBuffer sb = new StringBuffer("Par\u00e1metros :: ");
		sb.append("idExp : ").append(idExp);
		log.debug(sb.toString(), methodName);
	    } // if

	    // Variables que vamos a utilizar para ejecutar SQL
	    ArrayList<TrTareaExpediente> resultado = new ArrayList<TrTareaExpediente>();
	    PreparedStatement pstmtDocumentos = null;
	    PreparedStatement pstmtTareas = null;
	    PreparedStatement pstmtUsuarios = null;
	    PreparedStatement pstmtTiposDocumento = null;
	    PreparedStatement pstmtExpedientes = null;
	    PreparedStatement pstmtExpedientesEnFase = null;
	    PreparedStatement pstmtFases = null;

	    ResultSet rsDocumentos = null;
	    ResultSet rsTareas = null;
	    ResultSet rsUsuarios = null;
	    ResultSet rsTiposDocumento = null;
	    ResultSet rsExpedientes = null;
	    ResultSet rsExpedientesEnFase = null;
	    ResultSet rsFases = null;

	    ArrayList<TrTareaExpediente> listaTareas = new ArrayList<TrTareaExpediente>();
	    String strWherePpalDocumentos = "";
	    String strOrderByPpalDocumentos = "";
	    
	    String strWherePpalTareas = "";
	    String strOrderByPpalTareas = "";

	    ArrayList<Object> listaParametrosPpalDocumentos = new ArrayList<Object>();
	    ArrayList<Object> listaParametrosPpalTareas = new ArrayList<Object>();
	    
	    String strWhereTareas = "";
	    String strOrderByTareas = "";
	    String strWhereExpedientes = "";
	    String strOrderByExpedientes = "";
	    String strWhereFases = "";
	    String strOrderByFases = "";
	    String strWhereUsuarios = "";
	    String strOrderByUsuarios = "";
	    String strWhereDefProc = "";
	    String strOrderByDefProc = "";

	    ArrayList<Object> listaParametrosTareas = new ArrayList<Object>();
	    ArrayList<Object> listaParametrosExpedientes = new ArrayList<Object>();
	    ArrayList<Object> listaParametrosFases = new ArrayList<Object>();
	    ArrayList<Object> listaParametrosUsuarios = new ArrayList<Object>();
	    ArrayList<Object> listaParametrosDefProc = new ArrayList<Object>();

	    TrTareaExpediente[] arrayResultadoFinal = null;
	    
	    ArrayList<String> listaUsuario = new ArrayList<String>();
	    ArrayList<BigDecimal> listaTipoDocumento = new ArrayList<BigDecimal>();
	    ArrayList<BigDecimal> listaExpediente = new ArrayList<BigDecimal>();
	    ArrayList<BigDecimal> listaExpedienteEnFase = new ArrayList<BigDecimal>();
	    
	    // A null idExp is swapped for a new TpoPK so that idExp.getPkVal() can be bound below
	    // without a null check. The SQL drops the expediente filter whenever the bound value is
	    // null.
	    if (idExp == null) 
	    {
	    	idExp = new TpoPK();
	    }

	    // Hemos pedido una conexión en el caso de que se supere el máximo
	    // nos saltara una exception
	    try
	    {
			// Every query runs on this one connection. Each lookup query runs only if the step
			// before it found rows; otherwise the method goes straight to returning an empty
			// array.
			Connection conn = obtenerConexion();

//////////////////////////////////MONTAR CONSULTA TAREAS//////////////////////////////////////////////////          
			
			ClausulaWhere whereAux = new ClausulaWhere();
			// The combined filter applies to the outer select TAREAS_EXPEDIENTE, so its column
			// names must be the subquery aliases (REF_TAREA, TAREA, X_STMA...). Clauses that are
			// null or have no expressions are left out.
			if (where != null && where.obtenerNumExpresiones()>0	){
				whereAux.addExpresion(where);
			}
			if (whereSistemas!=null && whereSistemas.obtenerNumExpresiones()>0) {
				whereAux.addExpresion(whereSistemas);
			}
			if (whereTareas!=null && whereTareas.obtenerNumExpresiones()>0) {
				whereAux.addExpresion(whereTareas);
			}
			// generarWhere fills listaParametrosPpalTareas with the bind values in placeholder
			// order. They are bound after the two idExp placeholders, so they start at index 3.
			strWherePpalTareas = GeneradorWhere.generarWhere(whereAux,listaParametrosPpalTareas);

			ClausulaOrderBy orderByAux = new ClausulaOrderBy();
			
			// Keys are appended in the order general, then sistemas, then tareas. Earlier keys
			// take precedence in the final ORDER BY.
			if (orderBy!=null){
				for(int i=0 ; i<orderBy.obtenerNumExpresiones(); i++){
					orderByAux.addExpresion(orderBy.obtenerExpresion(i));
				} 
			}
			
			if (orderBySistemas!=null){
				for(int i=0 ; i<orderBySistemas.obtenerNumExpresiones(); i++){
					orderByAux.addExpresion(orderBySistemas.obtenerExpresion(i));
				} 
			}
			if (orderByTareas!=null){
				for(int i=0 ; i<orderByTareas.obtenerNumExpresiones(); i++){
					orderByAux.addExpresion(orderByTareas.obtenerExpresion(i));
				} 
			}

			strOrderByPpalTareas = GeneradorOrderBy.generarOrderBy(orderByAux);
			
			//Primero generamos todas las tareas
    	    // Sentencia SQL formada
			StringBuffer queryTareas = new StringBuffer("SELECT *");
    	    	queryTareas.append(" FROM ( ");
    	    queryTareas.append("SELECT  TE.X_TAEX as REF_TAREAEXP, ");
    	    queryTareas.append("BL.X_BLOQ as REF_TAREA, ");
    	    queryTareas.append("BL.C_NOMBRE as TAREA, ");
    	    queryTareas.append("BL.D_DESCRIPCION as DESCTAREA,");
    	    // Every task row gets a non-null TIPO ('O' or 'M'). Document rows never set TIPO, and
    	    // the merge loop relies on a null TIPO to tell a document from a task.
    	    queryTareas.append("CASE BL.V_TIPO WHEN 'O' THEN 'O' ELSE 'M' END as TIPO, ");
    	    queryTareas.append("TE.F_COMIENZO, ");
    	    queryTareas.append("TE.F_LIMITE, ");
    	    queryTareas.append("TE.F_FINALIZACION, ");
    	    queryTareas.append("TE.V_ESTADO, ");
    	    queryTareas.append("TE.T_OBSERVACIONES, ");
    	    queryTareas.append("TE.EXEF_X_EXEF, ");
    	    queryTareas.append("TE.EXPE_X_EXPE, ");
    	    queryTareas.append("TE.USUA_C_USUARIO, ");
    	    queryTareas.append("NULL as L_MULTIPLE, ");
    	    queryTareas.append("NULL as T_AUXILIAR, ");
    	    queryTareas.append("BL_INI.X_BLOQ as REF_TAREA_LLAMANTE, ");
    	    queryTareas.append("BL_INI.C_NOMBRE as TAREA_LLAMANTE, ");
    	    queryTareas.append("BL_INI.D_DESCRIPCION as DESCTAREA_LLAMANTE,");
    	    queryTareas.append("TE.L_INFORMADO, ");
    	    queryTareas.append(" S.X_STMA,");
    	    queryTareas.append(" S.C_SISTEMA,");
    	    queryTareas.append(" S.D_SISTEMA ");
    	    
    	    queryTareas.append("FROM TR_TAREAS_EXPEDIENTE TE, ");
    	    queryTareas.append("GN_SISTEMAS S, ");
    	    // The outer join keeps tasks whose permitted block has no initial block. Their
    	    // calling-task columns come back null, which is why refLlam is checked before
    	    // wrapping.
    	    queryTareas.append("TR_BLOQUES_PERMITIDOS BP LEFT OUTER JOIN TR_BLOQUES BL_INI ON BP.BLOQ_X_BLOQ_INI = BL_INI.X_BLOQ, ");
    		queryTareas.append("TR_BLOQUES BL ");

    		queryTareas.append("WHERE TE.BLPE_X_BLPE = BP.X_BLPE ");
    		queryTareas.append("AND BL.STMA_X_STMA = S.X_STMA ");
    		queryTareas.append("AND BP.BLOQ_X_BLOQ_FIN = BL.X_BLOQ ");
    		// The same idExp value fills both placeholders. The parentheses keep the OR from
    		// swallowing the other AND conditions of this WHERE.
    		queryTareas.append("AND (TE.EXPE_X_EXPE = ? OR ? IS NULL) ");
    	    	queryTareas.append(" ) TAREAS_EXPEDIENTE ");
    	    queryTareas.append(strWherePpalTareas);
    		queryTareas.append(strOrderByPpalTareas);

    		pstmtTareas = TrUtil.createPreparedStatement(conn, queryTareas, log.isDebugEnabled());
    		// i carries the next free placeholder index into establecerParametrosWhere.
    		int i = 1;
    		pstmtTareas.setBigDecimal(i++, idExp.getPkVal());
    		pstmtTareas.setBigDecimal(i++, idExp.getPkVal());
    		GeneradorWhere.establecerParametrosWhere (pstmtTareas, i,listaParametrosPpalTareas);
    		if (log.isDebugEnabled())
    		{
    			log.debug("################### SQL TAREAS ###################", methodName);
    			log.debug(((LoggableStatement) pstmtTareas).getQueryString(), methodName);
    		}
    		rsTareas = pstmtTareas.executeQuery();
    		
    		//Capturamos todos los usuarios de las tareas
    		while (rsTareas.next()) 
    		{
    			String codUsuario = rsTareas.getString("USUA_C_USUARIO");
    			BigDecimal refExpediente = rsTareas.getBigDecimal("EXPE_X_EXPE");
    			BigDecimal refExpedienteEnFase = rsTareas.getBigDecimal("EXEF_X_EXEF");
    			// The key lists are kept free of duplicates, so each id appears once in the OR
    			// lists built for the lookup queries. A null column value is stored once like any
    			// other value.
    			if(!listaUsuario.contains(codUsuario))
    			{
    				listaUsuario.add(codUsuario);
    			}
    			if(!listaExpediente.contains(refExpediente))
    			{
    				listaExpediente.add(refExpediente);
    			}
    			if(!listaExpedienteEnFase.contains(refExpedienteEnFase))
    			{
    				listaExpedienteEnFase.add(refExpedienteEnFase);
    			}
    			TrTareaExpediente tarea = new TrTareaExpediente();
    			tarea.setREFTAREAEXP(new TpoPK(rsTareas.getBigDecimal("REF_TAREAEXP")));
    			tarea.setREFTAREA(new TpoPK(rsTareas.getBigDecimal("REF_TAREA")));
    			tarea.setNOMBRETAREA(rsTareas.getString("TAREA"));
    			tarea.setDESCTAREA(rsTareas.getString("DESCTAREA"));
    			tarea.setTIPO(rsTareas.getString("TIPO"));
    			tarea.setFECHACOMIENZO(rsTareas.getTimestamp("F_COMIENZO"));
    			tarea.setFECHALIMITE(rsTareas.getTimestamp("F_LIMITE"));
    			tarea.setFECHAFINAL(rsTareas.getTimestamp("F_FINALIZACION"));
    			tarea.setESTADO(rsTareas.getString("V_ESTADO"));
    			tarea.setOBSERVACIONES(rsTareas.getString("T_OBSERVACIONES"));
    			tarea.setREFEXPFASE(new TpoPK(refExpedienteEnFase));
    			tarea.setUSUARIO(codUsuario);
    			tarea.setMULTIPLE(null);
    			tarea.setTEXTOAUXILIAR(null);
    			// REF_TAREA_LLAMANTE is null when the outer join found no initial block. In that
    			// case REFTAREALLAMANTE stays unset instead of wrapping null.
    			BigDecimal refLlam = rsTareas.getBigDecimal("REF_TAREA_LLAMANTE");
    			if(refLlam != null)
    			{
    				tarea.setREFTAREALLAMANTE(new TpoPK(refLlam));
    			}
    			tarea.setNOMBRETAREALLAMANTE(rsTareas.getString("TAREA_LLAMANTE"));
    			tarea.setDESCTAREALLAMANTE(rsTareas.getString("DESCTAREA_LLAMANTE"));
    			tarea.setINFORMADABUS(rsTareas.getString("L_INFORMADO"));
    			tarea.setREFSTMA(new TpoPK(rsTareas.getBigDecimal("X_STMA")));
    			tarea.setCODSTMA(rsTareas.getString("C_SISTEMA"));
    			tarea.setDESCSTMA(rsTareas.getString("D_SISTEMA"));
    			tarea.setREFEXPEDIENTE(new TpoPK(refExpediente));
    			
    			listaTareas.add(tarea);
    		}

//////////////////////////////////MONTAR CONSULTA DOCUMENTOS//////////////////////////////////////////////////			

			strWherePpalDocumentos = GeneradorWhere.generarWhere(where,listaParametrosPpalDocumentos);
			strOrderByPpalDocumentos = GeneradorOrderBy.generarOrderBy(orderBy);

			StringBuffer queryDocumentos = new StringBuffer("SELECT *");
			// Columns are aliased like the task query (REF_TAREAEXP, F_COMIENZO...), so the same
			// general where/orderBy column names work on both outer selects.
			queryDocumentos.append(" FROM(");
			//Segundo generamos todos los documentos
			queryDocumentos.append("SELECT  DE.X_DOEX as REF_TAREAEXP, ");
    	    queryDocumentos.append("DE.F_ALTA as F_COMIENZO, ");
    	    queryDocumentos.append("DE.F_LIMITE, ");
    	    queryDocumentos.append("DE.F_FINALIZACION, ");
    	    queryDocumentos.append("DE.V_ESTADO, ");
    	    queryDocumentos.append("DE.T_OBSERVACIONES, ");
    	    queryDocumentos.append("DE.EXEF_X_EXEF, ");
    	    queryDocumentos.append("DE.USUA_C_USUARIO, ");
    	    queryDocumentos.append("DE.L_INFORMADO, ");
    	    queryDocumentos.append("DE.TIDO_X_TIDO, ");
    	    queryDocumentos.append("DE.EXPE_X_EXPE, ");
    	    queryDocumentos.append("NULL as REF_TAREA_LLAMANTE, ");
    	    queryDocumentos.append("NULL as TAREA_LLAMANTE, ");
    	    queryDocumentos.append("NULL as DESCTAREA_LLAMANTE ");
    	    queryDocumentos.append("FROM TR_DOCUMENTOS_EXPEDIENTES DE ");
    	    // This is the only predicate of the inner WHERE, so the OR needs no parentheses here.
    	    // Adding another AND condition would require them.
    	    queryDocumentos.append("WHERE DE.EXPE_X_EXPE = ? OR ? IS NULL ");
    	    queryDocumentos.append(" ) TAREAS_EXPEDIENTE ");
    	    queryDocumentos.append(strWherePpalDocumentos);
    	    queryDocumentos.append(strOrderByPpalDocumentos);
    	    // Placeholder numbering restarts for the new statement.
    	    i = 1;
    	    pstmtDocumentos = TrUtil.createPreparedStatement(conn, queryDocumentos, log.isDebugEnabled());
    	    pstmtDocumentos.setBigDecimal(i++, idExp.getPkVal());
    	    pstmtDocumentos.setBigDecimal(i++, idExp.getPkVal());
    	    GeneradorWhere.establecerParametrosWhere (pstmtDocumentos, i,listaParametrosPpalDocumentos);
    		if (log.isDebugEnabled())
    		{
    			log.debug("################### SQL DOCUMENTOS ###################", methodName);
    			log.debug(((LoggableStatement) pstmtDocumentos).getQueryString(), methodName);
    		}
    		rsDocumentos = pstmtDocumentos.executeQuery();
    		
    		//Capturamos los usuarios, tipos de documento, expedientes y expedientes en fase de los documentos
    		while (rsDocumentos.next()) 
    		{
    			String codUsuario = rsDocumentos.getString("USUA_C_USUARIO");
    			BigDecimal refTipoDoc = rsDocumentos.getBigDecimal("TIDO_X_TIDO");
    			BigDecimal refExpediente = rsDocumentos.getBigDecimal("EXPE_X_EXPE");
    			BigDecimal refExpedienteEnFase = rsDocumentos.getBigDecimal("EXEF_X_EXEF");
    			if(!listaUsuario.contains(codUsuario))
    			{
    				listaUsuario.add(codUsuario);
    			}
    			if(!listaTipoDocumento.contains(refTipoDoc))
    			{
    				listaTipoDocumento.add(refTipoDoc);
    			}
    			if(!listaExpediente.contains(refExpediente))
    			{
    				listaExpediente.add(refExpediente);
    			}
    			if(!listaExpedienteEnFase.contains(refExpedienteEnFase))
    			{
    				listaExpedienteEnFase.add(refExpedienteEnFase);
    			}
    			TrTareaExpediente documento = new TrTareaExpediente();
    			documento.setREFTAREAEXP(new TpoPK(rsDocumentos.getBigDecimal("REF_TAREAEXP")));
    			// For a document, REFTAREA temporarily holds the document type id. The merge loop
    			// uses it as the key into mapaTiposDoc and then overwrites it.
    			documento.setREFTAREA(new TpoPK(refTipoDoc));
    			documento.setFECHACOMIENZO(rsDocumentos.getTimestamp("F_COMIENZO"));
    			documento.setFECHALIMITE(rsDocumentos.getTimestamp("F_LIMITE"));
    			documento.setFECHAFINAL(rsDocumentos.getTimestamp("F_FINALIZACION"));
    			documento.setESTADO(rsDocumentos.getString("V_ESTADO"));
    			documento.setOBSERVACIONES(rsDocumentos.getString("T_OBSERVACIONES"));
    			documento.setREFEXPFASE(new TpoPK(refExpedienteEnFase));
    			documento.setUSUARIO(codUsuario);
    			documento.setNOMBRETAREALLAMANTE(null);
    			documento.setDESCTAREALLAMANTE(null);
    			documento.setINFORMADABUS(rsDocumentos.getString("L_INFORMADO"));
    			documento.setREFEXPEDIENTE(new TpoPK(refExpediente));
    			
    			listaTareas.add(documento);
    		}

			// No tasks and no documents means no lookup queries run and an empty array is
			// returned.
			if(listaTareas.size() != 0)
			{			
				//montamos la query de tipo documento
				StringBuffer queryTiposDocumentoAux = new StringBuffer("");
				// The type ids are written into the SQL text, not bound. For example, types 4 and
				// 7 give " TD.X_TIDO=4 OR  TD.X_TIDO=7". With no documents the list stays empty
				// and the AND below is skipped.
				Iterator<BigDecimal> itTiposDocumentos = listaTipoDocumento.iterator();
				while (itTiposDocumentos.hasNext()) 
				{
					queryTiposDocumentoAux.append(" TD.X_TIDO=" + itTiposDocumentos.next());
					if(itTiposDocumentos.hasNext())queryTiposDocumentoAux.append(" OR ");
				}

				ClausulaWhere whereAuxTIDO = new ClausulaWhere();
				// The task and system filters are applied to document types as well. A document
				// whose type is filtered out is missing from mapaTiposDoc and is dropped in the
				// merge.
				if (whereTareas!=null && whereTareas.obtenerNumExpresiones()>0	){
					whereAuxTIDO.addExpresion(whereTareas);
				}
				if (whereSistemas!=null && whereSistemas.obtenerNumExpresiones()>0) {
					whereAuxTIDO.addExpresion(whereSistemas);
				}
				strWhereTareas = GeneradorWhere.generarWhere(whereAuxTIDO,listaParametrosTareas);

				ClausulaOrderBy orderByAuxTIDO = new ClausulaOrderBy();
				if (orderBySistemas!=null){
					for(int j=0 ; j<orderBySistemas.obtenerNumExpresiones(); j++){
						orderByAuxTIDO.addExpresion(orderBySistemas.obtenerExpresion(j));
					} 
				}
				if (orderByTareas!=null){
					for(int j=0 ; j<orderByTareas.obtenerNumExpresiones(); j++){
						orderByAuxTIDO.addExpresion(orderByTareas.obtenerExpresion(j));
					} 
				}				

				strOrderByTareas = GeneradorOrderBy.generarOrderBy(orderByAuxTIDO);
				
				// Consulta de los tipos de documento
				StringBuffer queryTiposDocumento = new StringBuffer("SELECT * FROM (SELECT ");
				queryTiposDocumento.append("TD.X_TIDO as REF_TAREA, ");
	    	    queryTiposDocumento.append("TD.C_NOMBRE as TAREA,  ");
	    	    queryTiposDocumento.append("TD.D_DESCRIPCION as DESCTAREA, ");
	    	    // For documents, TIPO comes from V_INC_GEN rather than the 'O'/'M' of tasks.
	    	    queryTiposDocumento.append("TD.V_INC_GEN as TIPO, ");
	    	    queryTiposDocumento.append("TD.L_MULTIPLE, ");
	    	    queryTiposDocumento.append("TD.T_AUXILIAR, ");	   	   
	    	    queryTiposDocumento.append("S.X_STMA, ");
	    	    queryTiposDocumento.append("S.C_SISTEMA, ");
	    	    queryTiposDocumento.append("S.D_SISTEMA ");

	    	    queryTiposDocumento.append(" FROM GN_SISTEMAS S, TR_TIPOS_DOCUMENTOS TD ");
	    	    queryTiposDocumento.append(" WHERE TD.STMA_X_STMA = S.X_STMA ");
	    	    if(queryTiposDocumentoAux.length() > 0)queryTiposDocumento.append(" AND (" + queryTiposDocumentoAux + ")");
	    	    queryTiposDocumento.append(" ) TAREAS_EXPEDIENTE");
				queryTiposDocumento.append(strWhereTareas);
				queryTiposDocumento.append(strOrderByTareas);
				pstmtTiposDocumento = TrUtil.createPreparedStatement(conn, queryTiposDocumento, log.isDebugEnabled());
				// The ids are inlined, so only the filter parameters are bound, starting at index
				// 1.
				GeneradorWhere.establecerParametrosWhere (pstmtTiposDocumento, 1,listaParametrosTareas);
				if (log.isDebugEnabled())
				{
					log.debug("################### SQL TIPOS ###################", methodName);
					log.debug(((LoggableStatement) pstmtTiposDocumento).getQueryString(), methodName);
				}
				rsTiposDocumento = pstmtTiposDocumento.executeQuery();
				Map<BigDecimal, TrTareaExpediente> mapaTiposDoc = new HashMap<BigDecimal, TrTareaExpediente>();
				while (rsTiposDocumento.next()) 
				{
					BigDecimal refTipoDoc = rsTiposDocumento.getBigDecimal("REF_TAREA");
					TrTareaExpediente td = new TrTareaExpediente();
					td.setREFTAREA(new TpoPK(refTipoDoc));
					td.setNOMBRETAREA(rsTiposDocumento.getString("TAREA"));
					td.setDESCTAREA(rsTiposDocumento.getString("DESCTAREA"));
					td.setTIPO(rsTiposDocumento.getString("TIPO"));
					td.setMULTIPLE(rsTiposDocumento.getString("L_MULTIPLE"));
					td.setTEXTOAUXILIAR(rsTiposDocumento.getString("T_AUXILIAR"));
					td.setREFSTMA(new TpoPK(rsTiposDocumento.getBigDecimal("X_STMA")));
					td.setCODSTMA(rsTiposDocumento.getString("C_SISTEMA"));
					td.setDESCSTMA(rsTiposDocumento.getString("D_SISTEMA"));

					mapaTiposDoc.put(refTipoDoc, td);
				}
				
				//Creamos la query de la lista de usuarios
				StringBuffer queryUsuariosAux = new StringBuffer("");
				// Each user code gets one placeholder, and the codes are bound in the same list
				// order below. Two users give " USU.C_USUARIO=? OR  USU.C_USUARIO=?". listaTareas
				// is non-empty here and every row added an entry, so this WHERE always has at
				// least one term.
				Iterator<String> itUsuarios = listaUsuario.iterator();
				while (itUsuarios.hasNext()) 
				{
					itUsuarios.next();
					queryUsuariosAux.append(" USU.C_USUARIO=?");
					if(itUsuarios.hasNext()) queryUsuariosAux.append(" OR ");
				}
				
				strWhereUsuarios = GeneradorWhere.generarWhere(whereUsuarios,listaParametrosUsuarios);
				strOrderByUsuarios = GeneradorOrderBy.generarOrderBy(orderByUsuarios);
				
				StringBuffer queryUsuarios = new StringBuffer("SELECT C_USUARIO, NOMBREAPELLIDOS FROM (SELECT ");
				queryUsuarios.append("C_USUARIO, ");
				queryUsuarios.append(" USU.T_NOMBRE  || ' '  || USU.T_APELLIDO1  || ' '  || USU.T_APELLIDO2 as NOMBREAPELLIDOS");

				queryUsuarios.append(" FROM GN_USUARIOS USU ");
				queryUsuarios.append(" WHERE ");
				queryUsuarios.append(queryUsuariosAux);
	    	    queryUsuarios.append(" ) TAREAS_EXPEDIENTE");
				queryUsuarios.append(strWhereUsuarios);
				queryUsuarios.append(strOrderByUsuarios);
				
				pstmtUsuarios = TrUtil.createPreparedStatement(conn, queryUsuarios, log.isDebugEnabled());
				// Primero los codigos de usuario de la subconsulta, despues los parametros del filtro
				i = 1;
				for (String usuario : listaUsuario)
				{
					pstmtUsuarios.setString(i++, usuario);
				}
				GeneradorWhere.establecerParametrosWhere (pstmtUsuarios, i,listaParametrosUsuarios);
				if (log.isDebugEnabled())
				{
					log.debug("################### SQL USUARIOS ###################", methodName);
					log.debug(((LoggableStatement) pstmtUsuarios).getQueryString(), methodName);
				}
				rsUsuarios = pstmtUsuarios.executeQuery();
				Map<String, String> mapaUsuarios = new HashMap<String, String>();
				while (rsUsuarios.next()) 
				{
					mapaUsuarios.put(rsUsuarios.getString("C_USUARIO"), rsUsuarios.getString("NOMBREAPELLIDOS"));
				}
				
				// Every returned element needs its user found, so no users means an empty result.
				if(mapaUsuarios.size() != 0)
				{
					//Montamos la query expedientes
					StringBuffer queryExpedientesAux = new StringBuffer("");
					Iterator<BigDecimal> itExpedientes = listaExpediente.iterator();
					while (itExpedientes.hasNext()) 
					{
						// There is at least one id here for the same reason as the users, so the
						// inner WHERE is never empty.
						queryExpedientesAux.append(" E.X_EXPE =" + itExpedientes.next());
						if(itExpedientes.hasNext())queryExpedientesAux.append(" OR ");
					}
					
					strWhereExpedientes = GeneradorWhere.generarWhere(whereExpedientes,listaParametrosExpedientes);
					strOrderByExpedientes = GeneradorOrderBy.generarOrderBy(orderByExpedientes);
					
					StringBuffer queryExpedientes = new StringBuffer("SELECT * FROM (SELECT ");
					queryExpedientes.append("E.X_EXPE, ");
					queryExpedientes.append("E.T_NUM_EXP, ");
					queryExpedientes.append("E.T_TITULO_EXP, ");
					queryExpedientes.append("E.T_OBSERVACIONES as OBSERVEXP, ");
					queryExpedientes.append("E.USUA_C_USUARIO as USUPROPEXP, ");
					queryExpedientes.append("E.UORG_X_UORG, ");
					queryExpedientes.append("E.UORG_X_UORG_ENVIA ");
					queryExpedientes.append(" FROM TR_EXPEDIENTES E ");
					queryExpedientes.append(" WHERE ");
					queryExpedientes.append(queryExpedientesAux);
		    	    queryExpedientes.append(" ) TAREAS_EXPEDIENTE");
					queryExpedientes.append(strWhereExpedientes);
					queryExpedientes.append(strOrderByExpedientes);
					pstmtExpedientes = TrUtil.createPreparedStatement(conn, queryExpedientes, log.isDebugEnabled());
					GeneradorWhere.establecerParametrosWhere (pstmtExpedientes, 1,listaParametrosExpedientes);
					if (log.isDebugEnabled())
					{
						log.debug("################### SQL EXPEDIENTES ###################", methodName);
						log.debug(((LoggableStatement) pstmtExpedientes).getQueryString(), methodName);
					}
					rsExpedientes = pstmtExpedientes.executeQuery();	
					Map<BigDecimal, TrTareaExpediente> mapaExpedientes = new HashMap<BigDecimal, TrTareaExpediente>();
					while (rsExpedientes.next()) 
					{
						TrTareaExpediente expediente = new TrTareaExpediente();
						// Map keys are BigDecimal, and BigDecimal.equals also compares scale, so 5
						// and 5.0 are different keys. Keys and lookups both come from
						// getBigDecimal on the same id columns.
						expediente.setREFEXPEDIENTE(new TpoPK(rsExpedientes.getString("X_EXPE")));
						expediente.setNUMEXP(rsExpedientes.getString("T_NUM_EXP"));
						expediente.setTITULOEXP(rsExpedientes.getString("T_TITULO_EXP"));
						expediente.setOBSERVACIONES(rsExpedientes.getString("OBSERVEXP"));
						expediente.setPROPIETARIOEXP(rsExpedientes.getString("USUPROPEXP"));
						BigDecimal orgExp = rsExpedientes.getBigDecimal("UORG_X_UORG");
						// Either organisation column may be null. The matching field is then left
						// unset.
						if(orgExp != null)
							expediente.setREFORGEXP(new TpoPK(orgExp));
						BigDecimal orgEnvExp = rsExpedientes.getBigDecimal("UORG_X_UORG_ENVIA");
						if(orgEnvExp != null)
							expediente.setREFORGENVEXP(new TpoPK(orgEnvExp));
						
						mapaExpedientes.put(rsExpedientes.getBigDecimal("X_EXPE"), expediente);
					}
					
					// An element whose expediente was not found is never returned, so no
					// expedientes means an empty result.
					if(mapaExpedientes.size() != 0)
					{
						ArrayList<BigDecimal> listaFases = new ArrayList<BigDecimal>();
						StringBuffer queryExpedientesEnFaseAux = null;
						// Only when an expediente id was given is the read limited to the
						// collected EXEF ids. Otherwise every row of TR_EXPEDIENTES_EN_FASE is
						// read.
						if(idExp != null && idExp.getPkVal() != null)
						{
							//Montamos la query expedientesEnFase
							queryExpedientesEnFaseAux = new StringBuffer("");
							Iterator<BigDecimal> itExpedientesEnFase = listaExpedienteEnFase.iterator();
							while (itExpedientesEnFase.hasNext()) 
							{
								queryExpedientesEnFaseAux.append(" EF.X_EXEF =" + itExpedientesEnFase.next());
								if(itExpedientesEnFase.hasNext())queryExpedientesEnFaseAux.append(" OR ");
							}
						}							
						strWhereDefProc = GeneradorWhere.generarWhere(whereDefProc,listaParametrosDefProc);
						strOrderByDefProc = GeneradorOrderBy.generarOrderBy(orderByDefProc);						
						StringBuffer queryExpedientesEnFase = new StringBuffer("SELECT * FROM (SELECT ");
						queryExpedientesEnFase.append("EF.TIEV_X_TIEV, ");							
						queryExpedientesEnFase.append("EF.FASE_X_FASE as X_FASE, ");
						queryExpedientesEnFase.append("EF.X_EXEF ");
						queryExpedientesEnFase.append("FROM TR_EXPEDIENTES_EN_FASE EF ");
						if(queryExpedientesEnFaseAux != null) queryExpedientesEnFase.append(" WHERE (" + queryExpedientesEnFaseAux + ")");
						queryExpedientesEnFase.append(" ) TAREAS_EXPEDIENTE");
						queryExpedientesEnFase.append(strWhereDefProc);
						queryExpedientesEnFase.append(strOrderByDefProc);
						pstmtExpedientesEnFase = TrUtil.createPreparedStatement(conn, queryExpedientesEnFase, log.isDebugEnabled());
						GeneradorWhere.establecerParametrosWhere (pstmtExpedientesEnFase, 1,listaParametrosDefProc);
						if (log.isDebugEnabled())
						{
							log.debug("################### SQL DEF PROCESOS (tiev) ###################", methodName);
							log.debug(((LoggableStatement) pstmtExpedientesEnFase).getQueryString(), methodName);
						}
						rsExpedientesEnFase = pstmtExpedientesEnFase.executeQuery();
						// This maps the EXEF id to its process definition and phase, used by the
						// merge loop.
						Map<BigDecimal, TrTareaExpediente> mapaExpedientesEnFase = new HashMap<BigDecimal, TrTareaExpediente>();
						while (rsExpedientesEnFase.next()) 
						{
							BigDecimal refExpEnFase = rsExpedientesEnFase.getBigDecimal("X_EXEF");
							BigDecimal refFase = rsExpedientesEnFase.getBigDecimal("X_FASE");
							TrTareaExpediente ef = new TrTareaExpediente();
							ef.setREFDEFPROC(new TpoPK(rsExpedientesEnFase.getBigDecimal("TIEV_X_TIEV")));
							ef.setREFFASE(new TpoPK(refFase));							
							mapaExpedientesEnFase.put(refExpEnFase, ef);
							
							// This collects the distinct phase ids for the phase query.
							if(!listaFases.contains(refFase))
							{
			    				listaFases.add(refFase);
			    			}
						}
						
						if(mapaExpedientesEnFase.size() != 0)
						{
							// mapaExpedientesEnFase is non-empty, so listaFases has at least one
							// id and the WHERE below always has a term.
							StringBuffer queryFasesAux = new StringBuffer("");
							Iterator<BigDecimal> itFases = listaFases.iterator();
							while (itFases.hasNext()) 
							{
								queryFasesAux.append(" F.X_FASE =" + itFases.next());
								if(itFases.hasNext())queryFasesAux.append(" OR ");
							}
							strWhereFases = GeneradorWhere.generarWhere(whereFases,listaParametrosFases);
							strOrderByFases = GeneradorOrderBy.generarOrderBy(orderByFases);
							StringBuffer queryFases = new StringBuffer("SELECT * FROM (SELECT ");
							queryFases.append("F.X_FASE, ");
							queryFases.append("F.C_NOMBRE, ");
							queryFases.append("F.D_DESCRIPCION as DESCFASE ");
							queryFases.append("FROM TR_FASES F");
							queryFases.append(" WHERE (" + queryFasesAux + ")");
				    	    queryFases.append(" ) TAREAS_EXPEDIENTE");
							queryFases.append(strWhereFases);
							queryFases.append(strOrderByFases);
							pstmtFases = TrUtil.createPreparedStatement(conn, queryFases, log.isDebugEnabled());
							GeneradorWhere.establecerParametrosWhere (pstmtFases, 1,listaParametrosFases);
							if (log.isDebugEnabled())
							{
								log.debug("################### SQL FASES ###################", methodName);
								log.debug(((LoggableStatement) pstmtFases).getQueryString(), methodName);
							}
							rsFases = pstmtFases.executeQuery();
							Map<BigDecimal, TrTareaExpediente> mapaFases = new HashMap<BigDecimal, TrTareaExpediente>();
							while (rsFases.next()) 
			    		    {				    			
								BigDecimal refFase = rsFases.getBigDecimal("X_FASE");
								TrTareaExpediente f = new TrTareaExpediente();
								f.setREFFASE(new TpoPK(refFase));
								f.setNOMBREFASE(rsFases.getString("C_NOMBRE"));
								f.setDESCFASE(rsFases.getString("DESCFASE"));
								mapaFases.put(refFase, f);
			    		    }
				    		
				    		// Without phases no element can pass the checks below, so the loop is
				    		// skipped.
				    		if(mapaFases.size() != 0)
				    		{
				    			
				    			// Elements are updated in place and copied to resultado in
				    			// listaTareas order. That puts all tasks, in their query order,
				    			// before all documents, because each query was sorted separately.
				    			for (TrTareaExpediente t : listaTareas) 
				    			{
				    				String codUsuario = t.getUSUARIO();
				    				BigDecimal refExpediente = t.getREFEXPEDIENTE().getPkVal();
				    				BigDecimal refExpedienteEnFase = t.getREFEXPFASE().getPkVal();
				    				BigDecimal refTarea = t.getREFTAREA().getPkVal();
				    				
				    				// && short-circuits, so the fourth test reads the EXEF entry
				    				// only after the third test has found it. The four tests
				    				// together guarantee that the get calls below are not null.
				    				if(mapaUsuarios.containsKey(codUsuario) 
				    						&& mapaExpedientes.containsKey(refExpediente) 
				    						&& mapaExpedientesEnFase.containsKey(refExpedienteEnFase) 
				    						&& mapaFases.containsKey(mapaExpedientesEnFase.get(refExpedienteEnFase).getREFFASE().getPkVal()))
				    				{				    					
				    					// A task always passes. A document passes only if its type
				    					// survived the type query and its filters.
				    					if((t.getTIPO() == null && mapaTiposDoc.containsKey(refTarea)) || (t.getTIPO() != null))
				    					{
				    						t.setNOMBREUSU(mapaUsuarios.get(codUsuario));
				    						
				    						TrTareaExpediente ef = mapaExpedientesEnFase.get(refExpedienteEnFase);
				    						BigDecimal refFase = ef.getREFFASE().getPkVal();
				    						t.setREFDEFPROC(ef.getREFDEFPROC());
				    						TrTareaExpediente f = mapaFases.get(refFase);
				    						t.setREFFASE(f.getREFFASE());
				    						t.setNOMBREFASE(f.getNOMBREFASE());
				    						t.setDESCFASE(f.getDESCFASE());
				    						
				    						TrTareaExpediente e = mapaExpedientes.get(refExpediente);
				    						t.setNUMEXP(e.getNUMEXP());
				    						t.setTITULOEXP(e.getTITULOEXP());
				    						t.setOBSERVACIONESEXP(e.getOBSERVACIONES());
				    						t.setPROPIETARIOEXP(e.getPROPIETARIOEXP());
				    						t.setREFORGEXP(e.getREFORGEXP());
				    						t.setREFORGENVEXP(e.getREFORGENVEXP());
				    						
				    						// This test must come before setTIPO below. After that
				    						// call documents have a non-null TIPO and can no
				    						// longer be told apart from tasks.
				    						if(t.getTIPO() == null)//si es un documento
				    						{
				    							TrTareaExpediente td = mapaTiposDoc.get(refTarea);
				    							t.setREFTAREA(td.getREFTAREA());
				    							t.setNOMBRETAREA(td.getNOMBRETAREA());
				    							t.setDESCTAREA(td.getDESCTAREA());
				    							t.setTIPO(td.getTIPO());
				    							t.setMULTIPLE(td.getMULTIPLE());
				    							t.setTEXTOAUXILIAR(td.getTEXTOAUXILIAR());
				    							t.setREFSTMA(td.getREFSTMA());
				    							t.setCODSTMA(td.getCODSTMA());
				    							t.setDESCSTMA(td.getDESCSTMA());
				    						}
				    						resultado.add(t);
				    					}
				    				}
								}
				    		}
						}
					}
				}
			}
	    }
	    catch (Exception ex) {
		// Any failure, SQL or otherwise, is rethrown as TrException carrying only the message.
		if(log.isErrorEnabled()) {
		    log.error(ex.getMessage());
		}
		throw new TrException(ex.getMessage());
	    }
	    finally {
		// This runs on both success and failure. Statements never reached are still null at this
		// point. Statements and result sets are closed before the connection is handed back.
		cerrarRecursos(pstmtTareas, rsTareas);
		cerrarRecursos(pstmtDocumentos, rsDocumentos);
		cerrarRecursos(pstmtUsuarios, rsUsuarios);
	    	cerrarRecursos(pstmtTiposDocumento, rsTiposDocumento);
		cerrarRecursos(pstmtExpedientes, rsExpedientes);
		cerrarRecursos(pstmtExpedientesEnFase, rsExpedientesEnFase);
	    	cerrarRecursos(pstmtFases, rsFases);
		devolverConexion();
	    }
	    
	    // Relleno el array de salida
	    arrayResultadoFinal = new TrTareaExpediente[resultado.size()];
	    arrayResultadoFinal = resultado.toArray(arrayResultadoFinal);
	    return arrayResultadoFinal;
	}


	/**
	 * Builds the task list of an expediente from two row sources, document types
	 * (TR_TIPOS_DOCUMENTOS) and blocks (TR_BLOQUES). Both are limited to what the profiles of
	 * strUsuario allow. It then fetches user names, expedientes, fases and sistemas in separate
	 * queries and copies their data into each task. As soon as any step finds nothing it returns
	 * an empty array, never null, and any failure is rethrown as TrException.
	 */
	private TrTareaExpediente[] obtenerTareasExpedientePCT_soloUsuarioTrue(
			TpoPK idExp, 
			ClausulaWhere where,
			ClausulaWhere whereTareas,
			ClausulaWhere whereExpedientes,
			ClausulaWhere whereFases,
			ClausulaWhere whereSistemas,
			ClausulaWhere whereUsuarios,
			ClausulaWhere whereDefProc,
			ClausulaOrderBy orderBy, 
			ClausulaOrderBy orderByTareas,
			ClausulaOrderBy orderByExpedientes,
			ClausulaOrderBy orderByFases,
			ClausulaOrderBy orderBySistemas,
			ClausulaOrderBy orderByUsuarios,
			ClausulaOrderBy orderByDefProc)
	throws
			TrException {
	
		//Lista con los elementos del vector resultado
		ArrayList<TrTareaExpediente> resultado = new ArrayList<TrTareaExpediente>(); 
		String methodName = "obtenerTareaExpediente_soloUsuarioTrue(TpoPK, ClausulaWhere, ..., ClausulaOrderBy, ...)";
		
		if (log.isDebugEnabled()) {
			log.debug("Dentro del método " + methodName, methodName);
			StringBuffer sb = new StringBuffer("Parámetros :: ");
			sb.append("idExp : ").append(idExp);
			log.debug(sb.toString(), methodName);
		}
		
		// Recursos
		PreparedStatement pstmtDocumentos = null, pstmtTareas = null, pstmtUsuarios = null, pstmtExpedientes = null, pstmtSistemas = null, pstmtFases = null;
		java.sql.ResultSet rsDocumentos = null, rsTareas = null, rsUsuarios = null, rsExpedientes = null, rsSistemas = null, rsFases = null;
		
		//Listas para dividir el resultado y luego juntarlas.
		ArrayList<TrTareaExpediente> listaTareas = new ArrayList<TrTareaExpediente>();
		
		// Para los documentos y las tareas
		String strWherePpalDocumentos = "", strOrderByPpalDocumentos = "", strWherePpalTareas = "", strOrderByPpalTareas = "";
		ArrayList<Object> listaParametrosPpalDocumentos = new ArrayList<Object>();
		ArrayList<Object> listaParametrosPpalTareas = new ArrayList<Object>();
		
		// Para el resto de los select se utilizan similares variables
		String strWhereExpedientes = "", strOrderByExpedientes = "", strWhereFases = "", strWhereSistemas = "", strOrderByFases = "", strWhereUsuarios = "", strOrderByUsuarios = "", strOrderBySistemas = "";
		ArrayList<Object> listaParametrosExpedientes = new ArrayList<Object>();
		ArrayList<Object> listaParametrosFases = new ArrayList<Object>();
		ArrayList<Object> listaParametrosUsuarios = new ArrayList<Object>();
		ArrayList<Object> listaParametrosSistemas = new ArrayList<Object>();
		
		TrTareaExpediente[] arrayResultadoFinal = null;
		ArrayList<String> listaUsuario = new ArrayList<String>();
		ArrayList<BigDecimal> listaFase = new ArrayList<BigDecimal>();
		ArrayList<BigDecimal> listaExpediente = new ArrayList<BigDecimal>();
		ArrayList<BigDecimal> listaSistema = new ArrayList<BigDecimal>();
		
		// This lets idExp.getPkVal() below be called without a null check. If that key is null,
		// the "? IS NULL" branch of both main queries drops the expediente filter.
		if (idExp == null) {
			idExp = new TpoPK();
		}
		
		try {
			Connection conn = this.obtenerConexion();
			
			//--------------------------------------------------------------------
			//----------------------CONSULTA A TR_TIPOS_DOCUMENTOS-------------------------
			//--------------------------------------------------------------------
			
			// Se toma del where general la parte condicionada sobre documentos
			ClausulaWhere whereAux = new ClausulaWhere();
			// Documents take the general, tareas and defProc conditions. whereSistemas is left out
			// because this subquery exposes X_STMA but not C_SISTEMA or D_SISTEMA. Empty clauses
			// are skipped so they add nothing to the generated text.
			if (where != null && where.obtenerNumExpresiones() > 0) {
				whereAux.addExpresion(where);
			}
			if (whereTareas != null && whereTareas.obtenerNumExpresiones() > 0) {
				whereAux.addExpresion(whereTareas);
			}
			
			if (whereDefProc != null && whereDefProc.obtenerNumExpresiones() > 0) {
				whereAux.addExpresion(whereDefProc);
			}
			
			// generarWhere fills listaParametrosPpalDocumentos in placeholder order. These values
			// must be bound after the three fixed parameters of the subquery.
			strWherePpalDocumentos = GeneradorWhere.generarWhere(whereAux, listaParametrosPpalDocumentos);
			
			// Se toma del order by general la parte condicionada sobre documentos
			ClausulaOrderBy orderByAux = new ClausulaOrderBy();
			// Sort keys are added in this order, so the general orderBy has the highest
			// precedence, then tareas, then defProc.
			if (orderBy != null) {
				for (int i=0; i<orderBy.obtenerNumExpresiones(); i++) {
					orderByAux.addExpresion(orderBy.obtenerExpresion(i));
				}
			}
			if (orderByTareas != null) {
				for (int i=0; i<orderByTareas.obtenerNumExpresiones(); i++) {
					orderByAux.addExpresion(orderByTareas.obtenerExpresion(i));
				}
			}		
			if (orderByDefProc != null) {
				for (int i=0; i<orderByDefProc.obtenerNumExpresiones(); i++) {
					orderByAux.addExpresion(orderByDefProc.obtenerExpresion(i));
				}
			}
			
			strOrderByPpalDocumentos = GeneradorOrderBy.generarOrderBy(orderByAux);
			
			StringBuffer queryDocumentos = new StringBuffer("SELECT *");
	        queryDocumentos.append(" FROM (");
	        queryDocumentos.append("SELECT  DE.X_DOEX as REF_TAREAEXP, ");
	        queryDocumentos.append("TD.X_TIDO as REF_TAREA, ");
	        queryDocumentos.append("TD.C_NOMBRE as TAREA, ");
	        queryDocumentos.append("TD.D_DESCRIPCION as DESCTAREA,");
	        queryDocumentos.append("TD.V_INC_GEN as TIPO, ");
	        queryDocumentos.append("DE.F_ALTA as F_COMIENZO, ");
	        queryDocumentos.append("DE.F_LIMITE, ");
	        queryDocumentos.append("DE.F_FINALIZACION, ");
	        queryDocumentos.append("DE.V_ESTADO, ");
	        queryDocumentos.append("DE.T_OBSERVACIONES, ");
	        queryDocumentos.append("DE.EXEF_X_EXEF, ");
	        queryDocumentos.append("EF.TIEV_X_TIEV, ");
	        queryDocumentos.append("DE.USUA_C_USUARIO, ");
	        queryDocumentos.append("TD.L_MULTIPLE, ");
	        queryDocumentos.append("TD.T_AUXILIAR, ");
	        queryDocumentos.append("DE.EXPE_X_EXPE as X_EXPE, ");
	        queryDocumentos.append("DE.L_INFORMADO, ");
	        queryDocumentos.append("NULL as REF_TAREA_LLAMANTE, ");
	        queryDocumentos.append("NULL as TAREA_LLAMANTE, ");
	        queryDocumentos.append("NULL as DESCTAREA_LLAMANTE, ");
	        queryDocumentos.append("TD.STMA_X_STMA as X_STMA, ");
	        queryDocumentos.append("EF.FASE_X_FASE as X_FASE ");
	        queryDocumentos.append("FROM TR_DOCUMENTOS_EXPEDIENTES DE, ");
	        queryDocumentos.append("TR_TIPOS_DOCUMENTOS TD, ");
	        queryDocumentos.append("TR_EXPEDIENTES_EN_FASE EF, ");
	        queryDocumentos.append("TR_DOCPEREVOL_X_PERFILES DXP, ");
	        queryDocumentos.append("TR_USUARIOS_X_PERFILES_USUARIO UPU ");
	        queryDocumentos.append("WHERE DE.TIDO_X_TIDO = TD.X_TIDO ");
	        queryDocumentos.append("AND DE.EXEF_X_EXEF = EF.X_EXEF ");
	        // The same key is bound twice, once to compare and once for the IS NULL test, so a
	        // null key returns documents of every expediente.
	        queryDocumentos.append("AND (DE.EXPE_X_EXPE = ? OR ? IS NULL) ");
	        
	        //Incluyo las restricciones del usuario para que pueda elegir 
		   	 queryDocumentos.append(" AND DXP.DXTE_X_TIEV = EF.TIEV_X_TIEV"); 
		   	 queryDocumentos.append(" AND DXP.DXTE_X_FASE = EF.FASE_X_FASE");
		   	 queryDocumentos.append(" AND DXP.DXTE_X_TIDO = TD.X_TIDO");
		   	 // A document row is produced once per profile of the user that allows it, so a user
		   	 // with two such profiles gets the same document twice.
		   	 queryDocumentos.append(" AND DXP.PEUS_X_PEUS = UPU.PEUS_X_PEUS");		   	 
		   	 queryDocumentos.append(" AND UPU.USUA_C_USUARIO = ? ");
	        
	        // Wrapping the select as TAREAS_EXPEDIENTE lets the caller's where and order by
	        // clauses refer to the aliases (REF_TAREA, TAREA, X_EXPE, X_FASE...) instead of the
	        // table prefixes.
	        queryDocumentos.append(" ) TAREAS_EXPEDIENTE ");
	        queryDocumentos.append(strWherePpalDocumentos);
	        queryDocumentos.append(strOrderByPpalDocumentos);
	        
	        pstmtDocumentos = TrUtil.createPreparedStatement(conn, queryDocumentos, log.isDebugEnabled());
	        // Binding order follows the placeholders: expediente twice, then the user, then the
	        // conditional values from index 4 on, since the generated where comes after the
	        // subquery text.
	        int indice = 1;
	        pstmtDocumentos.setBigDecimal(indice++, idExp.getPkVal());
	        pstmtDocumentos.setBigDecimal(indice++, idExp.getPkVal());
	        pstmtDocumentos.setString(indice++, strUsuario);

	        // Se establecen los parámetros condicionados
	        GeneradorWhere.establecerParametrosWhere(pstmtDocumentos, indice, listaParametrosPpalDocumentos);
	        
	        if (log.isDebugEnabled()){
	            log.debug("################### SQL DOCUMENTOS ###################", methodName);
	            log.debug (((LoggableStatement)pstmtDocumentos).getQueryString(), methodName);
	        }
	        
	        // Se recuperan el resultado
       		rsDocumentos = pstmtDocumentos.executeQuery();

       		// Collects the distinct user, fase, expediente and sistema keys that the lookup
       		// queries are built from later. ArrayList.contains makes each check linear in the list
       		// size.
       		for (; rsDocumentos.next();){
       			String codUsuario;
    	        BigDecimal refFase, refExpediente, refSistema;
	            
    	        codUsuario = rsDocumentos.getString("USUA_C_USUARIO");
	            refFase = rsDocumentos.getBigDecimal("X_FASE");
	            refExpediente = rsDocumentos.getBigDecimal("X_EXPE");
	            refSistema = rsDocumentos.getBigDecimal("X_STMA");

	            // En caso de que no exista se añade el valor a la lista
	            if (!listaUsuario.contains(codUsuario)){
	            	listaUsuario.add(codUsuario);
	            }
	            // en caso de que no exista se añade el valor a la lista
	            if (!listaFase.contains(refFase)) {
	            	listaFase.add(refFase);
	            }
	        	// En caso de que no exista se añade el valor a la lista
	        	if (!listaExpediente.contains(refExpediente)){
	        		listaExpediente.add(refExpediente);
	        	}
	        	// En caso de que no exista se añade el valor a la lista
	        	if (!listaSistema.contains(refSistema)){
	        		listaSistema.add(refSistema);
	        	}
	        	
        		TrTareaExpediente documento = new TrTareaExpediente();
	            documento.setREFTAREAEXP(new TpoPK(rsDocumentos.getBigDecimal("REF_TAREAEXP")));
	            documento.setREFTAREA(new TpoPK(rsDocumentos.getBigDecimal("REF_TAREA")));
	            documento.setNOMBRETAREA(rsDocumentos.getString("TAREA"));
	            documento.setDESCTAREA(rsDocumentos.getString("DESCTAREA"));
	            documento.setTIPO(rsDocumentos.getString("TIPO"));
	            documento.setFECHACOMIENZO(rsDocumentos.getTimestamp("F_COMIENZO"));
	            documento.setFECHALIMITE(rsDocumentos.getTimestamp("F_LIMITE"));
	            documento.setFECHAFINAL(rsDocumentos.getTimestamp("F_FINALIZACION"));
	            documento.setESTADO(rsDocumentos.getString("V_ESTADO"));
	            documento.setOBSERVACIONES(rsDocumentos.getString("T_OBSERVACIONES"));
	            documento.setREFFASE(new TpoPK(rsDocumentos.getBigDecimal("X_FASE")));
	            documento.setREFEXPFASE(new TpoPK(rsDocumentos.getBigDecimal("EXEF_X_EXEF")));
	            documento.setUSUARIO(codUsuario);
	            documento.setMULTIPLE(rsDocumentos.getString("L_MULTIPLE"));
	            documento.setTEXTOAUXILIAR(rsDocumentos.getString("T_AUXILIAR"));
		        // Documents have no calling task, so REFTAREALLAMANTE is left unset for them.
		        documento.setNOMBRETAREALLAMANTE(null);
		        documento.setDESCTAREALLAMANTE(null);
		        
		        documento.setINFORMADABUS(rsDocumentos.getString("L_INFORMADO"));
		        documento.setREFDEFPROC(new TpoPK(rsDocumentos.getBigDecimal("TIEV_X_TIEV")));
		        documento.setREFSTMA(new TpoPK(rsDocumentos.getBigDecimal("X_STMA")));
		        documento.setREFEXPEDIENTE(new TpoPK(refExpediente));
	        
	            // En caso de que no exista se añade el valor al resultado
	            if (!listaTareas.contains(documento)) {
	            	// This drops the repeated rows produced by several profiles only if
	            	// TrTareaExpediente overrides equals; with identity equality every row is
	            	// kept.
	            	listaTareas.add(documento);
	            }
       		}
       		
       		//--------------------------------------------------------------------
       		//----------------------CONSULTA A TR_BLOQUES-------------------------
       		//--------------------------------------------------------------------

			// Se toma del where general la parte condicionada sobre tareas
			whereAux = new ClausulaWhere();
			if (where != null && where.obtenerNumExpresiones() > 0) {
				whereAux.addExpresion(where);
			}
			// Blocks also take whereSistemas, since this subquery exposes C_SISTEMA and D_SISTEMA.
			// whereSistemas is applied again to the sistemas lookup below.
			if (whereSistemas != null && whereSistemas.obtenerNumExpresiones() > 0) {
				whereAux.addExpresion(whereSistemas);
			}
			if (whereTareas != null && whereTareas.obtenerNumExpresiones() > 0) {
				whereAux.addExpresion(whereTareas);
			}
			if (whereDefProc != null && whereDefProc.obtenerNumExpresiones() > 0) {
				whereAux.addExpresion(whereDefProc);
			}
			strWherePpalTareas = GeneradorWhere.generarWhere(whereAux, listaParametrosPpalTareas);
			// Se toma del order by general la parte condicionada sobre tareas
			orderByAux = new ClausulaOrderBy();
			// Precedence here is general, sistemas, tareas, defProc. Each main query is sorted on
			// its own, and block rows are appended after all document rows, so the returned list
			// is not sorted across both groups.
			if (orderBy != null) {
				for (int i=0; i<orderBy.obtenerNumExpresiones(); i++) {
					orderByAux.addExpresion(orderBy.obtenerExpresion(i));
				}
			}
			if (orderBySistemas != null) {
				for (int i=0; i<orderBySistemas.obtenerNumExpresiones(); i++) {
					orderByAux.addExpresion(orderBySistemas.obtenerExpresion(i));
				}
			}
			if (orderByTareas != null) {
				for (int i=0; i<orderByTareas.obtenerNumExpresiones(); i++) {
					orderByAux.addExpresion(orderByTareas.obtenerExpresion(i));
				}
			}
			if (orderByDefProc != null) {
				for (int i=0; i<orderByDefProc.obtenerNumExpresiones(); i++) {
					orderByAux.addExpresion(orderByDefProc.obtenerExpresion(i));
				}
			}
			strOrderByPpalTareas = GeneradorOrderBy.generarOrderBy(orderByAux);

			StringBuffer queryTareas = new StringBuffer("SELECT * FROM (");
	        queryTareas.append("SELECT  TE.X_TAEX as REF_TAREAEXP, ");
	        queryTareas.append("BL.X_BLOQ as REF_TAREA, ");
	        queryTareas.append("BL.C_NOMBRE as TAREA, ");
	        queryTareas.append("BL.D_DESCRIPCION as DESCTAREA,");
	        // Any V_TIPO other than 'O', null included, becomes 'M'.
	        queryTareas.append("CASE BL.V_TIPO WHEN 'O' THEN 'O' ELSE 'M' END as TIPO, ");
	        queryTareas.append("TE.F_COMIENZO, ");
	        queryTareas.append("TE.F_LIMITE, ");
	        queryTareas.append("TE.F_FINALIZACION, ");
	        queryTareas.append("TE.V_ESTADO, ");
	        queryTareas.append("TE.T_OBSERVACIONES, ");
	        queryTareas.append("TE.EXEF_X_EXEF, ");
	        queryTareas.append("EF.TIEV_X_TIEV, ");
	        queryTareas.append("TE.USUA_C_USUARIO, ");
			queryTareas.append("BL_INI.X_BLOQ as REF_TAREA_LLAMANTE, ");
	        queryTareas.append("BL_INI.C_NOMBRE as TAREA_LLAMANTE, ");
	        queryTareas.append("BL_INI.D_DESCRIPCION as DESCTAREA_LLAMANTE,");
	        queryTareas.append("TE.L_INFORMADO, ");
	        queryTareas.append(" S.X_STMA as X_STMA,");
			queryTareas.append(" S.C_SISTEMA,");
			queryTareas.append(" S.D_SISTEMA,");
			queryTareas.append(" TE.EXPE_X_EXPE as X_EXPE, ");
	        queryTareas.append(" EF.FASE_X_FASE as X_FASE ");
	        queryTareas.append("FROM TR_TAREAS_EXPEDIENTE TE, ");
	        queryTareas.append("GN_SISTEMAS S, ");
	        // The outer join keeps permitted blocks that have no initial block. Their three
	        // LLAMANTE columns then come back null.
	        queryTareas.append("TR_BLOQUES_PERMITIDOS BP LEFT OUTER JOIN TR_BLOQUES BL_INI ON BP.BLOQ_X_BLOQ_INI = BL_INI.X_BLOQ, ");
	        queryTareas.append("TR_BLOQUES BL, ");
	        queryTareas.append("TR_EXPEDIENTES_EN_FASE EF, ");
	        queryTareas.append("TR_BLOQPEREVOL_X_PERFILES BXP,TR_USUARIOS_X_PERFILES_USUARIO UPU ");
	        queryTareas.append("WHERE TE.BLPE_X_BLPE = BP.X_BLPE ");
	        queryTareas.append("AND BL.STMA_X_STMA = S.X_STMA ");
	        queryTareas.append("AND BP.BLOQ_X_BLOQ_FIN = BL.X_BLOQ ");
	        queryTareas.append("AND TE.EXEF_X_EXEF = EF.X_EXEF ");
	        // Same expediente and user restriction as the documents query, bound below in the same
	        // order: expediente twice, user, then conditional values from index 4.
	        queryTareas.append("AND (TE.EXPE_X_EXPE = ? OR ? IS NULL) ");
	        
	        //Incluyo las restricciones del usuario para que pueda elegir 
		   	 queryTareas.append(" AND BXP.BXTE_X_BLPE = BP.X_BLPE"); 
		   	 queryTareas.append(" AND BXP.PEUS_X_PEUS = UPU.PEUS_X_PEUS");		   	 
		   	 queryTareas.append(" AND UPU.USUA_C_USUARIO = ? ");
	      
	        queryTareas.append(" ) TAREAS_EXPEDIENTE ");
	        queryTareas.append(strWherePpalTareas);
	        queryTareas.append(strOrderByPpalTareas);
	        
	        pstmtTareas = TrUtil.createPreparedStatement(conn, queryTareas, log.isDebugEnabled());
	        int i = 1;
	        pstmtTareas.setBigDecimal(i++, idExp.getPkVal());
	        pstmtTareas.setBigDecimal(i++, idExp.getPkVal());
	        pstmtTareas.setString(i++, strUsuario);
	        // Se establecen los parámetros condicionados
	        GeneradorWhere.establecerParametrosWhere(pstmtTareas, i, listaParametrosPpalTareas);
	        
	        if (log.isDebugEnabled()){
	            log.debug("################### SQL TAREAS ###################", methodName);
	            log.debug (((LoggableStatement)pstmtTareas).getQueryString(), methodName);
	        }
	       
	        // Se recuperan el resultado
       		rsTareas = pstmtTareas.executeQuery();
       		
       		//Variables utilizadas en el bloque
        	String codUsuario;
	        // These are declared outside the loop because the final enrichment loop reuses
	        // codUsuario, refExpediente, refFase and refSistema. refFase and refSistema are also
	        // reused while reading fases and sistemas.
	        BigDecimal refExpediente, refFase, refSistema;
	        
       		while (rsTareas.next()){
       			codUsuario = rsTareas.getString("USUA_C_USUARIO");
                refExpediente = rsTareas.getBigDecimal("X_EXPE");
	            refFase = rsTareas.getBigDecimal("X_FASE");
	            refSistema = rsTareas.getBigDecimal("X_STMA");

        		// En caso de que no exista el valor se añade a la lista
	            if (!listaUsuario.contains(codUsuario)) {
		            listaUsuario.add(codUsuario);
	            }
        		// En caso de que no exista el valor se añade a la lista
	        	if (!listaExpediente.contains(refExpediente)) {
	        		listaExpediente.add(refExpediente);
		        }
        		// En caso de que no exista el valor se añade a la lista
	        	if (!listaFase.contains(refFase)) {
	        		listaFase.add(refFase);
		        }
        		// En caso de que no exista el valor se añade a la lista
	        	if (!listaSistema.contains(refSistema)) {
	        		listaSistema.add(refSistema);
		        }
        		// Se recupera la tarea y sus datos y se añade a la lista de tareas
            	TrTareaExpediente tarea = new TrTareaExpediente();
	            tarea.setREFTAREAEXP(new TpoPK(rsTareas.getBigDecimal("REF_TAREAEXP")));
	            tarea.setREFTAREA(new TpoPK(rsTareas.getBigDecimal("REF_TAREA")));
	            tarea.setNOMBRETAREA(rsTareas.getString("TAREA"));
	            tarea.setDESCTAREA(rsTareas.getString("DESCTAREA"));
	            tarea.setTIPO(rsTareas.getString("TIPO"));
	            tarea.setFECHACOMIENZO(rsTareas.getTimestamp("F_COMIENZO"));
	            tarea.setFECHALIMITE(rsTareas.getTimestamp("F_LIMITE"));
	            tarea.setFECHAFINAL(rsTareas.getTimestamp("F_FINALIZACION"));
	            tarea.setESTADO(rsTareas.getString("V_ESTADO"));
	            tarea.setOBSERVACIONES(rsTareas.getString("T_OBSERVACIONES"));
	            tarea.setREFEXPFASE(new TpoPK(rsTareas.getBigDecimal("EXEF_X_EXEF")));
	            tarea.setUSUARIO(codUsuario);
	            tarea.setMULTIPLE(null);
	            tarea.setTEXTOAUXILIAR(null);
	            tarea.setREFFASE(new TpoPK(refFase));
	            
		        BigDecimal refLlam = rsTareas.getBigDecimal("REF_TAREA_LLAMANTE");
		        // REF_TAREA_LLAMANTE is null when the outer join found no initial block, so a
		        // TpoPK is only built for a real key.
		        if (refLlam != null) {
		        	tarea.setREFTAREALLAMANTE(new TpoPK(refLlam));	
		        }
		        tarea.setNOMBRETAREALLAMANTE(rsTareas.getString("TAREA_LLAMANTE"));
		        tarea.setDESCTAREALLAMANTE(rsTareas.getString("DESCTAREA_LLAMANTE"));
	            
	            tarea.setINFORMADABUS(rsTareas.getString("L_INFORMADO"));
		        tarea.setREFSTMA(new TpoPK(rsTareas.getBigDecimal("X_STMA")));
		        tarea.setCODSTMA(rsTareas.getString("C_SISTEMA"));
		        tarea.setDESCSTMA(rsTareas.getString("D_SISTEMA"));
		        tarea.setREFEXPEDIENTE(new TpoPK(refExpediente));
		        
		        // Se comprueba y se añade al array de resultados
	            if (!listaTareas.contains(tarea)) {
	            	listaTareas.add(tarea);
	            }
	            
       		}
       		
       		// Si la lista tareas falla se envía un vector vacío, en caso contrario se continua
	        if (listaTareas.size() == 0){
	        	return new TrTareaExpediente[0];	
			}
	        
       		//--------------------------------------------------------------------
       		//-------------------------CONSULTA A USUARIOS------------------------
       		//--------------------------------------------------------------------
			
            StringBuffer queryUsuariosAux = new StringBuffer("");
            // One placeholder per distinct user, joined with OR. For two users the text is "
            // USU.C_USUARIO=? OR  USU.C_USUARIO=?". The values are bound from the same list, in
            // the same order, after the statement is created.
            Iterator<String> itUsuarios = listaUsuario.iterator();

            // Un parámetro por usuario; los valores se establecen tras crear la sentencia
            while (itUsuarios.hasNext()){
               	itUsuarios.next();
               	queryUsuariosAux.append(" USU.C_USUARIO=?");
               	if (itUsuarios.hasNext()){
               		queryUsuariosAux.append(" OR ");
               	}
            }
            
        	// Se genera el where condicionado sobre usuarios
			strWhereUsuarios = GeneradorWhere.generarWhere(whereUsuarios, listaParametrosUsuarios);
			// Se genera el order by sobre usuarios
			strOrderByUsuarios = GeneradorOrderBy.generarOrderBy(orderByUsuarios);
	    	
        	StringBuffer queryUsuarios = new StringBuffer("SELECT C_USUARIO, NOMBREAPELLIDOS FROM (SELECT ");
        	
        	queryUsuarios.append("C_USUARIO, ");
        	queryUsuarios.append(" USU.T_NOMBRE ");
        	queryUsuarios.append(" || ' '  ");
        	queryUsuarios.append(" || USU.T_APELLIDO1 ");
        	queryUsuarios.append(" || ' '  ");
        	queryUsuarios.append(" || USU.T_APELLIDO2 ");
        	queryUsuarios.append(" as NOMBREAPELLIDOS");
        	queryUsuarios.append(" FROM GN_USUARIOS USU ");
            
        	// The OR chain is the only condition in this inner WHERE, so it needs no parentheses.
        	// Any condition added beside it must wrap the chain.
        	queryUsuarios.append(" WHERE ");
            queryUsuarios.append(queryUsuariosAux);
            queryUsuarios.append(" ) TAREAS_EXPEDIENTE");
            queryUsuarios.append(strWhereUsuarios);
            queryUsuarios.append(strOrderByUsuarios);
            
        	pstmtUsuarios = TrUtil.createPreparedStatement(conn, queryUsuarios, log.isDebugEnabled());
        	int indiceUsuarios = 1;
        	// Users fill indexes 1..n, so the conditional parameters start at n + 1. For example,
        	// with three users the first whereUsuarios value goes at index 4.
        	for (String usu : listaUsuario) {
        		pstmtUsuarios.setString(indiceUsuarios++, usu);
        	}
        	// Se establecen los parámetros condicionados
        	GeneradorWhere.establecerParametrosWhere(pstmtUsuarios, indiceUsuarios, listaParametrosUsuarios);
			
        	if (log.isDebugEnabled()){
        		log.debug("################### SQL USUARIOS ###################", methodName);
        		log.debug (((LoggableStatement)pstmtUsuarios).getQueryString(), methodName);
        	}
        	
        	rsUsuarios = pstmtUsuarios.executeQuery();
        	
            // A partir de esta lista se crea un mapa que enlacen el usuario con su nombre completo
        	Map<String, String> mapaUsuarios = new HashMap<String, String>();
        	
        	// Keyed by C_USUARIO. Tasks whose user is missing here are dropped in the final loop,
        	// so whereUsuarios filters the result. orderByUsuarios only orders rows that go into a
        	// HashMap and does not change the result order.
        	for (; rsUsuarios.next(); ){
        		mapaUsuarios.put(rsUsuarios.getString("C_USUARIO"), rsUsuarios.getString("NOMBREAPELLIDOS"));	        		
        	}

        	// Si el mapaUsuarios no contiene elementos el resultado de la consulta es nulo y se envía un array vacío
        	if (mapaUsuarios.size() == 0){
        		// Also reached when whereUsuarios excludes every user, even if tasks were found.
        		return new TrTareaExpediente[0];	
			}
            
        	//--------------------------------------------------------------------
	   		//-------------------------CONSULTA A EXPEDIENTES----------------------
	   		//--------------------------------------------------------------------
        	
        	StringBuffer queryExpedientesAux = new StringBuffer("");
            Iterator<BigDecimal> itExpedientes = listaExpediente.iterator();

            // Bucle que crea una condición where con todos los elementos de la lista 
           	while (itExpedientes.hasNext()){
               	// Expediente keys go into the text as literals via BigDecimal.toString, not as
               	// bound parameters. That is why the conditional parameters below start at index 1.
               	queryExpedientesAux.append(" E.X_EXPE =" + itExpedientes.next());
               	if (itExpedientes.hasNext()){
               		queryExpedientesAux.append(" OR ");
               	}
            }
           	
        	// Se genera el where condicionado sobre expedientes
			strWhereExpedientes = GeneradorWhere.generarWhere(whereExpedientes, listaParametrosExpedientes);
			// Se genera el order by sobre expedientes
			strOrderByExpedientes = GeneradorOrderBy.generarOrderBy(orderByExpedientes);
	    	
        	StringBuffer queryExpedientes = new StringBuffer("SELECT * FROM (SELECT ");
        	queryExpedientes.append("E.X_EXPE, ");
        	queryExpedientes.append("E.T_NUM_EXP, ");
        	queryExpedientes.append("E.T_TITULO_EXP, ");
        	queryExpedientes.append("E.T_OBSERVACIONES as OBSERVEXP, ");
        	queryExpedientes.append("E.USUA_C_USUARIO as USUPROPEXP, ");
        	queryExpedientes.append("E.UORG_X_UORG, ");
        	queryExpedientes.append("E.UORG_X_UORG_ENVIA ");
            queryExpedientes.append(" FROM TR_EXPEDIENTES E ");
            
        	queryExpedientes.append(" WHERE ");
            queryExpedientes.append(queryExpedientesAux);
            queryExpedientes.append(" ) TAREAS_EXPEDIENTE");
            queryExpedientes.append(strWhereExpedientes);
            queryExpedientes.append(strOrderByExpedientes);
            
        	// Only the whereExpedientes values are bound here; nothing before them in the text is
        	// a placeholder.
        	pstmtExpedientes = TrUtil.createPreparedStatement(conn, queryExpedientes, log.isDebugEnabled());
        	// Se establecen los parámetros condicionados
        	GeneradorWhere.establecerParametrosWhere(pstmtExpedientes, 1, listaParametrosExpedientes);
			
        	if (log.isDebugEnabled()){
        		log.debug("################### SQL EXPEDIENTES ###################", methodName);
        		log.debug (((LoggableStatement)pstmtExpedientes).getQueryString(), methodName);
        	}
        	
        	rsExpedientes = pstmtExpedientes.executeQuery();
        	
            // Se crea un mapa que enlace el expediente con sus datos necesarios
        	Map<BigDecimal, TrTareaExpediente> mapaExpedientes = new HashMap<BigDecimal, TrTareaExpediente>();
        	
        	//Variables utilizadas en el bloque
        	BigDecimal refOrgExp;
        	BigDecimal refOrgEnvExp;
        	
        	// Se recorre todos los elementos y se añaden al mapa
        	for (; rsExpedientes.next(); ){
        		TrTareaExpediente expediente = new TrTareaExpediente();
        		
	        	expediente.setREFEXPEDIENTE(new TpoPK(rsExpedientes.getString("X_EXPE")));
	        	expediente.setNUMEXP(rsExpedientes.getString("T_NUM_EXP"));
	        	expediente.setTITULOEXP(rsExpedientes.getString("T_TITULO_EXP"));
	        	// The expediente's observations are held in OBSERVACIONES of this helper object
	        	// and moved to OBSERVACIONESEXP in the final loop. This keeps the task's own
	        	// OBSERVACIONES as read.
	        	expediente.setOBSERVACIONES(rsExpedientes.getString("OBSERVEXP"));
	        	expediente.setPROPIETARIOEXP(rsExpedientes.getString("USUPROPEXP"));
	        	refOrgExp = rsExpedientes.getBigDecimal("UORG_X_UORG");
	        	if (refOrgExp != null){
	        		expediente.setREFORGEXP(new TpoPK(refOrgExp));	
				}
	        	refOrgEnvExp = rsExpedientes.getBigDecimal("UORG_X_UORG_ENVIA");
	        	if (refOrgEnvExp != null){
	        		expediente.setREFORGENVEXP(new TpoPK(refOrgEnvExp));	
				}
	        	
        		// Keyed by getBigDecimal, like the task's REFEXPEDIENTE key it is matched against.
        		// BigDecimal.equals also compares scale, so 1 and 1.0 would not match.
        		mapaExpedientes.put(rsExpedientes.getBigDecimal("X_EXPE"), expediente);	        		
        	}
            
        	// En caso de que el mapa Expdientes no contiene elementos el resultado de la consulta es nula y se devuelve un array vacío
        	if (mapaExpedientes.size() == 0){
        		return new TrTareaExpediente[0];	
			}
        	
        	//--------------------------------------------------------------------
	   		//----------------------------CONSULTA A FASES------------------------
	   		//--------------------------------------------------------------------
        	
        	StringBuffer queryFasesAux = new StringBuffer("");
            Iterator<BigDecimal> itFases = listaFase.iterator();

            // Bucle que crea una condición where con todos los elementos de la lista
           	while (itFases.hasNext()){
               	// Same literal scheme as for expedientes, except that this chain is wrapped in
               	// parentheses in the query.
               	queryFasesAux.append(" F.X_FASE =" + itFases.next());
               	if (itFases.hasNext()){
               		queryFasesAux.append(" OR ");
               	}
            }
           	
        	// Se genera el where condicionado sobre fases
			strWhereFases = GeneradorWhere.generarWhere(whereFases, listaParametrosFases);
			// Se genera el order by sobre fases
			strOrderByFases = GeneradorOrderBy.generarOrderBy(orderByFases);
	    	
        	StringBuffer queryFases = new StringBuffer("SELECT * FROM (SELECT ");
        	queryFases.append("F.X_FASE, ");
        	queryFases.append("F.C_NOMBRE, ");
        	queryFases.append("F.D_DESCRIPCION as DESCFASE ");
            queryFases.append("FROM TR_FASES F");
            
        	queryFases.append(" WHERE (" + queryFasesAux + ")");
            queryFases.append(" ) TAREAS_EXPEDIENTE");
            queryFases.append(strWhereFases);
            queryFases.append(strOrderByFases);
            
        	pstmtFases = TrUtil.createPreparedStatement(conn, queryFases, log.isDebugEnabled());
        	// Se establecen los parámetros condicionados
        	GeneradorWhere.establecerParametrosWhere(pstmtFases, 1, listaParametrosFases);
			
        	if (log.isDebugEnabled()){
        		log.debug("################### SQL FASES ###################", methodName);
        		log.debug (((LoggableStatement)pstmtFases).getQueryString(), methodName);
        	}
        	
        	rsFases = pstmtFases.executeQuery();
        	
            // Se crea un mapa que enlace la fase con sus datos necesarios
        	Map<BigDecimal, TrTareaExpediente> mapaFases = new HashMap<BigDecimal, TrTareaExpediente>();
        	
        	//Variables del bloque
        	TrTareaExpediente f;
        	
        	// Se recorre todos los elementos y se añaden al mapa
        	for (; rsFases.next(); ){
        		// Reuses refFase from the block loop; here it only holds the fase read from this
        		// row.
        		refFase = rsFases.getBigDecimal("X_FASE");
        		f = new TrTareaExpediente();
        		f.setREFFASE(new TpoPK(refFase));
        		f.setNOMBREFASE(rsFases.getString("C_NOMBRE"));
        		f.setDESCFASE(rsFases.getString("DESCFASE"));
        		
        		mapaFases.put(refFase, f);
        	}
            
        	// En caso de que el map mapaFases no contiene elementos se devuelve un array vacio
        	if (mapaFases.size() == 0){
        		return new TrTareaExpediente[0];	
			}
        	
        	//--------------------------------------------------------------------
	   		//---------------------CONSULTA A SISTEMAS----------------------------
	   		//--------------------------------------------------------------------
        	
        	StringBuffer querySistemasAux = new StringBuffer("");
            Iterator<BigDecimal> itSistemas = listaSistema.iterator();

            // Bucle que crea una condición where con todos los elementos de la lista
           	while (itSistemas.hasNext()){
               	// Document and block sistema keys share one list, so this single query serves both
               	// kinds of task.
               	querySistemasAux.append(" S.X_STMA =" + itSistemas.next());
               	if (itSistemas.hasNext()){
               		querySistemasAux.append(" OR ");
               	}
            }
           	
        	// Se genera el where condicionado sobre sistemas
			strWhereSistemas = GeneradorWhere.generarWhere(whereSistemas, listaParametrosSistemas);
			// Se genera el order by sobre sistemas
			strOrderBySistemas = GeneradorOrderBy.generarOrderBy(orderBySistemas);
	    	
        	StringBuffer querySistemas = new StringBuffer("SELECT * FROM (SELECT ");
        	querySistemas.append("S.X_STMA, ");
        	querySistemas.append("S.C_SISTEMA, ");
        	querySistemas.append("S.D_SISTEMA ");
            querySistemas.append("FROM GN_SISTEMAS S");
            
        	querySistemas.append(" WHERE (" + querySistemasAux + ")");
            querySistemas.append(" ) TAREAS_EXPEDIENTE");
            querySistemas.append(strWhereSistemas);
            querySistemas.append(strOrderBySistemas);
            
        	pstmtSistemas = TrUtil.createPreparedStatement(conn, querySistemas, log.isDebugEnabled());
        	// Se establecen los parámetros condicionados
        	GeneradorWhere.establecerParametrosWhere(pstmtSistemas, 1, listaParametrosSistemas);
			
        	if (log.isDebugEnabled()){
        		log.debug("################### SQL SISTEMAS ###################", methodName);
        		log.debug (((LoggableStatement)pstmtSistemas).getQueryString(), methodName);
        	}
        	
        	rsSistemas = pstmtSistemas.executeQuery();
        	
            // Se crea un mapa que enlace el sistema con sus datos necesarios
        	Map<BigDecimal, TrTareaExpediente> mapaSistemas = new HashMap<BigDecimal, TrTareaExpediente>();
        	
        	//Variables utilizadas en el bloque
        	TrTareaExpediente s;
        	
        	// Se recorre todos los elementos y se añaden al mapa
        	for (; rsSistemas.next(); ){
        		refSistema = rsSistemas.getBigDecimal("X_STMA");
        		s = new TrTareaExpediente();
        		s.setREFSTMA(new TpoPK(refSistema));
        		s.setCODSTMA(rsSistemas.getString("C_SISTEMA"));
        		s.setDESCSTMA(rsSistemas.getString("D_SISTEMA"));
        		
        		mapaSistemas.put(refSistema, s);
        	}
            
        	// En caso de que el mapaSistema no contiene elementos se devuelve un array vacio
        	if (mapaSistemas.size() == 0){
        		return new TrTareaExpediente[0];	
			}
        	
        	//--------------------------------------------------------------------
	   		//-------------ACTUALIZANDO ELEMENTOS DEL LISTATAREAS-----------------
	   		//--------------------------------------------------------------------
			
        	// Variables del siguiente bloque
        	boolean todosLosDatos;
            TrTareaExpediente e;
            TrTareaExpediente sis;
        	
        	// Se recorre todos los elementos de la lista tareas para actualiza sus datos
           	for (TrTareaExpediente tarea : listaTareas) {
        		
        		// Se inicializa el valor del flag
           		todosLosDatos = false;
        		// Se recogen en variables los siguientes datos por si se utilizan en más de una comprobación
           		codUsuario = tarea.getUSUARIO();
        		refExpediente = tarea.getREFEXPEDIENTE().getPkVal();
        		refFase = tarea.getREFFASE().getPkVal();
        		refSistema = tarea.getREFSTMA().getPkVal();
        		
        		// Se comprueba si todos los datos de los mapas están presentes en la tarea, en caso de que alguno no lo esté no se añade.
	        	if (mapaUsuarios.containsKey(codUsuario)){
		        	if (mapaExpedientes.containsKey(refExpediente)){
			        	if (mapaFases.containsKey(refFase)){
			        		if (mapaSistemas.containsKey(refSistema)){
			        			todosLosDatos = true;
			        		}
			        	}
	        		}
	        	}
	        	
			    if (todosLosDatos){
					// Document rows always arrive here with CODSTMA null, since they never set it,
					// and take their sistema data from mapaSistemas. A block row only lands here
					// when its C_SISTEMA was null.
					if (tarea.getCODSTMA() == null){
						tarea.setNOMBREUSU(mapaUsuarios.get(codUsuario));
						
						f = mapaFases.get(refFase);
						tarea.setREFFASE(f.getREFFASE());
						tarea.setNOMBREFASE(f.getNOMBREFASE());
						tarea.setDESCFASE(f.getDESCFASE());
						
						e = mapaExpedientes.get(refExpediente);
						tarea.setNUMEXP(e.getNUMEXP());	
						tarea.setTITULOEXP(e.getTITULOEXP());
						tarea.setOBSERVACIONESEXP(e.getOBSERVACIONES());
						tarea.setPROPIETARIOEXP(e.getPROPIETARIOEXP());
						tarea.setREFORGEXP(e.getREFORGEXP());
						tarea.setREFORGENVEXP(e.getREFORGENVEXP());
						
						sis = mapaSistemas.get(refSistema);
						tarea.setREFSTMA(sis.getREFSTMA());
						tarea.setCODSTMA(sis.getCODSTMA());
						tarea.setDESCSTMA(sis.getDESCSTMA());
						
						resultado.add(tarea);
					} else {
							// Block rows keep the sistema data read in their own query and take
							// only user, fase and expediente data from the maps.
							tarea.setNOMBREUSU(mapaUsuarios.get(codUsuario));
							
							f = mapaFases.get(refFase);
							tarea.setREFFASE(f.getREFFASE());
							tarea.setNOMBREFASE(f.getNOMBREFASE());
							tarea.setDESCFASE(f.getDESCFASE());
							
							e = mapaExpedientes.get(refExpediente);
							tarea.setNUMEXP(e.getNUMEXP());	
							tarea.setTITULOEXP(e.getTITULOEXP());
							tarea.setOBSERVACIONESEXP(e.getOBSERVACIONES());
							tarea.setPROPIETARIOEXP(e.getPROPIETARIOEXP());
							tarea.setREFORGEXP(e.getREFORGEXP());
							tarea.setREFORGENVEXP(e.getREFORGENVEXP());
							
							resultado.add(tarea);
					   	}
				}
           	}
            
        } catch (Exception ex) {
            // Every exception, SQLException included, is turned into a TrException that carries
            // only the message.
            if (log.isErrorEnabled())
                log.error(ex.getMessage());
            throw new TrException(ex.getMessage());
        } finally {
			// This also runs on the early empty-array returns, so statements opened so far and the
			// connection are released on every exit. Resources never opened are still null here.
			cerrarRecursos(pstmtTareas, rsTareas);
        	cerrarRecursos(pstmtDocumentos, rsDocumentos); 	
        	cerrarRecursos(pstmtUsuarios, rsUsuarios);
        	cerrarRecursos(pstmtSistemas, rsSistemas);
        	cerrarRecursos(pstmtExpedientes, rsExpedientes);
        	cerrarRecursos(pstmtFases, rsFases);
            this.devolverConexion();
        }
        
        // Se pasa el ArrayList al array definitivo y se devuelve
        arrayResultadoFinal = new TrTareaExpediente[resultado.size()];
        // Reached only after all lookups found data. Tasks keep insertion order, with documents
        // before blocks.
        arrayResultadoFinal = resultado.toArray(arrayResultadoFinal);
		
        return arrayResultadoFinal;   
	}

	/*
	 * Extends the base user API with a lookup that returns users together with their signatures, using
	 * one query for users and a second query for their signatures.
	 */
    
    /**
     * Obtiene los usuarios junto con sus firmas.
     *
     * @param codUsuario
     * @param whereUsuarios
     * @param whereFirmas
     * @param orderByUsuarios
     * @param orderByFirmas
     * @throws TrException
     * @return usuarios obtenidos
     */
    @Override
    public TrUsuario[] obtenerUsuariosPCT(String codUsuario, ClausulaWhere whereUsuarios, ClausulaWhere whereFirmas,
        ClausulaOrderBy orderByUsuarios, ClausulaOrderBy orderByFirmas) throws TrException
    {
        // Variable para almacenar el resultado de la consulta
        TrUsuario[] resultado = null;
        ArrayList<TrUsuario> listaResultado = new ArrayList<TrUsuario>();
        ArrayList<TrUsuario> listaAuxiliar = new ArrayList<TrUsuario>();
        // Obtention del nombre del metodo para las trazas
        String methodName = "obtenerUsuariosPCT(codUsuario, ClausulaWhere, ClausulaWhere, ClausulaOrderBy, ClausulaOrderBy)";
        if (log.isDebugEnabled())
        {
            log.debug("Dentro del método " + methodName, methodName);
            StringBuffer sb = new StringBuffer("Parámetros :: ");
            sb.append(" codUsuario:").append(codUsuario);
            sb.append(" whereUsuarios:").append(whereUsuarios);
            sb.append(" whereFirmas:").append(whereFirmas);
            sb.append(" orderByUsuarios:").append(orderByUsuarios);
            sb.append(" orderByFirmas:").append(orderByFirmas);
            log.debug(sb.toString(), methodName);
        }
        // Fails before any connection is taken from the pool.
        if (!hayConexion())
        {    
            throw new TrException("Se ha perdido la conexión");
        }
        // Without the role no query runs, and the method returns an empty array rather than
        // throwing.
        if (comprobarRoles("TR_R_USUARIO"))
        {    
            // Comprueba que el usuario exista
            if (codUsuario != null)
            {
                comprobarUsuario(codUsuario);
                // Si se busca por el codigo del usuario, se quita de las cláusulas where si la hubiese
                if (whereUsuarios != null)
                {    
                    // The caller's clause is changed in place, so the user code filter comes only
                    // from the condition appended below.
                    whereUsuarios.eliminaCampo(TrUsuario.CAMPO_CODUSUARIO);
                }
            }
            PreparedStatement pstmtUsuarios = null;
            PreparedStatement pstmtFirmas = null;
            ResultSet rsUsuarios = null;
            ResultSet rsFirmas = null;
            String strWhereUsuarios = "";
            String strWhereFirmas = "";
            String strOrderByUsuarios = "";
            String strOrderByFirmas = "";
            // Inicializacion del contador de parametros que se indica en las preparedStatement
            int indiceUsuarios = 1;
            // Array List donde se añaden los parametros de la sentencia SQL
            ArrayList<Object> listaParametrosUsuarios = new ArrayList<Object>();
            ArrayList<Object> listaParametrosFirmas = new ArrayList<Object>();
            // Array List donde se quardan las referencias de los usuarios
            ArrayList<String> listaReferenciasUsuario = new ArrayList<String>();
            // Almacen de firmas
            HashMap<String, TrFirma> mapaFirmas = new HashMap<String, TrFirma>();
            try
            {
                // Obtiene la conexión para obtener los datos de los usuarios
                Connection conn = obtenerConexion();
                // Obtiene los parametros de la cláusula where
                strWhereUsuarios = GeneradorWhere.generarWhere(whereUsuarios, listaParametrosUsuarios);
                // Obtiene los parametros de la cláusula Order By 
                strOrderByUsuarios = GeneradorOrderBy.generarOrderBy(orderByUsuarios);
                // Sentencia SQL para obtener los datos de los User
                StringBuffer queryUsuarios = new StringBuffer("SELECT C_USUARIO, ");
                queryUsuarios.append("V_TIPO_IDENT, ");
                queryUsuarios.append("T_IDENTIFICADOR, ");
                queryUsuarios.append("T_NOMBRE, ");
                queryUsuarios.append("T_APELLIDO1, ");
                queryUsuarios.append("T_APELLIDO2, ");
                queryUsuarios.append("V_SEXO, ");
                queryUsuarios.append("F_ALTA, ");
                queryUsuarios.append("F_BAJA, ");
                queryUsuarios.append("T_EMAIL, ");
                queryUsuarios.append("T_CLAVE, ");
                queryUsuarios.append("C_ANAGRAMA_FISCAL ");
                queryUsuarios.append("FROM GN_USUARIOS ");
                queryUsuarios.append(strWhereUsuarios);
                // Relies on generarWhere returning an empty string when there are no conditions;
                // otherwise the code condition is joined with AND.
                queryUsuarios.append(strWhereUsuarios.equals("") ? " WHERE " : " AND ");
                // Solo se filtra por usuario si se ha indicado su codigo
                queryUsuarios.append("(C_USUARIO = ? OR ? IS NULL) ");
                queryUsuarios.append(strOrderByUsuarios);
                pstmtUsuarios = TrUtil.createPreparedStatement(conn, queryUsuarios, log.isDebugEnabled());
                // Establece los parametros para la query de datos de los user
                indiceUsuarios = GeneradorWhere.establecerParametrosWhere(pstmtUsuarios, indiceUsuarios, 
                    listaParametrosUsuarios);
                // The WHERE parameters are bound first, so these two indexes follow them in the
                // order the placeholders appear in the SQL text.
                pstmtUsuarios.setString(indiceUsuarios++, codUsuario);
                pstmtUsuarios.setString(indiceUsuarios++, codUsuario);
                // Log con la sentencia SQL
                if (log.isDebugEnabled())
                {
                    log.debug("################### SQL USUARIOS ###################", methodName);
                    // The cast only works because createPreparedStatement was given the same debug
                    // flag and returns a LoggableStatement in that case.
                    log.debug(((LoggableStatement) pstmtUsuarios).getQueryString(), methodName);
                }
                // Realiza la query de obtener los datos de los usuarios
                rsUsuarios = pstmtUsuarios.executeQuery();
                while (rsUsuarios.next())
                {
                    String refUsuario = rsUsuarios.getString("C_USUARIO");
                    // Keeps each code once, so the signature query gets one placeholder per
                    // distinct user even if the user query returns repeated rows.
                    if(!listaReferenciasUsuario.contains(refUsuario))
                    {
                        listaReferenciasUsuario.add(refUsuario);
                    }
                    // Creación del objeto TrUsuario
                    TrUsuario usuario = new TrUsuario();
                    // Asignación de los campos obtenidos en la query al TPO
                    usuario.setCODUSUARIO(rsUsuarios.getString("C_USUARIO"));
                    usuario.setTIPOIDENT(rsUsuarios.getString("V_TIPO_IDENT"));
                    usuario.setIDENTIFICADOR(rsUsuarios.getString("T_IDENTIFICADOR"));
                    usuario.setNOMBRE(rsUsuarios.getString("T_NOMBRE"));
                    usuario.setAPELLIDO1(rsUsuarios.getString("T_APELLIDO1"));
                    usuario.setAPELLIDO2(rsUsuarios.getString("T_APELLIDO2"));
                    usuario.setSEXO(rsUsuarios.getString("V_SEXO"));                   
                    usuario.setFECHAALTA(rsUsuarios.getTimestamp("F_ALTA")); 
                    usuario.setFECHABAJA(rsUsuarios.getTimestamp("F_BAJA")); 
                    usuario.setEMAIL(rsUsuarios.getString("T_EMAIL"));
                    usuario.setCLAVE(rsUsuarios.getString("T_CLAVE"));
                    usuario.setANAGRAMAFISCAL(rsUsuarios.getString("C_ANAGRAMA_FISCAL"));
                    
                    listaAuxiliar.add(usuario);
                }
                // With no users, the signature query is skipped and an empty array is returned.
                if (listaAuxiliar.size() != 0)
                {    
                    // Obtiene la query de busqueda de firmas teniendo en cuenta las referencias de usuario
                    StringBuffer queryFirmasAux = new StringBuffer("");
                    // Builds one placeholder per user code. For example, with three codes it gives
                    // "USUA_C_USUARIO=? OR  USUARIO=? OR  USUA_C_USUARIO=?". The list is never
                    // empty here because at least one user row was read.
                    Iterator<String> itUsuarios = listaReferenciasUsuario.iterator();
                    while(itUsuarios.hasNext())
                    {
                        itUsuarios.next();
                        queryFirmasAux.append(" USUA_C_USUARIO=?");
                        if(itUsuarios.hasNext())
                        {
                            queryFirmasAux.append(" OR ");
                        }
                    }
            
                    strWhereFirmas = GeneradorWhere.generarWhere(whereFirmas, listaParametrosFirmas);
                    strOrderByFirmas = GeneradorOrderBy.generarOrderBy(orderByFirmas);
                    StringBuffer queryFirmas = new StringBuffer("SELECT USUA_C_USUARIO, ");
                    queryFirmas.append("X_FIRM, ");
                    queryFirmas.append("B_FIRMA, ");
                    queryFirmas.append("T_FORMATO, ");    
                    queryFirmas.append("T_NOMB_FICHERO ");
                    queryFirmas.append("FROM TR_FIRMAS ");
                    queryFirmas.append(strWhereFirmas);
                    queryFirmas.append(strWhereFirmas.equals("") ? " WHERE " : " AND ");
                    queryFirmas.append("( " + queryFirmasAux + " )");
                    queryFirmas.append(strOrderByFirmas);
                    pstmtFirmas = TrUtil.createPreparedStatement(conn, queryFirmas, log.isDebugEnabled());
                    // Establece los parametros para la query de firma de usuario
                    int indiceFirmas = GeneradorWhere.establecerParametrosWhere(pstmtFirmas, 1, listaParametrosFirmas);
                    for (String refUsuario : listaReferenciasUsuario)
                    {
                        pstmtFirmas.setString(indiceFirmas++, refUsuario);
                    }
                    // Log con la sentencia SQL
                    if (log.isDebugEnabled())
                    {
                        log.debug("################### SQL FIRMAS ###################", methodName);
                        log.debug(((LoggableStatement) pstmtFirmas).getQueryString(), methodName);
                    }            
                    // Realiza la query de obtener las firmas de los usuarios
                    rsFirmas = pstmtFirmas.executeQuery();
                    while (rsFirmas.next())
                    {   
                        String refUsuario = rsFirmas.getString("USUA_C_USUARIO");
                        
                        TrFirma firma = new TrFirma();         
                        firma.setREFFIRMA(new TpoPK(rsFirmas.getBigDecimal("X_FIRM")));
                        // Reads the whole binary column into memory for each row.
                        byte[] imagen = TrUtil.inputStreamToByte(rsFirmas.getBinaryStream("B_FIRMA"));
                        firma.setFIRMA(imagen);
                        firma.setUSUARIO(refUsuario);
                        firma.setNOMBREFICHERO(rsFirmas.getString("T_NOMB_FICHERO"));
                        firma.setFORMATO(rsFirmas.getString("T_FORMATO"));
                        // Keyed by user code, so if a user has several signatures, the last row
                        // read wins and orderByFirmas decides which one that is.
                        mapaFirmas.put(refUsuario, firma);
                    }
                    
                    // Asigna las firmas a los usuarios obtenidos en la query anterior
                    Iterator<TrUsuario> itUsuarios2 = listaAuxiliar.iterator();
                    while(itUsuarios2.hasNext())
                    {
                        TrUsuario u = itUsuarios2.next();
                        String codUsu = u.getCODUSUARIO();
                        
                        // Sólo se añaden los usuarios que tengan firma o bien se solicitan todos
                        if((strWhereFirmas.equals("") || mapaFirmas.containsKey(codUsu)))
                        {
                            // String que se utiliza para el nombre de usuario asociado a la firma en las trazas de firma
                            if(mapaFirmas.containsKey(codUsu))
                            {
                                // Obtiene la firma del usuario
                                TrFirma firma = mapaFirmas.get(codUsu);
                                // Java string concatenation writes a null surname as the text
                                // "null".
                                firma.setNOMBREUSUDIGI(u.getNOMBRE() + " " + u.getAPELLIDO1() + " " + u.getAPELLIDO2());
                                u.setFIRMA(firma);
                            }
                            listaResultado.add(u);
                        }
                    }
                }   
            }
            catch (TrException ex)
            {
                // Traza log de error
                if (log.isErrorEnabled()) log.error(ex);
                // TrException is rethrown unchanged so that its own message is kept.
                throw ex;
            }
            catch (Exception ex)
            {
                // Traza log de error
                if (log.isErrorEnabled()) log.error(ex);
                // Other exceptions are wrapped, and only their message is kept.
                throw new TrException(ex.getMessage());
            }
            finally
            {
                // Runs on success and on error, closing the signature resources before the user
                // resources and then returning the connection to the pool.
                cerrarRecursos(pstmtFirmas, rsFirmas);
                cerrarRecursos(pstmtUsuarios, rsUsuarios);
                // Devuelve la conexion al pool.
                devolverConexion();
            }
        }
        // Always returns an array and never null. The array is empty when nothing matched or the
        // role check failed.
        resultado = new TrUsuario[listaResultado.size()];
        resultado = listaResultado.toArray(resultado);
        // Devuelve el resultado obtenido
        return resultado;
    }


	/*
	 * Extends TrAPIUIImpl with the PCT employee query. That query builds employees from three separate
	 * queries and then joins them in memory.
	 */

	
	/**
	 * Obtiene un array de TrEmpleado a partir de los parámetros especificados.
	 * Los parámetros <b>codUsuario, idOrganismo y codPtoTrabajo</b> que no 
	 * sean nulos restringen la salida a los empleados que coincidan con todos 
	 * ellos, además de las condiciones SQL especificadas en whereUsuarios, 
	 * whereOrganismos y wherePtosTrabajo. Si no se especifica ninguno de 
	 * ellos, se hallan todos los empleados que cumplan dichas condiciones.
	 * 
	 * <p>
	 * Si se especifica idOrganismo con el valor de su clave nula, no se 
	 * filtra por organismo.
	 * </p>
	 * 
	 * @param codUsuario Identificador de usuario para el que se buscan 
	 * empleados dados de alta.
	 * @param idOrganismo Identificador de organismo para el que se buscan 
	 * empleados.
	 * @param codPtoTrabajo Código de puesto de trabajo para el que se buscan 
	 * empleados.
	 * @param whereUsuarios Cláusula WHERE para interrogar a la tabla GN_USUARIOS.
	 * @param whereOrganismos Cláusula WHERE para interrogar a la tabla GN_UNI_ORG.
	 * @param wherePtosTrabajo Cláusula WHERE para interrogar a la tabla GN_PUESTO_TRAB.
	 * @param orderByUsuarios Cláusula ORDER BY para ordenar la consulta sobre GN_USUARIOS.
	 * @param orderByOrganismos Cláusula ORDER BY para ordenar la consulta sobre GN_UNI_ORG.
	 * @param orderByPtosTrabajo Cláusula ORDER BY para ordenar la consulta sobre GN_PUESTO_TRAB.
	 * @return Array de objetos TrEmpleado, o null si no se obtiene ninguno.
	 * @throws TrException Si surge algún error SQL ó acceso a datos.
	 */
	@Override
	public TrEmpleado[] obtenerEmpleadosPCT(String codUsuario, TpoPK idOrganismo, 
			String codPtoTrabajo, ClausulaWhere whereUsuarios, 
			ClausulaWhere whereOrganismos, ClausulaWhere wherePtosTrabajo, 
			ClausulaOrderBy orderByUsuarios, ClausulaOrderBy orderByOrganismos, 
			ClausulaOrderBy orderByPtosTrabajo) throws TrException {

		
		TrEmpleado[] resultado = null;
		Connection conn = null;
		ArrayList listaAuxiliar = new ArrayList();
		ArrayList listaResultado = new ArrayList();
		
		final String methodName = "obtenerEmpleadosPCT(String,TpoPK,String,ClausulaWhere,ClausulaWhere,ClausulaWhere,ClausulaOrderBy,ClausulaOrderBy,ClausulaOrderBy)";
		if (log.isDebugEnabled()) {
			log.debug("Dentro del método " + methodName, methodName);
			StringBuffer sb = new StringBuffer("Parámetros :: ");
			sb.append(" codUsuario:").append(codUsuario);
			sb.append(" idOrganismo:").append(idOrganismo);
			sb.append(" codPtoTrabajo:").append(codPtoTrabajo);
			sb.append(" whereUsuarios:").append(whereUsuarios);
			sb.append(" whereOrganismos:").append(whereOrganismos);
			sb.append(" wherePtosTrabajo:").append(wherePtosTrabajo);
			sb.append(" orderByUsuarios:").append(orderByUsuarios);
			sb.append(" orderByOrganismos:").append(orderByOrganismos);
			sb.append(" orderByPtosTrabajo:").append(orderByPtosTrabajo);
			log.debug(sb.toString(), methodName);
		}

		// The connection check comes before the role check, so a lost connection always raises
		// TrException.
		if (!hayConexion()) {
			throw new TrException("Se ha perdido la conexión");
		}
		
		// The queries run only when comprobarRoles accepts TR_R_USUARIO. Otherwise nothing is
		// queried and the method returns null without an exception.
		if (comprobarRoles("TR_R_USUARIO")) {
		
			// When an explicit value is given, that field is removed from the matching
			// ClausulaWhere. The bound "= ? OR ? IS NULL" condition is then the only one on it.
			if (codUsuario != null) {
				comprobarUsuario(codUsuario);
				if (whereUsuarios != null)
					whereUsuarios.eliminaCampo(TrEmpleado.CAMPO_USUARIO);
			}
			if (idOrganismo != null && idOrganismo.getPkVal() != null) {
				comprobarOrganismo(idOrganismo);
				if (whereOrganismos != null)
					whereOrganismos.eliminaCampo(TrEmpleado.CAMPO_REFORGANISMO);
			}
			else {
				// The null key is replaced by an empty TpoPK so getPkVal() can be called when
				// binding below. The javadoc states a null key value means no organism filter.
				idOrganismo = new TpoPK();
			}
			if (codPtoTrabajo != null) {
				comprobarPuestoTrabajo(codPtoTrabajo);
				if (wherePtosTrabajo != null)
					wherePtosTrabajo.eliminaCampo(TrEmpleado.CAMPO_CODPTOTRAB);
			}
				
			// Inicialización de variables
			PreparedStatement pstmtUsuarios = null;
			ResultSet rsUsuarios = null;
			PreparedStatement pstmtOrganismos = null;
			ResultSet rsOrganismos = null;
			PreparedStatement pstmtPtosTrabajo = null;
			ResultSet rsPtosTrabajo = null;
			
			try {
				conn = obtenerConexion();
				// Consulta sobre GN_USUARIOS
				ArrayList listaParametrosUsuarios = new ArrayList();
				String strWhereUsuarios = "";
				String strOrderByUsuarios = "";
				// Consulta sobre GN_UNI_ORG
				ArrayList listaParametrosOrganismos = new ArrayList();
				HashMap mapaOrganismos = new HashMap();
				String strWhereOrganismos = "";
				String strOrderByOrganismos = "";
				// Consulta sobre GN_PUESTO_TRAB
				ArrayList listaParametrosPtosTrabajo = new ArrayList();
				HashMap mapaPtosTrabajo = new HashMap();
				String strWherePtosTrabajo = "";
				String strOrderByPtosTrabajo = "";
				// Auxiliares
				ArrayList listaRefOrganismos = new ArrayList();
				ArrayList listaCodPtosTrabajo = new ArrayList();
				
				
				// Cláusula WHERE para la interrogación sobre USUARIOS
				strWhereUsuarios = GeneradorWhere.generarWhere(whereUsuarios, listaParametrosUsuarios);
				
				// Cláusula ORDER BY sobre USUARIOS
				strOrderByUsuarios = GeneradorOrderBy.generarOrderBy(orderByUsuarios);
				
			

				// QUERY 1 - Obtenemos los usuarios válidos
				
				StringBuffer queryUsuarios = new StringBuffer(
						"SELECT GN_EMPLEADOS.USUA_C_USUARIO, ");
				queryUsuarios.append(" GN_USUARIOS.T_NOMBRE, GN_USUARIOS.T_APELLIDO1, GN_USUARIOS.T_APELLIDO2,");
				queryUsuarios.append(" GN_USUARIOS.T_IDENTIFICADOR,");
				queryUsuarios.append(" GN_USUARIOS.V_TIPO_IDENT,");
				queryUsuarios.append(" GN_USUARIOS.V_SEXO,");
				queryUsuarios.append(" GN_USUARIOS.F_ALTA,");
				queryUsuarios.append(" GN_USUARIOS.F_BAJA,");
				queryUsuarios.append(" GN_USUARIOS.T_EMAIL,");
				queryUsuarios.append(" GN_USUARIOS.C_ANAGRAMA_FISCAL,");
				queryUsuarios.append(" GN_USUARIOS.T_CLAVE,");
				queryUsuarios.append(" GN_EMPLEADOS.PUOR_X_UORG,");
				queryUsuarios.append(" GN_EMPLEADOS.PUOR_C_PUESTO_TRAB,");
				queryUsuarios.append(" GN_EMPLEADOS.V_TIPO as TIPOEMPLE,");
				queryUsuarios.append(" GN_EMPLEADOS.F_NOMBRAMIENTO,");
				queryUsuarios.append(" GN_EMPLEADOS.F_CESE,");
				queryUsuarios.append(" GN_EMPLEADOS.T_TRATAMIENTO,");
				queryUsuarios.append(" GN_EMPLEADOS.T_REFERENCIA");
				queryUsuarios.append(" FROM GN_EMPLEADOS,");
				queryUsuarios.append(" GN_USUARIOS ");
				queryUsuarios.append(strWhereUsuarios);
				// A non-empty generated clause is followed by AND and an empty one by WHERE.
				// Either way the join condition between GN_EMPLEADOS and GN_USUARIOS is always
				// added.
				queryUsuarios.append(strWhereUsuarios.equals("") ? " WHERE " : " AND ");
				queryUsuarios.append(" GN_EMPLEADOS.USUA_C_USUARIO = GN_USUARIOS.C_USUARIO ");
				// Each optional filter uses the "column = ? OR ? IS NULL" form. A null argument
				// makes the condition true for every row. This is why each value is bound twice
				// below.
				queryUsuarios.append(" AND (USUA_C_USUARIO = ? OR ? IS NULL)");
				queryUsuarios.append(" AND (PUOR_X_UORG = ? OR ? IS NULL)");
				queryUsuarios.append(" AND (PUOR_C_PUESTO_TRAB = ? OR ? IS NULL)");
				queryUsuarios.append(strOrderByUsuarios);
			
				
				pstmtUsuarios = TrUtil.createPreparedStatement(conn, queryUsuarios, log.isDebugEnabled());
				int indice = 1;
				// The generated WHERE text comes before the fixed conditions, so its parameters
				// take the first positions. The call returns the next free index. With two WHERE
				// parameters, indice becomes 3 and the six fixed placeholders use 3 to 8.
				indice = GeneradorWhere.establecerParametrosWhere(pstmtUsuarios, indice, listaParametrosUsuarios);

				// This binding order must follow the placeholders above: user twice, organism
				// twice, post twice.
				pstmtUsuarios.setString(indice++, codUsuario);
				pstmtUsuarios.setString(indice++, codUsuario);
				pstmtUsuarios.setBigDecimal(indice++, idOrganismo.getPkVal());
				pstmtUsuarios.setBigDecimal(indice++, idOrganismo.getPkVal());
				pstmtUsuarios.setString(indice++, codPtoTrabajo);
				pstmtUsuarios.setString(indice++, codPtoTrabajo);

				if(log.isDebugEnabled()) {
					log.debug("################### SQL USUARIOS ###################", methodName);
					log.debug(((LoggableStatement)pstmtUsuarios).getQueryString(), methodName);
				}
				rsUsuarios = pstmtUsuarios.executeQuery();
				while (rsUsuarios.next()) {
					String codPT = rsUsuarios.getString("PUOR_C_PUESTO_TRAB");
					BigDecimal idUORG = rsUsuarios.getBigDecimal("PUOR_X_UORG");
					// Distinct codes and organism ids are collected so each one appears only once
					// in the OR lists of queries 2 and 3.
					if (!listaCodPtosTrabajo.contains(codPT))
						listaCodPtosTrabajo.add(codPT);
					if (!listaRefOrganismos.contains(idUORG))
						listaRefOrganismos.add(idUORG);
					
					TrEmpleado empleado = new TrEmpleado();
					TrUsuario usu = new TrUsuario();
					usu.setNOMBRE(rsUsuarios.getString("T_NOMBRE"));
					usu.setAPELLIDO1(rsUsuarios.getString("T_APELLIDO1"));
					usu.setAPELLIDO2(rsUsuarios.getString("T_APELLIDO2"));
					usu.setCODUSUARIO(rsUsuarios.getString("USUA_C_USUARIO"));
					usu.setIDENTIFICADOR(rsUsuarios.getString("T_IDENTIFICADOR"));
					usu.setTIPOIDENT(rsUsuarios.getString("V_TIPO_IDENT"));
					usu.setSEXO(rsUsuarios.getString("V_SEXO"));
					usu.setFECHAALTA(rsUsuarios.getTimestamp("F_ALTA"));
					usu.setFECHABAJA(rsUsuarios.getTimestamp("F_BAJA"));
					usu.setEMAIL(rsUsuarios.getString("T_EMAIL"));
					usu.setANAGRAMAFISCAL(rsUsuarios.getString("C_ANAGRAMA_FISCAL"));
					usu.setCLAVE(rsUsuarios.getString("T_CLAVE"));
					empleado.setUSUARIO(usu);
					TrOrganismo org = new TrOrganismo(); 
					// At this point the employee holds only the organism key and post code. The
					// full objects are attached after queries 2 and 3.
					org.setREFORGANISMO(new TpoPK(idUORG));
					empleado.setORGANISMO(org);
					TrPuestoTrabajo pto = new TrPuestoTrabajo(); 
					pto.setCODPTOTRAB(codPT);
					empleado.setPTOTRABAJO(pto);
					empleado.setTIPO(rsUsuarios.getString("TIPOEMPLE"));
					empleado.setFECHANOMBRAMIENTO(rsUsuarios.getTimestamp("F_NOMBRAMIENTO"));
					empleado.setFECHACESE(rsUsuarios.getTimestamp("F_CESE"));
					empleado.setTRATAMIENTO(rsUsuarios.getString("T_TRATAMIENTO"));
					empleado.setTXTREFERENCIA(rsUsuarios.getString("T_REFERENCIA"));
					listaAuxiliar.add(empleado);
				}
				// No existen empleados que cumplan las condiciones
				if (listaAuxiliar.size() == 0) {
					resultado = null;
				} else {
					// Una condición por organismo, unidas con OR
					StringBuffer queryOrganismoAux = new StringBuffer("");
					Iterator itOrganismos = listaRefOrganismos.iterator();
					while(itOrganismos.hasNext()) {
						// Organism ids are written as literals into the SQL text rather than
						// bound. For example, ids 10 and 20 give "( X_UORG=10 OR  X_UORG=20 )". As
						// a result only the generated WHERE parameters are bound for this
						// statement.
						queryOrganismoAux.append(" X_UORG=" + itOrganismos.next());
						if (itOrganismos.hasNext())
							queryOrganismoAux.append(" OR ");
					}
					
					// Generar clausula WHERE para la interrogación a UNI_ORG
					strWhereOrganismos = GeneradorWhere.generarWhere(whereOrganismos, listaParametrosOrganismos);
					
					// Cláusula ORDER BY sobre ORGANISMOS
					strOrderByOrganismos = GeneradorOrderBy.generarOrderBy(orderByOrganismos);
					
					// QUERY 2 - obtenemos los organismos de los usuarios.
					StringBuffer queryOrganismos = new StringBuffer(	
							"SELECT GN_UNI_ORG.X_UORG,");
					queryOrganismos.append(" GN_UNI_ORG.MUNI_C_MUNICIPIO, ");
					queryOrganismos.append(" GN_UNI_ORG.PROV_C_PROVINCIA, ");
					queryOrganismos.append(" GN_UNI_ORG.TIVA_C_TIPO_VIA, ");
					queryOrganismos.append(" GN_UNI_ORG.C_UNI_ORG, ");
					queryOrganismos.append(" GN_UNI_ORG.S_UNI_ORG, ");
					queryOrganismos.append(" GN_UNI_ORG.D_UNI_ORG, ");
					queryOrganismos.append(" GN_UNI_ORG.V_TIPO as TIPOORG, ");
					queryOrganismos.append(" GN_UNI_ORG.T_NOMBRE_VIA, ");
					queryOrganismos.append(" GN_UNI_ORG.N_NUMERO, ");
					queryOrganismos.append(" GN_UNI_ORG.T_LETRA, ");
					queryOrganismos.append(" GN_UNI_ORG.T_ESCALERA, ");
					queryOrganismos.append(" GN_UNI_ORG.N_PISO, ");
					queryOrganismos.append(" GN_UNI_ORG.T_PUERTA, ");
					queryOrganismos.append(" GN_UNI_ORG.C_POSTAL, ");
					queryOrganismos.append(" GN_UNI_ORG.T_TELEFONO, ");
					queryOrganismos.append(" GN_UNI_ORG.T_TLFMOVIL, ");
					queryOrganismos.append(" GN_UNI_ORG.T_FAX, ");
					queryOrganismos.append(" GN_UNI_ORG.T_EMAIL, ");
					queryOrganismos.append(" GN_UNI_ORG.C_CIWA, ");
					queryOrganismos.append(" GN_UNI_ORG.T_ID_ARIES, ");
					queryOrganismos.append(" GN_UNI_ORG.T_IDENTIFICADOR, ");
					queryOrganismos.append(" GN_UNI_ORG.T_DIGITO_CONTROL, ");
					queryOrganismos.append(" GN_UNI_ORG.UORG_X_UORG, ");
					queryOrganismos.append(" GN_UNI_ORG.TIOR_X_TIOR, ");
					queryOrganismos.append(" GN_UNI_ORG.TORZ_C_TIPO_ORGZ, ");
					queryOrganismos.append(" GN_UNI_ORG.F_INI_VIG, ");
					queryOrganismos.append(" GN_UNI_ORG.F_FIN_VIG, ");
					queryOrganismos.append(" GN_UNI_ORG.C_PRELACION ");
					queryOrganismos.append(" FROM GN_UNI_ORG");
				
					queryOrganismos.append(strWhereOrganismos);
					queryOrganismos.append(strWhereOrganismos.equals("") ? " WHERE " : " AND ");
					// The parentheses keep the OR list from mixing with the ANDed conditions of
					// the generated clause.
					queryOrganismos.append("( " + queryOrganismoAux + " )");
					queryOrganismos.append(strOrderByOrganismos);
					
					
					pstmtOrganismos = TrUtil.createPreparedStatement(conn, queryOrganismos, log.isDebugEnabled());
					indice = 1;
					indice = GeneradorWhere.establecerParametrosWhere(pstmtOrganismos, indice, listaParametrosOrganismos);


					if(log.isDebugEnabled()) {
						log.debug("################### SQL ORGANISMOS ###################", methodName);
						log.debug(((LoggableStatement)pstmtOrganismos).getQueryString(), methodName);
					}
					rsOrganismos = pstmtOrganismos.executeQuery();
					
					while(rsOrganismos.next()) {
						BigDecimal idUORG = rsOrganismos.getBigDecimal("X_UORG"); 
						TrOrganismo org = new TrOrganismo();
						org.setREFORGANISMO(new TpoPK(idUORG));
						org.setCODORG(rsOrganismos.getString("C_UNI_ORG"));
						org.setNOMBRE(rsOrganismos.getString("S_UNI_ORG"));
						org.setDESCRIPCION(rsOrganismos.getString("D_UNI_ORG"));
						org.setTIPO(rsOrganismos.getString("TIPOORG"));
						
						TrDatosContacto datosCont = new TrDatosContacto();
						
						TrMunicipio municipio = new TrMunicipio();
						municipio.setCODMUNICIPIO(rsOrganismos.getString("MUNI_C_MUNICIPIO"));						
						municipio.setCODPROVINCIA(rsOrganismos.getString("PROV_C_PROVINCIA"));
						datosCont.setMUNICIPIO(municipio);
						
						TrTipoVia tipoVia = new TrTipoVia();
						tipoVia.setCODTIPOVIA(rsOrganismos.getString("TIVA_C_TIPO_VIA"));
						datosCont.setTIPOVIA(tipoVia);
						
						datosCont.setNOMBREVIA(rsOrganismos.getString("T_NOMBRE_VIA"));
						BigDecimal num = rsOrganismos.getBigDecimal("N_NUMERO");
						// Numeric columns are turned into Integer only when not null. intValue
						// drops any fractional part.
						if(num != null)
							datosCont.setNUMERO(new Integer(num.intValue()));
						datosCont.setLETRA(rsOrganismos.getString("T_LETRA"));
						datosCont.setESCALERA(rsOrganismos.getString("T_ESCALERA"));
						BigDecimal piso = rsOrganismos.getBigDecimal("N_PISO");
						if(piso != null)
							datosCont.setPISO(new Integer(piso.intValue()));
						datosCont.setPUERTA(rsOrganismos.getString("T_PUERTA"));
						BigDecimal codP = rsOrganismos.getBigDecimal("C_POSTAL");
						if(codP != null)
							datosCont.setCODPOSTAL(new Integer(codP.intValue()));
						datosCont.setTELEFONO(rsOrganismos.getString("T_TELEFONO"));
						datosCont.setTLFMOVIL(rsOrganismos.getString("T_TLFMOVIL"));
						datosCont.setFAX(rsOrganismos.getString("T_FAX"));
						datosCont.setEMAIL(rsOrganismos.getString("T_EMAIL"));
						
						org.setCIWA(rsOrganismos.getString("C_CIWA"));
						org.setIDARIES(rsOrganismos.getString("T_ID_ARIES"));
						org.setIDENTIFICADOR(rsOrganismos.getString("T_IDENTIFICADOR"));
						org.setDIGCONTROL(rsOrganismos.getString("T_DIGITO_CONTROL"));
						BigDecimal uoPadre = rsOrganismos.getBigDecimal("UORG_X_UORG");
						if (uoPadre != null)
							org.setREFORGPADRE(new TpoPK(uoPadre));
						BigDecimal tipoO = rsOrganismos.getBigDecimal("TIOR_X_TIOR");
						if(tipoO != null)
							org.setREFTIPOORG(new TpoPK(tipoO));
						org.setCODTIPOORGZ(rsOrganismos.getString("TORZ_C_TIPO_ORGZ"));
						org.setFECHAINIVIG(rsOrganismos.getTimestamp("F_INI_VIG"));
						org.setFECHAFINVIG(rsOrganismos.getTimestamp("F_FIN_VIG"));
						org.setORDENPRELACION(rsOrganismos.getString("C_PRELACION"));
						
						org.setDATOSCONTACTO(datosCont);
						
						// Añadimos la tupla de organismo obtenida en la consulta.
						mapaOrganismos.put(idUORG, org);
					}
					// With no organisms, listaResultado stays empty and the method returns null.
					if (mapaOrganismos.size() == 0) {
						/*
						 * Sin organismos válidos ningún empleado puede formar parte
						 * del resultado, por lo que no se consultan los puestos de
						 * trabajo.
						 */
					} else {
						// QUERY 3 - obtenemos los puestos de trabajo de los usuarios.

						// Una condición por código de puesto de trabajo, unidas con OR
						StringBuffer queryPtosTrabajoAux = new StringBuffer("");
						Iterator itPtosTrabajo = listaCodPtosTrabajo.iterator();
						while(itPtosTrabajo.hasNext()) {
							// The iterator is advanced only to count codes. One placeholder is
							// written per distinct code, and the codes are bound in the same order
							// further down.
							itPtosTrabajo.next();
							queryPtosTrabajoAux.append(" C_PUESTO_TRAB=?");
							if (itPtosTrabajo.hasNext())
								queryPtosTrabajoAux.append(" OR ");
						}

						// Generar clausula WHERE para la interrogación a PUESTOS_TRAB
						strWherePtosTrabajo = GeneradorWhere.generarWhere(wherePtosTrabajo, listaParametrosPtosTrabajo);
						
						// Cláusula ORDER BY sobre PUESTOS DE TRABAJO
						strOrderByPtosTrabajo = GeneradorOrderBy.generarOrderBy(orderByPtosTrabajo);
						
						// Query principal.
						StringBuffer queryPtosTrabajo = new StringBuffer(
							"SELECT GN_PUESTO_TRAB.C_PUESTO_TRAB,");
						queryPtosTrabajo.append(" GN_PUESTO_TRAB.S_PUESTO_TRAB,");
						queryPtosTrabajo.append(" GN_PUESTO_TRAB.D_PUESTO_TRAB ");
						queryPtosTrabajo.append(" FROM GN_PUESTO_TRAB ");
					
						queryPtosTrabajo.append(strWherePtosTrabajo);
						queryPtosTrabajo.append(strWherePtosTrabajo.equals("") ? " WHERE " : " AND ");
						
						queryPtosTrabajo.append("( " + queryPtosTrabajoAux + " )");
						queryPtosTrabajo.append(strOrderByPtosTrabajo);
						
						pstmtPtosTrabajo = TrUtil.createPreparedStatement(conn, queryPtosTrabajo, log.isDebugEnabled());
						indice = 1;
						// The generated WHERE parameters come first and the post codes follow. For
						// example, one WHERE parameter and codes A and B give positions 1, 2 and
						// 3.
						indice = GeneradorWhere.establecerParametrosWhere(pstmtPtosTrabajo, indice, listaParametrosPtosTrabajo);

						// Códigos de puesto de trabajo de las condiciones OR
						Iterator itCodPtosTrabajo = listaCodPtosTrabajo.iterator();
						while (itCodPtosTrabajo.hasNext()) {
							pstmtPtosTrabajo.setString(indice++, (String) itCodPtosTrabajo.next());
						}

						if(log.isDebugEnabled()) {
							log.debug("################### SQL PUESTOS DE TRABAJO ###################", methodName);
							log.debug(((LoggableStatement)pstmtPtosTrabajo).getQueryString(), methodName);
						}		

						rsPtosTrabajo = pstmtPtosTrabajo.executeQuery();
						
						while(rsPtosTrabajo.next()) {
							String codPT = rsPtosTrabajo.getString("C_PUESTO_TRAB");
							TrPuestoTrabajo pt = new TrPuestoTrabajo();
							pt.setCODPTOTRAB(codPT);
							pt.setNOMBRE(rsPtosTrabajo.getString("S_PUESTO_TRAB"));
							pt.setDESCRIPCION(rsPtosTrabajo.getString("D_PUESTO_TRAB"));
							
							// Añadimos el puesto de trabajo al mapa.
							mapaPtosTrabajo.put(codPT, pt);
						}
						// Likewise, no posts leaves listaResultado empty.
						if (mapaPtosTrabajo.size() == 0) {								
							/*
							 * Sin puestos de trabajo válidos ningún empleado puede
							 * formar parte del resultado.
							 */
						} else {
							// End Query3
							
							// Recorremos los valores obtenidos en la primera consulta para obtener la información de sus tpos
							Iterator itProcesado = listaAuxiliar.iterator();
							while (itProcesado.hasNext()) {
								TrEmpleado e = (TrEmpleado) itProcesado.next();
								BigDecimal refOrg = e.getORGANISMO().getREFORGANISMO().getPkVal(); 
								String codPtoTrab = e.getPTOTRABAJO().getCODPTOTRAB();
								// Only employees whose organism and post both survived queries 2
								// and 3 are kept, so whereOrganismos and wherePtosTrabajo also
								// filter the employees. Matched entries replace the key-only stubs
								// with the full objects.
								if (mapaOrganismos.containsKey(refOrg) && mapaPtosTrabajo.containsKey(codPtoTrab)) {
									e.setPTOTRABAJO((TrPuestoTrabajo)mapaPtosTrabajo.get(codPtoTrab));
									e.setORGANISMO((TrOrganismo)mapaOrganismos.get(refOrg));
									listaResultado.add(e);
								}
							
							} // while
						}
					}
				}
			} catch (TrException e) {
				if (log.isErrorEnabled()) {
					log.error(e);
				}
				throw e;
			} catch (Exception e) {
				if (log.isErrorEnabled()) {
					log.error(e);
				}
				// Any other exception is rethrown as TrException carrying only its message.
				throw new TrException (e.getMessage());
			} finally {
				// The connection is returned on every path, including when an exception is
				// rethrown.
				devolverConexion();
			}
		}

		// An empty result is always reported as null, never as an empty array.
		if (listaResultado.size() == 0) {
			resultado = null;
		} else {
			resultado = new TrEmpleado[listaResultado.size()];
			resultado = (TrEmpleado [])listaResultado.toArray(resultado);
		}
		return resultado;
	}


	/*
	 * Extends the base UI API with a contact-data lookup for one interested party that can be filtered
	 * by contact, municipality/province and country clauses.
	 */

    @Override
    public TrDatosContacto[] obtenerDatosContactoInteresadoPCT(
            TpoPK idInteresado, ClausulaWhere whereDatosContacto,
            ClausulaWhere whereMuniProv, ClausulaWhere wherePaises,
            ClausulaOrderBy orderByDatosContacto,
            ClausulaOrderBy orderByMuniProv, ClausulaOrderBy orderByPaises)
            throws TrException {
        TrDatosContacto[] resultado = null;
        ArrayList<TrDatosContacto> listaAuxiliar = new ArrayList<TrDatosContacto>();
        ArrayList<TrDatosContacto> listaResultado = new ArrayList<TrDatosContacto>();
        String methodName = "obtenerDatosContactoInteresadoPCT(TpoPK,ClausulaWhere,ClausulaWhere,ClausulaWhere,ClausulaOrderBy,ClausulaOrderBy,ClausulaOrderBy)";
        // Parameters are only concatenated when debug logging is on, to avoid building the string
        // otherwise.
        if (log.isDebugEnabled()) {
            log.debug("Dentro del método " + methodName, methodName);
            StringBuffer sb = new StringBuffer("Parámetros :: ");
            sb.append(" idInteresado:").append(idInteresado);
            sb.append(" whereDatosContacto:").append(whereDatosContacto);
            sb.append(" whereMuniProv:").append(whereMuniProv);
            sb.append(" wherePaises:").append(wherePaises);
            sb.append(" orderByDatosContacto:").append(orderByDatosContacto);
            sb.append(" orderByMuniProv:").append(orderByMuniProv);
            sb.append(" orderByPaises:").append(orderByPaises);
            log.debug(sb.toString(), methodName);
        }
        // Fails at once if the connection is gone, before role checks or queries.
        if (!hayConexion()) {
            throw new TrException("Se ha perdido la conexión");
        }
        // Without the TR_R_USUARIO role no query runs, and the method returns an empty array
        // rather than null.
        if (comprobarRoles("TR_R_USUARIO")) {
            // The interested party is checked before any connection is taken from the pool.
            comprobarInteresado(idInteresado);
            PreparedStatement pstmt = null;
            ResultSet rs = null;
            PreparedStatement pstmtDaCo = null;
            ResultSet rsDaCo = null;
            PreparedStatement pstmtMunicipios = null;
            ResultSet rsMunicipios = null;
            PreparedStatement pstmtPaises = null;
            ResultSet rsPaises = null;
            ArrayList<BigDecimal> listaRefDaCo = new ArrayList<BigDecimal>();
            ArrayList<String> listaCodProvincias = new ArrayList<String>();
            ArrayList<String> listaCodMunicipios = new ArrayList<String>();
            ArrayList<String> listaCodPaises = new ArrayList<String>();
            HashMap<BigDecimal, TrDatosContacto> mapaDaCo = new HashMap<BigDecimal, TrDatosContacto>();
            HashMap<String, TrMunicipio> mapaMunicipios = new HashMap<String, TrMunicipio>();
            HashMap<String, TrPais> mapaPaises = new HashMap<String, TrPais>();
            String strWhereDatosContacto = "";
            String strOrderByDatosContacto = "";
            ArrayList<Object> parametrosDatosContacto = new ArrayList<Object>();
            String strWhereMuniProv = "";
            String strOrderByMuniProv = "";
            ArrayList<Object> parametrosMuniProv = new ArrayList<Object>();
            String strWherePaises = "";
            String strOrderByPaises = "";
            ArrayList<Object> parametrosPaises = new ArrayList<Object>();
            try {
                Connection conn = obtenerConexion();

                /******************************************************************************
                 * OBTENEMOS LOS X_DACO DE LOS DATOS DE CONTACTO DEL INTERESADO
                 ******************************************************************************/
                StringBuffer query = new StringBuffer("SELECT INT.DACO_X_DACO ");
                query.append("FROM TR_INTERESADOS_EXPEDIENTE INT ");
                query.append("WHERE INT.INTE_X_INTE = " + idInteresado.getPkVal());
                pstmt = TrUtil.createPreparedStatement(conn, query,
                        log.isDebugEnabled());
                // The statement was created with the same debug flag, and the cast to
                // LoggableStatement depends on that.
                if (log.isDebugEnabled()) {
                    log.debug(
                            "################### SQL PARA OBTENER X_DACO de TR_INTERESADOS_EXPEDIENTE ###################",
                            methodName);
                    log.debug(((LoggableStatement) pstmt).getQueryString(),
                            methodName);
                }
                rs = pstmt.executeQuery();
                while (rs.next()) {
                    BigDecimal refDACO = rs
                            .getBigDecimal("DACO_X_DACO");
                    // listaRefDaCo keeps one TrDatosContacto per X_DACO. Whichever pass sees a
                    // reference first creates its object.
                    if (!listaRefDaCo.contains(refDACO)) {
                        listaRefDaCo.add(refDACO);
                        TrDatosContacto dc = new TrDatosContacto();
                        dc.setREFDATOCONT(new TpoPK(refDACO));
                        mapaDaCo.put(refDACO, dc);
                    }
                }
                /******************************************************************************
                 * OBTENEMOS LOS X_DACO DE LOS DATOS DE CONTACTO DE TR_INTERESADOS
                 ******************************************************************************/
                query = new StringBuffer("SELECT INT.DACO_X_DACO ");
                query.append("FROM  TR_INTERESADOS INT ");
                query.append("WHERE INT.X_INTE = " + idInteresado.getPkVal());
                pstmt = TrUtil.createPreparedStatement(conn, query,
                        log.isDebugEnabled());
                if (log.isDebugEnabled()) {
                    log.debug(
                            "################### SQL PARA OBTENER X_DACO de TR_INTERESADOS ###################",
                            methodName);
                    log.debug(((LoggableStatement) pstmt).getQueryString(),
                            methodName);
                }
                rs = pstmt.executeQuery();
                if (whereDatosContacto
                        .contieneCampo(TrDatosContacto.CAMPO_PORDEFECTO)) {

                }
                while (rs.next()) {
                    BigDecimal refDACO = rs
                            .getBigDecimal("DACO_X_DACO");
                    // The interested party may have no default contact. A null reference is
                    // skipped so it never reaches the OR list.
                    if (refDACO != null) {
                        if (!listaRefDaCo.contains(refDACO)) {
                            listaRefDaCo.add(refDACO);
                            TrDatosContacto dc = new TrDatosContacto();
                            dc.setREFDATOCONT(new TpoPK(refDACO));
                            // The contact referenced from TR_INTERESADOS is the party's default,
                            // so it is flagged before the detail query runs.
                            dc.setPORDEFECTO("S");
                            mapaDaCo.put(refDACO, dc);
                        }
                    }
                }
                /******************************************************************************
                 * REALIZAMOS LA QUERY PARA OBTENER LOS DATOS DE CONTACTO, PARA
                 * PODER FILTRAR SE HACE ASI
                 ******************************************************************************/

                // Obtenemos las clausula where y orderby para los datos de
                // contacto
                strWhereDatosContacto = GeneradorWhere.generarWhere(
                        whereDatosContacto, parametrosDatosContacto);
                strOrderByDatosContacto = GeneradorOrderBy
                        .generarOrderBy(orderByDatosContacto);

                StringBuffer queryDaCoAux = new StringBuffer("");
                Iterator<BigDecimal> itRefDaCo = listaRefDaCo.iterator();

                // For references 10 and 12 this gives " DC.X_DACO=10 OR  DC.X_DACO=12".
                while (itRefDaCo.hasNext()) {
                    queryDaCoAux.append(" DC.X_DACO=" + itRefDaCo.next());
                    if (itRefDaCo.hasNext()) {
                        queryDaCoAux.append(" OR ");
                    }
                }
                // The collected X_DACO values are selected in an inner query, which also computes
                // PORDEFECTO. It is wrapped under the alias DATOS_CONTACTO so the generated WHERE
                // and ORDER BY can use its output columns, PORDEFECTO included.
                StringBuffer queryDaCo = new StringBuffer(
                        "SELECT * FROM (SELECT ");
                // tabla datos contacto
                queryDaCo.append("DC.X_DACO, ");
                queryDaCo.append("DC.MUNI_C_MUNICIPIO ,");
                queryDaCo.append("DC.MUNI_C_PROVINCIA , ");
                queryDaCo.append("DC.PAIS_C_PAIS , ");
                queryDaCo.append("DC.TIVA_C_TIPO_VIA , ");
                queryDaCo.append("DC.T_NOMBRE_VIA , ");
                queryDaCo.append("DC.N_NUMERO , ");
                queryDaCo.append("DC.T_LETRA , ");
                queryDaCo.append("DC.T_ESCALERA , ");
                queryDaCo.append("DC.N_PISO , ");
                queryDaCo.append("DC.T_PUERTA , ");
                queryDaCo.append("DC.C_POSTAL , ");
                queryDaCo.append("DC.T_TELEFONO , ");
                queryDaCo.append("DC.T_TLFMOVIL , ");
                queryDaCo.append("DC.T_FAX , ");
                queryDaCo.append("DC.T_EMAIL ,");
                // Yields 'S' only for the row whose X_DACO equals the interested party's own
                // DACO_X_DACO, and 'N' for every other row.
                queryDaCo.append("CASE  WHEN (SELECT DACO_X_DACO FROM TR_INTERESADOS WHERE X_INTE = "
                        + idInteresado.getPkVal() + ") = X_DACO THEN 'S' ELSE 'N' END as PORDEFECTO ");
                queryDaCo.append("FROM TR_DATOS_CONTACTO DC ");
                queryDaCo.append("WHERE ");
                queryDaCo.append(queryDaCoAux + " ORDER BY X_DACO ASC)"
                		+ " DATOS_CONTACTO ");
                // WHERE GENERADO
                queryDaCo.append(strWhereDatosContacto);
                // ORDER BY GENERADO
                queryDaCo.append(strOrderByDatosContacto);

                pstmtDaCo = TrUtil.createPreparedStatement(conn, queryDaCo,
                        log.isDebugEnabled());
                // The generated WHERE holds the only placeholders, because the rest of the query
                // is literal. Binding therefore starts at index 1.
                GeneradorWhere.establecerParametrosWhere(pstmtDaCo, 1,
                        parametrosDatosContacto);
                if (log.isDebugEnabled()) {
                    log.debug(
                            "################### SQL PARA DATOS DE CONTACTO ###################",
                            methodName);
                    log.debug(((LoggableStatement) pstmtDaCo).getQueryString(),
                            methodName);
                }
                rsDaCo = pstmtDaCo.executeQuery();

                while (rsDaCo.next()) {
                    BigDecimal refDaCo = rsDaCo
                            .getBigDecimal("X_DACO");
                    // Never null here, because the query only selects X_DACO values that were put
                    // into mapaDaCo.
                    TrDatosContacto datContacto = mapaDaCo.get(refDaCo);

                    String codProvincia = rsDaCo
                            .getString("MUNI_C_PROVINCIA");
                    String codMunicipio = rsDaCo
                            .getString("MUNI_C_MUNICIPIO");
                    String codPais = rsDaCo
                            .getString("PAIS_C_PAIS");

                    // Municipality and province codes are appended in step, without removing
                    // duplicates, so the two iterators below stay paired: the i-th municipality
                    // goes with the i-th province. Countries are de-duplicated and nulls skipped.
                    listaCodMunicipios.add(codMunicipio);
                    listaCodProvincias.add(codProvincia);
                    if (codPais != null && !listaCodPaises.contains(codPais)) {
                        listaCodPaises.add(codPais);
                    }

                    TrProvincia provincia = new TrProvincia();
                    provincia.setCODPROVINCIA(codProvincia);

                    TrMunicipio municipio = new TrMunicipio();
                    municipio.setPROVINCIA(provincia);
                    municipio.setCODMUNICIPIO(codMunicipio);

                    datContacto.setMUNICIPIO(municipio);

                    TrPais pais = new TrPais();
                    pais.setCODPAIS(codPais);
                    datContacto.setPAIS(pais);

                    datContacto.setCODTIPOVIA(rsDaCo
                            .getString("TIVA_C_TIPO_VIA"));
                    datContacto.setNOMBREVIA(rsDaCo
                            .getString("T_NOMBRE_VIA"));

                    BigDecimal num = rsDaCo
                            .getBigDecimal("N_NUMERO");
                    if (num != null) {
                        // BigDecimal.intValue drops any fraction, so 12.7 becomes 12. A null
                        // column leaves the field unset.
                        datContacto.setNUMERO(new Integer(num.intValue()));
                    }
                    datContacto.setLETRA(rsDaCo
                            .getString("T_LETRA"));
                    datContacto.setESCALERA(rsDaCo
                            .getString("T_ESCALERA"));

                    BigDecimal piso = rsDaCo
                            .getBigDecimal("N_PISO");
                    if (piso != null) {
                        datContacto.setPISO(new Integer(piso.intValue()));
                    }
                    datContacto.setPUERTA(rsDaCo
                            .getString("T_PUERTA"));

                    BigDecimal cod = rsDaCo
                            .getBigDecimal("C_POSTAL");
                    if (cod != null) {
                        datContacto.setCODPOSTAL(new Integer(cod.intValue()));
                    }

                    datContacto.setTELEFONO(rsDaCo
                            .getString("T_TELEFONO"));
                    datContacto.setTLFMOVIL(rsDaCo
                            .getString("T_TLFMOVIL"));
                    datContacto.setFAX(rsDaCo
                            .getString("T_FAX"));
                    datContacto.setEMAIL(rsDaCo
                            .getString("T_EMAIL"));

                    // Contacts from the TR_INTERESADOS pass already carry "S". The rest take the
                    // computed PORDEFECTO column. A contact found in both passes is created by the
                    // first one, but the column still yields 'S' for it.
                    if(datContacto.getPORDEFECTO() == null)
                    {
                    	datContacto.setPORDEFECTO(rsDaCo
                                .getString("PORDEFECTO"));
                    }

                    listaAuxiliar.add(datContacto);
                }
                /******************************************************************************
                 * REALIZAMOS LA QUERY PARA OBTENER LOS DATOS DE LOS
                 * MUNICIPIOS, PARA PODER FILTRAR SE HACE ASI
                 ******************************************************************************/

                // Obtenemos las clausula where y orderby para los
                // municipios-provincias
                strWhereMuniProv = GeneradorWhere.generarWhere(whereMuniProv,
                        parametrosMuniProv);
                strOrderByMuniProv = GeneradorOrderBy
                        .generarOrderBy(orderByMuniProv);

                StringBuffer queryMunicipiosAux = new StringBuffer("");
                Iterator<String> itCodMunicipios = listaCodMunicipios.iterator();
                Iterator<String> itCProvincias = listaCodProvincias.iterator();
                // Builds one pair per contact. For municipality "A1" in province "B2" this gives "
                // (M.C_MUNICIPIO='A1' AND PROV.C_PROVINCIA='B2')", with pairs joined by " OR ".
                while (itCodMunicipios.hasNext()) {
                    queryMunicipiosAux.append(" (M.C_MUNICIPIO='"
                            + itCodMunicipios.next() + "'");
                    queryMunicipiosAux.append(" AND PROV.C_PROVINCIA='"
                            + itCProvincias.next() + "')");
                    if (itCodMunicipios.hasNext()) {
                        queryMunicipiosAux.append(" OR ");
                    }
                }

                StringBuffer queryMunicipios = new StringBuffer(
                        "SELECT * FROM ( SELECT ");
                queryMunicipios.append("M.C_MUNICIPIO, ");
                queryMunicipios.append("M.S_MUNICIPIO, ");
                queryMunicipios.append("M.D_MUNICIPIO, ");
                queryMunicipios.append("PROV.C_PROVINCIA, ");
                queryMunicipios.append("PROV.S_PROVINCIA, ");
                queryMunicipios.append("PROV.D_PROVINCIA ");
                queryMunicipios
                        .append("FROM GN_MUNICIPIOS M, GN_PROVINCIAS PROV ");
                queryMunicipios.append("WHERE ");
                queryMunicipios.append("( " + queryMunicipiosAux + " )");
                // The municipality-to-province join sits inside the subquery, so the generated
                // clauses see one flat row per municipality.
                queryMunicipios
                        .append(" AND M.PROV_C_PROVINCIA = PROV.C_PROVINCIA ) DATOS_CONTACTO");
                // WHERE GENERADO
                queryMunicipios.append(strWhereMuniProv);
                // ORDER BY GENERADO
                queryMunicipios.append(strOrderByMuniProv);

                pstmtMunicipios = TrUtil.createPreparedStatement(conn,
                        queryMunicipios, log.isDebugEnabled());
                GeneradorWhere.establecerParametrosWhere(pstmtMunicipios, 1,
                        parametrosMuniProv);

                if (log.isDebugEnabled()) {
                    log.debug(
                            "################### SQL PARA MUNICIPIOS Y PROVINCIAS ###################",
                            methodName);
                    log.debug(
                            ((LoggableStatement) pstmtMunicipios)
                                    .getQueryString(), methodName);
                }
                rsMunicipios = pstmtMunicipios.executeQuery();

                while (rsMunicipios.next()) {

                    String codMunicipio = rsMunicipios
                            .getString("C_MUNICIPIO");

                    String codProvincia = rsMunicipios
                            .getString("C_PROVINCIA");

                    TrProvincia provincia = new TrProvincia();
                    provincia.setCODPROVINCIA(codProvincia);
                    provincia.setDESCRIPCION(rsMunicipios
                            .getString("D_PROVINCIA"));
                    provincia.setNOMBRE(rsMunicipios
                            .getString("S_PROVINCIA"));



                    TrMunicipio municipio = new TrMunicipio();
                    municipio.setPROVINCIA(provincia);
                    municipio.setCODMUNICIPIO(codMunicipio);
                    municipio.setDESCRIPCION(rsMunicipios
                            .getString("D_MUNICIPIO"));
                    municipio.setNOMBRE(rsMunicipios
                            .getString("S_MUNICIPIO"));

                    // Keyed by municipality code, which is the key looked up when contacts are
                    // filtered below.
                    mapaMunicipios.put(codMunicipio, municipio);

                }
                /******************************************************************************
                 * REALIZAMOS LA QUERY PARA OBTENER LOS DATOS DE LOS PAISES,
                 * PARA PODER FILTRAR SE HACE ASI
                 ******************************************************************************/
                // Comprobamos que hayan paises
                if (!listaCodPaises.isEmpty()) {
                    // Obtenemos las clausula where y orderby para los paises
                    strWherePaises = GeneradorWhere.generarWhere(wherePaises,
                            parametrosPaises);
                    strOrderByPaises = GeneradorOrderBy
                            .generarOrderBy(orderByPaises);

                    StringBuffer queryPaisesAux = new StringBuffer("");
                    Iterator<String> itCodPaises = listaCodPaises.iterator();
                    while (itCodPaises.hasNext()) {
                        queryPaisesAux.append(" P.C_PAIS='"
                                + itCodPaises.next() + "'");
                        if (itCodPaises.hasNext()) {
                            queryPaisesAux.append(" OR ");
                        }
                    }
                    StringBuffer queryPaises = new StringBuffer(
                            "SELECT * FROM ( SELECT ");
                    queryPaises.append("P.C_PAIS, ");
                    queryPaises.append("P.S_PAIS, ");
                    queryPaises.append("P.D_PAIS ");
                    queryPaises.append("FROM GN_PAISES P ");
                    queryPaises.append("WHERE ");
                    // The inner query is aliased DATOS_CONTACTO, like the other two, and the
                    // generated WHERE and ORDER BY apply outside it.
                    queryPaises.append("(" + queryPaisesAux + ") ) DATOS_CONTACTO ");
                    // WHERE GENERADO
                    queryPaises.append(strWherePaises);
                    // ORDER BY GENERADO
                    queryPaises.append(strOrderByPaises);

                    pstmtPaises = TrUtil.createPreparedStatement(conn,
                            queryPaises, log.isDebugEnabled());
                    GeneradorWhere.establecerParametrosWhere(pstmtPaises, 1,
                            parametrosPaises);

                    if (log.isDebugEnabled()) {
                        log.debug(
                                "################### SQL PARA PAISES ###################",
                                methodName);
                        log.debug(
                                ((LoggableStatement) pstmtPaises)
                                        .getQueryString(), methodName);
                    }
                    rsPaises = pstmtPaises.executeQuery();

                    while (rsPaises.next()) {
                        String codPais = rsPaises
                                .getString("C_PAIS");

                        TrPais pais = new TrPais();
                        pais.setCODPAIS(codPais);
                        pais.setDESCRIPCION(rsPaises
                                .getString("D_PAIS"));
                        pais.setNOMBRE(rsPaises
                                .getString("S_PAIS"));

                        // Keyed by country code, which is the key looked up when contacts are
                        // filtered below.
                        mapaPaises.put(codPais, pais);
                    }
                }
                /******************************************************************************
                 * FINALMENTE SE RECORREN TODOS LOS DATOS Y SE DESCARTAN LOS
                 * QUE NO CUMPLEN LAS CLAUSULAS DE LOS MUNICIPIOS Y, SI HAY
                 * CLAUSULA DE PAISES, LOS QUE NO TIENEN UN PAIS ENCONTRADO
                 ******************************************************************************/

                Iterator<TrDatosContacto> itDaCo = listaAuxiliar.iterator();
                while (itDaCo.hasNext()) {

                    TrDatosContacto dc = itDaCo.next();
                    String codMunicipio = dc.getMUNICIPIO().getCODMUNICIPIO();
                    String codPais = dc.getPAIS().getCODPAIS();

                    // Only contacts whose municipality came back from the municipality query are
                    // kept, so whereMuniProv filters contacts indirectly. The resolved
                    // municipality, with names and province, replaces the code-only placeholder.
                    if (mapaMunicipios.containsKey(codMunicipio)) {
                        TrMunicipio municipio = mapaMunicipios
                                .get(codMunicipio);
                        dc.setMUNICIPIO(municipio);

                        // The country is required only when a country filter was generated. With
                        // no filter, the contact is kept with the found country or an empty
                        // TrPais. strWherePaises stays "" when no contact has a country, so no
                        // country filtering happens then.
                        if (mapaPaises.containsKey(codPais)
                                || strWherePaises.equals("")) {
                            TrPais pais = mapaPaises.get(codPais);
                            if (pais != null) {
                                dc.setPAIS(pais);
                            } else {
                                dc.setPAIS(new TrPais());
                            }

                            listaResultado.add(dc);
                        }
                    }
                }
            } catch (TrException trEx) {
                // TrException passes through unchanged. Any other exception is logged and
                // rewrapped keeping only its message.
                if (log.isErrorEnabled()) {
                    log.error(trEx);
                }
                throw trEx;
            } catch (Exception e) {
                if (log.isErrorEnabled()) {
                    log.error(e);
                }
                throw new TrException(e.getMessage());
            } finally {
                // Runs on success and failure alike. Each statement/result pair is closed and the
                // connection handed back.
                cerrarRecursos(pstmt, rs);
                cerrarRecursos(pstmtDaCo, rsDaCo);
                cerrarRecursos(pstmtMunicipios, rsMunicipios);
                cerrarRecursos(pstmtPaises, rsPaises);
                devolverConexion();
            }
        }
        // A presized array lets toArray fill it in place. An empty result list gives a zero-length
        // array.
        resultado = new TrDatosContacto[listaResultado.size()];
        resultado = listaResultado.toArray(resultado);
        return resultado;
    }



        @Override
        public TrExpediente[] obtenerExpedientesSimplePCT(TpoPK idExpediente, String numExpediente, ClausulaWhere where, ClausulaOrderBy orderBy) throws TrException {

		TrExpediente[] resultado = null;
		ArrayList<TrExpediente> listaAuxiliar = new ArrayList<TrExpediente>();
		String methodName = "obtenerExpedientesSimplePCT(TpoPK,String,ClausulaWhere,ClausulaOrderBy)";
		if (log.isDebugEnabled()) {
			log.debug("Dentro del método " + methodName, methodName);
			StringBuffer sb = new StringBuffer("Parámetros :: ");
			sb.append(" idExpediente:").append(idExpediente);
			sb.append(" numExpediente:").append(numExpediente);
			sb.append(" where:").append(where);
			sb.append(" orderBy:").append(orderBy);
			log.debug(sb.toString(), methodName);
		}

		// Without a live connection the method fails at once, before any role check or query.
		if (!hayConexion())
			throw new TrException("Se ha perdido la conexión");

		// A caller without this role gets an empty array, not an exception.
		if (comprobarRoles("TR_R_USUARIO")) {

			// The empty placeholder lets getPkVal be called below without a null check. Only a
			// given id is checked for existence.
			if (idExpediente == null) {
				idExpediente = new TpoPK();
			} else {
				//Se comprueba si el idExpediente corresponde a un expediente existente.
				comprobarExpediente(idExpediente, null);
			}

			PreparedStatement pstmt = null;
			ResultSet rs = null;
			try {
				Connection conn = obtenerConexion();

				String strWhere = "";
				ArrayList<Object> parametrosWhere = new ArrayList<Object>();
				String strOrderBy = "";

				// Generador del WHERE
				strWhere = GeneradorWhere.generarWhere(where, parametrosWhere);

				// Generador del ORDER BY
				strOrderBy = GeneradorOrderBy.generarOrderBy(orderBy);

				// QUERY
				StringBuffer query = new StringBuffer("");
				query.append(" SELECT E.X_EXPE,");
				query.append(" E.T_NUM_EXP,");
				query.append(" E.T_TITULO_EXP,");
				query.append(" E.T_OBSERVACIONES,");
				query.append(" E.T_URL_WANDA,");
				query.append(" E.USUA_C_USUARIO as USUPROPEXP,");
				query.append(" E.UORG_X_UORG,");
				query.append(" E.UORG_X_UORG_ENVIA,");
				query.append(" CASE");
				query.append(" WHEN E.B_OTROS_DATOS IS NULL THEN 'N'");
				query.append(" ELSE 'S'");
				query.append(" END as OTROS_DATOS,");
				query.append(" E.F_ARCHIVO,");
				query.append(" E.COMP_X_COMP,");
				query.append(" E.L_INFORMADO");
				query.append(" FROM TR_EXPEDIENTES E ");
				query.append(strWhere);
				// The caller's generated clause, if any, already holds WHERE, so the fixed filters
				// join it with AND.
				query.append(strWhere.equals("") ? " WHERE " : " AND ");
				// Each optional filter uses its value twice. When the value bound is null, "? IS
				// NULL" is true and the filter has no effect. So a null number matches every
				// T_NUM_EXP.
				query.append(
						"(E.X_EXPE=? OR ? IS NULL) AND ");
				query.append(
						"(E.T_NUM_EXP=? OR ? IS NULL) ");
				query.append(strOrderBy);

				pstmt = TrUtil.createPreparedStatement(
						conn, query, log.isDebugEnabled());
				// Binding order must follow the text: caller WHERE values first, then the id pair,
				// then the number pair.
				int indice = 1;
				indice = GeneradorWhere
						.establecerParametrosWhere(pstmt, indice,
								parametrosWhere);

                // The same value goes to both placeholders of "(E.X_EXPE=? OR ? IS NULL)".
                pstmt.setBigDecimal(indice++, idExpediente.getPkVal());
                pstmt.setBigDecimal(indice++, idExpediente.getPkVal());

                pstmt.setString(indice++, numExpediente);
                pstmt.setString(indice++, numExpediente);

				if (log.isDebugEnabled()) {
					log.debug(((LoggableStatement) pstmt).getQueryString(), methodName);
				}
				rs = pstmt.executeQuery();

				// Montaje del array con los expedientes
				while (rs.next()) {
					TrExpediente exp = new TrExpediente();
					exp.setREFEXP(new TpoPK(rs.getBigDecimal("X_EXPE")));
					exp.setNUMEXP(rs.getString("T_NUM_EXP"));
					exp.setTITULOEXP(rs.getString("T_TITULO_EXP"));
					exp.setOBSERVACIONES(rs.getString("T_OBSERVACIONES"));
					exp.setURLWANDA(rs.getString("T_URL_WANDA"));
					exp.setPROPIETARIO(rs.getString("USUPROPEXP"));

					BigDecimal idOrg = rs.getBigDecimal("UORG_X_UORG");
					if (idOrg != null) {
						TrOrganismo org = new TrOrganismo();
						org.setREFORGANISMO(new TpoPK(idOrg));
						exp.setORGANISMO(org);
					}

					BigDecimal idOrgEnv = rs.getBigDecimal("UORG_X_UORG_ENVIA");
					if (idOrgEnv != null) {
						TrOrganismo orgEnvia = new TrOrganismo();
						orgEnvia.setREFORGANISMO(new TpoPK(idOrgEnv));
						exp.setORGENVIA(orgEnvia);
					}
					
					exp.setOTROSDATOS(rs.getString("OTROS_DATOS"));
					exp.setFECHAARCHIVO(rs.getTimestamp("F_ARCHIVO"));
					exp.setINFORMADO(rs.getString("L_INFORMADO"));

					BigDecimal idComp = rs.getBigDecimal("COMP_X_COMP");
					if (idComp != null) {
						exp.setREFCOMPONENTE(new TpoPK(idComp));
					}

					listaAuxiliar.add(exp);
				}

			} catch (TrException ex) {
				if (log.isErrorEnabled()) {
					log.error(ex);
				}
				throw ex;
			} catch (Exception ex) {
				if (log.isErrorEnabled()) {
					log.error(ex);
				}
				throw new TrException(ex.getMessage());
			} finally {
				cerrarRecursos(pstmt, rs);
				devolverConexion();
			}
		}

		// If no rows matched or the role check failed, this is a zero-length array.
		resultado = new TrExpediente[listaAuxiliar.size()];
		resultado = listaAuxiliar
				.toArray(resultado);

		return resultado;
	}

	@Override
	public TrFirmaDocumentoExpediente[] obtenerFirmasDocumentoPCT(
			TpoPK idDocExpte, ClausulaWhere where, ClausulaWhere whereFirmas,
			ClausulaWhere whereUsuarios, ClausulaOrderBy orderBy,
			ClausulaOrderBy orderByFirmas, ClausulaOrderBy orderByUsuarios)
			throws TrException {
		
		TrFirmaDocumentoExpediente[] resultado = null;
		ArrayList<TrFirmaDocumentoExpediente> listaAuxiliar = new ArrayList<TrFirmaDocumentoExpediente>();
		ArrayList<TrFirmaDocumentoExpediente> listaResultado = new ArrayList<TrFirmaDocumentoExpediente>();
		String methodName = "obtenerFirmasDocumentoPCT(TpoPK,ClausulaWhere,ClausulaWhere,ClausulaWhere,ClausulaOrderBy,ClausulaOrderBy,ClausulaOrderBy)";

		if (log.isDebugEnabled()){
			log.debug("Dentro del método " + methodName,methodName);
		
			StringBuffer sb = new StringBuffer("Parámetros :: ");
			sb.append(" idDocExpte:").append(idDocExpte);
			sb.append(" where:").append(where);
			sb.append(" whereFirmas:").append(whereFirmas);
			sb.append(" whereUsuarios:").append(whereUsuarios);
			sb.append(" orderBy:").append(orderBy);
			sb.append(" orderByFirmas:").append(orderByFirmas);
			sb.append(" orderByUsuarios:").append(orderByUsuarios);					
			log.debug(sb.toString(),methodName);
		}

		if (! hayConexion())
			throw new TrException("Se ha perdido la conexión");

		if (comprobarRoles("TR_R_USUARIO")){
			
			// The existence check and the removal of the document field from the caller's clause
			// happen only when an id value is present. The fixed DOEX_X_DOEX filter below then
			// carries it instead.
			if(idDocExpte!=null && idDocExpte.getPkVal()!=null){
				//Se comprueba si el idDocExpte corresponde a un documento de expediente existente.
				comprobarDocExp(idDocExpte,null);
				
				if (where!=null) {
					where.eliminaCampo(TrFirmaDocumentoExpediente.CAMPO_REFDOCEXP);
				}
			}
				
			PreparedStatement pstmt = null;
			ResultSet rs = null;
			
			PreparedStatement pstmtFirmas = null;
			ResultSet rsFirmas = null;
			
			PreparedStatement pstmtUsuarios = null;
			ResultSet rsUsuarios = null;
			
			try {
				Connection conn = obtenerConexion();

				String strWhere="";
				String strOrderBy="";
				ArrayList<Object> listaParametros = new ArrayList<Object>();
				
				String strWhereFirmas="";
				String strOrderByFirmas="";
				ArrayList<Object> listaParametrosFirmas = new ArrayList<Object>();
				
				String strWhereUsuarios="";
				String strOrderByUsuarios="";
				ArrayList<Object> listaParametrosUsuarios = new ArrayList<Object>();
				ArrayList<String> listaCodUsuario = new ArrayList<String>();
				HashMap<String,String> mapaUsuarios = new HashMap<String,String>();
				HashMap<String,TrFirma> mapaFirmas = new HashMap<String,TrFirma>();
				
				// Generador del WHERE de FIRMAS
				strWhere = GeneradorWhere.generarWhere(where, listaParametros);
				
				// Generador del ORDER BY de FIRMAS
				strOrderBy = GeneradorOrderBy.generarOrderBy(orderBy);
				
				//QUERY de la tabla FIRMAS
				StringBuffer query= new StringBuffer("SELECT FD.DOEX_X_DOEX, ");
				query.append("FD.F_FIRMA, ");
				query.append("FD.PUOR_X_PUTR, ");
				query.append("FD.PUOR_X_UORG, ");
				query.append("FD.USUA_C_USUARIO, ");
				query.append("FD.USUA_C_USU_DIGI, ");
				query.append("FD.PUOR_X_PUTR_D, ");
				query.append("FD.PUOR_X_UORG_D, ");
				query.append("FD.PUOR_X_PUTR_S, ");
				query.append("FD.PUOR_X_UORG_S, ");
				query.append("FD.L_EDITABLE, ");
				query.append("FD.T_PIE, ");
				query.append("FD.T_FDO, ");
				query.append("FD.N_ORDEN, ");
				query.append("FD.FIDO_C_USU_DIGI, ");
				query.append("FD.FIDO_X_UORG, ");
				query.append("FD.FIDO_X_PUTR, ");
				query.append("FD.C_HASH_PTF, ");
				query.append("FD.F_FIRMA_DIGI, ");
				query.append("FD.C_TRANSACCION, ");
				query.append("FD.B_PKCS7, ");
				query.append("GN_PUESTO_TRAB.S_PUESTO_TRAB, ");
				query.append("GN_UNI_ORG.S_UNI_ORG ");
				query.append("FROM TR_FIRMAS_DOCEXP FD, ");
				query.append("GN_PUESTO_TRAB, ");
				query.append("GN_UNI_ORG ");
				query.append(strWhere);										
				query.append(strWhere.equals("") ? " WHERE " : " AND ");
				query.append("((DOEX_X_DOEX = ? OR ? IS NULL) AND ");
				// Joins the post held by the substitute, else the delegate, else the principal
				// signer. Example: with PUOR_X_PUTR_S null and PUOR_X_PUTR_D set, the delegate's
				// post is used. The unit join on the next condition follows the same rule.
				query.append("CASE WHEN FD.PUOR_X_PUTR_S IS NULL THEN (CASE WHEN FD.PUOR_X_PUTR_D IS NULL THEN FD.PUOR_X_PUTR ELSE FD.PUOR_X_PUTR_D END) ELSE FD.PUOR_X_PUTR_S END = GN_PUESTO_TRAB.C_PUESTO_TRAB ");
				query.append(" AND ");
				query.append("CASE WHEN FD.PUOR_X_UORG_S IS NULL THEN (CASE WHEN FD.PUOR_X_UORG_D IS NULL THEN FD.PUOR_X_UORG ELSE FD.PUOR_X_UORG_D END) ELSE FD.PUOR_X_UORG_S END = GN_UNI_ORG.X_UORG) ");
				query.append(strOrderBy);

				pstmt = TrUtil.createPreparedStatement(conn,query,log.isDebugEnabled());
				
				int indice=1;
				indice=GeneradorWhere.establecerParametrosWhere(pstmt,indice,listaParametros);
				// A null idDocExpte binds null twice, which turns the document filter off.
				pstmt.setBigDecimal(indice++,(idDocExpte!=null ? idDocExpte.getPkVal() : null));
				pstmt.setBigDecimal(indice++,(idDocExpte!=null ? idDocExpte.getPkVal() : null));
				if( log.isDebugEnabled() ){
					log.debug("################### SQL PRINCIPAL ###################", methodName);
					log.debug(((LoggableStatement) pstmt).getQueryString(), methodName);
				}
				rs = pstmt.executeQuery();
										
				// Montaje del array de firmas para cada documento
				while(rs.next()){
					
					//Cogemos el código del usuario que digitaliza.
					String codUsuario = rs.getString("USUA_C_USU_DIGI");
					
					//Rellenamos el array con los códigos de usuario.
					if(! listaCodUsuario.contains(codUsuario)){						
						listaCodUsuario.add(codUsuario);						
					}
					//Grabamos los datos obtenidos de la tabla FIRMAS DEL DOCUMENTO al objeto TrFirmaDocumentoExpediente.
					TrFirmaDocumentoExpediente firmDocExpPieF=new TrFirmaDocumentoExpediente();
					firmDocExpPieF.setREFDOCEXP(new TpoPK(rs.getBigDecimal("DOEX_X_DOEX")));
					firmDocExpPieF.setFECHA(rs.getTimestamp("F_FIRMA"));
					TrFirmante firmantePpal = new TrFirmante();
					firmantePpal.setPTOTRABAJO(rs.getString("PUOR_X_PUTR"));
					firmantePpal.setUNIORGANICA(new TpoPK(rs.getBigDecimal("PUOR_X_UORG")));
					firmDocExpPieF.setFIRMANTEPPAL(firmantePpal);
					firmDocExpPieF.setUSUARIO(rs.getString("USUA_C_USUARIO"));
					firmDocExpPieF.setUSUARIODIG(codUsuario);
					TrFirmante firmanteDeleg = new TrFirmante();
					firmanteDeleg.setPTOTRABAJO(rs.getString("PUOR_X_PUTR_D"));
					firmanteDeleg.setUNIORGANICA(new TpoPK(rs.getBigDecimal("PUOR_X_UORG_D")));
					firmDocExpPieF.setFIRMANTEDELEG(firmanteDeleg);
					TrFirmante firmanteSust = new TrFirmante();
					firmanteSust.setPTOTRABAJO(rs.getString("PUOR_X_PUTR_S"));
					firmanteSust.setUNIORGANICA(new TpoPK(rs.getBigDecimal("PUOR_X_UORG_S")));
					firmDocExpPieF.setFIRMANTESUST(firmanteSust);
					firmDocExpPieF.setEDITABLE(rs.getString("L_EDITABLE"));
					firmDocExpPieF.setTXTPIE(rs.getString("T_PIE"));
					firmDocExpPieF.setTXTFDO(rs.getString("T_FDO"));
					firmDocExpPieF.setUSUARIODIGANT(rs.getString("FIDO_C_USU_DIGI"));
					BigDecimal uniOrgAnt = rs.getBigDecimal("FIDO_X_UORG");
					if(uniOrgAnt!=null){								
						firmDocExpPieF.setREFUNIORGANT(new TpoPK(uniOrgAnt));
					}
					firmDocExpPieF.setPTOTRABANT(rs.getString("FIDO_X_PUTR"));
					firmDocExpPieF.setHASH(rs.getString("C_HASH_PTF"));
					firmDocExpPieF.setFECHAFIRMADIG(rs.getTimestamp("F_FIRMA_DIGI"));
					firmDocExpPieF.setCODTRANSACCION(rs.getString("C_TRANSACCION"));					
					
					byte[] pkcs7 = TrUtil.inputStreamToByte(rs.getBinaryStream("B_PKCS7"));
					firmDocExpPieF.setPKCS7(pkcs7);
					// A null N_ORDEN comes back from getInt as 0.
					firmDocExpPieF.setORDEN(new Integer(rs.getInt("N_ORDEN")));
					
					//Insertamos el puesto de trabajo
					firmDocExpPieF.setPUESTO(rs.getString("S_PUESTO_TRAB"));
					//Insertamos el organismo
					firmDocExpPieF.setORGANISMO(rs.getString("S_UNI_ORG"));
										
					listaAuxiliar.add(firmDocExpPieF);					
				}

				// comprobamos que hayan salido registros de la query.
				if (! listaAuxiliar.isEmpty()){

					//WHERE para USUARIOS
					strWhereUsuarios = GeneradorWhere.generarWhere(whereUsuarios, listaParametrosUsuarios);

					//ORDER BY para USUARIOS
					strOrderByUsuarios = GeneradorOrderBy.generarOrderBy(orderByUsuarios);

					//QUERY de USUARIOS

					StringBuffer queryUsuariosAux = new StringBuffer("");
					// Builds one placeholder per code. For two codes: " C_USUARIO=?  OR
					// C_USUARIO=? ".
					Iterator<String> itUsuarios = listaCodUsuario.iterator();					
					while(itUsuarios.hasNext()){
						itUsuarios.next();
						queryUsuariosAux.append(" C_USUARIO=? ");						
						if(itUsuarios.hasNext()) queryUsuariosAux.append(" OR ");						
					}
					
					StringBuffer queryUsuarios = new StringBuffer("SELECT ");
					queryUsuarios.append("C_USUARIO, ");
					queryUsuarios.append("T_NOMBRE||' '||T_APELLIDO1||' '||T_APELLIDO2 as NOMBRE_USU_DIGI ");
					queryUsuarios.append("FROM GN_USUARIOS ");
					queryUsuarios.append(strWhereUsuarios);
					queryUsuarios.append(strWhereUsuarios.equals("") ? " WHERE " : " AND ");
					queryUsuarios.append(" ( "+queryUsuariosAux+" ) ");
					queryUsuarios.append(strOrderByUsuarios);
					
					pstmtUsuarios=TrUtil.createPreparedStatement(conn,queryUsuarios,log.isDebugEnabled());
					// The caller's user conditions are bound first. The codes are bound after
					// them, from the returned index.
					int indiceUsuarios = GeneradorWhere.establecerParametrosWhere(pstmtUsuarios,1,listaParametrosUsuarios);
					// Códigos de usuario como parámetros de la condición OR
					for (String cod : listaCodUsuario) {
						pstmtUsuarios.setString(indiceUsuarios++, cod);
					}
					if( log.isDebugEnabled() ){
						log.debug("################### SQL PARA USUARIOS ###################", methodName);
						log.debug(((LoggableStatement) pstmtUsuarios).getQueryString(), methodName);
					}
					rsUsuarios = pstmtUsuarios.executeQuery();
					
					//Montamos un HashMap con los datos de cada usuario
					while(rsUsuarios.next()){
						String codUsuario = rsUsuarios.getString("C_USUARIO");
						String nombreUsuario = rsUsuarios.getString("NOMBRE_USU_DIGI");
						// A repeated C_USUARIO keeps the name from its last row.
						mapaUsuarios.put(codUsuario, nombreUsuario);
					}

					//WHERE para FIRMAS
					strWhereFirmas = GeneradorWhere.generarWhere(whereFirmas, listaParametrosFirmas);
					
					//ORDER BY para FIRMAS
					strOrderByFirmas = GeneradorOrderBy.generarOrderBy(orderByFirmas);

					//QUERY de FIRMAS
					
					StringBuffer queryFirmasAux = new StringBuffer("");
					// Same shape as the user OR group, on USUA_C_USUARIO, with the same list and
					// order.
					Iterator<String> itFirmas = listaCodUsuario.iterator();
					while(itFirmas.hasNext()){
						itFirmas.next();
						queryFirmasAux.append(" USUA_C_USUARIO=? ");
						if(itFirmas.hasNext()) queryFirmasAux.append(" OR ");
					}
					
					StringBuffer queryFirmas = new StringBuffer("SELECT ");
					queryFirmas.append("TR_FIRMAS.USUA_C_USUARIO, ");
					queryFirmas.append("TR_FIRMAS.X_FIRM, ");
					queryFirmas.append("TR_FIRMAS.B_FIRMA, ");
					queryFirmas.append("TR_FIRMAS.T_FORMATO, ");
					queryFirmas.append("TR_FIRMAS.T_NOMB_FICHERO ");
					queryFirmas.append("FROM TR_FIRMAS ");
					queryFirmas.append(strWhereFirmas);
					queryFirmas.append(strWhereFirmas.equals("") ? " WHERE " : " AND ");
					queryFirmas.append(" ( "+queryFirmasAux+" ) ");
					queryFirmas.append(strOrderByFirmas);
					
					pstmtFirmas=TrUtil.createPreparedStatement(conn,queryFirmas,log.isDebugEnabled());
					int indiceFirmas = GeneradorWhere.establecerParametrosWhere(pstmtFirmas,1,listaParametrosFirmas);
					// Códigos de usuario como parámetros de la condición OR
					for (String cod : listaCodUsuario) {
						pstmtFirmas.setString(indiceFirmas++, cod);
					}
					if( log.isDebugEnabled() ){
						log.debug("################### SQL PARA FIRMAS ###################", methodName);
						log.debug(((LoggableStatement) pstmtFirmas).getQueryString(), methodName);
					}
					rsFirmas = pstmtFirmas.executeQuery();
					
					//Montamos un HashMap con los datos de las firmas
					while(rsFirmas.next()){						
						BigDecimal idFirma = rsFirmas.getBigDecimal("X_FIRM");
						// Rows without an X_FIRM value are ignored.
						if(idFirma!=null){
							String codUsuario = rsFirmas.getString("USUA_C_USUARIO");
							TrFirma firma = new TrFirma();
							firma.setREFFIRMA(new TpoPK(idFirma));
							firma.setUSUARIO(codUsuario);
							firma.setFIRMA(TrUtil.inputStreamToByte(rsFirmas.getBinaryStream("B_FIRMA")));
							firma.setNOMBREFICHERO(rsFirmas.getString("T_NOMB_FICHERO"));
							firma.setFORMATO(rsFirmas.getString("T_FORMATO"));
							// One signature per user. If a user has several rows, the last one
							// under orderByFirmas replaces the earlier ones.
							mapaFirmas.put(codUsuario, firma);
						}
					}
					
					//Recorremos la lista de FirmaDocumentosExp uno a uno y grabamos el nombre de cada usuario recuperado y la firma
					for (TrFirmaDocumentoExpediente fd : listaAuxiliar) {
						
						String codUsuario = fd.getUSUARIODIG();
						String nombreUsu = "";
						
						//Rellenamos el nombre de usuario en FirmaDocumentoExpediente
						if(mapaUsuarios.containsKey(codUsuario)){
							nombreUsu = mapaUsuarios.get(codUsuario);
							fd.setNOMBREUSUDIGI(nombreUsu);
						}
						
						//Rellenamos el nombre de usuario y firma en FirmaDocumentoExpediente
						if(mapaFirmas.containsKey(codUsuario)){
							// All documents digitized by the same user share this one TrFirma
							// object. A change made through one document is seen through the
							// others.
							TrFirma firma = mapaFirmas.get(codUsuario);
							// May set a null name when the user was not found in GN_USUARIOS.
							firma.setNOMBREUSUDIGI(fd.getNOMBREUSUDIGI());
							fd.setFIRMA(firma);
						}
						
						listaResultado.add(fd);						
					}
					
				}				
				
			} catch (TrException ex) {
				if (log.isErrorEnabled()){
					log.error(ex);	
				}			
				throw ex;
			} catch (Exception ex) {
				if (log.isErrorEnabled()){
					log.error(ex);
				}			
				throw new TrException(ex.getMessage());			
			} finally {						
				// All three statement/result pairs are released before the connection is returned.
				// The follow-up pairs are still null when no signatures were found.
				cerrarRecursos(pstmt,rs);
				cerrarRecursos(pstmtUsuarios, rsUsuarios);
				cerrarRecursos(pstmtFirmas, rsFirmas);				
				devolverConexion();				
			}		
				
		}
		
		// Only listaResultado is returned. It is filled solely inside the non-empty branch above.
		resultado = new TrFirmaDocumentoExpediente[listaResultado.size()];
		resultado = listaResultado.toArray(resultado);
		
		return resultado;
	}



	/**
	 * 
	 * Busca una serie de asignaciones de usuarios según las claúsulas pasadas como argumento.
	 * 
	 * @param idExpediente TpoPK - id del expediente cuyas asignaciones se quieren obtener. Si es nulo no se filtra por expediente.
	 * @param where ClausulaWhere - claúsula where aplicada a la tabla TR_USUARIOS_ASIGNADOS
	 * @param whereUsuarios ClausulaWhere - claúsula where aplicada a la columnas de la tabla GN_USUARIOS.
	 * @param whereExpedientes ClausulaWhere - claúsula where aplicada a la columnas de la tabla TR_EXPEDIENTES.
	 * @param orderBy ClausulaOrderBy - claúsula orderBy aplicada a la consulta sobre TR_USUARIOS_ASIGNADOS.
	 * @param orderByUsuarios ClausulaOrderBy - claúsula orderBy que aplica a las columnas de la consulta relativas a la tabla GN_USUARIOS
	 * @param orderByExpedientes ClausulaOrderBy - claúsula orderBy que aplica a las columnas de la consulta relativas a la tabla TR_EXPEDIENTES
	 * @return array de usuarios asignados con su usuario y su expediente rellenos
	 *
	 */
	@Override
	public TrUsuarioAsignado [] obtenerUsuariosAsignadosExpedientePCT(TpoPK idExpediente,ClausulaWhere where,ClausulaWhere whereUsuarios,ClausulaWhere whereExpedientes, ClausulaOrderBy orderBy, ClausulaOrderBy orderByUsuarios, ClausulaOrderBy orderByExpedientes) throws TrException
	{
		TrUsuarioAsignado [] resultado = null;
		ArrayList < TrUsuarioAsignado > listaAuxiliar = new ArrayList < TrUsuarioAsignado > ();
		ArrayList < TrUsuarioAsignado > listaResultado = new ArrayList < TrUsuarioAsignado > ();

		String methodName = "obtenerUsuariosAsignadosExpedientePCT(TpoPK,ClausulaWhere,ClausulaWhere,ClausulaWhere,ClausulaOrderBy,ClausulaOrderBy,ClausulaOrderBy)";
		if (log.isDebugEnabled()) {
			log.debug("Dentro del método " + methodName, methodName);

			StringBuffer sb = new StringBuffer("Parámetros :: ");
			sb.append(" idExpediente:").append(idExpediente);			
			sb.append(" where:").append(where);
			sb.append(" whereUsuarios:").append(whereUsuarios);
			sb.append(" whereExpedientes:").append(whereExpedientes);
			sb.append(" orderBy:").append(orderBy);
			sb.append(" orderByUsuarios:").append(orderByUsuarios);
			sb.append(" orderByExpedientes:").append(orderByExpedientes);
			log.debug(sb.toString(), methodName);

		}

		// Without the TR_R_USUARIO role no query runs and the method returns an empty array, not
		// null and not an exception.
		if (comprobarRoles("TR_R_USUARIO")) {
			
			// Si se indica expediente se comprueba y se quita su campo de la clausula where
			if ((idExpediente != null) && (idExpediente.getPkVal() != null)){
				// The expediente is only checked when a key value is given. A TpoPK whose value is
				// null skips this check and also disables the expediente filter below.
				comprobarExpediente(idExpediente,null);
				// The expediente field is removed from the caller's where object itself, so the
				// filter comes only from the bound parameter below and does not appear twice.
				if (where != null)
					where.eliminaCampo(TrUsuarioAsignado.CAMPO_REFEXPEDIENTE);
			}
			//Prepared Statement y ResultSet
			PreparedStatement pstmt = null;
			ResultSet rs = null;
			PreparedStatement pstmtUsuarios=null;
			ResultSet rsUsuarios=null;
			PreparedStatement pstmtExpedientes=null;
			ResultSet rsExpedientes=null;
			
			// Obtenemos la conexión al pool
			try {
				Connection conn = obtenerConexion();
	
				String strWhere = "";
				String strOrderBy = "";
				ArrayList < Object > listaParametros = new ArrayList < Object > ();
				
				String strWhereUsuarios = "";
				String strOrderByUsuarios = "";
				ArrayList < Object > listaParametrosUsuarios = new ArrayList < Object > ();
				
				/**
				 para evitar multiples consultas se hace una consulta para obtener las claves de los usuario asignados, luego se obtiene una lista de la 
				 * lista de usuarios que se consulta en la tabla de usuarios GN_USUARIOS, y a su vez obtenemos la clave de los expedientes y con ellas volvemos a hacer otra consulta a la
				 * tabla de expedientes TR_EXPEDIENTES, todos los datos de los distintos registros los vamos recogiendo en sendos HashMap (mapaUsuarios y mapaExpedientes) y luego
				 * ya se genera la lista resultado (listaResultado)
				 */
				
				HashMap<String, TrUsuario> mapaUsuarios = new HashMap<String, TrUsuario>();			
				strWhere = GeneradorWhere.generarWhere(where,listaParametros);
				strOrderBy = GeneradorOrderBy.generarOrderBy(orderBy);				
				
				String strWhereExpedientes="";
				String strOrderByExpedientes="";
				ArrayList < Object > listaParametrosExpedientes = new ArrayList < Object > ();
				
				HashMap<BigDecimal, TrExpediente> mapaExpedientes = new HashMap<BigDecimal, TrExpediente>();
				ArrayList <String> listaUsuarios=new ArrayList<String>();
				ArrayList <BigDecimal> listaExpedientes=new ArrayList<BigDecimal>();
				
				//Montaje de la query para recuperar los usuarios asignados
				StringBuffer query = new StringBuffer("SELECT TR_USUARIOS_ASIGNADOS.T_RAZON_ASIGNA, ");
				query.append("TR_USUARIOS_ASIGNADOS.V_TIPO, ");
				query.append("TR_USUARIOS_ASIGNADOS.F_ALTA, ");
				query.append("TR_USUARIOS_ASIGNADOS.F_BAJA, ");
				query.append("TR_USUARIOS_ASIGNADOS.EXPE_X_EXPE, ");
				query.append("TR_USUARIOS_ASIGNADOS.USUA_C_USUARIO ");
				query.append(" FROM TR_USUARIOS_ASIGNADOS ");
				query.append(strWhere);
				// A non-empty generated where is taken to already start with WHERE, so the next
				// condition is joined with AND.
				query.append(strWhere.equals("") ? " WHERE " : " AND ");
				
				// Both placeholders get the same value. When it is null, "? IS NULL" is true and
				// every expediente passes.
				query.append(" (EXPE_X_EXPE = ? OR ? IS NULL) ");		
				
				query.append(strOrderBy);
				
				/**
				 * Obtención del PreparedStatement desde la conexión
				 */
				pstmt = TrUtil.createPreparedStatement(conn,query, log.isDebugEnabled());
				// Placeholders are bound in query order: the where parameters first, then the two
				// expediente values.
				int indice = 1;
				
				//Se establecen los parámetros correspondientes a la cláusula Where en el PSTMT
				indice = GeneradorWhere.establecerParametrosWhere(pstmt, indice, listaParametros);
				pstmt.setBigDecimal(indice++, idExpediente!=null?idExpediente.getPkVal():null);
				pstmt.setBigDecimal(indice++, idExpediente!=null?idExpediente.getPkVal():null);
				
				// Si está definido el log de tipo debug, escribe la consulta por el log
				if (log.isDebugEnabled()) {
					log.debug("################### SQL PRINCIPAL ###################", methodName);
					log.debug(((LoggableStatement) pstmt).getQueryString(), methodName);
				}
				
				//Se ejecuta la consulta.
				rs = pstmt.executeQuery();
				
				while (rs.next()) {
					
					TrUsuarioAsignado usuarioAsig = new TrUsuarioAsignado();
					//obtenemos la refUsuario del expediente
					String codUsuario = rs.getString("USUA_C_USUARIO");
					BigDecimal refExpediente = rs.getBigDecimal("EXPE_X_EXPE");
					// Codes and expediente keys are kept once each, in first-seen order. Rows
					// (A,1), (B,1), (A,2) give users [A,B] and expedientes [1,2].
					if (!listaUsuarios.contains(codUsuario))
						listaUsuarios.add(codUsuario);	
					if (!listaExpedientes.contains(refExpediente))
						listaExpedientes.add(refExpediente);
					
					TrUsuario usuario = new TrUsuario();
					usuario.setCODUSUARIO(codUsuario);
					
					usuarioAsig.setUSUARIO(usuario);
					usuarioAsig.setTIPO(rs.getString("V_TIPO"));
					usuarioAsig.setFECHAALTA(rs.getTimestamp("F_ALTA"));
					usuarioAsig.setFECHABAJA(rs.getTimestamp("F_BAJA"));
					usuarioAsig.setRAZONASIGNACION(rs.getString("T_RAZON_ASIGNA"));
					
					// For now the assignment holds only the user code and the expediente key. Both
					// are replaced with full objects after the other two queries.
					usuarioAsig.setREFEXPEDIENTE(new TpoPK(refExpediente));
					listaAuxiliar.add(usuarioAsig);
				}
				
				// Si se han encontrado registros seguimos la lógica, en caso contrario se devuelve el array vacío
				if(listaAuxiliar.size()!=0){
					//Aqui montamos la segunda consulta sobre la tabla de usuarios
					strWhereUsuarios = GeneradorWhere.generarWhere(whereUsuarios,listaParametrosUsuarios);
					strOrderByUsuarios = GeneradorOrderBy.generarOrderBy(orderByUsuarios);
					
					// Creamos el where de las claves de los usuarios a recuperar, con un parámetro por usuario
					StringBuffer queryUsuariosAux= new StringBuffer("");
					Iterator <String> itUsuarios=listaUsuarios.iterator();
					
					// One " C_USUARIO=? " is added per distinct code, joined by OR. Three users
					// give three placeholders, which must match the values bound below.
					while(itUsuarios.hasNext()){
						itUsuarios.next();
						queryUsuariosAux.append(" C_USUARIO=? ");
						if(itUsuarios.hasNext())
							queryUsuariosAux.append(" OR ");
					}

					
					StringBuffer queryUsuarios = new StringBuffer("SELECT ");
					queryUsuarios.append("GN_USUARIOS.C_USUARIO,");
					queryUsuarios.append("GN_USUARIOS.V_TIPO_IDENT,");
					queryUsuarios.append("GN_USUARIOS.T_IDENTIFICADOR,");
					queryUsuarios.append("GN_USUARIOS.T_APELLIDO1,");
					queryUsuarios.append("GN_USUARIOS.T_APELLIDO2,");
					queryUsuarios.append("GN_USUARIOS.T_NOMBRE,");	
					queryUsuarios.append("GN_USUARIOS.V_SEXO, ");
					queryUsuarios.append("GN_USUARIOS.T_CLAVE, ");
					queryUsuarios.append("GN_USUARIOS.F_ALTA as FALTAUSU, ");
					queryUsuarios.append("GN_USUARIOS.F_BAJA as FBAJAUSU, ");
					queryUsuarios.append("GN_USUARIOS.T_EMAIL, ");
					queryUsuarios.append("GN_USUARIOS.C_ANAGRAMA_FISCAL ");
					queryUsuarios.append("FROM GN_USUARIOS ");
					queryUsuarios.append(strWhereUsuarios);
					queryUsuarios.append(strWhereUsuarios.equals("") ? " WHERE " : " AND ");
					queryUsuarios.append(" ( "+queryUsuariosAux+" ) ");
					queryUsuarios.append(strOrderByUsuarios);
					
					/**
					 * Obtención del PreparedStatement desde la conexión
					 */
					pstmtUsuarios = TrUtil.createPreparedStatement(conn,queryUsuarios, log.isDebugEnabled());
					
					//Se establecen los parámetros correspondientes a la cláusula Where en el PSTMT
					int indiceUsuarios = GeneradorWhere.establecerParametrosWhere(pstmtUsuarios, 1, listaParametrosUsuarios);
					// Codes are bound after the where parameters, in the same order as the
					// placeholders were written.
					for (String codigo : listaUsuarios) {
						pstmtUsuarios.setString(indiceUsuarios++, codigo);
					}
										
					// Si está definido el log de tipo debug, escribe la consulta por el log
					if (log.isDebugEnabled()) {
						log.debug("################### SQL PARA USUARIOS ###################", methodName);
						log.debug(((LoggableStatement) pstmtUsuarios).getQueryString(), methodName);
					}
					
					//Se ejecuta la consulta.
					rsUsuarios = pstmtUsuarios.executeQuery();
					
					while(rsUsuarios.next())
					{
						String codUsuario=rsUsuarios.getString("C_USUARIO");
						TrUsuario usuario=new TrUsuario();
						usuario.setCODUSUARIO(codUsuario);
						usuario.setAPELLIDO1(rsUsuarios.getString("T_APELLIDO1"));
						usuario.setAPELLIDO2(rsUsuarios.getString("T_APELLIDO2"));
						usuario.setCODUSUARIO(rsUsuarios.getString("C_USUARIO"));
						usuario.setIDENTIFICADOR(rsUsuarios.getString("T_IDENTIFICADOR"));
						usuario.setNOMBRE(rsUsuarios.getString("T_NOMBRE"));
						usuario.setSEXO(rsUsuarios.getString("V_SEXO"));
						usuario.setTIPOIDENT(rsUsuarios.getString("V_TIPO_IDENT"));
						usuario.setFECHAALTA(rsUsuarios.getTimestamp("FALTAUSU"));//F_ALTA
						usuario.setFECHABAJA(rsUsuarios.getTimestamp("FBAJAUSU"));//F_BAJA
						usuario.setEMAIL(rsUsuarios.getString("T_EMAIL"));
						usuario.setANAGRAMAFISCAL(rsUsuarios.getString("C_ANAGRAMA_FISCAL"));
						usuario.setCLAVE(rsUsuarios.getString("T_CLAVE"));
						
						// Users are keyed by C_USUARIO. A user excluded by whereUsuarios is
						// missing here, so its assignments are dropped when the result is built.
						mapaUsuarios.put(codUsuario, usuario);						
					}
					
					// Si se han encontrado registros seguimos la lógica, en caso contrario se devuelve el array vacío
					if(mapaUsuarios.size()!=0){
						//Aqui montamos la tercera consulta sobre la tabla de expedientes
						strWhereExpedientes = GeneradorWhere.generarWhere(whereExpedientes,listaParametrosExpedientes);
						strOrderByExpedientes = GeneradorOrderBy.generarOrderBy(orderByExpedientes);
						
						// Creamos el where de las claves de los expedientes a recuperar
						StringBuffer queryExpedientesAux= new StringBuffer("");
						Iterator <BigDecimal> itExpedientes=listaExpedientes.iterator();
						
						while(itExpedientes.hasNext()){
							// Expediente keys are written into the SQL as numeric literals, not
							// placeholders. Because of that, only the where parameters are bound
							// on this statement.
							queryExpedientesAux.append(" X_EXPE="+itExpedientes.next());
							if(itExpedientes.hasNext())
								queryExpedientesAux.append(" OR ");
						}
					
						StringBuffer queryExpedientes=new StringBuffer("SELECT ");
						queryExpedientes.append(" TR_EXPEDIENTES.x_EXPE,");
						queryExpedientes.append(" TR_EXPEDIENTES.L_INFORMADO,");
						queryExpedientes.append(" TR_EXPEDIENTES.T_NUM_EXP,");
						queryExpedientes.append(" TR_EXPEDIENTES.T_TITULO_EXP,");
						queryExpedientes.append(" TR_EXPEDIENTES.F_ARCHIVO,");
						queryExpedientes.append(" TR_EXPEDIENTES.T_OBSERVACIONES,");
						queryExpedientes.append(" TR_EXPEDIENTES.COMP_X_COMP,");
						queryExpedientes.append(" TR_EXPEDIENTES.UORG_X_UORG,");
						queryExpedientes.append(" TR_EXPEDIENTES.UORG_X_UORG_ENVIA,");
						queryExpedientes.append(" TR_EXPEDIENTES.T_URL_WANDA,");
						queryExpedientes.append(" TR_EXPEDIENTES.USUA_C_USUARIO as USUPROPEXP,");
						// OTROS is 'S' when B_OTROS_DATOS has any value and 'N' when it is null,
						// so the data column itself is never read.
						queryExpedientes.append(" CASE WHEN TR_EXPEDIENTES.B_OTROS_DATOS IS NULL THEN 'N' ELSE 'S' END as OTROS");
						queryExpedientes.append(" FROM TR_EXPEDIENTES ");
						queryExpedientes.append(strWhereExpedientes);
						queryExpedientes.append(strWhereExpedientes.equals("") ? " WHERE " : " AND ");
						queryExpedientes.append(" ( "+queryExpedientesAux+" ) ");
						queryExpedientes.append(strOrderByExpedientes);
					
						/**
						 * Obtención del PreparedStatement desde la conexión
						 */
						pstmtExpedientes = TrUtil.createPreparedStatement(conn,queryExpedientes, log.isDebugEnabled());
						
						//Se establecen los parámetros correspondientes a la cláusula Where en el PSTMT
						GeneradorWhere.establecerParametrosWhere(pstmtExpedientes, 1, listaParametrosExpedientes);
											
						// Si está definido el log de tipo debug, escribe la consulta por el log
						if (log.isDebugEnabled()) {
							log.debug("################### SQL PARA EXPEDIENTES ###################", methodName);
							log.debug(((LoggableStatement) pstmtExpedientes).getQueryString(), methodName);
						}
						
						//Se ejecuta la consulta.
						rsExpedientes = pstmtExpedientes.executeQuery();
						
						while(rsExpedientes.next()){
							// Keys are BigDecimal, and equals on BigDecimal compares scale too.
							// The lookup below only matches when this value and EXPE_X_EXPE come
							// back with the same scale.
							BigDecimal refExpediente=rsExpedientes.getBigDecimal("X_EXPE");
							
							TrExpediente exp=new TrExpediente();
							exp.setREFEXP(new TpoPK(refExpediente));
							exp.setINFORMADO(rsExpedientes.getString("L_INFORMADO"));
							exp.setNUMEXP(rsExpedientes.getString("T_NUM_EXP"));
							exp.setTITULOEXP(rsExpedientes.getString("T_TITULO_EXP"));
							exp.setPROPIETARIO(rsExpedientes.getString("USUPROPEXP"));//USUA_C_USUARIO
							
							Timestamp fArch=rsExpedientes.getTimestamp("F_ARCHIVO");
							// The archive date is only set when present, so a null column leaves
							// the object's default value.
							if (fArch != null){
								exp.setFECHAARCHIVO(fArch);
							}
							exp.setOBSERVACIONES(rsExpedientes.getString("T_OBSERVACIONES"));
							BigDecimal comp=rsExpedientes.getBigDecimal("COMP_X_COMP");
							if (comp != null){
								exp.setREFCOMPONENTE(new TpoPK(comp));
							}
							
							BigDecimal org=rsExpedientes.getBigDecimal("UORG_X_UORG");
							if (org!=null) {
								TrOrganismo organismo = new TrOrganismo(); 
								organismo.setREFORGANISMO(new TpoPK (org));
								exp.setORGANISMO(organismo);
							}
							BigDecimal orgEnv=rsExpedientes.getBigDecimal("UORG_X_UORG_ENVIA");
							if (orgEnv!=null) {
								TrOrganismo organismoEnv = new TrOrganismo(); 
								organismoEnv.setREFORGANISMO(new TpoPK (orgEnv));
								exp.setORGENVIA(organismoEnv);
							}
							exp.setURLWANDA(rsExpedientes.getString("T_URL_WANDA"));
							exp.setOTROSDATOS(rsExpedientes.getString("OTROS"));
							
							mapaExpedientes.put(refExpediente, exp);
						}
						// Si se han encontrado registros seguimos la lógica, en caso contrario se devuelve el array vacío
						if(mapaExpedientes.size()!=0){
							// Una vez que tenemos el Map con los usuarios y el map con los expedientes
							// rellenamos los datos de los objetos de la lista auxiliar para pasarlos a la lista resultado
							
							for(TrUsuarioAsignado u:listaAuxiliar){
								String codUsuario=u.getUSUARIO().getCODUSUARIO();
								BigDecimal refExpediente=u.getREFEXPEDIENTE().getPkVal();
								
								//Ahora cada objeto de la lista auxiliar se rellena con su usuario y su expediente y se inserta en la lista final
								if(mapaUsuarios.containsKey(codUsuario) && mapaExpedientes.containsKey(refExpediente)){
									u.setUSUARIO(mapaUsuarios.get(codUsuario));
									u.setEXPEDIENTE(mapaExpedientes.get(refExpediente));
									listaResultado.add(u);
								}
								
							}
						}
									
					}
				}
			}
			catch(TrException ex) {
				// A TrException is logged and rethrown unchanged.
				if (log.isErrorEnabled()) {
						log.error(ex);
				}
				throw ex;
			}
			catch(Exception ex) {
				if (log.isErrorEnabled()) {
						log.error(ex);
				}
				// Any other exception is wrapped in a TrException that carries only its message.
				throw new TrException(ex.getMessage());
			}finally {
				//Cerrar RecursoS
				cerrarRecursos (pstmt, rs);
				cerrarRecursos (pstmtUsuarios, rsUsuarios);
				cerrarRecursos (pstmtExpedientes, rsExpedientes);
				devolverConexion();
			}
		}

		// The method never returns null. It gives an empty array when the role check fails, when
		// the first query finds nothing, or when no user or expediente survives the filters.
		resultado = new TrUsuarioAsignado [listaResultado.size()];
		resultado = listaResultado.toArray(resultado);
		return resultado;
	}


	/*
	 * PCT implementation of the UI API. It adds queries over related expedientes on top of
	 * TrAPIUIImpl.
	 */

	/**
	 * Returns the relations in which the expediente takes part on either side. Each relation
	 * carries the data of its component and of its integrated expediente. where filters the
	 * relations, whereComponentes filters by component and whereExpedientes filters by integrated
	 * expediente. A non-empty whereComponentes or whereExpedientes removes relations that do not
	 * match it.
	 */
	@Override
	public TrRelacionExpediente[] obtenerRelacionesExpedientePCT(TpoPK idExpediente,
			ClausulaWhere where, 
			ClausulaWhere whereComponentes,
			ClausulaWhere whereExpedientes,
			ClausulaOrderBy orderBy,
			ClausulaOrderBy orderByComponentes,
			ClausulaOrderBy orderByExpedientes)
	throws TrException{
		// Resultado de la llamada al método.
		TrRelacionExpediente[] resultado = null;
		// Lista auxiliar para guardar las relaciones de expedientes sin sus respectivos 
		// componentes y datos de expedientes.
		ArrayList<TrRelacionExpediente> listaAuxiliar = new ArrayList<TrRelacionExpediente>();
		// Lista de relaciones entre expedientes donde está incluida la consulta a los componentes
		// y donde está incluida la consulta a los datos de los expdientes.
		ArrayList<TrRelacionExpediente> listaResultado = new ArrayList<TrRelacionExpediente>();
		// Nombre del método. Es utilizado en los trazas.
		String methodName ="obtenerRelacionesExpedientePCT(TpoPK,ClausulaWhere,ClausulaWhere,ClausulaWhere,ClausulaOrderBy,ClausulaOrderBy,ClausulaOrderBy)";
		// Traza de método DEBUG.
		if (log.isDebugEnabled()){
			// The parameters are only built and logged when debug is on, to avoid building the
			// text on every call.
			log.debug("Dentro del método " + methodName,methodName);
			// Buffer para recopilar los parámetros que serán mostrados en la traza DEBUG.
			StringBuffer sb = new StringBuffer("Parámetros :: ");
			sb.append(" idExpediente:").append(idExpediente);
			sb.append(" where:").append(where);
			sb.append(" whereComponentes:").append(whereComponentes);
			sb.append(" whereExpedientes:").append(whereExpedientes);
			sb.append(" orderBy:").append(orderBy);
			sb.append(" orderByComponentes:").append(orderByComponentes);
			sb.append(" orderByExpedientes:").append(orderByExpedientes);
			log.debug(sb.toString(),methodName);
		}
		// Objeto para crear el PreparedStatement de la sentencia principal.
		PreparedStatement pstmt = null;
		// ResultSet para recoger el ResultSet con los datos de la sentencia principal.
		ResultSet rs = null;
		// Objeto para crear el PreparedStatement de la sentencia secundaria (componentes).
		PreparedStatement pstmtComponentes = null;
		// ResultSet para recoger el ResultSet con los datos de la sentencia secundaria (componentes).
		ResultSet rsComponentes = null;
		// Objeto para crear el PreparedStatement de la sentencia secundaria (expedientes).
		PreparedStatement pstmtExpedientes = null;
		// ResultSet para recoger el ResultSet con los datos de la sentencia secundaria (expedientes).
		ResultSet rsExpedientes = null;
		// Se comprueba si el usuario tiene permisos para acceder a datos de este método.
		if(comprobarRoles("TR_R_USUARIO")) {
			// Se comprueba si el usuario tiene autorización para acceder al expediente.
			comprobarExpediente(idExpediente, null);
			// The connection is obtained inside the try so that the finally block always returns
			// it.
			try{
				// Conexión a la bd.
				Connection conn = obtenerConexion();
				// Variable que albergará la claúsula where de la sentencia principal a ejecutar. 
				String strWhere = "";
				// Variable que albergará la claúsula order by de la sentencia principal a ejecutar.
				String strOrderBy = "";
				// Lista de parámetros para preparar la sentencia principal.
				ArrayList<Object> parametros = new ArrayList<Object>();
				// Lista con los identificadores de los componentes relacionados.
				ArrayList<BigDecimal> listaRefComponentes = new ArrayList<BigDecimal>();
				// Lista con los identificadores de los expedientes integrados.
				ArrayList<BigDecimal> listaRefExpedientes = new ArrayList<BigDecimal>();
				// Lista con los identificadores de las relaciones de expedientes con expediente integrado distinto de null.
				ArrayList<BigDecimal> listaRelacionesConExpIntNotNull = new ArrayList<BigDecimal>();
				// Variable que albergará la claúsula where de la sentencia secundaria de componentes a ejecutar.
				String strWhereComponentes = "";
				// Variable que albergará la claúsula order by de la sentencia secundaria de componentes a ejecutar.
				String strOrderByComponentes = "";
				// Lista de parámetros para preparar la sentencia secundaria de componentes.
				ArrayList<Object> parametrosComponentes = new ArrayList<Object>();
				// Mapa con pares <Identificador del componente ; Objeto componente>.
				HashMap<BigDecimal, TrComponente> mapaComponentes = new HashMap<BigDecimal, TrComponente>();
				// Variable que albergará la claúsula where de la sentencia secundaria de expedientes a ejecutar.
				String strWhereExpedientes = "";
				// Variable que albergará la claúsula order by de la sentencia secundaria de expedientes a ejecutar.
				String strOrderByExpedientes = "";
				// Lista de parámetros para preparar la sentencia secundaria de expedientes.
				ArrayList<Object> parametrosExpedientes = new ArrayList<Object>();
				// Mapa con pares <Identificador del expediente ; Objeto relación de expedientes>.
				HashMap<BigDecimal, TrRelacionExpediente> mapaExpedientes = new HashMap<BigDecimal, TrRelacionExpediente>();
				// Mapa con pares <Identificador de la relación de expedientes ; Identificador del expediente integrado>.
				HashMap<BigDecimal, BigDecimal> mapaRelacionExpediente = new HashMap<BigDecimal, BigDecimal>();
				// Se genera la parte de la where de la sentencia principal.
				strWhere = GeneradorWhere.generarWhere(where, parametros);
				// Se genera la parte de la order by de la sentencia principal.
				strOrderBy = GeneradorOrderBy.generarOrderBy(orderBy);
				// Buffer donde se generará la sentencia principal que devolverá las relaciones de expedientes.
				StringBuffer query = new StringBuffer( "SELECT * FROM ( SELECT ");
				// X_REEX is the key used to link each relation with its integrated expediente in
				// mapaRelacionExpediente.
				query.append("RE.X_REEX, ");
				// The raw integrated identifier is needed besides REF_EXPE. It decides which
				// relations take part in the secondary expediente query.
				query.append("RE.EXPE_X_EXPE_INT, ");
				// The number and title from the relation row are kept as they are when the
				// relation has no integrated expediente.
				query.append("RE.T_NUM_EXP AS T_NUM_EXP, ");
				query.append("RE.T_TITULO_EXP AS T_TITULO_EXP, ");
				// The same identifier fills all four placeholders. REF_EXPE always returns the
				// expediente on the other side of the relation. Example: for a row with
				// EXPE_X_EXPE=7 and EXPE_X_EXPE_INT=12, asking for 12 gives 7 and asking for 7
				// gives 12. When there is no integrated expediente, the external one is returned.
				query.append("CASE WHEN RE.EXPE_X_EXPE_INT = ? THEN RE.EXPE_X_EXPE "); // 1
				query.append("ELSE CASE WHEN RE.EXPE_X_EXPE_INT IS NULL THEN RE.EXPE_X_EXPE_EXT "); 
				query.append("ELSE RE.EXPE_X_EXPE_INT END END as REF_EXPE, ");
				query.append("CASE WHEN RE.EXPE_X_EXPE = ? THEN V_TIPO_RELACION "); // 2
				// Seen from the integrated side, the relation type is inverted: 'M' becomes 'D',
				// 'D' becomes 'M', and 'I' stays 'I'. Any other stored value yields NULL here.
				// Example: a row of type 'M' from 7 to 12 reads 'M' when asking for 7 and 'D' when
				// asking for 12.
				query.append("ELSE CASE RE.V_TIPO_RELACION WHEN 'I' THEN 'I' WHEN 'M' THEN 'D' WHEN 'D' THEN 'M' END END as TIPO_RELA, ");
				query.append("RE.COMP_X_COMP, ");
				query.append("RE.T_OBSERVACIONES ");
				query.append("FROM TR_RELACIONES_EXPEDIENTE RE ");
				query.append("WHERE (RE.EXPE_X_EXPE = ? OR RE.EXPE_X_EXPE_INT = ?) "); // 3 y 4
				// The inner select is wrapped so the caller's where and order by can use the
				// computed aliases REF_EXPE and TIPO_RELA. Their placeholders therefore start at
				// position 5.
				query.append(" ) RELA_EXP "); // 5 hasta n
				query.append(strWhere);
				query.append(strOrderBy);
				// Se crea el PreparedStatement para la sentencia principal.
				pstmt = TrUtil.createPreparedStatement(conn, query,log.isDebugEnabled());
				// Contador que marcará la posición de cada parámetro en la sentencia SQL. 
				int indice=1;
				// Se establecen los datos que rellenarán los parámetros de la sentencia SQL.
				pstmt.setBigDecimal(indice++, idExpediente.getPkVal());
				// These four bindings must stay in the same order and number as the four
				// placeholders above. The where parameters are bound right after them.
				pstmt.setBigDecimal(indice++, idExpediente.getPkVal());
				pstmt.setBigDecimal(indice++, idExpediente.getPkVal());
				pstmt.setBigDecimal(indice++, idExpediente.getPkVal());
				// Se añaden los parámetros de la sentencia "Where", si esta existe.
				indice = GeneradorWhere.establecerParametrosWhere(pstmt, indice, parametros);
				// Traza de sentencia ejecutada DEBUG.
				if (log.isDebugEnabled()){
					// The three queries are logged under separate headers so each statement can be
					// told apart in the trace.
					log.debug("################### SQL PRINCIPAL ###################",methodName);
					log.debug(((LoggableStatement)pstmt).getQueryString(), methodName);
				}
				// Se ejecuta la sentencia y se rellena el ResultSet.
				rs = pstmt.executeQuery();
				// Bucle para guardar los datos correspondientes a las relaciones de expedientes.
				while(rs.next()){ 
					// Identificador del componente.
					BigDecimal comp = rs.getBigDecimal("COMP_X_COMP");
					// Identificador del expediente integrado.
					BigDecimal expeInt = rs.getBigDecimal("EXPE_X_EXPE_INT");
					// Identificador de la relación.
					BigDecimal refRelacion = rs.getBigDecimal("X_REEX");
					// Identificador del expediente asociado.
					BigDecimal refExpediente = rs.getBigDecimal("REF_EXPE");
					// Si la lista de componentes no contiene el identificador aquí recibido, se añade. 
					if(!listaRefComponentes.contains(comp)){
						// contains keeps each identifier once and in first-seen order. A null
						// identifier can also be stored when the relation has no component.
						listaRefComponentes.add(comp);
					}
					// Si el identificador del expediente integrado es distinto de nulo.
					if(expeInt != null){
						// La lista de relaciones con expediente integrado distinto de null obtiene el identificador de la relación.
						listaRelacionesConExpIntNotNull.add(refRelacion);
						// El mapa que contiene pares de valores <relación, expediente integrado> añade el par de la relación actual.
						mapaRelacionExpediente.put(refRelacion, expeInt);
						// Si la lista de identificadores de expedientes integrados no contiene el identificador aquí recibido, se añade. 
						if(!listaRefExpedientes.contains(expeInt)){
							// Each integrated expediente is queried only once, even if several
							// relations point to it.
							listaRefExpedientes.add(expeInt);
						}
					}
					// Se genera el objeto relación.
					TrRelacionExpediente rela = new TrRelacionExpediente();
					// Objeto componente que se añadirá a la relación.
					TrComponente componente = null;
					// Si el identificador del component no es nulo.
					if(comp!=null){
						// Se crea un objeto TrComponente.
						componente = new TrComponente();
						// El componente previamente creado actualiza su valor de identificador con el obtenido del 
						// correspondiente ResultSet.
						componente.setREFCOMPONENTE(new TpoPK(comp));
					}
					// El objeto relación actualiza su objeto componente.
					// Si este no contiene datos, queda como nulo.
					rela.setCOMPONENTE(componente);
					// La relación actualiza su identificador con el del ResultSet.
					rela.setREFRELACIONEXP(new TpoPK(refRelacion));
					// La relación actualiza su valor de tipo de relación.
					rela.setTIPORELACION(rs.getString("TIPO_RELA"));
					// La relación actualiza sus observaciones.
					rela.setOBSERVACIONES(rs.getString("T_OBSERVACIONES"));
					// La relación actualiza el identificador de su expediente relacionado.
					rela.setREFEXPEDIENTE(new TpoPK(refExpediente));
					// La relación actualiza el número de expediente.
					rela.setNUMEXP(rs.getString("T_NUM_EXP"));
					// La relación actualiza el título de su expediente.
					rela.setTITULOEXP(rs.getString("T_TITULO_EXP"));
					// La relación actualiza el propietario de su expediente. Para esta consulta se establece a nulo.
					rela.setPROPIETARIOEXP(null);
					// Se añade la relación a la lista.
					listaAuxiliar.add(rela);
				}
				// Si existen registros en la lista de relaciones.
				// La lista estará vacía si la query principal no ha devuelto registros.
				if (listaAuxiliar.size() != 0){
					// Si existen identificadores de componentes en lista de componentes.
					if(listaRefComponentes.size()>0){
						// Se genera la parte de la where de la sentencia secundaria de componentes.
						strWhereComponentes = GeneradorWhere.generarWhere(whereComponentes, parametrosComponentes);
						// Se genera la parte de la order by de la sentencia secundaria de componentes.
						strOrderByComponentes = GeneradorOrderBy.generarOrderBy(orderByComponentes);
						// Buffer para generar parte de la sentencia secundaria de componentes, la parte que examina los identificadores.
						StringBuffer queryComponentesAux = new StringBuffer("");
						// Objeto Iterator para recorer la lista de identificadores de componentes.
						Iterator<BigDecimal> itComponentes = listaRefComponentes.iterator();
						// Bucle para escribir en el buffer correspondiente la parte de los identificadores de componentes.
						// Ejemplo: CO.X_COMP=5 OR  CO.X_COMP=10
						while(itComponentes.hasNext()){
							// The identifiers are written as literals taken from values just read
							// from the database. The only placeholders in this statement are those
							// from whereComponentes, which is why they are bound starting at 1.
							queryComponentesAux.append(" CO.X_COMP=" + itComponentes.next());
							if(itComponentes.hasNext()){
								queryComponentesAux.append(" OR ");
							}
						}
						// Buffer que albergará la sentencia secundaria que devolverá datos de componentes relacionados.
						StringBuffer queryComponentes = new StringBuffer("SELECT * FROM ( SELECT ");
						queryComponentes.append("CO.X_COMP, ");
						queryComponentes.append("CO.C_NOMBRE ");
						queryComponentes.append("FROM TR_COMPONENTES CO ");
						queryComponentes.append("WHERE ");
						queryComponentes.append(" ( " + queryComponentesAux + " ) ");
						queryComponentes.append(" ) RELA_EXP ");
						queryComponentes.append(strWhereComponentes);
						queryComponentes.append(strOrderByComponentes);
						// Se crea el PreparedStatement para la sentencia secundaria de componentes.
						pstmtComponentes = TrUtil.createPreparedStatement(conn, queryComponentes, log.isDebugEnabled());
						// Se añaden los parámetros de la sentencia "Where", si esta existe.
						GeneradorWhere.establecerParametrosWhere(pstmtComponentes, 1, parametrosComponentes);
						// Traza de sentencia ejecutada DEBUG.
						if (log.isDebugEnabled()){
							log.debug("################### SQL PARA COMPONENTES ###################",methodName);
							log.debug(((LoggableStatement)pstmtComponentes).getQueryString(), methodName);
						}
						// Se ejecuta la sentencia y se rellena el ResultSet.
						rsComponentes = pstmtComponentes.executeQuery();
						// Mientras exista una fila a examinar en el ResultSet de la sentencia secundaria de componentes.
						while(rsComponentes.next()){
							// El mapa de componentes incluirá pares <identificador del componente ; objeto componente>.
							// El identificador es obtenido del ResultSet.
							BigDecimal refComp = rsComponentes.getBigDecimal("X_COMP");
							// If X_COMP repeats, the last row read is the one kept in the map.
							String nombreComp = rsComponentes.getString("C_NOMBRE");
							// El objeto relacionado con el identificador es creado para ese objetivo.
							TrComponente componente = new TrComponente();
							componente.setNOMBRE(nombreComp);
							componente.setREFCOMPONENTE(new TpoPK(refComp));
							// The map holds only components that passed whereComponentes. When
							// that where is not empty, the map acts as a filter below. A relation
							// without a component is looked up with a null key and is dropped. If
							// no component matches, no relation is returned at all.
							mapaComponentes.put(refComp,componente);
						}
					}
					// Si no hay condición en la where de la sentencia secundaria de componentes.
					// O si el mapa de componentes no está vacío.
					// Nótese que si ningún componente cumple la where de componentes, el mapa de  
					// componentes quedará vacío. A una relación que no tiene asociado componente también le sucede. Por eso se
					// tiene en cuenta el valor de "strWhereComponentes".
					if(strWhereComponentes.equals("") || mapaComponentes.size()!=0){
						// Si existen identificadores de expedientes en lista de expedientes.
						// La lista estará vacía si no existe relación entre expedientes con expediente integrado distinto de nulo.
						// Se realiza una comprobación similar a la consulta secundaria de componentes.
						if(listaRefExpedientes.size()>0){
							// Se genera la parte de la where de la sentencia secundaria de expedientes.
							strWhereExpedientes = GeneradorWhere.generarWhere(whereExpedientes, parametrosExpedientes);
							// Se genera la parte de la order by de la sentencia secundaria de expedientes.
							strOrderByExpedientes = GeneradorOrderBy.generarOrderBy(orderByExpedientes);
							// Buffer para generar partede la sentencia secundaria de expedientes, la parte que examina los identificadores.
							StringBuffer queryExpedientesAux = new StringBuffer("");
							// Objeto Iterator para recorer la lista de identificadores de expedientes integrados.
							Iterator<BigDecimal> itExpedientes = listaRefExpedientes.iterator();
							// Bucle para escribir en el buffer correspondiente la parte de los identificadores de expedientes integrados.
							// Ejemplo: EXPE.X_EXPE=5 OR  EXPE.X_EXPE=10
							while(itExpedientes.hasNext()){
								// As with components, the identifiers go in as literals, so the
								// placeholders from whereExpedientes are bound starting at 1.
								queryExpedientesAux.append(" EXPE.X_EXPE=" + itExpedientes.next());
								if(itExpedientes.hasNext()){
									queryExpedientesAux.append(" OR ");
								}
							}
							// Buffer que albergará la sentencia secundaria que devolverá datos de expedientes integrados.
							StringBuffer queryExpedientes = new StringBuffer("SELECT * FROM ( SELECT ");
							queryExpedientes.append("EXPE.X_EXPE, ");
							queryExpedientes.append("EXPE.T_NUM_EXP, ");
							queryExpedientes.append("EXPE.T_TITULO_EXP, ");
							queryExpedientes.append("EXPE.USUA_C_USUARIO ");
							queryExpedientes.append("FROM TR_EXPEDIENTES EXPE ");
							queryExpedientes.append("WHERE ");
							queryExpedientes.append(" ( " + queryExpedientesAux + " ) ");
							queryExpedientes.append(" ) RELA_EXP ");
							queryExpedientes.append(strWhereExpedientes);
							queryExpedientes.append(strOrderByExpedientes);
							// Se crea el PreparedStatement para la sentencia secundaria de expedientes.
							pstmtExpedientes = TrUtil.createPreparedStatement(conn, queryExpedientes, log.isDebugEnabled());
							// Se añaden los parámetros de la sentencia "Where", si esta existe.
							GeneradorWhere.establecerParametrosWhere(pstmtExpedientes, 1, parametrosExpedientes);
							// Traza de sentencia ejecutada DEBUG.
							if (log.isDebugEnabled()){
								log.debug("################### SQL PARA EXPEDIENTES ###################",methodName);
								log.debug(((LoggableStatement)pstmtExpedientes).getQueryString(), methodName);
							}
							// Se ejecuta la sentencia y se rellena el ResultSet.
							rsExpedientes = pstmtExpedientes.executeQuery();
							// Mientras exista una fila a examinar en el ResultSet de la sentencia secundaria de expedientes.
							while(rsExpedientes.next()){
								// El mapa de expedientes incluirá pares <identificador del expediente ; objeto relación con datos de expediente>.
								// El identificador es obtenido del ResultSet.
								BigDecimal refExpe = rsExpedientes.getBigDecimal("X_EXPE");
								// El objeto relacionado con el identificador es creado para ese objetivo.
								TrRelacionExpediente relacion = new TrRelacionExpediente();
								// Los datos del expediente son añadidos a la relación.
								relacion.setREFEXPEDIENTE(new TpoPK(refExpe));
								relacion.setNUMEXP(rsExpedientes.getString("T_NUM_EXP"));
								relacion.setTITULOEXP(rsExpedientes.getString("T_TITULO_EXP"));
								relacion.setPROPIETARIOEXP(rsExpedientes.getString("USUA_C_USUARIO"));
								// The map holds only expedientes that passed whereExpedientes.
								// When that where is not empty, relations without an integrated
								// expediente are dropped, because their lookup key is null. If the
								// map stays empty, the result is null.
								mapaExpedientes.put(refExpe,relacion);
							}
						}
						// Si no hay condición en la where securia de expedientes.
						// O si el mapa de expedientes no está vacío.
						// Nótese que si ningún expediente cumple la where de expedientes, el mapa de  
						// expedientes quedará vacío.
						// A una relación que no tiene asociado expediente integrado distinto de null también le sucede. 
						if(strWhereExpedientes.equals("") || mapaExpedientes.size()!=0){
							// Bucle que itera mediante las relaciones.
							for(TrRelacionExpediente rel : listaAuxiliar){
								// Se obtiene el identificador de la relación actual.
								BigDecimal refRelacion = rel.getREFRELACIONEXP().getPkVal();
								// Se obtiene el identificador del expediente integrado perteneciente al mapa mapaRelacionExpediente, esto es,
								// si hubiera más, se obtiene el identificador del correspondiente a la relación actual.
								BigDecimal refExpedienteInt = mapaRelacionExpediente.get(refRelacion);
								// Identificador del componente de la relación actual, o nulo si no tiene componente.
								BigDecimal refComponenteRel = rel.getCOMPONENTE() != null
										? rel.getCOMPONENTE().getREFCOMPONENTE().getPkVal() : null;
								// Si la where de expedientes no está vacía y el mapa de expedientes no contiene
								// el identificador del expediente integrado perteneciente a la relación actual.
								// o si la where de componentes no está vacía y el mapa de componentes no contiene
								// el identificador del componente de la relación actual.
								if((!strWhereExpedientes.equals("") && !mapaExpedientes.containsKey(refExpedienteInt))
										|| (!strWhereComponentes.equals("") && !mapaComponentes.containsKey(refComponenteRel))){
									// La relación no está en el rango de expedientes correspondiente a la query de expedientes y/o
									// no está en el rango de componentes correspondiente a la query de componentes.
									// Por tanto, no continuará con el proceso para añadir esta relación a la lista resultado.
									continue;
								}
								// Se obtiene el componente de la relación actual.
								TrComponente componente = rel.getCOMPONENTE();
								// Si ese componente no es nulo, su identificador se almacena en "refComponente".
								// Si lo es, "refComponente" se mantendrá en nulo.
								BigDecimal refComponente = null;
								// This reads the same identifier used in the filter above, from
								// the component object set while reading the main query.
								if(componente != null){
									refComponente = componente.getREFCOMPONENTE().getPkVal();
								}
								// Si el mapa de relaciones contenía el identificador de la relación actual
								// y el mapa de expedientes contenía el identificador del expediente integrado asociado.
								if(mapaRelacionExpediente.containsKey(refRelacion) && 
										mapaExpedientes.containsKey(mapaRelacionExpediente.get(refRelacion))){
									// Se recoge el objeto TrRelacionExpediente en la posición del mapa referenciada por 
									// el identificador asociado a la relación actual.
									TrRelacionExpediente datosRel = mapaExpedientes.get(mapaRelacionExpediente.get(refRelacion));
									// Los datos de dicho objeto (número, título y propietario del expediente) son añadidos
									// al objeto relación que se está examinando.
									rel.setNUMEXP(datosRel.getNUMEXP());
									// Only relations with an integrated expediente get their
									// number and title replaced by those from TR_EXPEDIENTES and
									// get an owner. The others keep the values from the relation
									// row and a null owner.
									rel.setTITULOEXP(datosRel.getTITULOEXP());
									rel.setPROPIETARIOEXP(datosRel.getPROPIETARIOEXP());
								}
								// Si ha existido componente y
								// si el mapa de componentes contiene el identificador del componente asociado con la relación actual.
								if(refComponente!=null && mapaComponentes.containsKey(refComponente)){
									// Se encuentra el objeto componente mediante la referencia del identificador.
									// El objeto componente contendrá los datos obtenidos previamente en la query ejecutada de componentes.
									rel.setCOMPONENTE(mapaComponentes.get(refComponente));
								}
								// La lista resultado añade la relación actual.
								listaResultado.add(rel);
							}
						}
					}
				}			
			}catch(TrException ex){
				if (log.isErrorEnabled()){
					log.error(ex);
				}
				// A TrException is rethrown unchanged so its original type and data reach the
				// caller.
				throw ex;
			}catch(Exception ex){
				if (log.isErrorEnabled()){
					log.error(ex);
				}
				// Any other failure from the three queries or the parameter binding is rethrown as
				// TrException. Only the message is kept, not the original exception.
				throw new TrException(ex.getMessage());
			}finally{
				// The connection is returned whether the queries succeed or fail.
				devolverConexion();
			}
		}
		// Si la lista resultado está vacía se devolverá un null.
		if(listaResultado.size() == 0){
			// Both an empty result and a user without the TR_R_USUARIO role lead here. The method
			// returns null, never an empty array, so callers must check for null.
			resultado = null;
		}else{
			// Si no está vacía, el array resultado será del tamaño de la lista resultado.
			resultado = new TrRelacionExpediente[listaResultado.size()];
			// Se rellena el array resultado.
			resultado = listaResultado.toArray(resultado);
		}
		return resultado;
	}


	/*
	 * Extends TrAPIUIImpl with a phase-history query that loads the related data in separate queries
	 * and joins it in memory.
	 */

    /**
	 * Obtiene la información de las distintas fases de un expediente. Se considera fase a los hitos de dentro de
	 * cada trámite por el que ha pasado un expediente enmarcados en los sistemas del que dependa. <br/><br/>
	 *
	 * @param idExpediente Identificador del expediente.
	 * @param where Cláusula WHERE para aplicar a la consulta principal.
	 * @param whereExpedientes Cláusula WHERE para aplicar a la subconsulta del Expediente.
	 * @param whereTransiciones Cláusula WHERE para aplicar a la subconsulta de las Transiciones.
	 * @param whereUsuarios Cláusula WHERE para aplicar a la subconsulta de los Usuarios.
	 * @param whereFases Cláusula WHERE para aplicar a la subconsulta de Fases.
	 * @param wherePadre Cláusula WHERE para aplicar a la subconsulta de Fase Padre.
	 * @param orderBy Cláusula ORDER BY para aplicar a la consulta principal.
	 * @param orderByExpedientes Cláusula ORDER BY para aplicar a la consulta de Expedientes.
	 * @param orderByTransiciones Cláusula ORDER BY para aplicar a la consulta de Transiciones.
	 * @param orderByUsuarios Cláusula ORDER BY para aplicar a la consulta de Usuarios.
	 * @param orderByFases Cláusula ORDER BY para aplicar a la consulta de Fases.
	 * @param orderByPadre Cláusula ORDER BY para aplicar a la consulta de Fase Padre.
	 * @exception TrException Excepción general.
	 * @return Devuelve información adicional sobre las distintas fases de un expediente.
	 **/
	@Override
	public TrFaseExpediente[] obtenerFasesExpedientePCT(TpoPK idExpediente, ClausulaWhere where, ClausulaWhere whereExpedientes, ClausulaWhere whereTransiciones, ClausulaWhere whereUsuarios, ClausulaWhere whereFases, ClausulaWhere wherePadre, ClausulaOrderBy orderBy, ClausulaOrderBy orderByExpedientes, ClausulaOrderBy orderByTransiciones, ClausulaOrderBy orderByUsuarios, ClausulaOrderBy orderByFases, ClausulaOrderBy orderByPadre) throws TrException {

		//Variables para el resultado.
		TrFaseExpediente [] resultado = null;
		TrFaseExpediente fe;

		// Array auxiliar del resultado.
		ArrayList<TrFaseExpediente> listaAuxiliar = new ArrayList<TrFaseExpediente>();

		// Array del resultado.
		ArrayList<TrFaseExpediente> listaResultado = new ArrayList<TrFaseExpediente>();

		// Mensaje debug.
		String methodName = "obtenerFasesExpedientePCT(TpoPK,ClausulaWhere,ClausulaOrderBy)" ;

		if (null == idStmaDefecto) {
			determinarSistemaDefecto();
		}
		// Obtenemos el whereFases con el filtro del campoSistema
		ClausulaWhere whereFiltradFase = this.filtrarSistema (whereFases, TrFase.CAMPO_REFSTMA);
		// Only the phase lookup gets the system filter on TrFase.CAMPO_REFSTMA; the other clauses
		// are used as given.
		whereFases = whereFiltradFase;

		// Comprobación y volcado de variables.
		if (log.isDebugEnabled()) {
			log.debug("Dentro del método " + methodName, methodName) ;
			StringBuffer sb = new StringBuffer ("Parámetros :: ") ;
			sb.append(" idExpediente:").append(idExpediente);
			sb.append(" where:").append(where);
			sb.append(" orderBy:").append(orderBy);
			log.debug(sb.toString(), methodName);
		}

        // se comprueba si existe conexión
        if (!hayConexion())throw new TrException ("Se ha perdido la conexión");

        // se comprueba los roles
        comprobarRoles("TR_R_USUARIO");

        // Se comprueba que el identificador del expediente sea de un expediente
        // existente en la BD.
        if (idExpediente!=null && idExpediente.getPkVal()!=null)
            comprobarExpediente(idExpediente, null);
		// variables JDBC
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        PreparedStatement pstmtExpedientes = null;
        ResultSet rsExpedientes = null;
        PreparedStatement pstmtUsuarios = null;
        ResultSet rsUsuarios = null;
        PreparedStatement pstmtTransiciones = null;
        ResultSet rsTransiciones = null;
        PreparedStatement pstmtFases = null;
        ResultSet rsFases = null;
        PreparedStatement pstmtPadre = null;
        ResultSet rsPadre = null;
		// variables datos
        String strWhere = "";
        String strOrderBy = "";
        ArrayList<Object> parametros = new ArrayList<Object>();
        ArrayList<String> listaRefUsuarios = new ArrayList<String>();
        ArrayList<BigDecimal> listaRefTransiciones = new ArrayList<BigDecimal>();
        ArrayList<BigDecimal> listaRefFases = new ArrayList<BigDecimal>();
        ArrayList<BigDecimal> listaRefEFpadres = new ArrayList<BigDecimal>();

        String strWhereExpedientes = "";
        String strOrderByExpedientes = "";
        ArrayList<Object> parametrosExpedientes = new ArrayList<Object>();
        // These maps are keyed by id and read back only by key. The order by clauses for the
        // lookup queries therefore do not change the order of the result; only orderBy on the main
        // query does.
        HashMap<BigDecimal, TrFaseExpediente> mapaExpedientes = new HashMap<BigDecimal, TrFaseExpediente>();

        String strWhereUsuarios = "";
        String strOrderByUsuarios = "";
        ArrayList<Object> parametrosUsuarios = new ArrayList<Object>();
        HashMap<String, String> mapaUsuarios = new HashMap<String, String>();

        String strWhereTransiciones = "";
        String strOrderByTransiciones = "";
        ArrayList<Object> parametrosTransiciones = new ArrayList<Object>();
        HashMap<BigDecimal, TrTransicion> mapaTransiciones = new HashMap<BigDecimal, TrTransicion>();

        String strWhereFases = "";
        String strOrderByFases = "";
        ArrayList<Object> parametrosFases = new ArrayList<Object>();
        HashMap<BigDecimal, TrFase> mapaFases = new HashMap<BigDecimal, TrFase>();

        String strWherePadre = "";
        String strOrderByPadre = "";
        ArrayList<Object> parametrosPadre = new ArrayList<Object>();
        HashMap<BigDecimal, BigDecimal> mapaFasesPadre = new HashMap<BigDecimal, BigDecimal>();

        try {

            // The connection is obtained inside the try so the finally block returns it on every
            // path.
            Connection conn = obtenerConexion();

            // Construir consulta.
            strWhere = GeneradorWhere.generarWhere(where, parametros);
            strOrderBy = GeneradorOrderBy.generarOrderBy(orderBy);

            // The inner select is wrapped as FA so the caller's where and order by clauses can use
            // the aliases X_EXPE and X_FASE.
            StringBuffer query = new StringBuffer("SELECT  * FROM ( SELECT ");
            query.append("EF.X_EXEF, ");
            query.append("EF.F_ENTRADA, ");
            query.append("EF.F_SALIDA, ");
            query.append("EF.F_LIMITE, ");
            query.append("EF.T_OBSERVACIONES, ");
            query.append("EF.TIEV_X_TIEV, ");
            query.append("EF.L_ABIERTA_EVENTO, ");
            query.append("EF.L_INFORMADO, ");
            query.append("EF.L_INFORMADO_FIN, ");
            query.append("EF.EXEF_X_EXEF, ");
            query.append("EF.USUA_C_USUA_BLQ, ");
            query.append("EF.USUA_C_USUARIO, ");
            query.append("EF.EXPE_X_EXPE as X_EXPE, ");
            query.append("EF.TRAN_X_TRAN, ");
            query.append("EF.FASE_X_FASE as X_FASE ");
            query.append("FROM TR_EXPEDIENTES_EN_FASE EF ");
            // Without a usable id, every row of TR_EXPEDIENTES_EN_FASE is read, limited only by
            // the caller's where clause.
            if (idExpediente!=null && idExpediente.getPkVal()!=null)
                query.append("WHERE  EF.EXPE_X_EXPE = ? ");
            query.append(") FA ");
            query.append(strWhere);
            query.append(strOrderBy);

            //Creamos procedimiento.
            pstmt = TrUtil.createPreparedStatement(conn, query, log.isDebugEnabled());

            //Establecemos parametros.
            int indice=1;
            if (idExpediente!=null && idExpediente.getPkVal()!=null)
                pstmt.setBigDecimal(indice++, idExpediente!=null?idExpediente.getPkVal():null);
            // When an expediente id was bound at index 1, the caller's where parameters start at
            // 2; otherwise they start at 1. This condition must match the one that added the
            // placeholder.
            GeneradorWhere.establecerParametrosWhere(pstmt, indice, parametros);

            //Obtener datos.
            if (log.isDebugEnabled()) {
                log.debug("################### SQL PRINCIPAL ###################", methodName) ;
                // The cast is made only under the same debug flag that was passed to
                // createPreparedStatement.
                log.debug(((LoggableStatement)pstmt).getQueryString(), methodName);
            }
            rs = pstmt.executeQuery();

            // Each main row builds a TrFaseExpediente whose phase and transition hold only their
            // ids until the join step fills them in.
            while (rs.next()) {
                String codUsuario = rs.getString("USUA_C_USUARIO");
                String codUsuarioBlq = rs.getString("USUA_C_USUA_BLQ");
                BigDecimal refTransicion = rs.getBigDecimal("TRAN_X_TRAN");
                BigDecimal refFase = rs.getBigDecimal("X_FASE");
                BigDecimal refEFpadre = rs.getBigDecimal("EXEF_X_EXEF");
                BigDecimal exef = rs.getBigDecimal("X_EXEF");
                //Guardamos referencias para posteriores consultas.
                if (!listaRefUsuarios.contains(codUsuario))
                    listaRefUsuarios.add(codUsuario);
                // A null code is still collected and later bound. C_USUARIO = NULL is never true
                // in SQL, so it only lengthens the OR list.
                if (!listaRefUsuarios.contains(codUsuarioBlq))
                    listaRefUsuarios.add(codUsuarioBlq);
                if (!listaRefTransiciones.contains(refTransicion))
                    listaRefTransiciones.add(refTransicion);
                if (!listaRefFases.contains(refFase))
                    listaRefFases.add(refFase);
                // Rows without a parent add nothing here. If no row has a parent, the parent
                // lookup is skipped entirely.
                if (refEFpadre!=null && !listaRefEFpadres.contains(refEFpadre))
                    listaRefEFpadres.add(refEFpadre);

                // Construir información.
                TrFaseExpediente datosEvol = new TrFaseExpediente();
                datosEvol.setREFEXPXFAS(new TpoPK(exef));
                TrFase fase = new TrFase();
                fase.setREFFASE(new TpoPK(rs.getBigDecimal("X_FASE")));
                datosEvol.setFASE(fase);
                datosEvol.setFECHAENTRADA(rs.getTimestamp("F_ENTRADA"));
                datosEvol.setFECHASALIDA(rs.getTimestamp("F_SALIDA"));
                datosEvol.setFECHALIMITE(rs.getTimestamp("F_LIMITE"));
                datosEvol.setUSUARIO(rs.getString("USUA_C_USUARIO"));
                datosEvol.setUSUARIOBLQ(rs.getString("USUA_C_USUA_BLQ"));
                datosEvol.setOBSERVACIONES(rs.getString("T_OBSERVACIONES"));
                TrTransicion trans = new TrTransicion();
                trans.setREFTRANSICION(new TpoPK(rs.getBigDecimal("TRAN_X_TRAN")));
                datosEvol.setTRANSICION(trans);
                // The parent reference is wrapped even when refEFpadre is null; the join step
                // reads the value back through getPkVal.
                datosEvol.setREFEXPXFASPADRE(new TpoPK(refEFpadre));
                datosEvol.setREFDEFPROC(new TpoPK(rs.getBigDecimal("TIEV_X_TIEV")));
                datosEvol.setABIERTAEVENTO(rs.getString("L_ABIERTA_EVENTO"));
                datosEvol.setINFORMADABUS(rs.getString("L_INFORMADO"));
                datosEvol.setINFORMADAFINBUS(rs.getString("L_INFORMADO_FIN"));
                datosEvol.setREFEXPEDIENTE(new TpoPK(rs.getBigDecimal("X_EXPE")));
                //Añadir información al array.
                listaAuxiliar.add(datosEvol);
            }

            // Each later lookup runs only when the one before it returned rows. If the expediente,
            // user, transition or phase lookup is empty, no row is kept and the method returns
            // null.
            if (listaAuxiliar.size()!=0){
                // Segunda query de expediente
                strWhereExpedientes = GeneradorWhere.generarWhere(whereExpedientes, parametrosExpedientes);
                strOrderByExpedientes = GeneradorOrderBy.generarOrderBy(orderByExpedientes);

                StringBuffer queryExpedientes = new StringBuffer("SELECT  * FROM ( SELECT ");
                queryExpedientes.append("E.X_EXPE, ");
                queryExpedientes.append("E.T_NUM_EXP, ");
                queryExpedientes.append("E.T_TITULO_EXP, ");
                queryExpedientes.append("E.T_OBSERVACIONES as OBSERV_EXP, ");
                queryExpedientes.append("E.UORG_X_UORG, E.UORG_X_UORG_ENVIA, ");
                queryExpedientes.append("E.USUA_C_USUARIO as USUPROPEXP ");
                queryExpedientes.append("FROM TR_EXPEDIENTES E ");
                // Without an id, all expedientes are read, limited only by whereExpedientes. Each
                // main row is later matched by X_EXPE.
                if (idExpediente!=null && idExpediente.getPkVal()!=null)
                    queryExpedientes.append("WHERE  E.X_EXPE = ? ");
                queryExpedientes.append(") FA ");
                queryExpedientes.append(strWhereExpedientes);
                queryExpedientes.append(strOrderByExpedientes);

                //Creamos procedimiento.
                pstmtExpedientes = TrUtil.createPreparedStatement(conn, queryExpedientes, log.isDebugEnabled());

                //Establecemos parametros.
                indice=1;
                if (idExpediente!=null && idExpediente.getPkVal()!=null)
                    pstmtExpedientes.setBigDecimal(indice++, idExpediente!=null?idExpediente.getPkVal():null);
                GeneradorWhere.establecerParametrosWhere(pstmtExpedientes, indice, parametrosExpedientes);

                //Obtener datos.
                if (log.isDebugEnabled()) {
                    log.debug("################### SQL PARA EXPEDIENTES ###################", methodName) ;
                    log.debug(((LoggableStatement)pstmtExpedientes).getQueryString(), methodName);
                }
                rsExpedientes = pstmtExpedientes.executeQuery();

                while (rsExpedientes.next()) {
                    BigDecimal refExpediente = rsExpedientes.getBigDecimal("X_EXPE");
                    // Construir información.
                    TrFaseExpediente datosEvol = new TrFaseExpediente();
                    datosEvol.setREFEXPEDIENTE(new TpoPK(refExpediente));
                    datosEvol.setNUMEXP(rsExpedientes.getString("T_NUM_EXP"));
                    datosEvol.setTITULOEXP(rsExpedientes.getString("T_TITULO_EXP"));
                    datosEvol.setOBSERVACIONESEXP(rsExpedientes.getString("OBSERV_EXP"));
                    datosEvol.setPROPIETARIOEXP(rsExpedientes.getString("USUPROPEXP"));
                    BigDecimal idOrgExp = rsExpedientes.getBigDecimal("UORG_X_UORG");
                    if (idOrgExp!=null)
                        datosEvol.setREFORGEXP(new TpoPK(idOrgExp));
                    BigDecimal idOrgEnvExp = rsExpedientes.getBigDecimal("UORG_X_UORG_ENVIA");
                    if (idOrgEnvExp!=null)
                        datosEvol.setREFORGENVEXP(new TpoPK(idOrgEnvExp));
                    // añadir información al mapa auxiliar de expedientes
                    mapaExpedientes.put(refExpediente, datosEvol);
                }
                if (mapaExpedientes.size()!=0){
                    //Tercera query de obtención de los usuarios.
                    strWhereUsuarios = GeneradorWhere.generarWhere(whereUsuarios, parametrosUsuarios);
                    strOrderByUsuarios = GeneradorOrderBy.generarOrderBy(orderByUsuarios);

                    // One placeholder is added per collected code, in list order, and the binding
                    // loop below walks the same list, so both must stay in step. The list is never
                    // empty here because every main row adds its user code, so the OR group always
                    // has at least one term.
                    StringBuffer queryUsuariosAux = new StringBuffer("");
                    Iterator<String> itComponentes = listaRefUsuarios.iterator();
                    while (itComponentes.hasNext()){
                        // Los códigos de usuario se pasan como parámetros enlazados.
                        itComponentes.next();
                        queryUsuariosAux.append(" U.C_USUARIO=?");
                        if (itComponentes.hasNext())
                            queryUsuariosAux.append(" OR ");
                    }

                    StringBuffer queryUsuarios = new StringBuffer("SELECT * FROM ( SELECT ");
                    queryUsuarios.append("U.C_USUARIO, ");
                    // Name parts are joined with single spaces, so N, A1 and A2 give "N A1 A2".
                    // NOMBRE_USU_BLQ repeats the same expression and is not read below.
                    queryUsuarios.append("U.T_NOMBRE || ' '  || U.T_APELLIDO1 || ' '  || U.T_APELLIDO2 as NOMBRE_USU, ");
                    queryUsuarios.append("U.T_NOMBRE || ' '  || U.T_APELLIDO1 || ' '  || U.T_APELLIDO2 as NOMBRE_USU_BLQ ");
                    queryUsuarios.append("FROM GN_USUARIOS U ");
                    queryUsuarios.append("WHERE ");
                    queryUsuarios.append(" ( " + queryUsuariosAux + " ) ");
                    queryUsuarios.append(" ) FA ");
                    queryUsuarios.append(strWhereUsuarios);
                    queryUsuarios.append(strOrderByUsuarios);

                    //Creamos procedimiento.
                    pstmtUsuarios = TrUtil.createPreparedStatement(conn, queryUsuarios, log.isDebugEnabled());

                    //Establecemos parametros.
                    int indiceUsuarios = 1;
                    for (String refUsuario : listaRefUsuarios)
                        pstmtUsuarios.setString(indiceUsuarios++, refUsuario);
                    // The caller's parameters follow the user codes. With three codes, they start
                    // at index 4.
                    GeneradorWhere.establecerParametrosWhere(pstmtUsuarios, indiceUsuarios, parametrosUsuarios);

                    //Obtener datos.
                    if (log.isDebugEnabled()) {
                        log.debug("################### SQL PARA USUARIOS ###################", methodName) ;
                        log.debug(((LoggableStatement)pstmtUsuarios).getQueryString(), methodName);
                    }
                    rsUsuarios = pstmtUsuarios.executeQuery();

                    while (rsUsuarios.next()) {
                        String codUsuario = rsUsuarios.getString("C_USUARIO");
                        String nombreUsuario = rsUsuarios.getString("NOMBRE_USU");
                        mapaUsuarios.put(codUsuario, nombreUsuario);
                    }
                    if (mapaUsuarios.size()!=0){
                        //Cuarta query de obtención de las transiciones.
                        strWhereTransiciones = GeneradorWhere.generarWhere(whereTransiciones, parametrosTransiciones);
                        strOrderByTransiciones = GeneradorOrderBy.generarOrderBy(orderByTransiciones);

                        StringBuffer queryTransicionesAux = new StringBuffer("");
                        Iterator<BigDecimal> itTransiciones = listaRefTransiciones.iterator();
                        while (itTransiciones.hasNext()){
                            // Transition ids are written into the SQL as literal text, not bound.
                            // The caller's parameters for this query therefore start at index 1.
                            queryTransicionesAux.append(" T.X_TRAN="+itTransiciones.next());
                            if (itTransiciones.hasNext())
                                queryTransicionesAux.append(" OR ");
                        }

                        StringBuffer queryTransiciones = new StringBuffer("SELECT * FROM ( SELECT ");
                        queryTransiciones.append("T.X_TRAN, ");
                        queryTransiciones.append("T.D_TRANSICION, ");
                        queryTransiciones.append("T.TIAC_X_TIAC, ");
                        queryTransiciones.append("T.V_TIPO ");
                        queryTransiciones.append("FROM TR_TRANSICIONES T WHERE");
                        queryTransiciones.append(" ( " + queryTransicionesAux + " ) ");
                        queryTransiciones.append(" ) FA ");
                        queryTransiciones.append(strWhereTransiciones);
                        queryTransiciones.append(strOrderByTransiciones);

                        //Creamos procedimiento.
                        pstmtTransiciones = TrUtil.createPreparedStatement(conn, queryTransiciones, log.isDebugEnabled());

                        //Establecemos parametros.
                        GeneradorWhere.establecerParametrosWhere(pstmtTransiciones, 1, parametrosTransiciones);

                        //Obtener datos.
                        if (log.isDebugEnabled()) {
                            log.debug("################### SQL PARA TRANSICIONES ###################", methodName) ;
                            log.debug(((LoggableStatement)pstmtTransiciones).getQueryString(), methodName);
                        }
                        rsTransiciones = pstmtTransiciones.executeQuery();

                        while (rsTransiciones.next()) {
                            TrTransicion trans = new TrTransicion();
                            BigDecimal refTran = rsTransiciones.getBigDecimal("X_TRAN");
                            trans.setREFTRANSICION(new TpoPK(refTran));
                            trans.setDESCRIPCION(rsTransiciones.getString("D_TRANSICION"));
                            trans.setTIPO(rsTransiciones.getString("V_TIPO"));
                            TrTipoActo tipoActo = new TrTipoActo();
                            tipoActo.setREFTIPOACTO(new TpoPK(rsTransiciones.getBigDecimal("TIAC_X_TIAC")));
                            trans.setTIPOACTO(tipoActo);
                            mapaTransiciones.put(refTran, trans);
                        }

                        if (mapaTransiciones.size()!=0){
                            //Quinta query de obtención de las fases.
                            strWhereFases = GeneradorWhere.generarWhere(whereFases, parametrosFases);
                            strOrderByFases = GeneradorOrderBy.generarOrderBy(orderByFases);

                            StringBuffer queryFasesAux = new StringBuffer("");
                            Iterator<BigDecimal> itFases = listaRefFases.iterator();
                            while (itFases.hasNext()){
                                // Phase ids are also written as literals. The join further
                                // requires the phase and its metaphase to share STMA_X_STMA.
                                queryFasesAux.append(" F.X_FASE="+itFases.next());
                                if (itFases.hasNext())
                                    queryFasesAux.append(" OR ");
                            }

                            StringBuffer queryFases = new StringBuffer("SELECT * FROM ( SELECT ");
                            queryFases.append(" F.X_FASE,");
                            queryFases.append(" F.C_NOMBRE as FASE,");
                            queryFases.append(" F.D_DESCRIPCION,");
                            queryFases.append(" M.X_META,");
                            queryFases.append(" M.C_NOMBRE as METAFASE,");
                            queryFases.append(" F.T_AUXILIAR, F.STMA_X_STMA");
                            queryFases.append(" FROM TR_FASES F,");
                            queryFases.append(" TR_METAFASES M");
                            queryFases.append(" WHERE");
                            queryFases.append(" ( " + queryFasesAux + " ) ");
                            queryFases.append(" AND F.META_X_META=M.X_META");
                            queryFases.append(" AND F.STMA_X_STMA = M.STMA_X_STMA");
                            queryFases.append(" ) FA ");
                            queryFases.append(strWhereFases);
                            queryFases.append(strOrderByFases);

                            //Creamos procedimiento.
                            pstmtFases = TrUtil.createPreparedStatement(conn, queryFases, log.isDebugEnabled());

                            //Establecemos parametros.
                            GeneradorWhere.establecerParametrosWhere(pstmtFases, 1, parametrosFases);

                            //Obtener datos.
                            if (log.isDebugEnabled()) {
                                log.debug("################### SQL PARA FASES ###################", methodName) ;
                                log.debug(((LoggableStatement)pstmtFases).getQueryString(), methodName);
                            }
                            rsFases = pstmtFases.executeQuery();

                            while (rsFases.next()) {
                                BigDecimal refFase = rsFases.getBigDecimal("X_FASE");
                                TrFase fase = new TrFase();
                                fase.setREFFASE(new TpoPK(refFase));
                                fase.setNOMBRE(rsFases.getString("FASE"));
                                fase.setTEXTOAUXILIAR(rsFases.getString("T_AUXILIAR"));
                                fase.setDESCRIPCION(rsFases.getString("D_DESCRIPCION"));
                                TrMetafase metafase = new TrMetafase();
                                metafase.setREFMETAFASE(new TpoPK(rsFases.getBigDecimal("X_META")));
                                metafase.setNOMBRE(rsFases.getString("METAFASE"));
                                fase.setMETAFASE(metafase);

                                mapaFases.put(refFase, fase);
                            }

                            if (mapaFases.size()!=0){
                                //Sexta query con los padres.
                                if (listaRefEFpadres.size()>0){
                                    strWherePadre = GeneradorWhere.generarWhere(wherePadre, parametrosPadre);
                                    strOrderByPadre = GeneradorOrderBy.generarOrderBy(orderByPadre);

                                    StringBuffer queryPadreAux = new StringBuffer("");
                                    Iterator<BigDecimal> itPadre = listaRefEFpadres.iterator();
                                    while (itPadre.hasNext()){
                                        queryPadreAux.append(" EF2.X_EXEF="+itPadre.next());
                                        if (itPadre.hasNext())
                                            queryPadreAux.append(" OR ");
                                    }

                                    StringBuffer queryPadre = new StringBuffer("SELECT * FROM ( SELECT ");
                                    queryPadre.append(" EF2.X_EXEF,");
                                    queryPadre.append(" EF2.FASE_X_FASE as REF_FASE_PADRE");
                                    queryPadre.append(" FROM TR_EXPEDIENTES_EN_FASE EF2");
                                    queryPadre.append(" WHERE");
                                    queryPadre.append(" ( " + queryPadreAux + " ) ");
                                    queryPadre.append(" ) FA ");
                                    queryPadre.append(strWherePadre);
                                    queryPadre.append(strOrderByPadre);

                                    //Creamos procedimiento.
                                    pstmtPadre = TrUtil.createPreparedStatement(conn, queryPadre, log.isDebugEnabled());

                                    //Establecemos parametros.
                                    GeneradorWhere.establecerParametrosWhere(pstmtPadre, 1, parametrosPadre);

                                    //Obtener datos.
                                    if (log.isDebugEnabled()) {
                                        log.debug("################### SQL PARA EF PADRE ###################", methodName) ;
                                        log.debug(((LoggableStatement)pstmtPadre).getQueryString(), methodName);
                                    }
                                    rsPadre = pstmtPadre.executeQuery();

                                    while (rsPadre.next()) {
                                        BigDecimal refEF2 = rsPadre.getBigDecimal("X_EXEF");
                                        BigDecimal refFasePadre = rsPadre.getBigDecimal("REF_FASE_PADRE");

                                        // Maps each parent phase-entry id to that entry's phase
                                        // id.
                                        mapaFasesPadre.put(refEF2, refFasePadre);
                                    }
                                }
                                //Comprobar que cumple con todas las condiciones y añadir al array.
                                Iterator<TrFaseExpediente> itListaAuxiliar = listaAuxiliar.iterator();
                                while (itListaAuxiliar.hasNext()){
                                    fe = itListaAuxiliar.next();

                                    //Recoger referencias para comprobaciones.
                                    String codUsuario = fe.getUSUARIO();
                                    String codUsuBlq = fe.getUSUARIOBLQ();
                                    BigDecimal refTran = fe.getTRANSICION().getREFTRANSICION().getPkVal();
                                    BigDecimal refFase = fe.getFASE().getREFFASE().getPkVal();
                                    BigDecimal refEF2 = fe.getREFEXPXFASPADRE().getPkVal();
                                    BigDecimal refExpediente = fe.getREFEXPEDIENTE().getPkVal();

                                    //Comprobar que existen los datos relacionados.
                                    if (mapaUsuarios.containsKey(codUsuario) && mapaTransiciones.containsKey(refTran)
                                            && mapaFases.containsKey(refFase) && mapaExpedientes.containsKey(refExpediente)
                                            && (refEF2==null || strWherePadre.equals("") || mapaFasesPadre.containsKey(refEF2))
                                            && (whereUsuarios==null || !whereUsuarios.contieneCampo(TrFaseExpediente.CAMPO_NOMBREUSUBLQ)
                                                    || mapaUsuarios.containsKey(codUsuBlq))){
                                        //Establecer nombre de usuario.
                                        fe.setNOMBREUSU(mapaUsuarios.get(codUsuario));
                                        //Establecer nombre de usuario bloqueante
                                        if (mapaUsuarios.containsKey(codUsuBlq))
                                            fe.setNOMBREUSUBLQ(mapaUsuarios.get(codUsuBlq));
                                        else
                                            fe.setNOMBREUSUBLQ("  ");

                                        // establecer información del expediente al que pertenece
                                        TrFaseExpediente expediente = mapaExpedientes.get(refExpediente);
                                        fe.setNUMEXP(expediente.getNUMEXP());
                                        fe.setTITULOEXP(expediente.getTITULOEXP());
                                        // Order matters here. The phase-entry observations are
                                        // copied into OBSERVACIONESEXP before the next line
                                        // overwrites OBSERVACIONES with the expediente's text.
                                        // OBSERVACIONESEXP ends up holding the phase-entry text
                                        // and OBSERVACIONES the expediente's text.
                                        fe.setOBSERVACIONESEXP(fe.getOBSERVACIONES());
                                        fe.setOBSERVACIONES(expediente.getOBSERVACIONESEXP());
                                        fe.setPROPIETARIOEXP(expediente.getPROPIETARIOEXP());
                                        fe.setREFORGEXP(expediente.getREFORGEXP());
                                        fe.setREFORGENVEXP(expediente.getREFORGENVEXP());
                                        // establecer datos de la transición
                                        fe.setTRANSICION(mapaTransiciones.get(refTran));
                                        //Establecer datos fase.
                                        fe.setFASE(mapaFases.get(refFase));
                                        //Establecer datos padre.
                                        fe.setREFFASEPADRE(new TpoPK(mapaFasesPadre.get(refEF2)));
                                        //Añadir al array resultado.
                                        listaResultado.add(fe);
                                    }
                                }//FIN del WHILE sobre todos los expedientes por fase.
                            }
                        }
                    }
                }
            }
        }
        catch (TrException ex){
			if (log.isErrorEnabled()) log.error(ex);
			throw ex;
        }
        catch (Exception ex){
			if (log.isErrorEnabled()) log.error(ex);
			throw new TrException(ex.getMessage());
        }
        finally{
            //Liberar recursos.
            cerrarRecursos(pstmt, rs);
            cerrarRecursos(pstmtExpedientes, rsExpedientes);
            cerrarRecursos(pstmtUsuarios, rsUsuarios);
            cerrarRecursos(pstmtTransiciones, rsTransiciones);
            cerrarRecursos(pstmtFases, rsFases);
            cerrarRecursos(pstmtPadre, rsPadre);
            devolverConexion();
        }

        //Monta array resultado.
		if (listaResultado.size()==0)
			resultado = null;
        else {
			resultado = new TrFaseExpediente [listaResultado.size()];
			// The presized array is filled in the main query's order.
			resultado = listaResultado.toArray(resultado);
        }

        return resultado;
	}


	/*
	 * Implementation of TrPCTAPIUI on top of TrAPIUIImpl. Every query here runs on the connection from
	 * obtenerConexion() and gives it back with devolverConexion() when it finishes, whether it
	 * succeeds or fails.
	 */

  /**
   * Obtiene los firmantes definidos, completando puesto de trabajo, organismo y texto de disposición.
   * @param where trewa.bd.sql.ClausulaWhere
   * @param wherePtosTrabajo trewa.bd.sql.ClausulaWhere
   * @param whereOrganizaciones trewa.bd.sql.ClausulaWhere
   * @param whereTextos trewa.bd.sql.ClausulaWhere
   * @param orderBy trewa.bd.sql.ClausulaOrderBy
   * @param orderByPtosTrabajo trewa.bd.sql.ClausulaOrderBy
   * @param orderByOrganizaciones trewa.bd.sql.ClausulaOrderBy
   * @param orderByTextos trewa.bd.sql.ClausulaOrderBy
   * @return trewa.bd.trapi.trapiui.tpo.TrFirmante[]
   * @throws trewa.exception.TrException
   */
  @Override
  public TrFirmante[] obtenerFirmantesDefinidosPCT(ClausulaWhere where,
                                                   ClausulaWhere wherePtosTrabajo,
                                                   ClausulaWhere whereOrganizaciones,
                                                   ClausulaWhere whereTextos,
                                                   ClausulaOrderBy orderBy,
                                                   ClausulaOrderBy orderByPtosTrabajo,
                                                   ClausulaOrderBy orderByOrganizaciones,
                                                   ClausulaOrderBy orderByTextos) throws TrException {
    TrFirmante[] resultado = null;

    ArrayList<TrFirmante> listaAuxiliar = new ArrayList<>();

    ArrayList<TrFirmante> listaResultado = new ArrayList<>();

    PreparedStatement pstmt = null;
    ResultSet rs = null;

    PreparedStatement pstmtPtosTrabajo = null;
    ResultSet rsPtosTrabajo = null;

    PreparedStatement pstmtOrganizaciones = null;
    ResultSet rsOrganizaciones = null;

    PreparedStatement pstmtTextos = null;
    ResultSet rsTextos = null;

    String methodName = "obtenerFirmantesDefinidosPCT(ClausulaWhere,ClausulaWhere,ClausulaWhere,ClausulaWhere,ClausulaOrderBy,ClausulaOrderBy,ClausulaOrderBy,ClausulaOrderBy)";
    if (log.isDebugEnabled()) {
      log.debug("Dentro del método " + methodName, methodName);

      StringBuffer sb = new StringBuffer("Parámetros :: ");

      sb.append(" where:").append(where);
      sb.append(" wherePtosTrabajo:").append(wherePtosTrabajo);
      sb.append(" whereOrganizaciones:").append(whereOrganizaciones);
      sb.append(" whereTextos:").append(whereTextos);

      sb.append(" orderBy:").append(orderBy);
      sb.append(" orderByPtosTrabajo:").append(orderByPtosTrabajo);
      sb.append(" orderByOrganizaciones:").append(orderByOrganizaciones);
      sb.append(" orderByTextos:").append(orderByTextos);

      log.debug(sb.toString(), methodName);
    }

    // A lost connection throws instead of returning null, and this check runs before the role
    // check.
    if (!hayConexion()) {
      throw new TrException("Se ha perdido la conexión");
    }

    // If the user does not have TR_R_USUARIO, no query runs and the method returns null without
    // throwing.
    if (comprobarRoles("TR_R_USUARIO")) {

      try {
        Connection conn = obtenerConexion();

        String strWhere = "";
        String strOrderBy = "";
        ArrayList<Object> parametros = new ArrayList<>();

        ArrayList<String> listaCodPtosTrabajo = new ArrayList<>();
        ArrayList<BigDecimal> listaRefOrganizaciones = new ArrayList<>();
        ArrayList<BigDecimal> listaRefTextos = new ArrayList<>();

        String strWherePtosTrabajo = "";
        String strOrderByPtosTrabajo = "";
        ArrayList<Object> parametrosPtosTrabajo = new ArrayList<>();

        HashMap<String, String> mapaPtosTrabajo = new HashMap<>();

        String strWhereOrganizaciones = "";
        String strOrderByOrganizaciones = "";
        ArrayList<Object> parametrosOrganizaciones = new ArrayList<>();

        HashMap<BigDecimal, String> mapaOrganizaciones = new HashMap<>();

        String strWhereTextos = "";
        String strOrderByTextos = "";
        ArrayList<Object> parametrosTextos = new ArrayList<>();

        HashMap<BigDecimal, TrTextoDisposicion> mapaTextos = new HashMap<>();

        strWhere = GeneradorWhere.generarWhere(where, parametros);
        strOrderBy = GeneradorOrderBy.generarOrderBy(orderBy);

        StringBuffer query = new StringBuffer("SELECT ");

        query.append("FD.X_FIDE, ");
        query.append("FD.PTUO_X_PUTR, ");
        query.append("FD.PTUO_X_UORG, ");
        query.append("FD.V_TIPO, ");
        query.append("FD.F_INI_VIG, ");
        query.append("FD.F_FIN_VIG, ");
        query.append("FD.TEDI_X_TEDI, ");
        query.append("FD.FIDE_X_FIDE ");
        query.append("FROM TR_FIRMANTES_DEFINIDOS FD ");
        query.append(strWhere);
        query.append(strOrderBy);

        // Crear PreparedStatement
        pstmt = TrUtil.createPreparedStatement(conn, query, log.isDebugEnabled());

        // Establecer los parámetros
        GeneradorWhere.establecerParametrosWhere(pstmt, 1, parametros);

        if (log.isDebugEnabled()) {
          log.debug("################### SQL PRINCIPAL ###################", methodName);
          // The cast is done only when debug logging is on. The same flag was passed to
          // createPreparedStatement when the statement was built.
          log.debug(((LoggableStatement) pstmt).getQueryString(), methodName);
        }

        // Ejecutar la consulta
        rs = pstmt.executeQuery();

        // Every firmante is read first and its keys are collected. Each related table is then
        // queried once for all of them instead of once per row.
        while (rs.next()) {
          String codPtoTrab = rs.getString("PTUO_X_PUTR");
          BigDecimal refOrg = rs.getBigDecimal("PTUO_X_UORG");
          BigDecimal refTexto = rs.getBigDecimal("TEDI_X_TEDI");

          // These checks keep each key only once, so the OR lists below have no repeated terms.
          // Because contains is a linear search, the cost grows with the square of the number of
          // distinct keys.
          if (!listaCodPtosTrabajo.contains(codPtoTrab)) {
            listaCodPtosTrabajo.add(codPtoTrab);
          }
          if (!listaRefOrganizaciones.contains(refOrg)) {
            listaRefOrganizaciones.add(refOrg);
          }
          if (!listaRefTextos.contains(refTexto)) {
            listaRefTextos.add(refTexto);
          }

          TrFirmante firm = new TrFirmante();

          firm.setREFFIRMANTE(new TpoPK(rs.getBigDecimal("X_FIDE")));
          firm.setPTOTRABAJO(codPtoTrab);
          firm.setUNIORGANICA(new TpoPK(refOrg));
          firm.setTIPO(rs.getString("V_TIPO"));
          firm.setFECHAINIVIG(rs.getTimestamp("F_INI_VIG"));
          firm.setFECHAFINVIG(rs.getTimestamp("F_FIN_VIG"));

          TrTextoDisposicion textoDisp = new TrTextoDisposicion();
          // For now this text holds only its reference. The full text from mapaTextos replaces it
          // later, but only for firmantes that are returned.
          textoDisp.setREFDISPOSICION(new TpoPK(refTexto));
          firm.setTEXTODISPOSICION(textoDisp);

          firm.setREFDELEGSUST(new TpoPK(rs.getBigDecimal("FIDE_X_FIDE")));

          listaAuxiliar.add(firm);
        }

        if (listaAuxiliar.size() != 0) {
          // Puestos trabajo
          strWherePtosTrabajo = GeneradorWhere.generarWhere(wherePtosTrabajo, parametrosPtosTrabajo);
          strOrderByPtosTrabajo = GeneradorOrderBy.generarOrderBy(orderByPtosTrabajo);

          StringBuffer queryPtosTrabajoAux = new StringBuffer("");

          Iterator<String> itPtosTrabajo = listaCodPtosTrabajo.iterator();

          while (itPtosTrabajo.hasNext()) {
            // Se escapan las comillas simples del código para no romper el literal SQL
            queryPtosTrabajoAux.append(" PTO.C_PUESTO_TRAB='" + String.valueOf(itPtosTrabajo.next()).replace("'", "''") + "'");

            if (itPtosTrabajo.hasNext()) {
              queryPtosTrabajoAux.append(" OR ");
            }
          }

          StringBuffer queryPtosTrabajo = new StringBuffer("SELECT ");

          queryPtosTrabajo.append("PTO.C_PUESTO_TRAB, ");
          queryPtosTrabajo.append("PTO.S_PUESTO_TRAB ");
          queryPtosTrabajo.append("FROM GN_PUESTO_TRAB PTO ");
          queryPtosTrabajo.append(strWherePtosTrabajo);
          // This uses WHERE when the caller passed no clause and AND otherwise. It depends on
          // generarWhere returning "" when there is nothing to filter on. The ORDER BY must stay
          // after this block.
          queryPtosTrabajo.append(strWherePtosTrabajo.equals("") ? " WHERE " : " AND ");
          // The parentheses keep the OR list from mixing with the caller's conditions. For
          // example, "A AND B" plus codes 01 and 02 gives "A AND B AND ( PTO.C_PUESTO_TRAB='01' OR
          // PTO.C_PUESTO_TRAB='02' )".
          queryPtosTrabajo.append("( " + queryPtosTrabajoAux + " )");
          queryPtosTrabajo.append(strOrderByPtosTrabajo);

          // Crear PreparedStatement
          pstmtPtosTrabajo = TrUtil.createPreparedStatement(conn, queryPtosTrabajo, log.isDebugEnabled());

          // Establecer los parámetros
          GeneradorWhere.establecerParametrosWhere(pstmtPtosTrabajo, 1, parametrosPtosTrabajo);

          if (log.isDebugEnabled()) {
            log.debug("################### SQL PUESTOS DE TRABAJO ###################", methodName);
            log.debug(((LoggableStatement) pstmtPtosTrabajo).getQueryString(), methodName);
          }

          // Ejecutar la consulta
          rsPtosTrabajo = pstmtPtosTrabajo.executeQuery();

          while (rsPtosTrabajo.next()) {
            String codPtoTrabajo = rsPtosTrabajo.getString("C_PUESTO_TRAB");
            String nombrePtoTrabajo = rsPtosTrabajo.getString("S_PUESTO_TRAB");

            mapaPtosTrabajo.put(codPtoTrabajo, nombrePtoTrabajo);
          }

          // If any stage returns no rows, the later stages are skipped and listaResultado stays
          // empty, so the method returns null rather than partly filled firmantes.
          if (mapaPtosTrabajo.size() != 0) {
            // Organizaciones
            strWhereOrganizaciones = GeneradorWhere.generarWhere(whereOrganizaciones, parametrosOrganizaciones);
            strOrderByOrganizaciones = GeneradorOrderBy.generarOrderBy(orderByOrganizaciones);

            StringBuffer queryOrgAux = new StringBuffer("");

            Iterator<BigDecimal> itOrganizaciones = listaRefOrganizaciones.iterator();

            while (itOrganizaciones.hasNext()) {
              // Each reference is written with BigDecimal's string form, so a reference of 12
              // becomes " UO.X_UORG=12". The list holds each reference only once.
              queryOrgAux.append(" UO.X_UORG=" + itOrganizaciones.next());

              if (itOrganizaciones.hasNext()) {
                queryOrgAux.append(" OR ");
              }
            }

            StringBuffer queryOrganizaciones = new StringBuffer("SELECT ");

            queryOrganizaciones.append("UO.X_UORG, ");
            queryOrganizaciones.append("UO.S_UNI_ORG ");
            queryOrganizaciones.append("FROM  GN_UNI_ORG UO ");
            queryOrganizaciones.append(strWhereOrganizaciones);
            queryOrganizaciones.append(strWhereOrganizaciones.equals("") ? " WHERE " : " AND ");
            queryOrganizaciones.append("( " + queryOrgAux + " )");
            queryOrganizaciones.append(strOrderByOrganizaciones);

            // Crear PreparedStatement
            pstmtOrganizaciones = TrUtil.createPreparedStatement(conn, queryOrganizaciones, log.isDebugEnabled());

            // Establecer los parámetros
            GeneradorWhere.establecerParametrosWhere(pstmtOrganizaciones, 1, parametrosOrganizaciones);

            if (log.isDebugEnabled()) {
              log.debug("################### SQL ORGANIZACIONES ###################", methodName);
              log.debug(((LoggableStatement) pstmtOrganizaciones).getQueryString(), methodName);
            }

            // Ejecutar la consulta
            rsOrganizaciones = pstmtOrganizaciones.executeQuery();

            while (rsOrganizaciones.next()) {
              BigDecimal refOrg = rsOrganizaciones.getBigDecimal("X_UORG");
              String nombreOrg = rsOrganizaciones.getString("S_UNI_ORG");

              mapaOrganizaciones.put(refOrg, nombreOrg);
            }

            if (mapaOrganizaciones.size() != 0) {
              // Textos
              strWhereTextos = GeneradorWhere.generarWhere(whereTextos, parametrosTextos);
              strOrderByTextos = GeneradorOrderBy.generarOrderBy(orderByTextos);

              StringBuffer queryTextosAux = new StringBuffer("");

              Iterator<BigDecimal> itTextos = listaRefTextos.iterator();

              while (itTextos.hasNext()) {
                queryTextosAux.append(" TXT.X_TEDI=" + itTextos.next());

                if (itTextos.hasNext()) {
                  queryTextosAux.append(" OR ");
                }
              }

              StringBuffer queryTextos = new StringBuffer("SELECT ");

              queryTextos.append("TXT.X_TEDI, ");
              queryTextos.append("TXT.T_TEXTO, ");
              queryTextos.append("TXT.V_TIPO ");
              queryTextos.append("FROM TR_TEXTOS_DISPOSICIONES TXT ");
              queryTextos.append(strWhereTextos);
              queryTextos.append(strWhereTextos.equals("") ? " WHERE " : " AND ");
              queryTextos.append("( " + queryTextosAux + " )");
              queryTextos.append(strOrderByTextos);

              // Crear PreparedStatement
              pstmtTextos = TrUtil.createPreparedStatement(conn, queryTextos, log.isDebugEnabled());

              // Establecer los parámetros
              GeneradorWhere.establecerParametrosWhere(pstmtTextos, 1, parametrosTextos);

              if (log.isDebugEnabled()) {
                log.debug("################### SQL TEXTOS DISPOSICIONES ###################", methodName);
                log.debug(((LoggableStatement) pstmtTextos).getQueryString(), methodName);
              }

              // Ejecutar la consulta
              rsTextos = pstmtTextos.executeQuery();

              while (rsTextos.next()) {
                BigDecimal refTexto = rsTextos.getBigDecimal("X_TEDI");

                TrTextoDisposicion textoDisp = new TrTextoDisposicion();

                textoDisp.setREFDISPOSICION(new TpoPK(refTexto));
                textoDisp.setDESCRIPCION(rsTextos.getString("T_TEXTO"));
                textoDisp.setTIPO(rsTextos.getString("V_TIPO"));

                mapaTextos.put(refTexto, textoDisp);
              }

              if (mapaTextos.size() != 0) {
                for (TrFirmante firm : listaAuxiliar) {
                  String codPtoTrab = firm.getPTOTRABAJO();
                  BigDecimal refOrg = firm.getUNIORGANICA().getPkVal();
                  BigDecimal refTexto = firm.getTEXTODISPOSICION().getREFDISPOSICION().getPkVal();

                  // A firmante is returned only if its puesto, its organización and its texto were
                  // all found by the secondary queries. This means wherePtosTrabajo,
                  // whereOrganizaciones and whereTextos also act as filters on the firmantes, not
                  // just on the extra data.
                  if ((mapaPtosTrabajo.containsKey(codPtoTrab)) && (mapaOrganizaciones.containsKey(refOrg)) &&
                      (mapaTextos.containsKey(refTexto))) {
                    TrTextoDisposicion texto = mapaTextos.get(refTexto);
                    texto.setTIPO(firm.getTIPO());
                    firm.setTEXTODISPOSICION(texto);

                    String nombrePtoTrabajo = mapaPtosTrabajo.get(codPtoTrab);
                    firm.setPUESTO(nombrePtoTrabajo);

                    String nombreOrg = mapaOrganizaciones.get(refOrg);
                    firm.setORGANISMO(nombreOrg);

                    listaResultado.add(firm);
                  }
                }
              }
            }
          }
        }

      } catch (TrException ex) {
        // TrException is logged and rethrown unchanged.
        if (log.isErrorEnabled())
          log.error(ex);

        throw ex;
      } catch (Exception ex) {
        // Any other exception is logged and wrapped in a TrException that keeps only its message.
        if (log.isErrorEnabled())
          log.error(ex);

        throw new TrException(ex.getMessage());
      } finally {
        cerrarRecursos(pstmt, rs);
        cerrarRecursos(pstmtPtosTrabajo, rsPtosTrabajo);
        cerrarRecursos(pstmtOrganizaciones, rsOrganizaciones);
        cerrarRecursos(pstmtTextos, rsTextos);

        devolverConexion();
      }
    }

    // An empty result is returned as null, never as an empty array.
    if (listaResultado.size() == 0) {
      resultado = null;
    } else {
      resultado = new TrFirmante[listaResultado.size()];

      // The array is presized to the list size, so toArray fills it and returns that same array.
      resultado = listaResultado.toArray(resultado);
    }

    return resultado;
  }

  /**
   * @param where trewa.bd.sql.ClausulaWhere
   * @param whereUsuarios trewa.bd.sql.ClausulaWhere
   * @param whereExpedientes trewa.bd.sql.ClausulaWhere
   * @param orderBy trewa.bd.sql.ClausulaOrderBy
   * @param orderByUsuarios trewa.bd.sql.ClausulaOrderBy
   * @param orderByExpedientes trewa.bd.sql.ClausulaOrderBy
   * @return trewa.bd.trapi.trapiui.tpo.TrMensaje[]
   * @throws trewa.exception.TrException
   */
  @Override
  public TrMensaje[] obtenerMensajesUsuarioPCT(ClausulaWhere where,
                                               ClausulaWhere whereUsuarios,
                                               ClausulaWhere whereExpedientes,
                                               ClausulaOrderBy orderBy,
                                               ClausulaOrderBy orderByUsuarios,
                                               ClausulaOrderBy orderByExpedientes) throws TrException {
    // Gets the messages received by the current user (strUsuario) by delegating to
    // obtenerMensajesUsuarioAux in RECIBIDOS mode. The six clauses are passed through unchanged.
    String methodName = "obtenerMensajesUsuarioPCT(ClausulaWhere,ClausulaWhere,ClausulaWhere,ClausulaOrderBy,ClausulaOrderBy,ClausulaOrderBy)";
    if (log.isDebugEnabled()) {
      log.debug("Dentro del método " + methodName, methodName);

      StringBuffer sb = new StringBuffer("Parámetros :: ");

      sb.append(" where:").append(where);
      sb.append(" whereUsuarios:").append(whereUsuarios);
      sb.append(" whereExpedientes:").append(whereExpedientes);

      sb.append(" orderBy:").append(orderBy);
      sb.append(" orderByUsuarios:").append(orderByUsuarios);
      sb.append(" orderByExpedientes:").append(orderByExpedientes);

      log.debug(sb.toString(), methodName);
    }

    // Here the result of comprobarRoles does not decide whether the query runs. The role is
    // checked before the connection.
    comprobarRoles("TR_R_USUARIO");

    if (!hayConexion()) {
      throw new TrException("Se ha perdido la conexión");
    }

    return obtenerMensajesUsuarioAux(strUsuario, "RECIBIDOS", where, whereUsuarios,
                                     whereExpedientes, orderBy, orderByUsuarios, orderByExpedientes);
  }

  // Interfaz TrPCTAPIUI - Métodos de obtención de los mensajes enviados por el usuario

  /**
   * @param where trewa.bd.sql.ClausulaWhere
   * @param whereUsuarios trewa.bd.sql.ClausulaWhere
   * @param whereExpedientes trewa.bd.sql.ClausulaWhere
   * @param orderBy trewa.bd.sql.ClausulaOrderBy
   * @param orderByUsuarios trewa.bd.sql.ClausulaOrderBy
   * @param orderByExpedientes trewa.bd.sql.ClausulaOrderBy
   * @return trewa.bd.trapi.trapiui.tpo.TrMensaje[]
   * @throws trewa.exception.TrException
   */
  @Override
  public TrMensaje[] obtenerMensajesEnviadosPCT(ClausulaWhere where,
                                                ClausulaWhere whereUsuarios,
                                                ClausulaWhere whereExpedientes,
                                                ClausulaOrderBy orderBy,
                                                ClausulaOrderBy orderByUsuarios,
                                                ClausulaOrderBy orderByExpedientes) throws TrException {
    // Gets the messages sent by the current user (strUsuario) by delegating to
    // obtenerMensajesUsuarioAux in ENVIADOS mode. The six clauses are passed through unchanged.
    String methodName = "obtenerMensajesEnviadosPCT(ClausulaWhere,ClausulaWhere,ClausulaWhere,ClausulaOrderBy,ClausulaOrderBy,ClausulaOrderBy)";
    if (log.isDebugEnabled()) {
      log.debug("Dentro del método " + methodName, methodName);

      StringBuffer sb = new StringBuffer("Parámetros :: ");

      sb.append(" where:").append(where);
      sb.append(" whereUsuarios:").append(whereUsuarios);
      sb.append(" whereExpedientes:").append(whereExpedientes);

      sb.append(" orderBy:").append(orderBy);
      sb.append(" orderByUsuarios:").append(orderByUsuarios);
      sb.append(" orderByExpedientes:").append(orderByExpedientes);

      log.debug(sb.toString(), methodName);
    }

    // As in obtenerMensajesUsuarioPCT, the role is checked before the connection, and the result
    // does not stop the query.
    comprobarRoles("TR_R_USUARIO");

    if (!hayConexion()) {
      throw new TrException("Se ha perdido la conexión");
    }

    return obtenerMensajesUsuarioAux(strUsuario, "ENVIADOS", where, whereUsuarios,
                                     whereExpedientes, orderBy, orderByUsuarios, orderByExpedientes);
  }



	/**
	 * Obtiene los mensajes pertenecientes a un usuario.
	 * 
	 */
	private TrMensaje[] obtenerMensajesUsuarioAux(String usuario, String tipo, ClausulaWhere where,
			ClausulaWhere whereUsuarios, ClausulaWhere whereExpedientes, ClausulaOrderBy orderBy,
			ClausulaOrderBy orderByUsuarios, ClausulaOrderBy orderByExpedientes) throws TrException {

		// Runs up to three queries: the user's messages, the users they mention, and their
		// expedientes. The results are joined in memory. Each later query runs only if the
		// previous step produced rows, so an empty step ends with a null result.
		String methodName = "obtenerMensajesUsuarioAux(usuario,tipo,ClausulaWhere,ClausulaWhere,ClausulaWhere,ClausulaOrderBy,ClausulaOrderBy,ClausulaOrderBy)";
		
		Connection conn;
		TrMensaje[] resultado = null;

		ArrayList<TrMensaje> listaAuxiliar = new ArrayList<TrMensaje>();
		ArrayList<TrMensaje> listaResultado = new ArrayList<TrMensaje>();

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		PreparedStatement pstmtUsuarios = null;
		ResultSet rsUsuarios = null;
		PreparedStatement pstmtExpedientes = null;
		ResultSet rsExpedientes = null;

		try {
			conn = obtenerConexion();

			String strWhere = "";
			String strOrderBy = "";
			ArrayList<Object> parametros = new ArrayList<Object>();

			ArrayList<String> listaCodUsuarios = new ArrayList<String>();
			ArrayList<BigDecimal> listaRefExpedientes = new ArrayList<BigDecimal>();

			String strWhereUsuarios = "";
			String strOrderByUsuarios = "";
			ArrayList<Object> parametrosUsuarios = new ArrayList<Object>();

			HashMap<String,String> mapaUsuarios = new HashMap<String,String>();

			String strWhereExpedientes = "";
			String strOrderByExpedientes = "";
			ArrayList<Object> parametrosExpedientes = new ArrayList<Object>();

			HashMap<BigDecimal,TrExpediente> mapaExpedientes = new HashMap<BigDecimal,TrExpediente>();
			
			// Obtenemos los parametros de busqueda
			strWhere = GeneradorWhere.generarWhere(where, parametros);
			strOrderBy = GeneradorOrderBy.generarOrderBy(orderBy);
			
			StringBuffer query = new StringBuffer("SELECT ");
			query.append("TR_SIM.X_SIM, ");
			query.append("TR_SIM.T_MENSAJE, ");
			query.append("TR_SIM.L_LEIDO, ");
			query.append("TR_SIM.F_MENSAJE, ");
			query.append("TR_SIM.V_PRIORIDAD, ");
			query.append("TR_SIM.USUA_C_USU_ENV, ");
			query.append("TR_SIM.USUA_C_USU_REC, ");
			query.append("TR_SIM.EXPE_X_EXPE ");

			query.append("FROM TR_SIM ");

			// Completamos el where con los parametros seleccionados
			query.append(strWhere);
			// The user filter is joined with WHERE when the generated clause is empty and with AND
			// otherwise.
			query.append(strWhere.equals("") ? " WHERE " : " AND ");
			
			// tipo chooses whether usuario is matched as the recipient or the sender.
			if (tipo.equals("RECIBIDOS")) 
				query.append(" TR_SIM.USUA_C_USU_REC = ? ");
		    else if (tipo.equals("ENVIADOS")) 
		    	query.append(" TR_SIM.USUA_C_USU_ENV = ? ");
			
			query.append(strOrderBy);
			
			pstmt = TrUtil.createPreparedStatement(conn, query, log.isDebugEnabled());

			int indice = 1;
			indice = GeneradorWhere.establecerParametrosWhere(pstmt, indice, parametros);
			// The usuario placeholder follows the generated where text in the SQL, so it is bound
			// right after the where parameters.
			pstmt.setString(indice++, usuario);

			if (log.isDebugEnabled()) {
				log.debug("################### SQL PRINCIPAL ###################", methodName);
				log.debug(((LoggableStatement) pstmt).getQueryString(), methodName);
			}

			rs = pstmt.executeQuery();
			
			while (rs.next()) {
				
				BigDecimal refExpte = rs.getBigDecimal("EXPE_X_EXPE");
				String codUsuarioEnv = rs.getString("USUA_C_USU_ENV");
				String codUsuarioRec = rs.getString("USUA_C_USU_REC");
				
				// These lists hold each non-null code or reference once, in first-seen order. They
				// drive both the placeholder text and the bind order of the later queries.
				if (refExpte != null && !listaRefExpedientes.contains(refExpte))
					listaRefExpedientes.add(refExpte);
				
				if (codUsuarioEnv != null && !listaCodUsuarios.contains(codUsuarioEnv))
					listaCodUsuarios.add(codUsuarioEnv);
				
				if (codUsuarioRec != null && !listaCodUsuarios.contains(codUsuarioRec))
					listaCodUsuarios.add(codUsuarioRec);

				// LO AÑADIMOS A LA LISTA DE MENSAJES
				TrMensaje msj = new TrMensaje();
				msj.setREFMENSAJE(new TpoPK(rs.getBigDecimal("X_SIM")));
				msj.setTEXTOMENSAJE(rs.getString("T_MENSAJE"));
				msj.setLEIDO(rs.getString("L_LEIDO"));
				msj.setFECHA(rs.getTimestamp("F_MENSAJE"));
				msj.setPRIORIDAD(rs.getString("V_PRIORIDAD"));
				
				TrExpediente exp = new TrExpediente();
				// The reference may be null here; such messages can never match mapaExpedientes
				// later and are discarded.
				exp.setREFEXP(new TpoPK(refExpte));
				msj.setEXPEDIENTE(exp);
				
				msj.setUSUARIOENV(codUsuarioEnv);
				msj.setUSUARIOREC(codUsuarioRec);
				
				// Se añade a la lista auxiliar
				listaAuxiliar.add(msj);
            }
			
			// Si hay mensajes hacemos el resto de consultas necesarios para traer los objetos relacionados
			if (listaAuxiliar.size() != 0) {
				
				// Generamos el where/orderBy con los parametros seleccionados de la segunda consulta
				strWhereUsuarios = GeneradorWhere.generarWhere(whereUsuarios, parametrosUsuarios);
				strOrderByUsuarios = GeneradorOrderBy.generarOrderBy(orderByUsuarios);
				
				StringBuffer queryUsuariosAux = new StringBuffer("");
				
				// Construimos el where para obtener todos los usuarios de los mensajes
				Iterator<String> itUsuarios = listaCodUsuarios.iterator();
				// Adds one placeholder per distinct user code, joined with OR. For example, three
				// codes give "USU.C_USUARIO=? OR  USU.C_USUARIO=? OR  USU.C_USUARIO=?". Line 178
				// binds them in the same list order, after the whereUsuarios parameters.
				while (itUsuarios.hasNext()) {
					itUsuarios.next();
					queryUsuariosAux.append(" USU.C_USUARIO=?");
					if (itUsuarios.hasNext()) queryUsuariosAux.append(" OR ");
				}
				
				StringBuffer queryUsuarios = new StringBuffer("SELECT ");
				queryUsuarios.append("USU.C_USUARIO, ");
				// Both aliases hold the same full name; only NOMBRE_USU_ENV is read. The single
				// map entry per code serves both sender and recipient lookups.
				queryUsuarios.append("USU.T_NOMBRE ||  ' ' || USU.T_APELLIDO1 ||  ' ' || USU.T_APELLIDO2 as NOMBRE_USU_ENV, ");
				queryUsuarios.append("USU.T_NOMBRE ||  ' ' || USU.T_APELLIDO1 ||  ' ' || USU.T_APELLIDO2 as NOMBRE_USU_REC ");
				queryUsuarios.append("FROM GN_USUARIOS USU ");

				// Completamos el where con los parametros seleccionados
				queryUsuarios.append(" ");
				queryUsuarios.append(strWhereUsuarios);
				queryUsuarios.append(strWhereUsuarios.equals("") ? " WHERE " : " AND ");
				queryUsuarios.append("( " + queryUsuariosAux + " )");
				queryUsuarios.append(strOrderByUsuarios);

				pstmtUsuarios = TrUtil.createPreparedStatement(conn, queryUsuarios, log.isDebugEnabled());
				int indiceUsuarios = GeneradorWhere.establecerParametrosWhere(pstmtUsuarios, 1, parametrosUsuarios);
				for (String codUsuarioParam : listaCodUsuarios) {
					pstmtUsuarios.setString(indiceUsuarios++, codUsuarioParam);
				}

				if (log.isDebugEnabled()) {
					log.debug("################### SQL USUARIOS ###################", methodName);
					log.debug(((LoggableStatement) pstmtUsuarios).getQueryString(), methodName);
				}

				rsUsuarios = pstmtUsuarios.executeQuery();

				while (rsUsuarios.next()) {
					
					String codUsuario = rsUsuarios.getString("C_USUARIO");
					String nombreUsuario = rsUsuarios.getString("NOMBRE_USU_ENV");
					
					// Añadimos el usuario al mapa
					mapaUsuarios.put(codUsuario,nombreUsuario);
				}
				
				// Si hay mapa de usuarios, procesamos expedientes...
				if (mapaUsuarios.size() != 0) {
					
					// Generamos el where/orderBy con los parametros seleccionados de la tercera consulta
					strWhereExpedientes = GeneradorWhere.generarWhere(whereExpedientes, parametrosExpedientes);
					strOrderByExpedientes = GeneradorOrderBy.generarOrderBy(orderByExpedientes);
					
					StringBuffer queryExpedientesAux = new StringBuffer("");
					
					// Construimos el where para obtener todos los expedientes
					Iterator<BigDecimal> itExpedientes = listaRefExpedientes.iterator();
					while (itExpedientes.hasNext()) {
						// Expediente references are written into the SQL as literals, not
						// placeholders. That is why pstmtExpedientes only binds the
						// whereExpedientes parameters.
						queryExpedientesAux.append(" EXP.X_EXPE=" + itExpedientes.next());
						if (itExpedientes.hasNext()) queryExpedientesAux.append(" OR ");
					}
					
					StringBuffer queryExpedientes = new StringBuffer("SELECT ");
					queryExpedientes.append("EXP.X_EXPE, ");
					queryExpedientes.append("EXP.L_INFORMADO, ");
					queryExpedientes.append("EXP.T_NUM_EXP, ");
					queryExpedientes.append("EXP.T_TITULO_EXP, ");
					queryExpedientes.append("EXP.F_ARCHIVO, ");
					queryExpedientes.append("EXP.T_OBSERVACIONES, ");
					queryExpedientes.append("EXP.COMP_X_COMP, ");
					queryExpedientes.append("EXP.UORG_X_UORG, ");
					queryExpedientes.append("EXP.UORG_X_UORG_ENVIA, ");
					queryExpedientes.append("EXP.T_URL_WANDA, ");
					queryExpedientes.append("EXP.USUA_C_USUARIO as USUPROPEXP, ");
					// Reports only whether B_OTROS_DATOS is present ('S') or absent ('N'), without
					// fetching its content.
					queryExpedientes.append("CASE WHEN EXP.B_OTROS_DATOS IS NULL THEN 'N' ELSE 'S' END as OTROS ");
					queryExpedientes.append("FROM TR_EXPEDIENTES EXP ");

					// Completamos el where con los parametros seleccionados
					queryExpedientes.append(strWhereExpedientes);
					queryExpedientes.append(strWhereExpedientes.equals("") ? " WHERE " : " AND ");
					queryExpedientes.append("( " + queryExpedientesAux + " )");
					queryExpedientes.append(strOrderByExpedientes);
					
					pstmtExpedientes = TrUtil.createPreparedStatement(conn, queryExpedientes, log.isDebugEnabled());
					GeneradorWhere.establecerParametrosWhere(pstmtExpedientes, 1, parametrosExpedientes);

					if (log.isDebugEnabled()) {
						log.debug("################### SQL EXPEDIENTES ###################", methodName);
						log.debug(((LoggableStatement) pstmtExpedientes).getQueryString(), methodName);
					}

					rsExpedientes = pstmtExpedientes.executeQuery();

					while (rsExpedientes.next()) {
						
						BigDecimal refExpte = rsExpedientes.getBigDecimal("X_EXPE");

						//LO AÑADIMOS A LA LISTA DE EXPEDIENTES
						TrExpediente exp = new TrExpediente(); 
						exp.setREFEXP(new TpoPK(refExpte));
						exp.setINFORMADO(rsExpedientes.getString("L_INFORMADO"));
						exp.setNUMEXP(rsExpedientes.getString("T_NUM_EXP"));
						exp.setTITULOEXP(rsExpedientes.getString("T_TITULO_EXP"));
						
						Timestamp fArch = rsExpedientes.getTimestamp("F_ARCHIVO");
						// The archive date is set only when the column is not null.
						if (fArch != null) exp.setFECHAARCHIVO(fArch);
						
						exp.setOBSERVACIONES(rsExpedientes.getString("T_OBSERVACIONES"));
						
						BigDecimal comp = rsExpedientes.getBigDecimal("COMP_X_COMP");
						if (comp != null) exp.setREFCOMPONENTE(new TpoPK(comp));
						
						BigDecimal org = rsExpedientes.getBigDecimal("UORG_X_UORG");
						if (org != null) {
							TrOrganismo organismo = new TrOrganismo();
							organismo.setREFORGANISMO(new TpoPK(org));
							exp.setORGANISMO(organismo);
						}
						
						BigDecimal orgEnv = rsExpedientes.getBigDecimal("UORG_X_UORG_ENVIA");
						if (orgEnv != null) {
							TrOrganismo organismoEnv = new TrOrganismo();
							organismoEnv.setREFORGANISMO(new TpoPK(orgEnv));
							exp.setORGENVIA(organismoEnv);
						}
						
						exp.setURLWANDA(rsExpedientes.getString("T_URL_WANDA"));
						exp.setPROPIETARIO(rsExpedientes.getString("USUPROPEXP"));
						exp.setOTROSDATOS(rsExpedientes.getString("OTROS"));
						
						// Añadimos el expediente al mapa
						mapaExpedientes.put(refExpte, exp);
		            }
					
					// Solo se procesan mensajes si hay expedientes
					if (mapaExpedientes.size() != 0) {
						
						// Recorremos la lista de mensajes asignando los valores de los objetos relacionados y filtrando errores
						for (TrMensaje m : listaAuxiliar) {
							
							String codUsuEnv = m.getUSUARIOENV();
							String codUsuRec = m.getUSUARIOREC();
							BigDecimal refExpe = m.getEXPEDIENTE().getREFEXP().getPkVal();
							
							// Si el expediente esta presente y el usuario receptor, comprobamos usuario origen
							if ((mapaExpedientes.containsKey(refExpe)) && mapaUsuarios.containsKey(codUsuRec)) {
								
								// Si el mensaje tiene imposición del nombre del usuario origen, comprobamos que exista, si no existe saltamos el mensaje
								if (whereUsuarios != null 
										&& whereUsuarios.contieneCampo(TrMensaje.CAMPO_NOMBREUSUENV) 
										&& !mapaUsuarios.containsKey(codUsuEnv)) continue;
								
								String nombreUsuEnv = mapaUsuarios.get(codUsuEnv);
								String nombreUsuRec = mapaUsuarios.get(codUsuRec);
								
								TrExpediente expe = mapaExpedientes.get(refExpe);
								
								m.setNOMBREUSUENV(nombreUsuEnv);
								m.setNOMBREUSUREC(nombreUsuRec);
								// This replaces the placeholder expediente, which carried only its
								// reference, with the full row. Messages on the same expediente
								// share one TrExpediente instance.
								m.setEXPEDIENTE(expe);
								
								listaResultado.add(m);
							}
						}
					}
				}
			}

		} catch (TrException ex) {
			if (log.isErrorEnabled()) {
				log.error(ex);
			}
			throw ex;
		} catch (Exception ex) {
			if (log.isErrorEnabled()) {
				log.error(ex);
			}
			// Other exceptions are rethrown as TrException carrying only their message.
			throw new TrException(ex.getMessage());
		} finally{
			// All three statements are closed and the connection is returned whether or not the
			// queries ran or failed.
			cerrarRecursos(pstmt, rs);
			cerrarRecursos(pstmtUsuarios, rsUsuarios);
			cerrarRecursos(pstmtExpedientes, rsExpedientes);
			devolverConexion();
		}
		
		// Returns null, never an empty array, when no message survives the filtering, so callers
		// must check for null.
		if (listaResultado.size()==0) {
			// SI NO TENEMOS MENSAJES DEVOLVEMOS UN ARRAY NULO
			resultado = null;
		}else{
			// SI TENEMOS MENSAJES, INICALIZAMOS EL ARRAY CON EL TAMAÑO CORRECTO
			resultado = new TrMensaje[listaResultado.size()];
			resultado = listaResultado.toArray(resultado);
		}

		return resultado;

	}

    @Override
    public TrParrafo[] obtenerParrafosDocumentoPCT(TpoPK idDocExpte,
                                                   ClausulaWhere whereParrafos,
                                                   ClausulaWhere whereTipos,
                                                   ClausulaOrderBy orderByParrafos,
                                                   ClausulaOrderBy orderByTipos)
        throws TrException {

        String methodName =
                "obtenerParrafosDocumentoPCT(TpoPK,ClausulaWhere,ClausulaWhere,ClausulaOrderBy,ClausulaOrderBy)";
        if (log.isDebugEnabled()) {
            log.debug("Dentro del método " + methodName, methodName);
            StringBuffer sb = new StringBuffer("Parámetros :: ");
            sb.append(" idDocExpte:").append(idDocExpte);
            sb.append(" whereParrafos:").append(whereParrafos);
            sb.append(" whereTipos:").append(whereTipos);
            sb.append(" orderByParrafos:").append(orderByParrafos);
            sb.append(" orderByTipos:").append(orderByTipos);
            log.debug(sb.toString(), methodName);
        }
        // The connection check comes before the role and document checks.
        if (!hayConexion())
            throw new TrException("Se ha perdido la conexión");

        PreparedStatement pstmtParrafo = null;
        ResultSet rsParrafo = null;
        PreparedStatement pstmtTipo = null;
        ResultSet rsTipo = null;
        ArrayList<TrParrafo> listaAuxiliar = new ArrayList<TrParrafo>();
        ArrayList<TrParrafo> listaResultado = new ArrayList<TrParrafo>();
        TrParrafo[] resultado = null;

        String strWhereParrafos = "";
        String strOrderByParrafos = "";
        ArrayList<TrParrafo> listaParametrosParrafo =
            new ArrayList<TrParrafo>();

        String strWhereTipos = "";
        String strOrderByTipos = "";
        ArrayList<TrParrafo> listaParametrosTipos = new ArrayList<TrParrafo>();

        ArrayList<BigDecimal> listaRefTiposParrafos =
            new ArrayList<BigDecimal>();
        HashMap<BigDecimal, TrTipoParrafo> mapaTipos =
            new HashMap<BigDecimal, TrTipoParrafo>();


        // If the role check or the document check fails, nothing is queried and the method returns
        // null without throwing.
        if (comprobarRoles("TR_R_USUARIO") &&
            comprobarDocExp(idDocExpte, null)) {
            try {

                Connection conn = obtenerConexion();

                // When no ordering is given, paragraphs are sorted by their order field,
                // ascending.
                if ((orderByParrafos == null) ||
                    (orderByParrafos.obtenerNumExpresiones() == 0)) {
                    orderByParrafos = new ClausulaOrderBy();
                    orderByParrafos.addExpresion(TrParrafo.CAMPO_ORDEN,
                                                 OperadorOrderBy.ASCENDENTE);
                }

                // Obtiene el modo de generación del documento y establece la configuración PDF si corresponde
                String modoGenDoc = null;
                String str =
                    "SELECT V_MODOGEN FROM TR_DOCUMENTOS_EXPEDIENTES WHERE X_DOEX = ?";
                PreparedStatement pstmtAux = conn.prepareStatement(str);

                pstmtAux.setBigDecimal(1, idDocExpte.getPkVal());
                ResultSet rsAux = pstmtAux.executeQuery();
                if (rsAux.next())
                    modoGenDoc = rsAux.getString("V_MODOGEN");

                rsAux.close();
                pstmtAux.close();

                // The PDF configuration is set only for mode "P". If the document row is missing,
                // modoGenDoc stays null and this step is skipped.
                if ((modoGenDoc != null) && modoGenDoc.equals("P"))
                    establecerConfiguracionGeneracionPdf(idDocExpte);


                // Ejecutar Query_Parrafo

                strWhereParrafos =
                        GeneradorWhere.generarWhere(whereParrafos, listaParametrosParrafo);
                strOrderByParrafos =
                        GeneradorOrderBy.generarOrderBy(orderByParrafos);

                StringBuffer query = new StringBuffer("SELECT ");
                query.append("PD.X_PADO, ");
                query.append("PD.T_ETIQUETA, ");
                query.append("PD.B_PARRAFO, ");
                query.append("PD.N_ORDEN, ");
                query.append("PD.V_ALINEACION, ");
                query.append("PD.V_ESTILO, ");
                query.append("PD.V_ESTILO_ETIQ, ");
                query.append("PD.L_EDITABLE, ");
                query.append("PD.B_IMAGEN, ");
                query.append("PD.T_FORMATO, ");
                query.append("PD.T_NOMB_FICHERO, ");
                query.append("PD.TIPA_X_TIPA ");
                query.append("FROM TR_PARRAFOS_DOCEXPS PD ");

                query.append(strWhereParrafos);
                // An empty generated clause is started with WHERE, and a non-empty one is
                // continued with AND before the document filter.
                query.append((strWhereParrafos.equals("") ? " WHERE " :
                              " AND "));

                query.append("PD.DOEX_X_DOEX = ? ");

                query.append(strOrderByParrafos);

                pstmtParrafo =
                        TrUtil.createPreparedStatement(conn, query, log.isDebugEnabled());
                int indice = 1;
                // The returned index is the next free placeholder. The document key is bound after
                // the where parameters because its "?" comes after the generated where text. With
                // two where parameters, it goes to index 3.
                indice =
                        GeneradorWhere.establecerParametrosWhere(pstmtParrafo, indice,
                                                                 listaParametrosParrafo);
                pstmtParrafo.setBigDecimal(indice++, idDocExpte.getPkVal());

                if (log.isDebugEnabled()) {
                    log.debug("################### SQL PARRAFOS ###################",
                              methodName);
                    // The cast is made only under the same debug flag that was passed when the
                    // statement was created.
                    log.debug(((LoggableStatement) pstmtParrafo).getQueryString(),
                              methodName);
                }

                rsParrafo = pstmtParrafo.executeQuery();
                while (rsParrafo.next()) {
                    BigDecimal refTipoParrafo =
                    rsParrafo.getBigDecimal("TIPA_X_TIPA");
                    // Each type key is listed only once, so the OR list below has no repeated
                    // terms.
                    if (!listaRefTiposParrafos.contains(refTipoParrafo))
                        listaRefTiposParrafos.add(refTipoParrafo);

                    TrParrafo datParr = new TrParrafo();
                    datParr.setREFPARRDOC(new TpoPK(rsParrafo.getBigDecimal("X_PADO")));
                    datParr.setETIQUETA(rsParrafo.getString("T_ETIQUETA"));
                    byte[] bytesParr = rsParrafo.getBytes("B_PARRAFO");
                    String auxParr = bytesParr == null ? null : new String(bytesParr);
                    datParr.setPARRAFO(auxParr);
                    datParr.setORDEN(rsParrafo.getLong("N_ORDEN"));
                    datParr.setALINEACION(rsParrafo.getString("V_ALINEACION"));
                    datParr.setESTILO(rsParrafo.getString("V_ESTILO"));
                    datParr.setESTILOETIQ(rsParrafo.getString("V_ESTILO_ETIQ"));
                    datParr.setEDITABLE(rsParrafo.getString("L_EDITABLE"));
                    // This is a placeholder type holding only its key. The key is read back below
                    // to find the full type built from TR_TIPOS_PARRAFOS, and the placeholder is
                    // then replaced.
                    TrTipoParrafo tipoParr = new TrTipoParrafo();
                    tipoParr.setREFTIPOPARR(new TpoPK(refTipoParrafo));
                    datParr.setTIPOPARRAFO(tipoParr);
                    byte[] imagen =
                            TrUtil.inputStreamToByte(rsParrafo.getBinaryStream("B_IMAGEN"));
                    datParr.setIMAGEN(imagen);
                    datParr.setFORMATO(rsParrafo.getString("T_FORMATO"));
                    datParr.setNOMBREFICHERO(rsParrafo.getString("T_NOMB_FICHERO"));

                    listaAuxiliar.add(datParr);
                }

                // The type query runs only when the document has paragraphs. Otherwise
                // listaResultado stays empty and the method returns null.
                if (listaAuxiliar.size() != 0) {

                    // Ejecutar Query_Tipo_Parrafo

                    strWhereTipos =
                            GeneradorWhere.generarWhere(whereTipos, listaParametrosTipos);
                    strOrderByTipos =
                            GeneradorOrderBy.generarOrderBy(orderByTipos);

                    StringBuffer queryTiposAux = new StringBuffer("");
                    Iterator<BigDecimal> itTipos = listaRefTiposParrafos.iterator();
                    while (itTipos.hasNext()) {
                        // Type keys are written into the SQL as literals rather than placeholders,
                        // so the only parameters bound on this statement are those of whereTipos.
                        // Two keys, 3 and 7, give " TP.X_TIPA=3 OR  TP.X_TIPA=7".
                        queryTiposAux.append(" TP.X_TIPA=" + itTipos.next());
                        if (itTipos.hasNext())
                            queryTiposAux.append(" OR ");
                    }

                    StringBuffer queryTipos = new StringBuffer("SELECT ");
                    queryTipos.append("TP.X_TIPA, ");
                    queryTipos.append("TP.C_ABREVIATURA, ");
                    queryTipos.append("TP.D_DESCRIPCION ");
                    queryTipos.append("FROM TR_TIPOS_PARRAFOS TP ");

                    queryTipos.append(strWhereTipos);
                    queryTipos.append((strWhereTipos.equals("") ? " WHERE " :
                                       " AND "));
                    // The parentheses keep the OR list as one condition, so it is ANDed as a whole
                    // with the whereTipos conditions.
                    queryTipos.append(" ( " + queryTiposAux + " ) ");

                    queryTipos.append(strOrderByTipos);

                    pstmtTipo =
                            TrUtil.createPreparedStatement(conn, queryTipos, log.isDebugEnabled());
                    GeneradorWhere.establecerParametrosWhere(pstmtTipo, 1,
                                                             listaParametrosTipos);

                    if (log.isDebugEnabled()) {
                        log.debug("################### SQL TIPOS PARRAFO ###################",
                                  methodName);
                        log.debug(((LoggableStatement) pstmtTipo).getQueryString(),
                                  methodName);
                    }

                    rsTipo = pstmtTipo.executeQuery();
                    while (rsTipo.next()) {
                        BigDecimal refTipoParrafo =
                        rsTipo.getBigDecimal("X_TIPA");

                        TrTipoParrafo tipoParr = new TrTipoParrafo();
                        tipoParr.setREFTIPOPARR(new TpoPK(refTipoParrafo));
                        tipoParr.setABREVIATURA(rsTipo.getString("C_ABREVIATURA"));
                        tipoParr.setDESCRIPCION(rsTipo.getString("D_DESCRIPCION"));

                        // Datos de Editor
                        // ===============

                        // Obtener la clave de Configuración Editor
                        // .......................................................

                        TrTipoParrafoEditor aux = null;
                        TrTipoParrafoEditor tipoParrafoEditor = null;

                        aux = obtenerTipoParrafoEditor(tipoParr.getABREVIATURA());

                        // If no editor is configured for the abbreviation, the default editor is
                        // used and marked as not defined in XML. If there is no default either,
                        // the type is stored with a null editor.
                        if (aux == null) {
                            // Sino esta definido, se coge el por Defecto
                            // ..........................................
                            aux = obtenerTipoParrafoEditorPorDefecto();

                            if (aux != null) {
                                // Se genera un objeto con los datos por defecto que hay guardado,
                                // se cambia lo que sea preciso
                                tipoParrafoEditor = new TrTipoParrafoEditor();
                                tipoParrafoEditor.setAbreviatura(aux.getAbreviatura());
                                tipoParrafoEditor.setDescripcion(aux.getDescripcion());
                                tipoParrafoEditor.setPorDefecto(aux.isPorDefecto());
                                int i, size;
                                size = aux.getSizeItems();
                                for (i = 0; i < size; i++) {
                                    tipoParrafoEditor.addItemEditor(aux.getItemEditor(i));
                                }
                                tipoParrafoEditor.setDefinidoXml(false);

                            }

                        } else {
                            // Se genera un objeto con los datos que hay guardados, se cambia lo que sea preciso
                            tipoParrafoEditor = new TrTipoParrafoEditor();
                            tipoParrafoEditor.setAbreviatura(aux.getAbreviatura());
                            tipoParrafoEditor.setDescripcion(aux.getDescripcion());
                            tipoParrafoEditor.setPorDefecto(aux.isPorDefecto());
                            for (int i = 0; i < aux.getSizeItems(); i++) {
                                tipoParrafoEditor.addItemEditor(aux.getItemEditor(i));
                            }
                            tipoParrafoEditor.setDefinidoXml(true);
                        }

                        tipoParr.setTIPOPARRAFOEDITOR(tipoParrafoEditor);
                        mapaTipos.put(refTipoParrafo, tipoParr);
                    }

                    // If no type row came back, every paragraph is dropped and null is returned.
                    if (mapaTipos.size() != 0) {
                        TrTipoParrafo tipo;
                        BigDecimal refTipo;
                        // The result keeps the order of listaAuxiliar, so paragraphs follow
                        // orderByParrafos. orderByTipos only orders the type query, whose rows go
                        // into a HashMap. A paragraph whose type was not returned, for example
                        // because whereTipos filtered it out, is left out of the result.
                        for (TrParrafo p : listaAuxiliar) {
                            refTipo = p.getTIPOPARRAFO().getREFTIPOPARR().getPkVal();
                            if (mapaTipos.containsKey(refTipo)) {
                                tipo = mapaTipos.get(refTipo);
                                p.setTIPOPARRAFO(tipo);
                                listaResultado.add(p);
                            }
                        }
                    }
                }

            } catch (TrException ex) {
                if (log.isErrorEnabled())
                    log.error(ex);
                throw ex;
            } catch (Exception ex) {
                if (log.isErrorEnabled())
                    log.error(ex);
                throw new TrException(ex.getMessage());
            } finally {
                // The type statement and result set are still null when no paragraph was found.
                // The connection is returned in every case.
                cerrarRecursos(pstmtTipo, rsTipo);
                cerrarRecursos(pstmtParrafo, rsParrafo);
                devolverConexion();
            }
        }

        // An empty result is reported as null, not as an empty array.
        if (listaResultado.size() == 0)
            resultado = null;
        // convertir a TrParrafo[] y devolver
        else {
            resultado = new TrParrafo[listaResultado.size()];
            resultado = listaResultado.toArray(resultado);
        }

        return resultado;
    }


	/*
	 * Variant of TrAPIUIImpl whose query for expired files takes the system set in the API into
	 * account. The default system is looked up once and kept in idStmaDefecto.
	 */

  /*
   * Identificador del sistema marcado por defecto en la APP
   */

  /**
   * Returns expired files: phases past their limit date (F), active expiries (C) or both (A).
   * Types other than "C" are handed to the inherited obtenerExpedientesCaducados. Returns null
   * when nothing matches or the user lacks TR_R_USUARIO.
   */
  @Override
  public TrExpedienteCaducado[] obtenerExpedientesCaducadosPCT(TpoPK idStma, TpoDate fechaDesde, TpoDate fechaHasta, String tipo, ClausulaWhere where, ClausulaWhere whereExpedientes, ClausulaWhere whereProcs, ClausulaOrderBy orderBy, ClausulaOrderBy orderByExpedientes, ClausulaOrderBy orderByProcs) throws TrException
  {

    // Sobreescritura del método para PCT: se filtra por el sistema establecido en la APP

    String methodName = "obtenerExpedientesCaducadosPCT(TpoPK,TpoDate,String,ClausulaWhere,ClausulaOrderBy)";
    log.debug("Filtramos por el sistema establecido", methodName);

    // Determinar el sistema por defecto si aún no se conoce
    if (null == idStmaDefecto)
    {
      determinarSistemaDefecto();

    }

    // Si hay un sistema establecido distinto del sistema por defecto, se filtra por él
    TpoPK idStmaEstablecido = null;
    TpoPK idStmaApi = obtenerSistemaEstablecido().getREFSTMA();
    // The API system replaces idStma only when it is set and differs from the default system. When
    // it equals the default, or either value is unknown, the caller's idStma stands.
    if (null != idStmaApi && null != idStmaDefecto && !idStmaDefecto.equals(idStmaApi))
            idStmaEstablecido = idStmaApi;
    else
    {
      // En otro caso se respeta el sistema recibido
      idStmaEstablecido = idStma;
    }
    // Both branches below use this value, so the API system takes effect even for types the
    // inherited method handles.
    idStma = idStmaEstablecido;



    TrExpedienteCaducado[] resultado = null;

    ArrayList<TrExpedienteCaducado> listaAuxiliar = new ArrayList<TrExpedienteCaducado>();
    ArrayList<TrExpedienteCaducado> listaResultado = new ArrayList<TrExpedienteCaducado>();

    // The inherited method takes a single where and a single order by. The three of each are
    // merged into one.
    if (!tipo.equals("C"))
    {
      log.debug("###################### Llamada a original ######################");
      ClausulaWhere whereOriginal = new ClausulaWhere();
      ClausulaOrderBy orderByOriginal = new ClausulaOrderBy();

      // Paso los where al original
      if (where != null && where.obtenerNumExpresiones() != 0)
        whereOriginal.addExpresion(where);

      if (whereExpedientes != null && whereExpedientes.obtenerNumExpresiones() != 0)
        whereOriginal.addExpresion(whereExpedientes);

      if (whereProcs != null && whereProcs.obtenerNumExpresiones() != 0)
        whereOriginal.addExpresion(whereProcs);

      // Agrego los orderBy
      if (orderBy != null)
        for (int i = 0; i < orderBy.obtenerNumExpresiones(); i++)
          orderByOriginal.addExpresion(orderBy.obtenerExpresion(i));

      // Sort keys are appended in this order: general, then files, then procedures. Earlier keys
      // take precedence.
      if (orderByExpedientes != null)
        for (int i = 0; i < orderByExpedientes.obtenerNumExpresiones(); i++)
          orderByOriginal.addExpresion(orderByExpedientes.obtenerExpresion(i));

      if (orderByProcs != null)
        for (int i = 0; i < orderByProcs.obtenerNumExpresiones(); i++)
          orderByOriginal.addExpresion(orderByProcs.obtenerExpresion(i));

      resultado = obtenerExpedientesCaducados(idStma, fechaDesde, fechaHasta, tipo, whereOriginal, orderByOriginal);
    }
    else
    {
      if (log.isDebugEnabled())
      {
        log.debug("Dentro del método " + methodName, methodName);
        StringBuffer sb = new StringBuffer("Parámetros :: ");
        sb.append(" idStma:").append(idStma);
        sb.append(" fechaDesde:").append(fechaDesde);
        sb.append(" fechaHasta:").append(fechaHasta);
        sb.append(" tipo:").append(tipo);
        log.debug(sb.toString(), methodName);
      }

      // A missing role yields null rather than an exception.
      if (!comprobarRoles("TR_R_USUARIO"))
      {
        return null;
      }

      Timestamp fDesde = null;
      Timestamp fHasta = null;

      if (idStma != null && idStma.getPkVal() != null)
      {
        comprobarSistema(idStma);
      }

      if (fechaDesde != null && fechaDesde.getDateVal() != null)
      {
        fDesde = fechaDesde.getDateVal();
      }

      if (fechaHasta != null && fechaHasta.getDateVal() != null)
      {
        fHasta = fechaHasta.getDateVal();
      }
      else
      {
        // With no upper date, the limit is now, so only deadlines already past are returned.
        fHasta = new Timestamp(System.currentTimeMillis());
      }

      // Comprobamos que nos hayan indicado que buscar
      if (tipo == null
              || !(tipo.equals("A") || tipo.equals("C") || tipo.equals("F")))
      {
        throw gestionError(-20012L);
      }

      if (!hayConexion())
      {
        throw new TrException("Se ha perdido la conexión");
      }

      PreparedStatement pstmtF = null;
      ResultSet rsF = null;

      PreparedStatement pstmtC = null;
      ResultSet rsC = null;

      PreparedStatement pstmtExpedientes = null;
      ResultSet rsExpedientes = null;

      PreparedStatement pstmtProcs = null;
      ResultSet rsProcs = null;

      try
      {
        Connection conn = obtenerConexion();
        ArrayList<Object> parametros = new ArrayList<Object>();
        String strWhere = "";
        String strOrderBy = "";

        String strWhereExpedientes = "";
        String strOrderByExpedientes = "";
        ArrayList<Object> parametrosExpedientes = new ArrayList<Object>();
        HashMap<BigDecimal, TrExpediente> mapaExpedientes = new HashMap<BigDecimal, TrExpediente>();

        String strWhereProcs = "";
        String strOrderByProcs = "";
        ArrayList<Object> parametrosProcs = new ArrayList<Object>();
        HashMap<BigDecimal, TrDefProcedimiento> mapaDefProcedimientos = new HashMap<BigDecimal, TrDefProcedimiento>();
        HashMap<BigDecimal, TrSistema> mapaSistemas = new HashMap<BigDecimal, TrSistema>();

        ArrayList<BigDecimal> listaRefExpedientes = new ArrayList<BigDecimal>();

        strWhere = GeneradorWhere.generarWhere(where, parametros);
        strOrderBy = GeneradorOrderBy.generarOrderBy(orderBy);

        // Dependiendo del tipo de parametro nos cargamos las que no necesitemos
        if (tipo == null || tipo.equals("F") || tipo.equals("A"))
        {
          StringBuffer queryF = new StringBuffer("SELECT * FROM ( SELECT ");
          queryF.append("EF.EXPE_X_EXPE as EXPE, ");
          queryF.append("EF.FASE_X_FASE as FASE, ");
          // Both the phase and expiry queries return the same four columns: EXPE, FASE, CADU and
          // F_LIMITE. Phase rows always carry a null CADU, and expiry rows a null FASE.
          queryF.append("TO_NUMBER(NULL, '') as CADU, ");
          queryF.append("EF.F_LIMITE ");
          queryF.append("FROM  TR_EXPEDIENTES_EN_FASE EF ");
          queryF.append("WHERE ");
          queryF.append("EF.F_LIMITE IS NOT NULL AND ");
          // Only phases still open, with no exit date, can be past their limit.
          queryF.append("EF.F_SALIDA IS NULL AND ");
          queryF.append("EF.F_LIMITE < ? ");
          if (fDesde != null)
            queryF.append("AND EF.F_LIMITE >= ?");

          // cerramos la subconsulta y añadimos where y order by
          queryF.append(" ) ALIAS ");
          queryF.append(strWhere);
          queryF.append(strOrderBy);

          pstmtF = TrUtil.createPreparedStatement(conn, queryF, log.isDebugEnabled());

          // Establecemos los Valores del preparedStatement
          int indice = 1;
          // Bind order must follow the placeholders: upper date first, then the optional lower
          // date, then the values of the generated where.
          pstmtF.setTimestamp(indice++, fHasta);
          if (fDesde != null)
          {
            pstmtF.setTimestamp(indice++, fDesde);
          }
          GeneradorWhere.establecerParametrosWhere(pstmtF, indice, parametros);

          if (log.isDebugEnabled())
          {
            log.debug("################### SQL EXPEDIENTE EN FASE ###################", methodName);
            log.debug(((LoggableStatement) pstmtF).getQueryString(), methodName);
          }

          rsF = pstmtF.executeQuery();

          while (rsF.next())
          {

            BigDecimal refExpe = rsF.getBigDecimal("EXPE");
            // Each file reference is kept once, even when it has several overdue phases or
            // expiries. That keeps the OR lists below free of repeats.
            if (!listaRefExpedientes.contains(refExpe))
            {
              listaRefExpedientes.add(refExpe);
            }

            TrExpedienteCaducado expCad = new TrExpedienteCaducado();
            TrCaducidadExpediente caduExp = new TrCaducidadExpediente();
            caduExp.setREFCADEXP(new TpoPK(rsF.getBigDecimal("CADU")));
            caduExp.setFECHALIMITE(rsF.getTimestamp("F_LIMITE"));
            TrExpediente exp = new TrExpediente();
            exp.setREFEXP(new TpoPK(refExpe));
            TrFase fase = new TrFase();
            fase.setREFFASE(new TpoPK(rsF.getBigDecimal("FASE")));
            expCad.setCADUCIDADEXP(caduExp);
            expCad.setEXPEDIENTE(exp);
            expCad.setFASE(fase);

            listaAuxiliar.add(expCad);

          }

        }

        // A fresh list, so this query binds only the values its own where adds, not those left
        // from the phase query.
        parametros = new ArrayList<Object>();
        strWhere = GeneradorWhere.generarWhere(where, parametros);

        if (tipo == null || tipo.equals("C") || tipo.equals("A"))
        {
          StringBuffer queryC = new StringBuffer("SELECT * FROM ( SELECT ");
          queryC.append("CE.EXPE_X_EXPE as EXPE, ");
          queryC.append("TO_NUMBER(NULL, '') as FASE, ");
          queryC.append("CE.X_CAEX as CADU, ");
          queryC.append("CE.F_LIMITE ");
          queryC.append("FROM TR_CADUCIDADES_EXPS CE ");
          queryC.append("WHERE ");
          queryC.append("CE.F_LIMITE IS NOT NULL AND ");
          queryC.append("CE.F_LIMITE < ? AND ");
          if (fDesde != null)
            queryC.append("CE.F_LIMITE >= ? AND ");
          // Only active expiries count.
          queryC.append("CE.L_ACTIVA = 'S'");

          // cerramos la subconsulta y añadimos where y order by
          queryC.append(" ) ALIAS ");
          queryC.append(strWhere);
          queryC.append(strOrderBy);

          pstmtC = TrUtil.createPreparedStatement(conn, queryC, log.isDebugEnabled());

          // Establecemos los Valores del preparedStatement
          int indice = 1;
          pstmtC.setTimestamp(indice++, fHasta);
          if (fDesde != null)
          {
            pstmtC.setTimestamp(indice++, fDesde);
          }
          GeneradorWhere.establecerParametrosWhere(pstmtC, indice, parametros);

          if (log.isDebugEnabled())
          {
            log.debug("################### SQL CADUCIDAD DE EXPEDIENTES ###################", methodName);
            log.debug(((LoggableStatement) pstmtC).getQueryString(), methodName);
          }

          rsC = pstmtC.executeQuery();

          while (rsC.next())
          {

            BigDecimal refExpe = rsC.getBigDecimal("EXPE");
            if (!listaRefExpedientes.contains(refExpe))
            {
              listaRefExpedientes.add(refExpe);
            }
            TrExpedienteCaducado expCad = new TrExpedienteCaducado();
            TrCaducidadExpediente caduExp = new TrCaducidadExpediente();
            caduExp.setREFCADEXP(new TpoPK(rsC.getBigDecimal("CADU")));
            caduExp.setFECHALIMITE(rsC.getTimestamp("F_LIMITE"));
            TrExpediente exp = new TrExpediente();
            exp.setREFEXP(new TpoPK(refExpe));

            TrFase fase = new TrFase();
            fase.setREFFASE(new TpoPK(rsC.getBigDecimal("FASE")));
            expCad.setCADUCIDADEXP(caduExp);
            expCad.setEXPEDIENTE(exp);
            expCad.setFASE(fase);

            listaAuxiliar.add(expCad);

          }

        }

        // Stop here when nothing expired. An empty reference list would leave WHERE with nothing
        // after it.
        if (listaAuxiliar.size() != 0)
        {

          // Si hay algo en la lista seguimos con la consulta
          strWhereExpedientes = GeneradorWhere.generarWhere(whereExpedientes, parametrosExpedientes);
          strOrderByExpedientes = GeneradorOrderBy.generarOrderBy(orderByExpedientes);

          StringBuffer queryExpedientesAux = new StringBuffer("");

          Iterator<BigDecimal> itExpedientes = listaRefExpedientes.iterator();
          while (itExpedientes.hasNext())
          {
            // References are written into the SQL as numeric literals, not bound. For example,
            // refs 10 and 11 give " E.X_EXPE=10 OR  E.X_EXPE=11".
            queryExpedientesAux.append(" E.X_EXPE=" + itExpedientes.next());
            if (itExpedientes.hasNext())
            {
              queryExpedientesAux.append(" OR ");
            }
          }

          StringBuffer queryExpedientes = new StringBuffer("SELECT * FROM (SELECT ");
          queryExpedientes.append("E.X_EXPE, ");
          queryExpedientes.append("E.T_NUM_EXP, ");
          queryExpedientes.append("E.T_TITULO_EXP, ");
          queryExpedientes.append("E.T_OBSERVACIONES, ");
          queryExpedientes.append("E.UORG_X_UORG, ");
          queryExpedientes.append("E.UORG_X_UORG_ENVIA, ");
          queryExpedientes.append("E.USUA_C_USUARIO as USUPROPEXP ");
          queryExpedientes.append("FROM TR_EXPEDIENTES E ");
          queryExpedientes.append("WHERE ");
          queryExpedientes.append(queryExpedientesAux);
          queryExpedientes.append(" ) ALIAS ");
          queryExpedientes.append(strWhereExpedientes);
          queryExpedientes.append(strOrderByExpedientes);

          pstmtExpedientes = TrUtil.createPreparedStatement(conn, queryExpedientes, log.isDebugEnabled());

          // Establecemos los Valores del preparedStatement
          GeneradorWhere.establecerParametrosWhere(pstmtExpedientes, 1, parametrosExpedientes);

          if (log.isDebugEnabled())
          {
            log.debug("################### SQL para EXPEDIENTES ###################", methodName);
            log.debug(((LoggableStatement) pstmtExpedientes).getQueryString(), methodName);
          }

          rsExpedientes = pstmtExpedientes.executeQuery();

          while (rsExpedientes.next())
          {
            BigDecimal refExpe = rsExpedientes.getBigDecimal("X_EXPE");
            TrExpediente exp = new TrExpediente();
            exp.setREFEXP(new TpoPK(refExpe));
            exp.setNUMEXP(rsExpedientes.getString("T_NUM_EXP"));
            exp.setTITULOEXP(rsExpedientes.getString("T_TITULO_EXP"));
            exp.setOBSERVACIONES(rsExpedientes.getString("T_OBSERVACIONES"));
            exp.setPROPIETARIO(rsExpedientes.getString("USUPROPEXP"));
            BigDecimal orgExp = rsExpedientes.getBigDecimal("UORG_X_UORG");
            if (orgExp != null)
            {
              TrOrganismo organismo = new TrOrganismo();
              organismo.setREFORGANISMO(new TpoPK(orgExp));
              exp.setORGANISMO(organismo);
            }
            BigDecimal orgEnvExp = rsExpedientes.getBigDecimal("UORG_X_UORG_ENVIA");
            if (orgEnvExp != null)
            {
              TrOrganismo organismoEnv = new TrOrganismo();
              organismoEnv.setREFORGANISMO(new TpoPK(orgEnvExp));
              exp.setORGENVIA(organismoEnv);
            }

            // Files excluded by whereExpedientes are absent from this map. Their expired rows are
            // dropped when the result is built.
            mapaExpedientes.put(refExpe, exp);
          }

          if (mapaExpedientes.size() != 0)
          {

            strWhereProcs = GeneradorWhere.generarWhere(whereProcs, parametrosProcs);
            strOrderByProcs = GeneradorOrderBy.generarOrderBy(orderByProcs);

            StringBuffer queryProcsAux = new StringBuffer("");

            itExpedientes = listaRefExpedientes.iterator();
            while (itExpedientes.hasNext())
            {
              queryProcsAux.append(" CEV.EXPE_X_EXPE=" + itExpedientes.next());
              if (itExpedientes.hasNext())
              {
                queryProcsAux.append(" OR ");
              }
            }

            StringBuffer queryProcs = new StringBuffer("SELECT * FROM (SELECT CEV.EXPE_X_EXPE, ");
            queryProcs.append("TE.STMA_X_STMA as STMA, ");
            queryProcs.append("CEV.VEFL_X_TIEV AS PROC, ");
            queryProcs.append("TEV.C_ABREVIATURA, ");
            // OTROS only reports whether B_OTROS_DATOS has content, as 'S' or 'N'.
            queryProcs.append("CASE WHEN TEV.B_OTROS_DATOS IS NULL THEN 'N' ELSE 'S' END AS OTROS, ");
            queryProcs.append("TEV.V_CATEGORIA, ");
            queryProcs.append("TEV.C_NIWA, ");
            queryProcs.append("TEV.T_COMENTARIOS, ");
            queryProcs.append("TEV.D_DESCRIPCION, ");
            queryProcs.append("TEV.T_DESCRIPCION_AMP, ");
            queryProcs.append("TEV.L_INFORMAR, ");
            queryProcs.append("TEV.TIEV_X_TIEV, ");
            queryProcs.append("TEV.UORG_X_UORG AS ORGPROC,  ");
            queryProcs.append("TEV.UORG_X_UORG_COMP,  ");
            queryProcs.append("TEV.UORG_X_UORG_RES, ");
            queryProcs.append("TEV.UORG_X_UORG_TRAM, ");
            queryProcs.append("TEV.USUA_C_USUA_BLQ, ");
            queryProcs.append("TEV.L_VIGENTE ");
            queryProcs.append("FROM TR_CAMBIOS_EVOLEXPS CEV, ");
            queryProcs.append("TR_TIPOS_EXPEDIENTES TE, ");
            queryProcs.append("TR_TIPOS_EVOLUCIONES TEV ");
            queryProcs.append("WHERE ");
            queryProcs.append("( " + queryProcsAux + " ) AND ");
            queryProcs.append("CEV.VEFL_X_TIEX = TE.X_TIEX AND ");
            // Only the active evolution of each file is joined.
            queryProcs.append("CEV.L_ACTIVO = 'S' AND ");
            queryProcs.append("TEV.X_TIEV = CEV.VEFL_X_TIEV ");
            queryProcs.append(") ALIAS ");
            queryProcs.append(strWhereProcs);
            // The system filter goes after any generated condition. It opens the WHERE only when
            // the generated string is empty.
            queryProcs.append(strWhereProcs.equals("") ? " WHERE " : " AND ");
            // When idStma is null both placeholders are null, so the condition is true and no
            // system filter applies.
            queryProcs.append(" (? IS NULL OR ?=STMA) ");
            queryProcs.append(strOrderByProcs);

            pstmtProcs = TrUtil.createPreparedStatement(conn, queryProcs, log.isDebugEnabled());

            // Establecemos los Valores del preparedStatement
            int indice = 1;
            // The generated where values take the first positions. The returned index is where the
            // two system placeholders start.
            indice = GeneradorWhere.establecerParametrosWhere(pstmtProcs, indice, parametrosProcs);
            pstmtProcs.setBigDecimal(indice++, idStma != null ? idStma.getPkVal() : null);
            // The same value is bound twice, once for each placeholder of the system filter.
            pstmtProcs.setBigDecimal(indice++, idStma != null ? idStma.getPkVal() : null);


            if (log.isDebugEnabled())
            {
              log.debug("################### SQL para PROCEDIMIENTOS ###################", methodName);
              log.debug(((LoggableStatement) pstmtProcs).getQueryString(), methodName);
            }

            rsProcs = pstmtProcs.executeQuery();

            while (rsProcs.next())
            {
              BigDecimal refExpe = rsProcs.getBigDecimal("EXPE_X_EXPE");
              TrDefProcedimiento proc = new TrDefProcedimiento();
              proc.setREFDEFPROC(new TpoPK(rsProcs.getBigDecimal("PROC")));
              proc.setABREVIATURA(rsProcs.getString("C_ABREVIATURA"));
              proc.setCATEGORIA(rsProcs.getString("V_CATEGORIA"));
              proc.setCODWANDA(rsProcs.getString("C_NIWA"));
              proc.setCOMENTARIOS(rsProcs.getString("T_COMENTARIOS"));
              proc.setDESCRIPCION(rsProcs.getString("D_DESCRIPCION"));
              proc.setDESCRIPCIONAMP(rsProcs.getString("T_DESCRIPCION_AMP"));
              proc.setINFORMAR(rsProcs.getString("L_INFORMAR"));
              BigDecimal tievXtiev = rsProcs.getBigDecimal("TIEV_X_TIEV");
              if (tievXtiev != null)
              {
                // Anyadir FAMILIA y SUBFAMILIA
                TrDefProcedimientoDAO procDAO = new TrDefProcedimientoDAO(conexion);
                // Family and subfamily are looked up against getSistemaPorDefecto(null), not
                // idStma. A new DAO is built for every row.
                proc.setFAMILIA(procDAO.obtenerFamiliaSubfamilia(tievXtiev, "F", getSistemaPorDefecto(null)));
                proc.setSUBFAMILIA(procDAO.obtenerFamiliaSubfamilia(tievXtiev, "S", getSistemaPorDefecto(null)));
              }
              proc.setOTROSDATOS(rsProcs.getString("OTROS"));
              proc.setREFORGANISMO(new TpoPK(rsProcs.getBigDecimal("ORGPROC")));
              proc.setREFORGCOMP(new TpoPK(rsProcs.getBigDecimal("UORG_X_UORG_COMP")));
              proc.setREFORGRES(new TpoPK(rsProcs.getBigDecimal("UORG_X_UORG_RES")));
              proc.setREFORGTRAM(new TpoPK(rsProcs.getBigDecimal("UORG_X_UORG_TRAM")));
              proc.setREFSTMA(new TpoPK(rsProcs.getBigDecimal("STMA")));
              proc.setUSUARIOBLQ(rsProcs.getString("USUA_C_USUA_BLQ"));
              proc.setVIGENTE(rsProcs.getString("L_VIGENTE"));

              TrSistema stma = new TrSistema();
              stma.setREFSTMA(new TpoPK(rsProcs.getBigDecimal("STMA")));

              // One procedure and one system per file. If a file returns more than one row, the
              // last row read replaces the earlier ones.
              mapaDefProcedimientos.put(refExpe, proc);
              mapaSistemas.put(refExpe, stma);
            }

            if (mapaDefProcedimientos.size() != 0 && mapaSistemas.size() != 0)
            {

              // Montar el resultado final.
              Iterator<TrExpedienteCaducado> it = listaAuxiliar.iterator();
              while (it.hasNext())
              {
                TrExpedienteCaducado expCad = it.next();
                BigDecimal refExpe = expCad.getEXPEDIENTE().getREFEXP().getPkVal();

                // An expired row is returned only if its file survived the file filter and a
                // procedure in the requested system was found for it.
                if (mapaExpedientes.containsKey(refExpe) && mapaDefProcedimientos.containsKey(refExpe) && mapaSistemas.containsKey(refExpe))
                {

                  TrExpediente expe = mapaExpedientes.get(refExpe);
                  TrDefProcedimiento proc = mapaDefProcedimientos.get(refExpe);
                  TrSistema stma = mapaSistemas.get(refExpe);

                  // Every expired row of the same file shares this TrExpediente instance.
                  expe.setDEFPROC(proc);
                  expe.setSTMA(stma);

                  expCad.setEXPEDIENTE(expe);

                  listaResultado.add(expCad);
                }
              }
            }
          }

        }
      }
      catch (TrException ex)
      {
        if (log.isErrorEnabled())
        {
          log.error(ex);
        }
        throw ex;
      }
      catch (Exception ex)
      {
        if (log.isErrorEnabled())
        {
          log.error(ex);
        }
        // Other exceptions are rethrown as TrException, which keeps only the message.
        throw new TrException(ex.getMessage());
      }
      finally
      {
        // Cerramos los recursos y devolvemos la conexión
        cerrarRecursos(pstmtC, rsC);
        cerrarRecursos(pstmtF, rsF);
        cerrarRecursos(pstmtProcs, rsProcs);
        cerrarRecursos(pstmtExpedientes, rsExpedientes);
        devolverConexion();
      }

      // An empty result is reported as null, not as an empty array.
      if (listaResultado.size() == 0)
      {
        resultado = null;
      }
      else
      {
        resultado = new TrExpedienteCaducado[listaResultado.size()];
        resultado = listaResultado.toArray(resultado);
      }
    }
    return resultado;
  }


	/*
	 * Extends the base UI API with a query for the expedientes pending for the current user, filtered
	 * by processing system.
	 */
    /*
     * Cached per instance. determinarSistemaDefecto is called only while this is still null.
     */

    @Override
    public TrExpediente[] obtenerExpedientesPendientesPCT(TpoPK idStma) throws TrException
    {
        String methodName = "obtenerExpedientesPendientesPCT(TpoPK) ";

        log.debug("Filtramos por el sistema establecido", methodName);

        if (null==idStmaDefecto) {
            determinarSistemaDefecto();
        }

        // Establecemos como sistema a trabajar el sistema obtenido desde los atributos
        TpoPK idStmaEstablecido = null;
        TpoPK idStmaApi = obtenerSistemaEstablecido().getREFSTMA();
        // The system taken from the API attributes wins only when it is set, a default is known,
        // and it differs from that default; in every other case the caller's idStma is kept.
        if (null != idStmaApi && null != idStmaDefecto && !idStmaDefecto.equals(idStmaApi)) {
            idStmaEstablecido = idStmaApi;
        } else {
            idStmaEstablecido = idStma;
        }
        // The parameter is overwritten so that the debug output and all three query bindings use
        // the chosen system.
        idStma = idStmaEstablecido;

        // Define lista de resultados
        ArrayList<TrExpediente> listaResultado = new ArrayList<TrExpediente>();

        TrExpediente[] resultado= null;

        if (log.isDebugEnabled()) {
            log.debug("Dentro del método " + methodName,methodName);
            StringBuffer sb = new StringBuffer("Parámetros :: ");
            sb.append(" idStma:").append(idStma);
            log.debug(sb.toString(),methodName);
        }

        // This check runs before the try, so failing here throws without calling devolverConexion.
        if (!hayConexion()){throw new TrException ("Se ha perdido la conexión");}


        PreparedStatement pstmtPerfiles = null;
        ResultSet rsPerfiles = null;

        PreparedStatement pstmt1 = null;
        ResultSet rs1 = null;
        PreparedStatement pstmt2 = null;
        ResultSet rs2 = null;
        PreparedStatement pstmt3 = null;
        ResultSet rs3 = null;

        try {
            Connection conn = obtenerConexion();

            StringBuffer queryPerfiles = new StringBuffer("");

            queryPerfiles.append("SELECT UPU.PEUS_X_PEUS ");
            queryPerfiles.append("FROM TR_USUARIOS_X_PERFILES_USUARIO UPU ");
            queryPerfiles.append("WHERE UPU.USUA_C_USUARIO = ?");

            pstmtPerfiles = TrUtil.createPreparedStatement(conn, queryPerfiles, log.isDebugEnabled());
            pstmtPerfiles.setString(1,strUsuario);

            if (log.isDebugEnabled()) {
                log.debug("################### SQL PERFILES DE USUARIO ###################",methodName);
                log.debug(((LoggableStatement) pstmtPerfiles).getQueryString(),methodName);
            }

            rsPerfiles = pstmtPerfiles.executeQuery();

            StringBuffer wherePEUS = new StringBuffer("");
            boolean primeraIteracion = true;
            // One row per profile assigned to strUsuario.
            while (rsPerfiles.next()) {
                BigDecimal idPEUS = rsPerfiles.getBigDecimal("PEUS_X_PEUS");
                if (primeraIteracion) {
                    primeraIteracion = false;
                } else {
                    wherePEUS.append(" OR ");
                }
                wherePEUS.append("PEUS_X_PEUS = " + idPEUS);
            }

            StringBuffer query1 = new StringBuffer("SELECT E.X_EXPE as X_EXPE ");
            query1.append("FROM ");
            query1.append("TR_EXPEDIENTES E, ");
            query1.append("TR_CAMBIOS_EVOLEXPS CE, ");
            query1.append("TR_TIPOS_EXPEDIENTES TE, ");
            query1.append("TR_EXPEDIENTES_EN_FASE EF, ");
            query1.append("TR_TRANSICIONES T, ");
            query1.append("TR_TRANSEVOL_X_PERFILES TP ");
            query1.append("WHERE ");
            query1.append("E.X_EXPE = CE.EXPE_X_EXPE AND ");
            query1.append("CE.L_ACTIVO = 'S' AND ");
            query1.append("CE.VEFL_X_TIEX = TE.X_TIEX AND ");
            query1.append("TE.STMA_X_STMA = ? AND ");
            // Only phase entries with no exit date are matched.
            query1.append("EF.F_SALIDA IS NULL AND ");
            query1.append("E.X_EXPE = EF.EXPE_X_EXPE AND ");
            query1.append("EF.FASE_X_FASE = T.FASE_X_FASE_INI AND ");
            query1.append("T.L_VALIDA = 'S' AND ");
            query1.append("T.X_TRAN = TP.TXTE_X_TRAN AND ");
            query1.append("TP.TXTE_X_TIEV = EF.TIEV_X_TIEV AND ");
            // Only transitions whose permission is 'T' or 'A' count. The document and block
            // queries apply no permission filter.
            query1.append("TP.V_PERMISO IN ('T','A') AND ");
            // Profile ids are concatenated as numbers joined by OR, so the parenthesised group
            // matches any of the user's profiles. For example, profiles 3 and 7 give "(
            // PEUS_X_PEUS = 3 OR PEUS_X_PEUS = 7 )". The same fragment is reused in all three
            // queries.
            query1.append("( " + wherePEUS + " )");

            pstmt1 = TrUtil.createPreparedStatement(conn, query1, log.isDebugEnabled());
            pstmt1.setBigDecimal(1, idStma.getPkVal());

            if (log.isDebugEnabled()) {
                log.debug("################### SQL 1a parte UNION ###################",methodName);
                log.debug(((LoggableStatement) pstmt1).getQueryString(),methodName);
            }

            rs1 = pstmt1.executeQuery();

            while (rs1.next()) {
                // Obtiene datos de la expediente de trabajo
                TpoPK refExpe = new TpoPK(rs1.getBigDecimal("X_EXPE"));
                TrExpediente expe = new TrExpediente();
                expe.setREFEXP(refExpe);
                // Duplicates across the three queries are dropped here. Whether two expedientes
                // count as equal depends on TrExpediente's equality, which only has REFEXP set at
                // this point.
                if (!listaResultado.contains(expe)){
                    listaResultado.add(expe);
                }
            }

            StringBuffer query2 = new StringBuffer("SELECT E.X_EXPE as X_EXPE ");
            query2.append("FROM ");
            query2.append("TR_EXPEDIENTES E, ");
            query2.append("TR_CAMBIOS_EVOLEXPS CE, ");
            query2.append("TR_TIPOS_EXPEDIENTES TE, ");
            query2.append("TR_EXPEDIENTES_EN_FASE EF, ");
            query2.append("TR_DOCUMENTOS_PERMITIDOS DP, ");
            query2.append("TR_DOCPEREVOL_X_PERFILES DPP ");
            query2.append("WHERE ");
            query2.append("E.X_EXPE = CE.EXPE_X_EXPE AND ");
            query2.append("CE.L_ACTIVO = 'S' AND ");
            query2.append("CE.VEFL_X_TIEX = TE.X_TIEX AND ");
            query2.append("TE.STMA_X_STMA = ? AND ");
            query2.append("E.X_EXPE = EF.EXPE_X_EXPE AND ");
            query2.append("EF.F_SALIDA IS NULL AND ");
            query2.append("EF.FASE_X_FASE = DP.FASE_X_FASE AND ");
            query2.append("DP.L_VALIDO = 'S' AND ");
            query2.append("DP.TIDO_X_TIDO = DPP.DXTE_X_TIDO AND ");
            query2.append("DP.FASE_X_FASE = DPP.DXTE_X_FASE AND ");
            query2.append("DPP.DXTE_X_TIEV = EF.TIEV_X_TIEV AND ");
            query2.append("( " + wherePEUS + " )");

            pstmt2 = TrUtil.createPreparedStatement(conn, query2, log.isDebugEnabled());
            pstmt2.setBigDecimal(1, idStma.getPkVal());

            if (log.isDebugEnabled()) {
                log.debug("################### SQL 2a parte UNION ###################",methodName);
                log.debug(((LoggableStatement) pstmt2).getQueryString(),methodName);
            }

            rs2 = pstmt2.executeQuery();

            while (rs2.next()) {
                // Obtiene datos de la expediente de trabajo
                TpoPK refExpe = new TpoPK(rs2.getBigDecimal("X_EXPE"));
                TrExpediente expe = new TrExpediente();
                expe.setREFEXP(refExpe);
                if (!listaResultado.contains(expe)){
                    listaResultado.add(expe);
                }
            }

            StringBuffer query3 = new StringBuffer("SELECT E.X_EXPE as X_EXPE ");
            query3.append("FROM ");
            query3.append("TR_EXPEDIENTES E, ");
            query3.append("TR_CAMBIOS_EVOLEXPS CE, ");
            query3.append("TR_TIPOS_EXPEDIENTES TE, ");
            query3.append("TR_EXPEDIENTES_EN_FASE EF, ");
            query3.append("TR_BLOQUES_PERMITIDOS BP, ");
            query3.append("TR_BLOQPEREVOL_X_PERFILES BPP ");
            query3.append("WHERE ");
            query3.append("E.X_EXPE = CE.EXPE_X_EXPE AND ");
            query3.append("CE.L_ACTIVO = 'S' AND ");
            query3.append("CE.VEFL_X_TIEX = TE.X_TIEX AND ");
            query3.append("TE.STMA_X_STMA = ? AND ");
            query3.append("E.X_EXPE = EF.EXPE_X_EXPE AND ");
            query3.append("EF.F_SALIDA IS NULL AND ");
            query3.append("EF.FASE_X_FASE = BP.FASE_X_FASE AND ");
            query3.append("BP.L_VALIDO = 'S' AND ");
            // Plain equality never matches two NULLs in SQL, so a permitted block with no start
            // block is paired with a profile row that also has none.
            query3.append("((BP.BLOQ_X_BLOQ_INI = BPP.BXTE_X_BLOQ_INI) OR (BP.BLOQ_X_BLOQ_INI IS NULL AND BPP.BXTE_X_BLOQ_INI IS NULL)) AND ");
            query3.append("BP.BLOQ_X_BLOQ_FIN = BPP.BXTE_X_BLOQ_FIN AND ");
            query3.append("BP.FASE_X_FASE = BPP.BXTE_X_FASE AND ");
            query3.append("BPP.BXTE_X_TIEV = EF.TIEV_X_TIEV AND ");
            query3.append("( " + wherePEUS + " )");

            pstmt3 = TrUtil.createPreparedStatement(conn, query3, log.isDebugEnabled());
            pstmt3.setBigDecimal(1, idStma.getPkVal());

            if (log.isDebugEnabled()) {
                log.debug("################### SQL 3a parte UNION ###################",methodName);
                log.debug(((LoggableStatement) pstmt3).getQueryString(),methodName);
            }

            rs3 = pstmt3.executeQuery();

            while (rs3.next()) {
                // Obtiene datos de la expediente de trabajo
                TpoPK refExpe = new TpoPK(rs3.getBigDecimal("X_EXPE"));
                TrExpediente expe = new TrExpediente();
                expe.setREFEXP(refExpe);
                if (!listaResultado.contains(expe)){
                    listaResultado.add(expe);
                }
            }

        } catch (TrException ex) {
            if (log.isErrorEnabled())
            	log.error(ex);
            throw ex;
        } catch (Exception ex) {
            if (log.isErrorEnabled())
            	log.error(ex);
            // Other exceptions are rethrown as TrException carrying only the original message.
            throw new TrException(ex.getMessage());
        } finally {
            // The statements and result sets are closed before the connection is handed back. Ones
            // never opened are still null here.
            cerrarRecursos(pstmtPerfiles, rsPerfiles);
            cerrarRecursos(pstmt1, rs1);
            cerrarRecursos(pstmt2, rs2);
            cerrarRecursos(pstmt3, rs3);
            devolverConexion();
        }

        // Callers receive null for an empty result.
        if (listaResultado.size()==0){
            resultado = null;
        }else{
            resultado = new TrExpediente[listaResultado.size()];
            resultado = listaResultado.toArray(resultado);
        }

        return resultado;
    }

	/*
	 * Adds to TrAPIUIImpl a PCT lookup of transition end phases restricted to the default system.
	 */


	/**
	 * Returns the final phases of idTransicion for evolution type idDefProc, followed by final
	 * phases of related transitions, each phase once; the first query's rows come first, then the
	 * second query's in its order.
	 */
	@Override
	public TrFase[] obtenerFasesFinTransicionPCT(
			TpoPK idTransicion, TpoPK idDefProc,
			ClausulaWhere where, ClausulaWhere whereFases,
			ClausulaOrderBy orderBy, ClausulaOrderBy orderByFases)
			throws TrException {
		TrFase[] resultado=null;
		ArrayList<TrFase> listaAuxiliar = new ArrayList<TrFase>();
		ArrayList<TrFase> listaResultado = new ArrayList<TrFase>();
		ArrayList<BigDecimal> listaRefFase = new ArrayList<BigDecimal>();
		ArrayList<BigDecimal> listaFasesUnicas = new ArrayList<BigDecimal>();
		String methodName="obtenerFasesFinTransicionPCT(TpoPK,TpoPK,ClausulaWhere,ClausulaWhere,ClausulaOrderBy,ClausulaOrderBy)";

		log.debug("Filtramos por el sistema establecido",methodName);
		// The default system is resolved before the where clauses are filtered by system, and is
		// cached on this instance for later calls.
		if (null==idStmaDefecto)
		{
			determinarSistemaDefecto();
		}
		ClausulaWhere whereFiltradoFases = filtrarSistema(whereFases, TrFase.CAMPO_REFSTMA);
		ClausulaWhere whereFiltradoGeneral = filtrarSistema(where, TrFase.CAMPO_REFSTMA);
		whereFases = whereFiltradoFases;
		where = whereFiltradoGeneral;
		if (log.isDebugEnabled()){
			log.debug("Dentro del método " + methodName,methodName);
			StringBuffer sb = new StringBuffer("Parámetros :: ");
			sb.append(" idTransicion:").append(idTransicion);
			sb.append(" idDefproc:").append(idDefProc);
			sb.append(" where:").append(where);
			sb.append(" whereFases:").append(whereFases);
			sb.append(" orderBy:").append(orderBy);
			sb.append(" orderByFases:").append(orderByFases);
			log.debug(sb.toString(),methodName);
		}

		// Connection, role and argument checks all run before any statement is prepared, so a
		// failure here leaves nothing to close.
		if (!hayConexion())
			throw new TrException("Se ha perdido la conexión");

		//Autorizacion y checkeos
		comprobarRoles("TR_R_USUARIO");
		comprobarTransicion(idTransicion);
		comprobarDefProcedimiento(idDefProc,true);

		PreparedStatement pstmt=null;
		ResultSet rs = null;
		PreparedStatement pstmt2=null;
		ResultSet rs2 = null;
		PreparedStatement pstmtFases = null;
		ResultSet rsFases = null;

		try{

			Connection conn=obtenerConexion();
			String strWhere= "";
			String strOrderBy = "";
			ArrayList<Object> parametros=new ArrayList<Object>();
			String strWhere2= "";
			String strOrderBy2 = "";
			ArrayList<Object> parametros2=new ArrayList<Object>();
			String strWhereFases= "";
			String strOrderByFases = "";
			ArrayList<Object> parametrosFases=new ArrayList<Object>();
			HashMap<BigDecimal,TrFase> mapaFases = new HashMap<BigDecimal,TrFase>();

			/* Primera consulta.
			 * Fases finales de la transición con las evoluciones
			 * del procedimiento de entrada */
			ClausulaWhere whereAux = new ClausulaWhere();
			// Both filters apply to the outer select over the FA subquery, so they must use its
			// column aliases (NOMBFASE, ORDENFASE, ...) rather than table columns.
			if(where != null && where.obtenerNumExpresiones()>0){
				whereAux.addExpresion(where);
			}
			if(whereFases != null && whereFases.obtenerNumExpresiones()>0){
				whereAux.addExpresion(whereFases);
			}
			strWhere=GeneradorWhere.generarWhere(whereAux,parametros);
			ClausulaOrderBy orderByAux = null;
			if(orderBy!=null && orderBy.obtenerNumExpresiones()>0){
				orderByAux = orderBy;
				for(int i=0; orderByFases!=null && i<orderByFases.obtenerNumExpresiones(); i++){
					orderByAux.addExpresion(orderByAux.obtenerExpresion(i));
				}
			}else if(orderByFases!=null && orderByFases.obtenerNumExpresiones()>0){
				orderByAux = orderByFases;
			}
			strOrderBy=GeneradorOrderBy.generarOrderBy(orderByAux);

			StringBuffer query =new StringBuffer("SELECT * FROM (SELECT ");
			query.append(" F.X_FASE,");
			query.append(" F.C_NOMBRE as NOMBFASE,");
			query.append(" F.D_DESCRIPCION as DESCFASE,");
			query.append(" M.C_NOMBRE as NOMBMETA,");
			query.append(" M.STMA_X_STMA,");
			query.append(" F.T_AUXILIAR,");
			query.append(" F.N_ORDEN as ORDENFASE,");
			query.append(" F.TIEV_X_TIEV,");
			query.append(" TE.D_DESCRIPCION as DESCTIEV,");
			query.append(" TE.T_DESCRIPCION_AMP,");
			query.append(" TE.C_ABREVIATURA,");
			query.append(" M.X_META,");
			query.append(" M.D_DESCRIPCION as DESCMETA,");
			query.append(" M.N_ORDEN as ORDENMETA,");
			query.append(" F.L_INFORMAR as INFFASE,");
			query.append(" M.L_INFORMAR as INFMETA");
			query.append(" FROM TR_FASES F,");
			query.append(" TR_METAFASES M,");
			query.append(" TR_TIPOS_EVOLUCIONES TE,");
			query.append(" TR_TRANSICIONES_X_TIPOS_EVOLS TXTE,");
			query.append(" TR_TRANSICIONES TR");
			query.append(" WHERE F.META_X_META = M.X_META");
			query.append(" AND TE.X_TIEV = TXTE.TIEV_X_TIEV");
			query.append(" AND TXTE.TRAN_X_TRAN = TR.X_TRAN");
			query.append(" AND TR.FASE_X_FASE_FIN = F.X_FASE");
			// The procedure definition key is compared against the evolution type column; the
			// transition key is bound to the second placeholder.
			query.append(" AND TXTE.TIEV_X_TIEV = ? ");
			query.append(" AND TR.X_TRAN = ?");
			query.append(" ) FA ");
			query.append(strWhere);
			query.append(strOrderBy);

			pstmt=TrUtil.createPreparedStatement(conn,query,log.isDebugEnabled());

			// The two inner placeholders come before the WHERE text in the SQL, so they are bound
			// first and the generated where parameters follow from index 3.
			int indice=1;
			pstmt.setBigDecimal(indice++,idDefProc.getPkVal());
			pstmt.setBigDecimal(indice++,idTransicion.getPkVal());
			indice=GeneradorWhere.establecerParametrosWhere(pstmt,indice,parametros);

			if (log.isDebugEnabled()) {
				log.debug("################### SQL principal / primera parte ###################",methodName);
				log.debug(((LoggableStatement)pstmt).getQueryString(),methodName);
			}

			rs=pstmt.executeQuery();
			while (rs.next())
			{
				// Joins can repeat a phase; only its first row is kept, so the sort order decides
				// which evolution data is shown.
				BigDecimal refFase = rs.getBigDecimal("X_FASE");
				if(!listaFasesUnicas.contains(refFase)){
					listaFasesUnicas.add(refFase);

					TrFase fase=new TrFase();
					fase.setREFFASE(new TpoPK(refFase));
					fase.setNOMBRE(rs.getString("NOMBFASE"));
					fase.setDESCRIPCION(rs.getString("DESCFASE"));
					fase.setINFORMARBUS(rs.getString("INFFASE"));
					fase.setTEXTOAUXILIAR(rs.getString("T_AUXILIAR"));
					BigDecimal orden = rs.getBigDecimal("ORDENFASE");
					if(orden != null)
						fase.setORDEN(new Integer(orden.intValue()));

					TrMetafase metaFase = new TrMetafase();
					metaFase.setNOMBRE(rs.getString("NOMBMETA"));
					metaFase.setINFORMARBUS(rs.getString("INFMETA"));
					metaFase.setDESCRIPCION(rs.getString("DESCMETA"));
					// getLong returns 0 when ORDENMETA is NULL, while a NULL ORDENFASE leaves the
					// phase order unset.
					metaFase.setORDEN(rs.getLong("ORDENMETA"));
					metaFase.setREFMETAFASE(new TpoPK(rs.getBigDecimal("X_META")));

					TrSistema stma = new TrSistema();
					stma.setREFSTMA(new TpoPK(rs.getBigDecimal("STMA_X_STMA")));
					fase.setSTMA(stma);

					TrDefProcedimiento defProc = new TrDefProcedimiento();
					defProc.setREFDEFPROC(new TpoPK(rs.getBigDecimal("TIEV_X_TIEV")));
					defProc.setABREVIATURA(rs.getString("C_ABREVIATURA"));
					defProc.setDESCRIPCIONAMP(rs.getString("T_DESCRIPCION_AMP"));
					defProc.setDESCRIPCION(rs.getString("DESCTIEV"));

					fase.setMETAFASE(metaFase);
					fase.setDEFPROC(defProc);
					listaResultado.add(fase);
				}
			}

			/* Segunda consulta.
			 * Fases de finalización de las transiciones relacionadas con la transición
			 * de entrada. Se construye una lista en la que cada elemento contendrá:
			 * - Referencia a la fase.
			 * - Datos de la evolución asociada. */
			strWhere2=GeneradorWhere.generarWhere(where,parametros2);
			// This query uses only where and orderBy; whereFases is applied to the first and third
			// queries.
			strOrderBy2=GeneradorOrderBy.generarOrderBy(orderBy);
			StringBuffer query2 = new StringBuffer("SELECT * FROM (SELECT ");
			query2.append(" TR.FASE_X_FASE_FIN as X_FASE,");
			query2.append(" TE.D_DESCRIPCION as DESCTIEV,");
			query2.append(" TE.T_DESCRIPCION_AMP,");
			query2.append(" TE.C_ABREVIATURA, TE.STMA_X_STMA");
			query2.append(" FROM TR_TIPOS_EVOLUCIONES TE,");
			query2.append(" TR_TRANSICIONES_X_TIPOS_EVOLS TXTE,");
			query2.append(" TR_TRANSICIONES TR");
			query2.append(" WHERE");
			query2.append(" TE.X_TIEV = TXTE.TIEV_X_TIEV");
			query2.append(" AND TXTE.TRAN_X_TRAN = TR.X_TRAN");
			query2.append(" AND TXTE.TIEV_X_TIEV = ? ");
			// Rows here are final phases of transitions whose TRAN_X_TRAN points to the given
			// transition, not the transition itself.
			query2.append(" AND TR.TRAN_X_TRAN = ?");
			query2.append(" ) FA ");
			query2.append(strWhere2);
			query2.append(strOrderBy2);

			pstmt2=TrUtil.createPreparedStatement(conn,query2,log.isDebugEnabled());

			indice=1;
			pstmt2.setBigDecimal(indice++,idDefProc.getPkVal());
			pstmt2.setBigDecimal(indice++,idTransicion.getPkVal());
			indice=GeneradorWhere.establecerParametrosWhere(pstmt2,indice,parametros2);

			if (log.isDebugEnabled()) {
				log.debug("################### SQL principal / segunda parte ###################",methodName);
				log.debug(((LoggableStatement)pstmt2).getQueryString(),methodName);
			}

			rs2=pstmt2.executeQuery();
			while (rs2.next())
			{
				BigDecimal refFase = rs2.getBigDecimal("X_FASE");
				// Phases already returned by the first query are skipped here, so for a repeated
				// phase the first query's data wins.
				if(!listaFasesUnicas.contains(refFase)){
					listaFasesUnicas.add(refFase);
					if(!listaRefFase.contains(refFase))
						listaRefFase.add(refFase);

					TrFase fase=new TrFase();
					fase.setREFFASE(new TpoPK(refFase));
					TrDefProcedimiento defProc = new TrDefProcedimiento();
					defProc.setABREVIATURA(rs2.getString("C_ABREVIATURA"));
					defProc.setDESCRIPCIONAMP(rs2.getString("T_DESCRIPCION_AMP"));
					defProc.setDESCRIPCION(rs2.getString("DESCTIEV"));

					fase.setDEFPROC(defProc);
					listaAuxiliar.add(fase);

				}
			}

			// The third query only runs when the second query found phases not already returned by
			// the first; with none, the OR list would be empty and the SQL would end in "AND ( )".
			if(listaAuxiliar.size() > 0 && listaRefFase.size() > 0){
				/* Tercera consulta.
				 * Datos detallados de las fases cuya clave primaria está en
				 * la lista anterior. El resultado se indexa por la clave primaria. */
				strWhereFases=GeneradorWhere.generarWhere(whereFases,parametrosFases);
				strOrderByFases=GeneradorOrderBy.generarOrderBy(orderByFases);
				StringBuffer queryFasesAux = new StringBuffer("");
				Iterator<BigDecimal> itFases=listaRefFase.iterator();
				while (itFases.hasNext())
				{
					// Phase keys are written into the SQL as literals rather than bound, so this
					// OR list adds no placeholders and whereFases parameters start at index 1.
					queryFasesAux.append(" F.X_FASE=" + itFases.next());
					if (itFases.hasNext())
					{
						queryFasesAux.append(" OR ");
					}
				}

				StringBuffer queryFases = new StringBuffer("SELECT * FROM (SELECT ");
				queryFases.append(" F.X_FASE,");
				queryFases.append(" F.C_NOMBRE as NOMBFASE,");
				queryFases.append(" F.D_DESCRIPCION as DESCFASE,");
				queryFases.append(" M.C_NOMBRE as NOMBMETA,");
				queryFases.append(" M.STMA_X_STMA,");
				queryFases.append(" F.T_AUXILIAR,");
				queryFases.append(" F.N_ORDEN as ORDENFASE,");
				queryFases.append(" F.TIEV_X_TIEV,");
				queryFases.append(" M.X_META,");
				queryFases.append(" M.D_DESCRIPCION as DESCMETA,");
				queryFases.append(" M.N_ORDEN as ORDENMETA,");
				queryFases.append(" F.L_INFORMAR as INFFASE,");
				queryFases.append(" M.L_INFORMAR as INFMETA");
				queryFases.append(" FROM TR_FASES F,");
				queryFases.append(" TR_METAFASES M");
				queryFases.append(" WHERE F.META_X_META = M.X_META");
				queryFases.append(" AND ");
				queryFases.append("( " + queryFasesAux + " )");
				queryFases.append(" ) FA ");
				queryFases.append(strWhereFases);
				queryFases.append(strOrderByFases);

				pstmtFases = TrUtil.createPreparedStatement(conn,queryFases,log.isDebugEnabled());
				GeneradorWhere.establecerParametrosWhere(pstmtFases,1,parametrosFases);

				if (log.isDebugEnabled()) {
					log.debug("################### SQL para FASES ###################",methodName);
					log.debug(((LoggableStatement)pstmtFases).getQueryString(),methodName);
				}

				rsFases=pstmtFases.executeQuery();
				while (rsFases.next())
				{
					BigDecimal refFase = rsFases.getBigDecimal("X_FASE");
					TrFase fase=new TrFase();
					fase.setREFFASE(new TpoPK(refFase));
					fase.setNOMBRE(rsFases.getString("NOMBFASE"));
					fase.setDESCRIPCION(rsFases.getString("DESCFASE"));
					fase.setINFORMARBUS(rsFases.getString("INFFASE"));
					fase.setTEXTOAUXILIAR(rsFases.getString("T_AUXILIAR"));
					BigDecimal orden = rsFases.getBigDecimal("ORDENFASE");
					if(orden != null)
						fase.setORDEN(new Integer(orden.intValue()));

					TrMetafase metaFase = new TrMetafase();
					metaFase.setNOMBRE(rsFases.getString("NOMBMETA"));
					metaFase.setINFORMARBUS(rsFases.getString("INFMETA"));
					metaFase.setDESCRIPCION(rsFases.getString("DESCMETA"));
					metaFase.setORDEN(rsFases.getLong("ORDENMETA"));
					metaFase.setREFMETAFASE(new TpoPK(rsFases.getBigDecimal("X_META")));

					TrSistema stma = new TrSistema();
					stma.setREFSTMA(new TpoPK(rsFases.getBigDecimal("STMA_X_STMA")));
					fase.setSTMA(stma);

					TrDefProcedimiento defProc = new TrDefProcedimiento();
					defProc.setREFDEFPROC(new TpoPK(rsFases.getBigDecimal("TIEV_X_TIEV")));

					fase.setMETAFASE(metaFase);
					fase.setDEFPROC(defProc);
					mapaFases.put(refFase,fase);
				}

				/* Recorremos la lista auxiliar y añadimos al resultado las fases del mapa
				   cuya referencia coincida, completadas con los datos de la evolución */
				for(TrFase fase: listaAuxiliar){
					BigDecimal refFase = fase.getREFFASE().getPkVal();
					if(mapaFases.containsKey(refFase)){
						TrFase miFase = mapaFases.get(refFase);
						// The merged phase keeps its own TIEV_X_TIEV as REFDEFPROC but takes the
						// abbreviation and descriptions from the second query's evolution row.
						TpoPK refDefProc = miFase.getDEFPROC().getREFDEFPROC();
						String abreviatura = fase.getDEFPROC().getABREVIATURA();
						String descripcion_amp = fase.getDEFPROC().getDESCRIPCIONAMP();
						String descripcion = fase.getDEFPROC().getDESCRIPCION();
						TrDefProcedimiento defProc = fase.getDEFPROC();
						defProc.setREFDEFPROC(refDefProc);
						defProc.setABREVIATURA(abreviatura);
						defProc.setDESCRIPCION(descripcion);
						defProc.setDESCRIPCIONAMP(descripcion_amp);
						miFase.setDEFPROC(defProc);
						listaResultado.add(miFase);
					}
				}
			}

		}catch(TrException ex){
			if (log.isErrorEnabled())
				log.error(ex);
			throw ex;
		}catch(Exception ex){
			if (log.isErrorEnabled())
				log.error(ex);
			// Other exceptions are rethrown as TrException carrying only the message.
			throw new TrException(ex.getMessage());
		}finally{
			// Any of the three statements may still be null if an earlier step failed; the
			// connection is handed back on every path.
			cerrarRecursos(pstmt,rs);
			cerrarRecursos(pstmt2,rs2);
			cerrarRecursos(pstmtFases,rsFases);
			devolverConexion();
		}

		// An empty result is returned as null, not as an empty array.
		if (listaResultado.size() == 0)
			resultado = null;
		else
		{
			resultado=new TrFase[listaResultado.size()];
			resultado=listaResultado.toArray(resultado);
		}

		return resultado;
	}


	/*
	 * Implementation of TrPCTAPIUI on top of TrAPIUIImpl, adding the PCT system query with its
	 * component references resolved to names.
	 */
	
	/**
	 * Returns the <code>TrSistema</code> PCT systems that satisfy the conditions of 
	 * the <code>where</code> clause and are referenced by the <code>idSistema</code> 
	 * parameter, ordered by the <code>orderBy</code> clause. 
	 * @param idSistema <code>TpoPK</code> object with the reference of the system. If this parameter 
	 * is null or its pkVal is null it is not used to filter the systems to return.
	 * @param where Where object which extends <code>trewa.bd.sql.ClausulaWhere</code>.
	 * This criteria determines the conditions that the <code>TrSistema</code> systems to return must
	 * satisfy. If this parameter is null no criteria is applied.
	 * @param orderBy Object which extends <code>trewa.bd.sql.ClausulaOrderBy</code>.
	 * Through this criteria the sequence of the values obtained is defined. If this 
	 * parameter is null no sequence is applied.
	 * @return Ordered sequence of the systems that satisfy the established criteria, or null if there 
	 * are none. The <code>TrSistema</code> systems include their component references.
	 * @exception TrException If the connection has been lost or if an error occurs while accessing the DB.
	 */
	@Override
	public TrSistema[] obtenerSistemasPCT(TpoPK idSistema, ClausulaWhere where, ClausulaOrderBy orderBy) throws TrException {
		// Declaración de variables.
		TrSistema[] tra = null;
		ArrayList<TrSistema> ar = new ArrayList<TrSistema>();
		// Systems are kept here until their components are resolved; only then are they copied
		// into ar.
		ArrayList<TrSistema> listaAuxiliar = new ArrayList<TrSistema>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		PreparedStatement psComponentes = null;
		ResultSet rsComponentes = null;
		String methodName = "obtenerSistemasPCT(TpoPK,ClausulaWhere,ClausulaOrderBy)";
		
		if (log.isDebugEnabled()) {
			log.debug("Dentro del método " + methodName, methodName);
			StringBuffer sb = new StringBuffer("Parámetros :: ");
			sb.append(" idSistema:").append(idSistema);
			sb.append(" where:").append(where);
			sb.append(" orderBy:").append(orderBy);
			log.debug(sb.toString(), methodName);
		}
								
		if (null == idStmaDefecto) {
			determinarSistemaDefecto();
		}
		// Conversión del where.
		ClausulaWhere whereFiltradoGeneral = filtrarSistema(where, TrSistema.CAMPO_REFSTMA);
		where = whereFiltradoGeneral;
					
		// The connection is checked before the role check and before the where clause is used for
		// SQL.
		if (!hayConexion()) throw new TrException("Se ha perdido la conexión");
		// Without this role no query runs, ar stays empty and the method returns null rather than
		// throwing.
		if (comprobarRoles("TR_R_USUARIO")) {
			// A missing reference becomes an empty key, so the binds below need no null check and
			// the SQL filter is switched off.
			if ((idSistema == null) || (idSistema.getPkVal()== null)) {
				idSistema = new TpoPK();
			} else {
				comprobarSistema(idSistema);
				
				// Conversión del where.
				if (where != null) where.eliminaCampo(TrSistema.CAMPO_REFSTMA);
			}
			try {
				Connection conn = obtenerConexion();
				ArrayList<Object> parametros = new ArrayList<Object>();
				String strWhere = "";
				String strOrderBy = "";		
				            
				// Datos para posterior recuperación de componentes.
				ArrayList<BigDecimal> listaRefComponentes = new ArrayList<BigDecimal>();
				ArrayList<Object> parametrosComponentes = new ArrayList<Object>();
				HashMap<BigDecimal,TrComponente> mapaComponentes = new HashMap<BigDecimal,TrComponente>();
				
				// Sentencia SQL.
				strWhere = GeneradorWhere.generarWhere(where,parametros);
				strOrderBy = GeneradorOrderBy.generarOrderBy(orderBy);
				StringBuffer query = new StringBuffer("SELECT X_STMA, ");
				query.append(" C_SISTEMA,");
				query.append(" D_SISTEMA,");
				query.append(" V_CONEX_BUS,");
				query.append(" COMP_X_COMP_INF,");
				query.append(" COMP_X_COMP_AVI,");
				query.append(" COMP_X_COMP_GUAR,");
				query.append(" COMP_X_COMP_ARCH,");
				query.append(" COMP_X_COMP_REG,");
				query.append(" COMP_X_COMP_FIRMA,");
				query.append(" COMP_X_COMP_NOTI"); 
				query.append(" FROM GN_SISTEMAS ");
				query.append(strWhere);
				// Without a caller condition the system filter opens the WHERE clause; otherwise
				// it is ANDed after the generated text.
				query.append(strWhere.equals("")?" WHERE ":" AND ");
				// The same value is bound to both placeholders, so a null reference makes "? IS
				// NULL" true and returns every system the other conditions allow.
				query.append("(X_STMA = ? OR ? IS NULL) ");
				query.append(strOrderBy);
			    
				ps = TrUtil.createPreparedStatement(conn,query,log.isDebugEnabled());
				int indice = 1;
				indice = GeneradorWhere.establecerParametrosWhere(ps,indice,parametros);
				// These two binds must follow the caller's where parameters, matching the
				// placeholder order in the SQL text.
				ps.setBigDecimal(indice++,idSistema.getPkVal()); 
			    ps.setBigDecimal(indice++,idSistema.getPkVal());
			    
			    if (log.isDebugEnabled()) {
					log.debug("################### SQL principal ###################", methodName);
					log.debug(((LoggableStatement)ps).getQueryString(),methodName);
				}
				rs = ps.executeQuery();
							
				// Recogida de los datos y construcción de la lista.
				while(rs.next()) {
					
					// Almaceno las referencias a los componentes.
					BigDecimal refInf = rs.getBigDecimal("COMP_X_COMP_INF");
					BigDecimal refAvi = rs.getBigDecimal("COMP_X_COMP_AVI");
					BigDecimal refGuar = rs.getBigDecimal("COMP_X_COMP_GUAR");
					BigDecimal refArch = rs.getBigDecimal("COMP_X_COMP_ARCH");
					BigDecimal refReg = rs.getBigDecimal("COMP_X_COMP_REG");
					BigDecimal refFirma = rs.getBigDecimal("COMP_X_COMP_FIRMA");
					BigDecimal refNoti = rs.getBigDecimal("COMP_X_COMP_NOTI");
					// Each reference is stored once, even when several systems or slots share it,
					// so it appears once in the component query.
					if ((refInf != null)&&(!listaRefComponentes.contains(refInf))) listaRefComponentes.add(refInf);
					if ((refAvi != null)&&(!listaRefComponentes.contains(refAvi))) listaRefComponentes.add(refAvi);
					if ((refGuar != null)&&(!listaRefComponentes.contains(refGuar))) listaRefComponentes.add(refGuar);
					if ((refArch != null)&&(!listaRefComponentes.contains(refArch))) listaRefComponentes.add(refArch);
					if ((refReg != null)&&(!listaRefComponentes.contains(refReg))) listaRefComponentes.add(refReg);
					if ((refFirma != null)&&(!listaRefComponentes.contains(refFirma))) listaRefComponentes.add(refFirma);
					if ((refNoti != null)&&(!listaRefComponentes.contains(refNoti))) listaRefComponentes.add(refNoti);
												
					// División de los resultados obtenidos.
					TrSistema stma = new TrSistema();			    
		    		stma.setREFSTMA(new TpoPK(rs.getBigDecimal("X_STMA")));
		    		stma.setCODSTMA(rs.getString("C_SISTEMA"));
		    		stma.setDESCRIPCION(rs.getString("D_SISTEMA"));
		    		stma.setCONEXIONBUS(rs.getString("V_CONEX_BUS"));
		    		// The slot holds only the reference for now; the name is filled in once all
		    		// referenced components are loaded in one query.
		    		BigDecimal inf = rs.getBigDecimal("COMP_X_COMP_INF");
		    		if (inf!=null) {
		    			// El nombre se completa después con la consulta de componentes.
		    			TrComponente c=new TrComponente();
		    			c.setREFCOMPONENTE(new TpoPK(inf));
		    			stma.setCOMPONENTEINF(c);
		    		}
		    		BigDecimal avi = rs.getBigDecimal("COMP_X_COMP_AVI");
		    		if (avi!=null) {
		    			TrComponente c=new TrComponente();
		    			c.setREFCOMPONENTE(new TpoPK(avi));
		    			stma.setCOMPONENTEAVI(c);
		    		}
		    		BigDecimal guar = rs.getBigDecimal("COMP_X_COMP_GUAR");
		    		if (guar!=null) {
		    			TrComponente c=new TrComponente();
		    			c.setREFCOMPONENTE(new TpoPK(guar));
		    			stma.setCOMPONENTEGUAR(c);
		    		}
		    		BigDecimal arch = rs.getBigDecimal("COMP_X_COMP_ARCH");
		    		if (arch!=null) {
		    			TrComponente c=new TrComponente();
		    			c.setREFCOMPONENTE(new TpoPK(arch));
		    			stma.setCOMPONENTEARCH(c);
		    		}
		    		BigDecimal reg = rs.getBigDecimal("COMP_X_COMP_REG");
		    		if (reg!=null) {
		    			TrComponente c=new TrComponente();
		    			c.setREFCOMPONENTE(new TpoPK(reg));
		    			stma.setCOMPONENTEREG(c);
		    		}
		    		BigDecimal firma = rs.getBigDecimal("COMP_X_COMP_FIRMA");
		    		if (firma!=null) {
		    			TrComponente c=new TrComponente();
		    			c.setREFCOMPONENTE(new TpoPK(firma));
		    			stma.setCOMPONENTEFIRMA(c);
		    		}
		    		BigDecimal noti = rs.getBigDecimal("COMP_X_COMP_NOTI");
		    		if (noti!=null) {
		    			TrComponente c=new TrComponente();
		    			c.setREFCOMPONENTE(new TpoPK(noti));
		    			stma.setCOMPONENTENOTI(c);
		    		}
		    		listaAuxiliar.add(stma);		    		   		
				}
				// With no rows nothing is copied, and the method returns null.
				if (listaAuxiliar.size()!=0) {
					if (listaRefComponentes.size()>0) {
						
						// Recogida de componentes.
						StringBuffer queryComponentesAux = new StringBuffer("");
						Iterator<BigDecimal> itComponentes = listaRefComponentes.iterator();
						while (itComponentes.hasNext()) {
							// References are written into the SQL as literals, e.g. refs 3 and 7
							// give " X_COMP=3 OR  X_COMP=7"; this is why parametrosComponentes
							// stays empty and the bind call below sets nothing.
							queryComponentesAux.append(" X_COMP=" + itComponentes.next());
							if (itComponentes.hasNext()) queryComponentesAux.append(" OR ");
						}
						StringBuffer queryComponentes = new StringBuffer("SELECT ");
						queryComponentes.append(" X_COMP,");
						// Every alias is the same C_NOMBRE column; only COMP_INF is read back.
						queryComponentes.append(" C_NOMBRE as COMP_INF,");
						queryComponentes.append(" C_NOMBRE as COMP_AVI,");
						queryComponentes.append(" C_NOMBRE as COMP_GUAR,");
						queryComponentes.append(" C_NOMBRE as COMP_ARCH,");
						queryComponentes.append(" C_NOMBRE as COMP_REG,");
						queryComponentes.append(" C_NOMBRE as COMP_FIRMA,");
						queryComponentes.append(" C_NOMBRE as COMP_NOTI"); 
						queryComponentes.append(" FROM TR_COMPONENTES ");
						queryComponentes.append(" WHERE ");
						queryComponentes.append(queryComponentesAux);

						psComponentes = TrUtil.createPreparedStatement(conn,queryComponentes,log.isDebugEnabled());
						GeneradorWhere.establecerParametrosWhere(psComponentes,1,parametrosComponentes);
						if (log.isDebugEnabled()) {
							log.debug("################### SQL COMPONENTES ###################", methodName);
							log.debug(((LoggableStatement)psComponentes).getQueryString(),methodName);
						}
						rsComponentes = psComponentes.executeQuery();

						// Recogida de los datos de los componentes.
						while(rsComponentes.next()) {
							BigDecimal refComp = rsComponentes.getBigDecimal("X_COMP");
							String nombreComp = rsComponentes.getString("COMP_INF");
							TrComponente comp = new TrComponente();
							comp.setREFCOMPONENTE(new TpoPK(refComp));
							comp.setNOMBRE(nombreComp);
							// BigDecimal keys match by equals, which also compares scale, so 7 and
							// 7.00 would be different keys.
							mapaComponentes.put(refComp,comp);					
						}
						
						// Sustitución en el array de referencias por los componentes obtenidos.
						for (TrSistema sistema : listaAuxiliar) {
							
							// Referencias.
							BigDecimal refInf = null;
							BigDecimal refAvi = null;
							BigDecimal refGuar = null;
							BigDecimal refArch = null;
							BigDecimal refReg = null;
							BigDecimal refFirma = null;
							BigDecimal refNoti = null;
							if (sistema.getCOMPONENTEINF()!=null) refInf = sistema.getCOMPONENTEINF().getREFCOMPONENTE().getPkVal(); 
							if (sistema.getCOMPONENTEAVI()!=null) refAvi = sistema.getCOMPONENTEAVI().getREFCOMPONENTE().getPkVal(); 
							if (sistema.getCOMPONENTEGUAR()!=null) refGuar = sistema.getCOMPONENTEGUAR().getREFCOMPONENTE().getPkVal(); 
							if (sistema.getCOMPONENTEARCH()!=null) refArch = sistema.getCOMPONENTEARCH().getREFCOMPONENTE().getPkVal(); 
							if (sistema.getCOMPONENTEREG()!=null) refReg = sistema.getCOMPONENTEREG().getREFCOMPONENTE().getPkVal(); 
							if (sistema.getCOMPONENTEFIRMA()!=null) refFirma = sistema.getCOMPONENTEFIRMA().getREFCOMPONENTE().getPkVal(); 
							if (sistema.getCOMPONENTENOTI()!=null) refNoti = sistema.getCOMPONENTENOTI().getREFCOMPONENTE().getPkVal();
							
							// Componentes.
							if ((refInf!=null)&&(sistema.getCOMPONENTEINF()!=null)) sistema.setCOMPONENTEINF(mapaComponentes.get(refInf));
							if ((refAvi!=null)&&(sistema.getCOMPONENTEAVI()!=null)) sistema.setCOMPONENTEAVI(mapaComponentes.get(refAvi));
							if ((refGuar!=null)&&(sistema.getCOMPONENTEGUAR()!=null)) sistema.setCOMPONENTEGUAR(mapaComponentes.get(refGuar));
							if ((refArch!=null)&&(sistema.getCOMPONENTEARCH()!=null)) sistema.setCOMPONENTEARCH(mapaComponentes.get(refArch));
							if ((refReg!=null)&&(sistema.getCOMPONENTEREG()!=null)) sistema.setCOMPONENTEREG(mapaComponentes.get(refReg));
							if ((refFirma!=null)&&(sistema.getCOMPONENTEFIRMA()!=null)) sistema.setCOMPONENTEFIRMA(mapaComponentes.get(refFirma));
							if ((refNoti!=null)&&(sistema.getCOMPONENTENOTI()!=null)) sistema.setCOMPONENTENOTI(mapaComponentes.get(refNoti));
							ar.add(sistema);
						}						
					} else {
						// No system has any component, so there is nothing to resolve.
						ar.addAll(listaAuxiliar);
					}					
				}						
			} catch(TrException ex) {
				if (log.isErrorEnabled()) {
					log.error(ex);
				}
				throw ex;
			} catch(Exception ex) {
				if (log.isErrorEnabled()) {
					log.error(ex);
				}              
				// Any other failure is wrapped, keeping only its message.
				throw new TrException(ex.getMessage());
			} finally {
				// Runs on success and failure alike, so both statements are closed and the
				// connection is handed back even when a query throws.
				cerrarRecursos(ps,rs);
							
				// Componentes.
				cerrarRecursos(psComponentes,rsComponentes);
				devolverConexion();					
			}
		}
		    
		// An empty result is reported as null, never as an empty array.
		if (ar.size() == 0) tra = null;
		else {
    			tra = new TrSistema[ar.size()];
    			tra = ar.toArray(tra);
		}
						
		return tra;
	}

	/*
	 * PCT variant of the UI API. It adds a lookup of the procedures a user can act on through their
	 * profiles.
	 */

  /**
   * Returns the procedures reachable through the user's profiles by a valid transition, a valid
   * allowed document or a valid allowed block. The where and orderBy apply to procedure columns;
   * whereOrg and orderByOrg apply to organism columns. Organism names are then filled in from
   * GN_UNI_ORG. Returns null when there is no data.
   */
  @Override
public TrDefProcedimiento[] obtenerProcedimientosUsuarioPCT(String codUsuario, ClausulaWhere where, ClausulaWhere whereOrg, 
      ClausulaOrderBy orderBy, ClausulaOrderBy orderByOrg) throws TrException {

    // Variable en la que almacenar el resultado del método
    TrDefProcedimiento[] resultado = null;
    
    // Almacén del resultado
    ArrayList<TrDefProcedimiento> listaResultado = new ArrayList<TrDefProcedimiento>();
    // Almacén auxiliar
    ArrayList<TrDefProcedimiento> listaAuxiliar = new ArrayList<TrDefProcedimiento>();
    
    String methodName =
        "obtenerProcedimientosUsuarioPCT" +
        "(String,ClausulaWhere,ClausulaWhere" +
        ",ClausulaOrderBy,ClausulaOrderBy)";
    
    // Parameter dump only when debug is on, to avoid building the string otherwise.
    if (log.isDebugEnabled()) {
      log.debug("Dentro del método " + methodName, methodName);
      StringBuffer sb = new StringBuffer("Parámetros :: ");
      sb.append(" codUsuario:").append(codUsuario);
      sb.append(" where:").append(where);
      sb.append(" whereOrg:").append(whereOrg);      
      sb.append(" orderBy:").append(orderBy);
      sb.append(" orderByOrg:").append(orderByOrg);     
      log.debug(sb.toString(), methodName);
      
    } //if (log.isDebugEnabled()) 
    
    if (null == idStmaDefecto) {
      determinarSistemaDefecto();
    }
    // Se filtra la cláusula where por el campo de sistema
    ClausulaWhere whereFiltradoGeneral = filtrarSistema(where, TrDefProcedimiento.CAMPO_REFSTMA);
    where = whereFiltradoGeneral;
    
    // Si se ha perdido la conexion --> no sirve de nada seguir
    if (!hayConexion()) {
      // Checked before the role and user checks, so a lost connection always reports this error
      // rather than a null result.
      throw new TrException("Se ha perdido la conexión");
    } //if (!hayConexion())
    
    
    // Lista de roles adecuados a este metodo: Tr_r_usuario
    if (!comprobarRoles("TR_R_USUARIO")) {
      // Si el usuario no tiene un rol acorde se devuelve null ya que no hay contenido que se pueda mostrar al usuario
      return resultado;
    } //if (comprobarRoles("TR_R_USUARIO"))

   
    // Si no viene codigo de usuario se usa el usuario del sistema; si viene, se comprueba
    if ((codUsuario == null) || ("".equals(codUsuario))) {
      // Se pide el usuario del sistema como usuario a comprobar
      codUsuario = obtenerUsuarioSistema();
    } else {
    	// A given user code is checked; an empty or null one is replaced by the system user before
    	// the profiles are read.
    	comprobarUsuario(codUsuario);
    } 
        
    PreparedStatement pstmtPerfiles = null;
    ResultSet rsPerfiles = null;
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    PreparedStatement pstmtOrg = null;
    ResultSet rsOrg = null;
    
    try {
      
	      Connection conn = obtenerConexion();
	      ArrayList<Object> parametros = new ArrayList<Object>();
	      String strWhere = "";
	      String strOrderBy = "";
	      ArrayList<BigDecimal> listaRefDefProcUnicos = new ArrayList<BigDecimal>();
	      ArrayList<BigDecimal> listaRefOrg = new ArrayList<BigDecimal>();
	      ArrayList<Object> parametrosOrg = new ArrayList<Object>();
	      String strWhereOrg = "";
	      String strOrderByOrg = "";
	      HashMap<BigDecimal,TrOrganismo> mapaOrganismos = new HashMap<BigDecimal,TrOrganismo>();
	  	  
        // Construimos la query que nos permitirá obtener los perfiles del usuario indicado
      	StringBuffer queryPerfiles = new StringBuffer("");
      	queryPerfiles.append("SELECT UPU.PEUS_X_PEUS ");
      	queryPerfiles.append("FROM TR_USUARIOS_X_PERFILES_USUARIO UPU ");
      	queryPerfiles.append("WHERE UPU.USUA_C_USUARIO = ?");
      	// First query: the profile ids of the user. They are needed before any procedure query can
      	// be built.
      	pstmtPerfiles = TrUtil.createPreparedStatement(conn, queryPerfiles, log.isDebugEnabled());
      	// Establecemos los parámetros del prepared statement
      	pstmtPerfiles.setString(1, codUsuario);
      	// Ejecutamos la query que nos devolverá el resultado
      	rsPerfiles = pstmtPerfiles.executeQuery();
      	
      	StringBuffer wherePEUS = new StringBuffer("");
      	boolean primeraIteracion = true;
      	while (rsPerfiles.next()) {
      		// Obtenemos el número de perfil
      		BigDecimal idPEUS = rsPerfiles.getBigDecimal("PEUS_X_PEUS");
      		// Añadimos al WHERE
      		if (primeraIteracion){
      			primeraIteracion = false;
      		} else {
      			wherePEUS.append(" OR ");
      		}
      		// Profile ids are joined with OR. For example, profiles 3 and 7 give "PEUS_X_PEUS = 3
      		// OR PEUS_X_PEUS = 7".
      		wherePEUS.append("PEUS_X_PEUS = " + idPEUS);
      	}
	  		      
	      // A user with no profiles leaves this empty, so no query runs, the result list stays
	      // empty and the method returns null.
	      if (wherePEUS.length() != 0) {
	        // Establecer clausula where
	        strWhere = GeneradorWhere.generarWhere(where, parametros);
	        // Establecer clausula order by
	        strOrderBy = GeneradorOrderBy.generarOrderBy(orderBy);
	      				          
      	  // First path: procedures reached through valid transitions linked to the user's
      	  // profiles.
      	  StringBuffer query = new StringBuffer("SELECT * FROM ( ");
      	  query.append("SELECT ");
	  		  query.append("TV.X_TIEV, ");
	  		  query.append("TV.C_ABREVIATURA, ");
	  		  query.append("TV.D_DESCRIPCION, ");
	  		  query.append("TV.T_DESCRIPCION_AMP, ");
	  		  query.append("TV.V_CATEGORIA, ");
	  		  query.append("TV.T_COMENTARIOS, ");
	  		  query.append("TV.UORG_X_UORG, ");
	  		  query.append("TV.UORG_X_UORG_COMP as REF_UORG_COMP, ");
	  		  query.append("TV.UORG_X_UORG_RES as REF_UORG_RES, ");
	  		  query.append("TV.UORG_X_UORG_TRAM as REF_UORG_TRAM,  ");
	  		  query.append("TV.STMA_X_STMA, ");
	  		  query.append("S.C_SISTEMA, ");
	  		  query.append("S.D_SISTEMA, ");
	  		  // Only a presence flag is fetched: 'S' when B_OTROS_DATOS has a value, 'N' when it
	  		  // is NULL, so the column itself is never read.
	  		  query.append("CASE WHEN TV.B_OTROS_DATOS is NULL THEN 'N' ELSE 'S' END as OTROS, ");
	  		  query.append("TV.C_NIWA, ");
	  		  query.append("TV.L_VIGENTE, ");
	  		  query.append("TV.L_INFORMAR, ");
	  		  query.append("TV.TIEV_X_TIEV, ");
	  		  query.append("TV.USUA_C_USUA_BLQ ");
	  		  query.append("FROM ");
	  		  query.append("TR_TIPOS_EVOLUCIONES TV, ");
	  		  query.append("TR_TRANSICIONES T, ");
	  		  query.append("TR_TRANSEVOL_X_PERFILES TP, ");
	  		  query.append("GN_SISTEMAS S ");
	  		  query.append("WHERE ");
	  		  query.append("T.L_VALIDA = 'S' AND ");
	  		  query.append("T.X_TRAN = TP.TXTE_X_TRAN AND ");
	  		  query.append("TV.STMA_X_STMA = S.X_STMA AND ");
	  		  query.append("TP.TXTE_X_TIEV = TV.X_TIEV ");
	  		  // The profile filter sits inside the subquery and the caller's where is applied to
	  		  // the outer alias P. That where may only name columns of the inner select list,
	  		  // using the aliases (REF_UORG_COMP and so on) rather than the TV columns.
	  		  query.append("AND ( " + wherePEUS + " ) ");
	  		  query.append(") P"); 
	  		  query.append(strWhere);
	      query.append(strOrderBy);    
	      
	      // Crear statement preparado.
	      pstmt = TrUtil.createPreparedStatement(conn, query, log.isDebugEnabled());
	      // Binding starts at index 1 because the subquery has no placeholders; the profile ids
	      // are written into the SQL text. Adding a placeholder to the subquery would shift every
	      // where parameter.
	      GeneradorWhere.establecerParametrosWhere(pstmt,1, parametros);
	      
	      // Depuración de sql ejecutado
	      if (log.isDebugEnabled()) {
	        log.debug("################### Primera parte del UNION ###################", methodName);
			    // The cast assumes TrUtil returns a LoggableStatement when debug logging is
			    // requested.
			    log.debug(((LoggableStatement)pstmt).getQueryString(), methodName);
	      } //if (log.isDebugEnabled())
	      
	      // Ejecutamos la query que nos devolverá el resultado
	      rs = pstmt.executeQuery();
		    while (rs.next()){
		      BigDecimal refDefProc = rs.getBigDecimal("X_TIEV");
		      // The three queries act as one union: a procedure reached through several permission
		      // paths is kept only from the first row seen, so query order decides which row fills
		      // it. Results are appended query by query, so the order by sorts within each query,
		      // not across all three.
		      if (!(listaRefDefProcUnicos.contains(refDefProc))) {
		      	// Si no se contiene se añade al array de únicos
		      	listaRefDefProcUnicos.add(refDefProc);
		      	// Se crea el nuevo objeto con los datos
		      	TrDefProcedimiento def = new TrDefProcedimiento();
		    		// Como clave se utiliza el campo X_TIEV
		      	def.setREFDEFPROC(new TpoPK(rs.getBigDecimal("X_TIEV")));
		      	// set abreviatura
		      	def.setABREVIATURA(rs.getString("C_ABREVIATURA"));
		      	// set descripcion
		      	def.setDESCRIPCION(rs.getString("D_DESCRIPCION"));
		      	// set otraDescripcion
		      	def.setDESCRIPCIONAMP(rs.getString("T_DESCRIPCION_AMP"));
		      	// set categoria
		      	def.setCATEGORIA(rs.getString("V_CATEGORIA"));
		      	// set comentarios
		      	def.setCOMENTARIOS(rs.getString("T_COMENTARIOS"));
		      	// Datos del organismo <-- Se traerá luego resto de organismos
		      	// Ref. organismo principal <-- Se añade para conjunto de busqueda
		      	BigDecimal refOrg = rs.getBigDecimal("UORG_X_UORG"); 
		      	// Null refs are left out of the lookup list but still stored as a TpoPK(null)
		      	// placeholder. The contains check keeps each id once in the later OR condition.
		      	if ((refOrg != null) && !(listaRefOrg.contains(refOrg))) {
		      		listaRefOrg.add(refOrg);
		        }
		      	// Only the key is set for now. The name is filled in after the organism query, if
		      	// the id is found.
		      	TrOrganismo organismo = new TrOrganismo();
		      	organismo.setREFORGANISMO(new TpoPK(refOrg));
		      	def.setORGANISMO(organismo);
		      	// Datos del organismo competente <-- Se traerá luego resto de organismos
		      	// Refencia organismo <-- Se añade para conjunto de busqueda
		      	BigDecimal refOrgComp = rs.getBigDecimal("REF_UORG_COMP");
		      	if ((refOrgComp != null) && !(listaRefOrg.contains(refOrgComp))) {
		      		listaRefOrg.add(refOrgComp);        
		        }
		        TrOrganismo organismoComp = new TrOrganismo();
		        organismoComp.setREFORGANISMO(new TpoPK(refOrgComp));
		      	def.setORGCOMPETENTE(organismoComp);		      	
		      	// Datos del organismo resuelve <-- Se traerá luego resto de organismos
		      	// Referencia organismo <-- Se añade para conjunto de busqueda
		      	BigDecimal refOrgRes = rs.getBigDecimal("REF_UORG_RES");
		      	if ((refOrgRes != null) && !(listaRefOrg.contains(refOrgRes))) {
		      		listaRefOrg.add(refOrgRes);        
		        }
		        TrOrganismo organismoRes = new TrOrganismo();
		        organismoRes.setREFORGANISMO(new TpoPK(refOrgRes));
		      	def.setORGRESUELVE(organismoRes);
		      	// Datos del organismo tramita <-- Se traerá luego resto de organismos
		      	// Referencia organismo <-- Se añade para conjunto de busqueda
		      	BigDecimal refOrgTram = rs.getBigDecimal("REF_UORG_TRAM");
		      	if ((refOrgTram != null) && !(listaRefOrg.contains(refOrgTram))) {
		      		listaRefOrg.add(refOrgTram);        
		        }
		        TrOrganismo organismoTram = new TrOrganismo();
		        organismoTram.setREFORGANISMO(new TpoPK(refOrgTram));
		      	def.setORGTRAMITA(organismoTram);
		      	// sistema 
		      	TrSistema stma = new TrSistema();
		      	// System data comes from the GN_SISTEMAS join, so no extra lookup is needed.
		      	stma.setREFSTMA(new TpoPK(rs.getBigDecimal("STMA_X_STMA") ));
		      	stma.setCODSTMA(rs.getString("C_SISTEMA"));
			    stma.setDESCRIPCION(rs.getString("D_SISTEMA"));
			    def.setSTMA(stma);
		      	// set otrosDatos
		      	def.setOTROSDATOS(rs.getString("OTROS"));
		      	// set niwa
		      	def.setCODWANDA(rs.getString("C_NIWA"));
		      	// set vigente
		      	def.setVIGENTE(rs.getString("L_VIGENTE"));
		      	// set informar
		      	def.setINFORMAR(rs.getString("L_INFORMAR"));
		      	// set codUsuBlq 
		      	def.setUSUARIOBLQ(rs.getString("USUA_C_USUA_BLQ"));
		      	// Familia y subfamilia del procedimiento
		      	BigDecimal tievXtiev = rs.getBigDecimal("TIEV_X_TIEV");
	    	    // Family ("F") and subfamily ("S") each need a separate lookup for every new
	    	    // procedure with a TIEV_X_TIEV value. Procedures without one keep these fields
	    	    // unset.
	    	    if (tievXtiev != null) {
	    	    	TrDefProcedimientoDAO procDAO = new TrDefProcedimientoDAO(conexion);
	    	        def.setFAMILIA(procDAO.obtenerFamiliaSubfamilia(tievXtiev, "F",
	    	        		getSistemaPorDefecto(null)));
	    	        def.setSUBFAMILIA(procDAO.obtenerFamiliaSubfamilia(tievXtiev, "S",
	    	        		getSistemaPorDefecto(null)));
	    	    }
		      	listaAuxiliar.add(def);
		      } //if (!(listaRefDefProcUnicos.contains(refDefProc)))
		    } // while (rs.next())
		    
		    /**
		     * Ahora se añaden a la lista los datos obtenidos de la segunda subquery del UNION		     
		     */
		    
		    // Se limpian los arrays con los parámetros del PreparedStatement y la clausula where
		    parametros = new ArrayList<Object>();
	      // A new list is built so that the values bound come only from this statement's where
	      // clause. The same where and order by are reused, so all three queries filter and sort
	      // alike.
	      strWhere = GeneradorWhere.generarWhere(where, parametros);

	      // Second path: procedures reached through valid allowed documents, joined on type and
	      // phase.
	      query = new StringBuffer("SELECT * FROM ( ");
		    query.append("SELECT ");
		    query.append("TV.X_TIEV, ");
		    query.append("TV.C_ABREVIATURA, ");
		    query.append("TV.D_DESCRIPCION, ");
		    query.append("TV.T_DESCRIPCION_AMP, ");
		    query.append("TV.V_CATEGORIA, ");
		    query.append("TV.T_COMENTARIOS, ");
		    query.append("TV.UORG_X_UORG, ");
		    query.append("TV.UORG_X_UORG_COMP as REF_UORG_COMP, ");
		    query.append("TV.UORG_X_UORG_RES as REF_UORG_RES, ");
		    query.append("TV.UORG_X_UORG_TRAM as REF_UORG_TRAM, ");
		    query.append("TV.STMA_X_STMA, ");
		    query.append("S.C_SISTEMA, ");
		    query.append("S.D_SISTEMA, ");
		    query.append("CASE WHEN TV.B_OTROS_DATOS is NULL THEN 'N' ELSE 'S' END as OTROS, ");
		    query.append("TV.C_NIWA, ");
		    query.append("TV.L_VIGENTE, ");
		    query.append("TV.L_INFORMAR, ");
		    query.append("TV.TIEV_X_TIEV, ");
		    query.append("TV.USUA_C_USUA_BLQ ");
		    query.append("FROM ");
		    query.append("TR_TIPOS_EVOLUCIONES TV, ");
		    query.append("TR_DOCUMENTOS_PERMITIDOS DP, ");
		    query.append("TR_DOCPEREVOL_X_PERFILES DPP, ");
		    query.append("GN_SISTEMAS S ");
		    query.append("WHERE ");
		    query.append("DP.L_VALIDO = 'S' AND ");
		    query.append("DP.TIDO_X_TIDO = DPP.DXTE_X_TIDO AND ");
		    query.append("DP.FASE_X_FASE = DPP.DXTE_X_FASE AND ");
		    query.append("TV.STMA_X_STMA = S.X_STMA AND ");
		    query.append("DPP.DXTE_X_TIEV = TV.X_TIEV ");
		    query.append("AND ( " + wherePEUS + " ) ");
		    query.append(") P");
		    query.append(strWhere);
		    query.append(strOrderBy);
	      
	      // Crear statement preparado.
	      pstmt = TrUtil.createPreparedStatement(conn, query, log.isDebugEnabled());
	      GeneradorWhere.establecerParametrosWhere(pstmt,1, parametros);
	      
	      // Depuración de sql ejecutado
	      if (log.isDebugEnabled()) {
	        log.debug("################### Segunda parte del UNION ###################", methodName);
			    log.debug(((LoggableStatement)pstmt).getQueryString(), methodName);
	      } //if (log.isDebugEnabled())
	      
	      // Ejecutamos la query que nos devolverá el resultado
	      rs = pstmt.executeQuery();
		    while (rs.next()){
		      BigDecimal refDefProc = rs.getBigDecimal("X_TIEV");
		      // Si no se contiene se añade al array de únicos
		      if (!(listaRefDefProcUnicos.contains(refDefProc))) {
		      	listaRefDefProcUnicos.add(refDefProc);
		      	// Se crea el nuevo objeto con los datos
		      	TrDefProcedimiento def = new TrDefProcedimiento();
		    		// Como clave se utiliza el campo X_TIEV
		      	def.setREFDEFPROC(new TpoPK(rs.getBigDecimal("X_TIEV")));
		      	// set abreviatura
		      	def.setABREVIATURA(rs.getString("C_ABREVIATURA"));
		      	// set descripcion
		      	def.setDESCRIPCION(rs.getString("D_DESCRIPCION"));
		      	// set otraDescripcion
		      	def.setDESCRIPCIONAMP(rs.getString("T_DESCRIPCION_AMP"));
		      	// set categoria
		      	def.setCATEGORIA(rs.getString("V_CATEGORIA"));
		      	// set comentarios
		      	def.setCOMENTARIOS(rs.getString("T_COMENTARIOS"));
		      	// Datos del organismo <-- Se traerá luego resto de organismos
		      	// Ref. organismo principal <-- Se añade para conjunto de busqueda
		      	BigDecimal refOrg = rs.getBigDecimal("UORG_X_UORG");
		      	if ((refOrg != null) && !(listaRefOrg.contains(refOrg))) {
		      		listaRefOrg.add(refOrg);
		        }
		      	TrOrganismo organismo = new TrOrganismo();
		      	organismo.setREFORGANISMO(new TpoPK(refOrg));
		      	def.setORGANISMO(organismo);
		      	// Datos del organismo competente <-- Se traerá luego resto de organismos
		      	// Refencia organismo <-- Se añade para conjunto de busqueda
		      	BigDecimal refOrgComp = rs.getBigDecimal("REF_UORG_COMP");
		      	if ((refOrgComp != null) && !(listaRefOrg.contains(refOrgComp))) {
		      		listaRefOrg.add(refOrgComp);        
		        }
		        TrOrganismo organismoComp = new TrOrganismo();
		        organismoComp.setREFORGANISMO(new TpoPK(refOrgComp));
		      	def.setORGCOMPETENTE(organismoComp);		      	
		      	// Datos del organismo resuelve <-- Se traerá luego resto de organismos
		      	// Referencia organismo <-- Se añade para conjunto de busqueda
		      	BigDecimal refOrgRes = rs.getBigDecimal("REF_UORG_RES");
		      	if ((refOrgRes != null) && !(listaRefOrg.contains(refOrgRes))) {
		      		listaRefOrg.add(refOrgRes);        
		        }
		        TrOrganismo organismoRes = new TrOrganismo();
		        organismoRes.setREFORGANISMO(new TpoPK(refOrgRes));
		      	def.setORGRESUELVE(organismoRes);
		      	// Datos del organismo tramita <-- Se traerá luego resto de organismos
		      	// Referencia organismo <-- Se añade para conjunto de busqueda
		      	BigDecimal refOrgTram = rs.getBigDecimal("REF_UORG_TRAM");
		      	if ((refOrgTram != null) && !(listaRefOrg.contains(refOrgTram))) {
		      		listaRefOrg.add(refOrgTram);        
		        }
		        TrOrganismo organismoTram = new TrOrganismo();
		        organismoTram.setREFORGANISMO(new TpoPK(refOrgTram));
		      	def.setORGTRAMITA(organismoTram);
		      	// sistema 
		      	TrSistema stma = new TrSistema();
		      	stma.setREFSTMA(new TpoPK(rs.getBigDecimal("STMA_X_STMA") ));
		      	stma.setCODSTMA(rs.getString("C_SISTEMA"));
			    stma.setDESCRIPCION(rs.getString("D_SISTEMA"));
			    def.setSTMA(stma);
		      	// set otrosDatos
		      	def.setOTROSDATOS(rs.getString("OTROS"));
		      	// set niwa
		      	def.setCODWANDA(rs.getString("C_NIWA"));
		      	// set vigente
		      	def.setVIGENTE(rs.getString("L_VIGENTE"));
		      	// set informar
		      	def.setINFORMAR(rs.getString("L_INFORMAR"));
		      	// set codUsuBlq 
		      	def.setUSUARIOBLQ(rs.getString("USUA_C_USUA_BLQ"));
		      	// Familia y subfamilia del procedimiento
		      	BigDecimal tievXtiev = rs.getBigDecimal("TIEV_X_TIEV");
	    	    if (tievXtiev != null) {
	    	    	TrDefProcedimientoDAO procDAO = new TrDefProcedimientoDAO(conexion);
	    	        def.setFAMILIA(procDAO.obtenerFamiliaSubfamilia(tievXtiev, "F",
	    	        		getSistemaPorDefecto(null)));
	    	        def.setSUBFAMILIA(procDAO.obtenerFamiliaSubfamilia(tievXtiev, "S",
	    	        		getSistemaPorDefecto(null)));
	    	    }
		      	listaAuxiliar.add(def);
		      } //if (!(listaRefDefProcUnicos.contains(refDefProc)))
		    } // while (rs.next())
		    
		    /**
		     * Ahora se añaden a la lista los datos obtenidos de la tercera subquery del UNION		     
		     */
		    
		    // Se limpian los arrays con los parámetros del PreparedStatement y la clausula where
		    parametros = new ArrayList<Object>();
	      strWhere = GeneradorWhere.generarWhere(where, parametros);

	      // Third path: procedures reached through valid allowed blocks, joined on end block and
	      // phase, with the start block compared as above.
	      query = new StringBuffer("SELECT * FROM ( ");
		    query.append("SELECT ");
		    query.append("TV.X_TIEV, ");
		    query.append("TV.C_ABREVIATURA, ");
		    query.append("TV.D_DESCRIPCION, ");
		    query.append("TV.T_DESCRIPCION_AMP, ");
		    query.append("TV.V_CATEGORIA, ");
		    query.append("TV.T_COMENTARIOS, ");
		    query.append("TV.UORG_X_UORG, ");
		    query.append("TV.UORG_X_UORG_COMP as REF_UORG_COMP, ");
		    query.append("TV.UORG_X_UORG_RES as REF_UORG_RES, ");
		    query.append("TV.UORG_X_UORG_TRAM as REF_UORG_TRAM, ");
		    query.append("TV.STMA_X_STMA, ");
		    query.append("S.C_SISTEMA, ");
		    query.append("S.D_SISTEMA, ");
		    query.append("CASE WHEN TV.B_OTROS_DATOS is NULL THEN 'N' ELSE 'S' END as OTROS, ");
		    query.append("TV.C_NIWA, ");
		    query.append("TV.L_VIGENTE, ");
		    query.append("TV.L_INFORMAR, ");
		    query.append("TV.TIEV_X_TIEV, ");
		    query.append("TV.USUA_C_USUA_BLQ ");
		    query.append("FROM ");
		    query.append("TR_TIPOS_EVOLUCIONES TV,");
		    query.append("TR_BLOQUES_PERMITIDOS BP, ");
		    query.append("TR_BLOQPEREVOL_X_PERFILES BPP, ");	
		    query.append("GN_SISTEMAS S ");
		    query.append("WHERE ");
		    query.append("BP.L_VALIDO = 'S' AND ");
		    // Rows where both start blocks are NULL must also match, and a plain equality never
		    // holds between two NULLs, so the NULL case is written out.
		    query.append("( (BP.BLOQ_X_BLOQ_INI = BPP.BXTE_X_BLOQ_INI) OR (BP.BLOQ_X_BLOQ_INI IS NULL AND BPP.BXTE_X_BLOQ_INI is NULL ) ) AND ");
		    query.append("BP.BLOQ_X_BLOQ_FIN = BPP.BXTE_X_BLOQ_FIN AND ");
		    query.append("BP.FASE_X_FASE = BPP.BXTE_X_FASE AND ");
		    query.append("TV.STMA_X_STMA = S.X_STMA AND ");
		    query.append("BPP.BXTE_X_TIEV = TV.X_TIEV ");
		    query.append("AND ( " + wherePEUS + " ) ");
		    query.append(") P");
		    query.append(strWhere);
		    query.append(strOrderBy);
	      
	      // Crear statement preparado.
	      pstmt = TrUtil.createPreparedStatement(conn, query, log.isDebugEnabled());
	      GeneradorWhere.establecerParametrosWhere(pstmt,1, parametros);
	      
	      // Depuración de sql ejecutado
	      if (log.isDebugEnabled()) {
	        log.debug("################### Tercera parte del UNION ###################", methodName);
			    log.debug(((LoggableStatement)pstmt).getQueryString(), methodName);
	      } //if (log.isDebugEnabled())
	      
	      // Ejecutamos la query que nos devolverá el resultado
	      rs = pstmt.executeQuery();
		    while (rs.next()){
		      BigDecimal refDefProc = rs.getBigDecimal("X_TIEV");
		      if (!(listaRefDefProcUnicos.contains(refDefProc))) {
		      	// Si no se contiene se añade al array de únicos
		      	listaRefDefProcUnicos.add(refDefProc);
		      	// Se crea el nuevo objeto con los datos
		      	TrDefProcedimiento def = new TrDefProcedimiento();
		    		// Como clave se utiliza el campo X_TIEV
		      	def.setREFDEFPROC(new TpoPK(rs.getBigDecimal("X_TIEV")));
		      	// set abreviatura
		      	def.setABREVIATURA(rs.getString("C_ABREVIATURA"));
		      	// set descripcion
		      	def.setDESCRIPCION(rs.getString("D_DESCRIPCION"));
		      	// set otraDescripcion
		      	def.setDESCRIPCIONAMP(rs.getString("T_DESCRIPCION_AMP"));
		      	// set categoria
		      	def.setCATEGORIA(rs.getString("V_CATEGORIA"));
		      	// set comentarios
		      	def.setCOMENTARIOS(rs.getString("T_COMENTARIOS"));
		      	// Datos del organismo <-- Se traerá luego resto de organismos
		      	// Ref. organismo principal <-- Se añade para conjunto de busqueda
		      	BigDecimal refOrg = rs.getBigDecimal("UORG_X_UORG");
		      	if ((refOrg != null) && !(listaRefOrg.contains(refOrg))) {
		      		listaRefOrg.add(refOrg);
		        }
		      	TrOrganismo organismo = new TrOrganismo();
		      	organismo.setREFORGANISMO(new TpoPK(refOrg));
		      	def.setORGANISMO(organismo);
		      	// Datos del organismo competente <-- Se traerá luego resto de organismos
		      	// Refencia organismo <-- Se añade para conjunto de busqueda
		      	BigDecimal refOrgComp = rs.getBigDecimal("REF_UORG_COMP");
		      	if ((refOrgComp != null) && !(listaRefOrg.contains(refOrgComp))) {
		      		listaRefOrg.add(refOrgComp);        
		        }
		        TrOrganismo organismoComp = new TrOrganismo();
		        organismoComp.setREFORGANISMO(new TpoPK(refOrgComp));
		      	def.setORGCOMPETENTE(organismoComp);		      	
		      	// Datos del organismo resuelve <-- Se traerá luego resto de organismos
		      	// Referencia organismo <-- Se añade para conjunto de busqueda
		      	BigDecimal refOrgRes = rs.getBigDecimal("REF_UORG_RES");
		      	if ((refOrgRes != null) && !(listaRefOrg.contains(refOrgRes))) {
		      		listaRefOrg.add(refOrgRes);        
		        }
		        TrOrganismo organismoRes = new TrOrganismo();
		        organismoRes.setREFORGANISMO(new TpoPK(refOrgRes));
		      	def.setORGRESUELVE(organismoRes);
		      	// Datos del organismo tramita <-- Se traerá luego resto de organismos
		      	// Referencia organismo <-- Se añade para conjunto de busqueda
		      	BigDecimal refOrgTram = rs.getBigDecimal("REF_UORG_TRAM");
		      	if ((refOrgTram != null) && !(listaRefOrg.contains(refOrgTram))) {
		      		listaRefOrg.add(refOrgTram);        
		        }
		        TrOrganismo organismoTram = new TrOrganismo();
		        organismoTram.setREFORGANISMO(new TpoPK(refOrgTram));
		      	def.setORGTRAMITA(organismoTram);
		      	// sistema 
		      	TrSistema stma = new TrSistema();
		      	stma.setREFSTMA(new TpoPK(rs.getBigDecimal("STMA_X_STMA") ));
		      	stma.setCODSTMA(rs.getString("C_SISTEMA"));
			    stma.setDESCRIPCION(rs.getString("D_SISTEMA"));
			    def.setSTMA(stma);
		      	// set otrosDatos
		      	def.setOTROSDATOS(rs.getString("OTROS"));
		      	// set niwa
		      	def.setCODWANDA(rs.getString("C_NIWA"));
		      	// set vigente
		      	def.setVIGENTE(rs.getString("L_VIGENTE"));
		      	// set informar
		      	def.setINFORMAR(rs.getString("L_INFORMAR"));
		      	// set codUsuBlq 
		      	def.setUSUARIOBLQ(rs.getString("USUA_C_USUA_BLQ"));
		      	// Familia y subfamilia del procedimiento
		      	BigDecimal tievXtiev = rs.getBigDecimal("TIEV_X_TIEV");
	    	    if (tievXtiev != null) {
	    	    	TrDefProcedimientoDAO procDAO = new TrDefProcedimientoDAO(conexion);
	    	        def.setFAMILIA(procDAO.obtenerFamiliaSubfamilia(tievXtiev, "F",
	    	        		getSistemaPorDefecto(null)));
	    	        def.setSUBFAMILIA(procDAO.obtenerFamiliaSubfamilia(tievXtiev, "S",
	    	        		getSistemaPorDefecto(null)));
	    	    }
		      	listaAuxiliar.add(def);
		      } //if (!(listaRefDefProcUnicos.contains(refDefProc)))
		    } // while (rs.next())
		    
		    // Comprobar que la lista auxiliar no esté vacía
		    if (listaAuxiliar.size() != 0) {
		      /**
		       * Ahora hay que obtener los datos de los organismos basándonos en la lista de identificadores
		       * de organismos antes obtenidos (listaRefOrg)
		       */		      
		      // Hay que pedir los datos de gn_uni_org (organismos) para comprobar quien se corresponden con el reconjunto obtenido de organismos
			    // Ahora se hace la queryOrganismo
			    
			    StringBuffer queryOrgAux = new StringBuffer("");
			    // Se incluyen todos los ids de organismos en el where para limitar la búsqueda
			    if (listaRefOrg.size() > 0) {
			    	// En primer lugar se obtiene la condición where con los ids de organismo
	    		  Iterator<BigDecimal> itOrg = listaRefOrg.iterator();
			      while (itOrg.hasNext()) {
			        // Builds the id condition for the organism query. For example, ids 10 and 20
			        // give " X_UORG=10 OR  X_UORG=20". The enclosing check ensures at least one
			        // id.
			        queryOrgAux.append(" X_UORG="+itOrg.next());
			        if (itOrg.hasNext()) {
			        	queryOrgAux.append(" OR ");
			        } //if (itOrg.hasNext())
			      } //while (itOrg.hasNext())    		
		    			      
	  			// Establecer clausula where
	  			strWhereOrg = GeneradorWhere.generarWhere(whereOrg, parametrosOrg);
	  			// Establecer clausula order by
	  			strOrderByOrg = GeneradorOrderBy.generarOrderBy(orderByOrg);
	  			
	  			StringBuffer queryOrg = new StringBuffer("SELECT * FROM ( SELECT ");
	  			queryOrg.append("X_UORG, ");
	  			queryOrg.append("S_UNI_ORG, ");
	  			// S_UNI_ORG is exposed under three more aliases so whereOrg and orderByOrg can
	  			// name any of them on the outer alias P. Only X_UORG and S_UNI_ORG are read back.
	  			queryOrg.append("S_UNI_ORG as ORGANISMO_COMP, ");
	  			queryOrg.append("S_UNI_ORG as ORGANISMO_RES, ");
	  			queryOrg.append("S_UNI_ORG as ORGANISMO_TRAM ");
	  			queryOrg.append("FROM ");
	  			queryOrg.append("GN_UNI_ORG ");
	  			queryOrg.append("WHERE ");
	  			queryOrg.append("( " + queryOrgAux + " )");
	  			queryOrg.append(" ) P "); 
	  			queryOrg.append(strWhereOrg);
	  			queryOrg.append(strOrderByOrg);
	  			// Crear statement preparado.
	        pstmtOrg = TrUtil.createPreparedStatement(conn, queryOrg, log.isDebugEnabled());	        
	  		  // As with the procedure queries, the ids are literal text, so whereOrg parameters
	  		  // start at index 1.
	  		  GeneradorWhere.establecerParametrosWhere(pstmtOrg,1, parametrosOrg);
	  		  
	  		  // Depuración de sql ejecutado
	        if (log.isDebugEnabled()) {
	          log.debug("################### SQL para ORGANISMOS ###################", methodName);
	  			  log.debug(((LoggableStatement)pstmtOrg).getQueryString(), methodName);
	        } //if (log.isDebugEnabled())
	        
	        // Ejecutar query
	        rsOrg = pstmtOrg.executeQuery();
	        // Any rows already in the map are overwritten by the same id, so the map holds one
	        // entry per organism.
	        while (rsOrg.next()){
	  				// Obtener el valor X_UORG <-- Se utilizará como clave
	  				BigDecimal refOrg = rsOrg.getBigDecimal("X_UORG");
	  				// Obtener el nombre del organismo
	  				String nombreOrg = rsOrg.getString("S_UNI_ORG");
	  				// Crear objeto TrOrganismo
	  				TrOrganismo org = new TrOrganismo();
	  				org.setREFORGANISMO(new TpoPK(refOrg));
	  				org.setNOMBRE(nombreOrg);
	  				// X_UORG comes only from the ids in the condition, so keys are never null, and
	  				// each id maps to one organism object shared by every procedure that refers to
	  				// it.
	  				mapaOrganismos.put(refOrg,org);
	        } //while (rsOrg.next())
	        
	        // Comprobar si se han obtenido datos
	        if (mapaOrganismos.size() == 0) {
	        	// No se ha obtenido ningún organismo que se ajuste a la condición
	        	return null;
	        } //if (mapaOrganismos.size() == 0)
	        
			    } // if (listaRefOrg.size() > 0)
			    
			    // En este punto ya se tiene el mapa de organismos obtenido, por lo que se añadirá 
			    //   cada TrDefProcedimiento obtenido a la lista si coincide con la condición where
			    //   de organismos dada (si se le ha dado)
			   
			    // Ahora se recorre toda la listaAuxiliar obtenida y se va transfiriendo a la lista
			    //   de resultados si coincide con los organismos dados (si se da alguno)
			    Iterator<TrDefProcedimiento> itLista = listaAuxiliar.iterator();
			    // Moves procedures from the auxiliary list to the result in load order, replacing
			    // placeholders with full organism objects where found.
			    while (itLista.hasNext()) {
			    	TrDefProcedimiento defProc = itLista.next();

			    	// getREFORGANISMO() is never null here, because every procedure had all four
			    	// organisms set with a TpoPK during loading. getPkVal() may still be null.
			    	BigDecimal refOrg = defProc.getORGANISMO().getREFORGANISMO().getPkVal();
			    	BigDecimal refOrgComp = defProc.getORGCOMPETENTE().getREFORGANISMO().getPkVal();
			    	BigDecimal refOrgTram = defProc.getORGTRAMITA().getREFORGANISMO().getPkVal();
			    	BigDecimal refOrgRes = defProc.getORGRESUELVE().getREFORGANISMO().getPkVal();
			    	
			    	// Si se ha dado where de organismos y la lista de identificadores de organismos
			    	//   generada tiene uno o mas elementos...
			    	if ( !(strWhereOrg.equals("")) && (listaRefOrg.size() > 0)) {
			    		// Si alguno de los organismos del procedimiento no está en el mapa
			    		//   no se añade
			    		if (!( mapaOrganismos.containsKey(refOrg) && 
				    		     mapaOrganismos.containsKey(refOrgComp) && 
				    		     mapaOrganismos.containsKey(refOrgTram) && 
				    		     mapaOrganismos.containsKey(refOrgRes)) ) {
			    			// Continua por la siguiente iteración
			    			continue;
			    		} //if !( mapaOrganismos.containsKey(refOrg) ...
			    	} //if ( !(strWhereOrg.equals("")) && (listaRefOrg.size() > 0))
			    	
			    	// Se obtienen los organismos del mapa
			    	TrOrganismo org = mapaOrganismos.get(refOrg);
			    	TrOrganismo orgComp = mapaOrganismos.get(refOrgComp);
			    	TrOrganismo orgTram = mapaOrganismos.get(refOrgTram);
			    	TrOrganismo orgRes = mapaOrganismos.get(refOrgRes);
			    	
			    	// Refs with no entry in the map, including null refs, keep the placeholder
			    	// TrOrganismo that holds only the key and no name.
			    	if (org != null) {
			    		// Se establece el organismo obtenido
			    		defProc.setORGANISMO(org);
			    	}
			    	if (orgComp != null) {
			    		// Se establece el organismoComp obtenido
			    		defProc.setORGCOMPETENTE(orgComp);
			    	}
			    	if (orgTram != null) {
			    		defProc.setORGTRAMITA(orgTram);
			    	}
			    	if (orgRes != null) {
			    		defProc.setORGRESUELVE(orgRes);
			    	}
		
			    	// Añadir objeto definicion de procedimiento al resultado a devolver
				    listaResultado.add(defProc);
			    } //while (itLista.hasNext())
		    } //if (listaAuxiliar.size() != 0)
	      } //if (wherePEUS.length() != 0)
                
      } catch (TrException ex) {
        if (log.isErrorEnabled()) {
          log.error(ex);
        } //if (log.isErrorEnabled())
        // TrException is rethrown as is after logging, so it is not wrapped a second time by the
        // generic handler below.
        throw ex;
    
      } catch (Exception ex) {
        if (log.isErrorEnabled()) {
          log.error(ex);
        } //if (log.isErrorEnabled())
        // Other exceptions are wrapped keeping only their message, so callers always see
        // TrException.
        throw new TrException(ex.getMessage());
    
      } finally  {
	    			    
        // Cerrar recursos
        cerrarRecursos(pstmt, rs);
        cerrarRecursos(pstmtOrg, rsOrg);  
        cerrarRecursos(pstmtPerfiles, rsPerfiles);
        // The connection is handed back on every exit from the try, including the early return
        // when no organism matches.
        devolverConexion();
        
      } //finally

    // Null rather than an empty array is returned for no data. The same happens when the role
    // check fails, the user has no profiles, or no organism matches.
    if (listaResultado.size() == 0) {
      resultado = null;
    } else {      
      // The array is sized to the list so toArray fills it in place.
      resultado = new TrDefProcedimiento[listaResultado.size()];
      resultado = listaResultado.toArray(resultado);
    } //if(listaResultado.size()==0)
              
    return resultado;
  }
  

	/*
	 * Adds a system-aware variable lookup to TrAPIUIImpl, loading type-act data with a second query.
	 */

    /* Identificador del sistema por defecto establecido */

    /*-------------------------------------------------------------
                            Variables
     -------------------------------------------------------------*/

    @Override
    public final TrVariable[] obtenerVariablesSistemaPCT(TpoPK idStma,
                                                     ClausulaWhere where,
                                                     ClausulaWhere whereTipoActo,
                                                     ClausulaOrderBy orderBy,
                                                     ClausulaOrderBy orderByTipoActo)
    throws TrException {

        TrVariable[] resultado = null;
        ArrayList<TrVariable> listaAuxiliar =  new ArrayList<TrVariable>();
        ArrayList<TrVariable> listaResultado =  new ArrayList<TrVariable>();

        final String methodName = "obtenerVariablesSistemaPCT(TpoPK,ClausulaWhere,ClausulaWhere,ClausulaOrderBy,ClausulaOrderBy)";

                        //Filtro del sistema establecido
                        log.debug("Filtramos por el sistema establecido", methodName);
                        // The default system is looked up once and kept in idStmaDefecto for later
                        // calls.
                        if (null == idStmaDefecto) {
                            //Recuperar el sistema por defecto
                            determinarSistemaDefecto();
                        }

                        //Sistema que hace la peticion
                        TpoPK idStmaEstablecido = null;
                        TpoPK idStmaApi = this.obtenerSistemaEstablecido().getREFSTMA();
                        // When the API has a system established that differs from the default one,
                        // it replaces the idStma argument; otherwise, or when either value is
                        // null, the caller's idStma is kept.
                        if (null != idStmaApi && null != idStmaDefecto && !idStmaDefecto.equals(idStmaApi)) {
                            //Esta establecido un sistema distinto al de defecto
                            idStmaEstablecido = idStmaApi;
                        }else {
                            //Esta establecido el sistema por defecto
                            idStmaEstablecido = idStma;
                        }
                        //Se filtran por sistema las clausulas where de variables y tipos de actos
                        ClausulaWhere whereFiltrado = filtrarSistema(where,TrVariable.CAMPO_REFSTMA);
                        ClausulaWhere whereFiltradoTipoActo = filtrarSistema(whereTipoActo,TrTipoActo.CAMPO_REFSTMA);

                        // From here on the parameters hold the system-filtered clauses and the
                        // chosen system, and the debug log shows these values.
                        idStma = idStmaEstablecido;
                        where = whereFiltrado;
                        whereTipoActo =  whereFiltradoTipoActo;

        if (log.isDebugEnabled()) {
            log.debug("Dentro del método "+methodName, methodName);
            StringBuffer sb = new StringBuffer("Parámetros :: ");
            sb.append(" idStma:").append(idStma);
            sb.append(" where:").append(where);
            sb.append(" whereTipoActo:").append(whereTipoActo);
            sb.append(" orderBy:").append(orderBy);
            sb.append(" orderByTipoActo:").append(orderByTipoActo);
            log.debug(sb.toString(), methodName);
        }

        //Comprobar que hay conexion con Trewa
        if (!hayConexion()) {
            throw new TrException("Se ha perdido la conexión");
        }

        // Without this role no query runs and the method returns null.
        if (comprobarRoles("TR_R_USUARIO")){

            //Condicion para las variables
            ClausulaWhere whereVar = new ClausulaWhere();

            //Controles sobre el id. de sistema y clausula where
            if (idStma != null && idStma.getPkVal() != null) {
                comprobarSistema(idStma);
                //Si en la condicion se ha filtrado por sistema se elimina
                if (where == null) {
                    where = new ClausulaWhere();
                }
                where.eliminaCampo(TrVariable.CAMPO_REFSTMA);
                // Any system condition in where was removed above, so only idStma limits the
                // system.
                whereVar.addExpresion(TrVariable.CAMPO_REFSTMA,OperadorWhere.OP_IGUAL,idStma.toString());
            }
            //AÑADIR CONDICION A ClausulaWhere

            if (where != null && where.obtenerNumExpresiones() > 0) {
                whereVar.addExpresion(where);
            }


            //Statements
            PreparedStatement pstmt = null;
            ResultSet rs = null;
            PreparedStatement pstmtTIAC = null;
            ResultSet rsTIAC = null;

            try{
                Connection conn = obtenerConexion();
                String strWhere = "";
                String strOrderBy = "";
                ArrayList<Object> parametros = new ArrayList();

                //Auxiliar para luego recuperar los tipos de actos con sus descripciones
                ArrayList<BigDecimal> listaRefTIAC = new ArrayList();

                //Condiciones de filtrado : Where y OrderBy para Tipo Actos
                String strWhereTIAC = "";
                String strOrderByTIAC = "";
                ArrayList<Object> parametrosTIAC = new ArrayList();
                HashMap<BigDecimal, TrTipoActo> mapaTIAC = new HashMap<BigDecimal, TrTipoActo>();

                //Crear where y orderBy de las variables
                strWhere = GeneradorWhere.generarWhere(whereVar, parametros);
                strOrderBy = GeneradorOrderBy.generarOrderBy(orderBy);;

                //Se recuperan las variables Trewa
                StringBuffer query = new StringBuffer("SELECT V.X_VARI, ");
                                        query.append(" V.C_NOMBRE,");
                                        query.append(" V.D_DESCRIPCION,");
                                        query.append(" V.T_NOMB_FUNCION,");
                                        query.append(" V.STMA_X_STMA,");
                                        query.append(" V.TIAC_X_TIAC,");
                                        query.append(" V.T_PAQUETE,");
                                        query.append(" V.V_IMPLEMENTACION");
                                        query.append(" FROM TR_VARIABLES V ");
                                        query.append(strWhere);
                                        query.append(strOrderBy);

                pstmt = TrUtil.createPreparedStatement(conn, query, log.isDebugEnabled());
                // JDBC parameters are 1-based, so binding starts at index 1.
                GeneradorWhere.establecerParametrosWhere(pstmt, 1, parametros);
                if (log.isDebugEnabled()) {
                    log.debug("################### SQL principal ###################", methodName);
                    // The cast is done only under the same debug check whose flag was passed to
                    // createPreparedStatement.
                    log.debug(((LoggableStatement) pstmt).getQueryString(), methodName);
                }

                rs = pstmt.executeQuery();
                while (rs.next()) {
                    // Se guarda el dato de la REFTIAC para posteriormente recuperar los datos completos de los tipos de actos de cada una
                    BigDecimal refTIAC = rs.getBigDecimal("TIAC_X_TIAC");
                    // Duplicate ids are kept out so that each type act is queried only once.
                    if (refTIAC != null &&
                        !listaRefTIAC.contains(refTIAC)) {
                        listaRefTIAC.add(refTIAC);
                    }
                    //Generar las variables sin el dato del Tipo de Acto de momento (se pone unicamente el REFTIAC) y lo guardamos en un Arraylist.
                    TrVariable var = new TrVariable();
                                var.setREFVARIABLE(new TpoPK(rs.getBigDecimal("X_VARI")));
                                var.setNOMBRE(rs.getString("C_NOMBRE"));
                                var.setDESCRIPCION(rs.getString("D_DESCRIPCION"));
                                var.setFUNCION(rs.getString("T_NOMB_FUNCION"));
                    TrSistema stma = new TrSistema();
                                stma.setREFSTMA(new TpoPK(rs.getBigDecimal("STMA_X_STMA")));
                                var.setSTMA(stma);
                    TrTipoActo tipoActo = new TrTipoActo();
                                tipoActo.setREFTIPOACTO(new TpoPK(refTIAC));
                                var.setTIPOACTO(tipoActo);
                                var.setIMPLEMENTACION(rs.getString("V_IMPLEMENTACION"));
                                var.setPAQUETE(rs.getString("T_PAQUETE"));
                    listaAuxiliar.add(var);
                }//fin while
                //Se recuperan las descripciones de los tipos de actos de esta lista para poder formar las variables
                if (listaAuxiliar.size() != 0) {
                    //Recupero el where/orderBy del Tipo de acto
                    strWhereTIAC = GeneradorWhere.generarWhere(whereTipoActo, parametrosTIAC);
                    strOrderByTIAC = GeneradorOrderBy.generarOrderBy(orderByTipoActo);
                    // When no variable has a type-act reference, the second query is skipped and
                    // mapaTIAC stays empty. If a type-act filter was also given, the loop below
                    // then discards every variable.
                    if (listaRefTIAC.size() > 0) {
                        StringBuffer queryTIACAux = new StringBuffer("");
                        for (Iterator<BigDecimal> itTIAC = listaRefTIAC.iterator(); itTIAC.hasNext();) {
                            // The ids are written as literals, not bind parameters, so
                            // parametrosTIAC only holds the filter's own values. For refs 3 and 7
                            // this builds " X_TIAC=3 OR  X_TIAC=7".
                            queryTIACAux.append(" X_TIAC="+itTIAC.next());
                            if (itTIAC.hasNext()) {
                                queryTIACAux.append(" OR ");
                            }
                        }
                        StringBuffer queryTIAC = new StringBuffer("SELECT ");
                                                queryTIAC.append(" TA.X_TIAC,");
                                                queryTIAC.append(" TA.C_ABREVIATURA,");
                                                queryTIAC.append(" TA.D_DESCRIPCION");
                                                queryTIAC.append(" FROM TR_TIPOS_ACTOS TA");
                                                queryTIAC.append(strWhereTIAC);
                                                // WHERE is added only when the type-act filter
                                                // produced no text; otherwise the id list is ANDed
                                                // onto it.
                                                queryTIAC.append((strWhereTIAC.equals("")?" WHERE ":" AND "));
                                                queryTIAC.append(" ( "+queryTIACAux+" ) ");
                                                queryTIAC.append(strOrderByTIAC);
                        pstmtTIAC = TrUtil.createPreparedStatement(conn, queryTIAC, log.isDebugEnabled());
                        GeneradorWhere.establecerParametrosWhere(pstmtTIAC, 1, parametrosTIAC);
                        if (log.isDebugEnabled()) {
                            log.debug("################### SQL para TIPOS DE ACTOS ###################", methodName);
                            log.debug(((LoggableStatement) pstmtTIAC).getQueryString(), methodName);
                        }
                        rsTIAC = pstmtTIAC.executeQuery();
                        while (rsTIAC.next()) {
                            BigDecimal refTIAC = rsTIAC.getBigDecimal("X_TIAC");
                            TrTipoActo tipoActo = new TrTipoActo();
                            tipoActo.setREFTIPOACTO(new TpoPK(refTIAC));
                            tipoActo.setABREVIATURA(rsTIAC.getString("C_ABREVIATURA"));
                            tipoActo.setDESCRIPCION(rsTIAC.getString("D_DESCRIPCION"));

                            //guarda el tipo de acto con su id
                            mapaTIAC.put(refTIAC,tipoActo);
                        }//fin while
                    }
                    //Se forman los tiposActos con las Descripciones
                    //Formamos el objeto y lo añadimos el arraylist resultado
                    for (TrVariable var : listaAuxiliar) {
                        BigDecimal refTIAC = var.getTIPOACTO().getREFTIPOACTO().getPkVal();
                        //Segun filtro la descarto porque el where para el Tipo de Acto no es vacio y no esta entre los recuperados con la query de TIACs
                        if (!strWhereTIAC.equals("") && !mapaTIAC.containsKey(refTIAC)){
                            continue;
                        } else {
                            //no filtro por tipo de acto
                            //o el where para el tipo de acto no es vacio y esta entre los recuperados con la query de TIACs
                            TrTipoActo tipoActo = mapaTIAC.get(refTIAC);
                            if (tipoActo == null) {
                                // The placeholder has no REFTIPOACTO, so the reference set in the
                                // first loop is lost for type acts that were not found.
                                tipoActo = new TrTipoActo();
                            }
                            // Se establece la descripcion de la variable en el tipo de acto
                            tipoActo.setDESCRIPCION(var.getDESCRIPCION());
                            var.setTIPOACTO(tipoActo);
                            //AÑADO LA VARIABLE
                            listaResultado.add(var);
                        }
                    }//fin for todas las var recuperadas
                }
                //Si no se encuentran variables se cancela el resto de la busqueda
            }catch(TrException ex){
                if (log.isErrorEnabled()) {
                    log.error(ex);
                }
                throw ex;
            }catch(Exception ex){
                if (log.isErrorEnabled()) {
                    log.error(ex);
                }
                // Only the message is kept; the original exception is not attached as a cause.
                throw new TrException(ex.getMessage());
            }finally{
                //cerrar recursos
                cerrarRecursos(pstmt, rs);
                // pstmtTIAC and rsTIAC are still null when the type-act query did not run.
                cerrarRecursos(pstmtTIAC, rsTIAC);
                // The connection is returned even when a query fails.
                devolverConexion();
            }
        }//Fin si existen roles

        //Formar array con las variables recuperadas
        if (listaResultado.size()==0) {
            // An empty search gives null, not an empty array, so callers must check for null.
            resultado = null;
        } else {
            resultado = new TrVariable[listaResultado.size()];
            resultado = listaResultado.toArray(resultado);
        }
        return resultado;
    }

   

	/*
	 * This class extends the base API with an expediente search. It fills organismos and sistemas
	 * using separate queries and filters the results in memory.
	 */

  /**
   * Obtiene los datos de los expedientes existentes en la BD que verifiquen el criterio de
	 * búsqueda especificado, completando sus organismos y sistemas y descartando los expedientes
	 * que no cumplan los filtros de organismos y sistemas.
   * @param idExpediente <code>TpoPK</code> clave primaria del expediente buscado.
	 * @param where clausulas de filtrado para la búsqueda.
	 * @param orderBy establece el orden del resultado.
   * @param exclusiones colección con los valores de campos del expediente que deberán ser excluidos de los
   * resultados.
   * @return expedientes que cumplan los criterios establecidos, o null si no hay ninguno.
   * @throws TrException se produce la excepción cuando se generan excepciones al obtener los datos
   * de la sesión o al establecer una nueva conexión con la base de datos.
   * @see TrExpediente
   */
  @Override
  public TrExpediente[] obtenerExpedientesPCT(TpoPK idExpediente, ClausulaWhere where,
		  																		ClausulaWhere whereOrg, ClausulaWhere whereOrgEnv, ClausulaWhere whereStma,
																					ClausulaOrderBy orderBy, ClausulaOrderBy orderByOrg,
																					ClausulaOrderBy orderByOrgEnv, ClausulaOrderBy orderByStma,
																					ClausulaExclusion exclusiones) throws TrException
  {
		TrExpediente[] resultado = null;
		ArrayList<TrExpediente> listaAuxiliar = new ArrayList<TrExpediente>();
		ArrayList<TrExpediente> listaResultado = new ArrayList<TrExpediente>();
		final String methodName = "obtenerExpedientesPCT(TpoPK,ClausulaWhere,ClausulaWhere,ClausulaWhere,ClausulaWhere,ClausulaOrderBy,ClausulaOrderBy,ClausulaOrderBy,ClausulaOrderBy,ClausulaExclusion)";
		if (log.isDebugEnabled())
		{
			log.debug("Dentro del método " + methodName, methodName);
			StringBuffer sb = new StringBuffer("Parámetros :: ");
			sb.append(" idExpediente:").append(idExpediente);
			sb.append(" where:").append(where);
			sb.append(" whereOrg:").append(whereOrg);
			sb.append(" whereOrgEnv:").append(whereOrgEnv);
			sb.append(" whereStma:").append(whereStma);
			sb.append(" orderBy:").append(orderBy);
			sb.append(" orderByOrg:").append(orderByOrg);
			sb.append(" orderByOrgEnv:").append(orderByOrgEnv);
			sb.append(" orderByStma:").append(orderByStma);
			sb.append(" exclusiones:").append(exclusiones);
			log.debug(sb.toString(), methodName);
		}
	
    // The method fails before doing any work when the session has no connection.
    if (!hayConexion())
    {
      throw new TrException ("Se ha perdido la conexión");
    }
		PreparedStatement pstmt = null;
    ResultSet rs=null;
		PreparedStatement pstmtOrg = null;
    ResultSet rsOrg=null;
		PreparedStatement pstmtOrgEnv = null;
    ResultSet rsOrgEnv=null;
		PreparedStatement pstmtStma = null;
    ResultSet rsStma=null;
		boolean existeExpediente = true;
		
		if( (idExpediente != null) && (idExpediente.getPkVal() != null) )
		{
			// When a key is given, the caller's REFEXP condition is dropped from where, because
			// the key is bound through the two placeholders added to the main query. If
			// comprobarExpediente returns false, no query runs and the method returns null.
			existeExpediente = this.comprobarExpediente(idExpediente, null);
			if(where != null)
			{
				where.eliminaCampo(TrExpediente.CAMPO_REFEXP);
			}
		}
    // Without the TR_R_USUARIO role, nothing is queried and the method returns null.
    if(comprobarRoles("TR_R_USUARIO") && existeExpediente)
    {
      try
      {
        Connection conn = obtenerConexion();
				ArrayList<BigDecimal> listaRefOrg = new ArrayList<BigDecimal>();
				ArrayList<BigDecimal> listaRefOrgEnv = new ArrayList<BigDecimal>();
				ArrayList<BigDecimal> listaRefStma = new ArrayList<BigDecimal>();
				boolean exclSistema = false;
				boolean exclOrganismo = false;
				boolean exclOrgEnvia = false;
				//Comprobar si hay exclusiones
				if(exclusiones != null && (exclusiones.getExclusiones() != null))
				{
					List lstExcl = exclusiones.getExclusiones();
					exclSistema = lstExcl.contains(TrExpediente.EXCL_SISTEMA);
					exclOrganismo = lstExcl.contains(TrExpediente.EXCL_ORGANISMO);
					exclOrgEnvia = lstExcl.contains(TrExpediente.EXCL_ORGENVIA);
				}
				//Generar las cláusulas para referenciar los datos sin relación
				String strWhere = "";
				String strOrderBy = "";
				ArrayList<Object> listaParametros = new ArrayList<Object>();
				
				strWhere = GeneradorWhere.generarWhere(where, listaParametros);
				strOrderBy = GeneradorOrderBy.generarOrderBy(orderBy);
				
				String strWhereOrg = "";
				String strOrderByOrg = "";
				ArrayList<Object> listaParametrosOrg = new ArrayList<Object>();
				// When an exclusion is requested, the where and order by strings stay empty. The
				// later filter then treats that relation as unfiltered, and its query never runs.
				if(!exclOrganismo)
				{
					strWhereOrg = GeneradorWhere.generarWhere(whereOrg, listaParametrosOrg);
					strOrderByOrg = GeneradorOrderBy.generarOrderBy(orderByOrg);
				}
				
				String strWhereOrgEnv = "";
				String strOrderByOrgEnv = "";
				ArrayList<Object> listaParametrosOrgEnv = new ArrayList<Object>();
				if(!exclOrgEnvia)
				{
					strWhereOrgEnv = GeneradorWhere.generarWhere(whereOrgEnv, listaParametrosOrgEnv);
					strOrderByOrgEnv = GeneradorOrderBy.generarOrderBy(orderByOrgEnv);
				}
				// Both the organismo query and the organismo envía query fill this map, keyed by
				// X_UORG.
				HashMap<BigDecimal, TrOrganismo> mapaOrganismos = new HashMap<BigDecimal, TrOrganismo>();
				
				String strWhereStma = "";
				String strOrderByStma = "";
				ArrayList<Object> listaParametrosStma = new ArrayList<Object>();
				if(!exclSistema)
				{
					strWhereStma = GeneradorWhere.generarWhere(whereStma, listaParametrosStma);
					strOrderByStma = GeneradorOrderBy.generarOrderBy(orderByStma);
				}
				HashMap<BigDecimal, TrSistema> mapaSistemas = new HashMap<BigDecimal, TrSistema>();
				
				//Realizamos la consulta principal
				StringBuffer query = new StringBuffer("");
				query.append (" SELECT E.X_EXPE,");
				query.append (" E.T_NUM_EXP,");
				query.append (" E.T_TITULO_EXP,");
				query.append (" ALTA.F_ALTA as FECHA_ALTA,");
				query.append (" E.T_OBSERVACIONES,");
				query.append (" E.T_URL_WANDA,");
				query.append (" E.USUA_C_USUARIO as USUPROPEXP,");
				query.append (" E.UORG_X_UORG,");
				query.append (" E.UORG_X_UORG_ENVIA,");
				query.append (" CE.VEFL_X_TIEV as VEFL_X_TIEV,");
				query.append (" TV.C_ABREVIATURA,");
				query.append (" TV.D_DESCRIPCION,");
				query.append (" CE.VEFL_X_TIEX,");
				query.append (" TE.C_ABREVIATURA as ABREVTIPOEXP,");
				query.append (" TE.D_DESCRIPCION as DESCTIPOEXP,");
				query.append (" TV.STMA_X_STMA,");
				query.append (" CASE WHEN E.B_OTROS_DATOS IS NULL THEN 'N' ELSE 'S' END as OTROS_DATOS,");
				query.append (" E.F_ARCHIVO,");
				query.append (" E.COMP_X_COMP,");
				query.append (" E.L_INFORMADO");
				query.append (" FROM TR_EXPEDIENTES E");
				query.append (" ,TR_CAMBIOS_EVOLEXPS CE,");
				// ALTA takes the earliest F_ASOCIACION per expediente as its fecha de alta. With a
				// key, it is limited to that expediente so the grouping does not scan every row.
				query.append (" (SELECT CEXP2.EXPE_X_EXPE, MIN(CEXP2.F_ASOCIACION) as F_ALTA ");
				query.append (" FROM TR_CAMBIOS_EVOLEXPS CEXP2");
				if( (idExpediente != null) && (idExpediente.getPkVal() != null) )
				{
					query.append(" WHERE CEXP2.EXPE_X_EXPE = ?");
				}
				query.append (" GROUP BY CEXP2.EXPE_X_EXPE) ALTA,");
				query.append (" TR_TIPOS_EVOLUCIONES TV,");
				query.append (" TR_TIPOS_EXPEDIENTES TE");
				query.append (strWhere);
				// A non-empty strWhere already carries its own WHERE keyword, so the join
				// conditions are chained with AND. An empty one needs WHERE added here.
				query.append (strWhere.equals("") ? " WHERE " : " AND ");
				query.append (" E.X_EXPE = CE.EXPE_X_EXPE");
				query.append (" AND CE.EXPE_X_EXPE = ALTA.EXPE_X_EXPE");
				// Only change rows marked active join to the expediente and give its current
				// evolución and tipo.
				query.append (" AND CE.L_ACTIVO = 'S'");
				query.append (" AND CE.VEFL_X_TIEV = TV.X_TIEV");
				query.append (" AND CE.VEFL_X_TIEX = TE.X_TIEX");
				if( (idExpediente != null) && (idExpediente.getPkVal() != null) )
				{
					query.append(" AND E.X_EXPE = ? ");
				}
				query.append(strOrderBy);

				pstmt = TrUtil.createPreparedStatement(conn, query, log.isDebugEnabled());

				// Cargo los parametros en el orden de introducción en la query (usar indice)
				int indice = 1;
				if( (idExpediente != null) && (idExpediente.getPkVal() != null) )
				{
					pstmt.setBigDecimal(indice++, idExpediente != null ? idExpediente.getPkVal() : null);
				}
				indice = GeneradorWhere.establecerParametrosWhere( pstmt, indice, listaParametros);
				if( (idExpediente != null) && (idExpediente.getPkVal() != null) )
				{
					pstmt.setBigDecimal(indice++, idExpediente != null ? idExpediente.getPkVal() : null);
				}
				// The cast works only because createPreparedStatement was given the same debug
				// flag when the statement was built.
				if (log.isDebugEnabled())
				{
					log.debug("################### SQL principal ###################", methodName);
					log.debug(((LoggableStatement)pstmt).getQueryString(), methodName);
				}
				
				rs = pstmt.executeQuery();

				while(rs.next())
				{
					//Obtener los identificadores de los expedientes sin relación que son necesarios
					BigDecimal idOrg = rs.getBigDecimal("UORG_X_UORG");
					BigDecimal idOrgEnv = rs.getBigDecimal("UORG_X_UORG_ENVIA");
					BigDecimal idStma = rs.getBigDecimal("STMA_X_STMA");
					
					// Ids are collected once each, so the secondary queries list each organismo or
					// sistema only once however many expedientes share it.
					if( (idOrg != null) && (!listaRefOrg.contains(idOrg)) )
					{
						listaRefOrg.add(idOrg);
					}
					
					if( (idOrgEnv != null) && (!listaRefOrgEnv.contains(idOrgEnv)) )
					{
						listaRefOrgEnv.add(idOrgEnv);
					}

					if( (idStma != null) && (!listaRefStma.contains(idStma)) )
					{
						listaRefStma.add(idStma);
					}
					
					TrExpediente exp = new TrExpediente();
					exp.setREFEXP(new TpoPK(rs.getBigDecimal("X_EXPE")));
					exp.setNUMEXP(rs.getString("T_NUM_EXP"));
					exp.setTITULOEXP(rs.getString("T_TITULO_EXP"));
					exp.setFECHAALTA(rs.getTimestamp("FECHA_ALTA"));
					exp.setOBSERVACIONES(rs.getString("T_OBSERVACIONES"));
					exp.setURLWANDA(rs.getString("T_URL_WANDA"));
					exp.setPROPIETARIO(rs.getString("USUPROPEXP"));
					//Asignar organismo incompleto con la clave primaria (pk)
					if(idOrg != null)
					{
						TrOrganismo org = new TrOrganismo();
						org.setREFORGANISMO(new TpoPK(idOrg));
						exp.setORGANISMO(org);
					}
					if(idOrgEnv != null)
					{
						TrOrganismo orgEnvia = new TrOrganismo();
						orgEnvia.setREFORGANISMO(new TpoPK(idOrgEnv));
						exp.setORGENVIA(orgEnvia);
					}
					TrDefProcedimiento defProc = new TrDefProcedimiento();
					defProc.setREFDEFPROC(new TpoPK(rs.getBigDecimal("VEFL_X_TIEV")));
					defProc.setDESCRIPCION(rs.getString("D_DESCRIPCION"));
					defProc.setABREVIATURA(rs.getString("C_ABREVIATURA"));
					exp.setDEFPROC(defProc);
					TrTipoExpediente tipoExp = new TrTipoExpediente();
					tipoExp.setREFTIPOEXP(new TpoPK(rs.getBigDecimal("VEFL_X_TIEX")));
					tipoExp.setDESCRIPCION(rs.getString("DESCTIPOEXP"));
					tipoExp.setABREVIATURA(rs.getString("ABREVTIPOEXP"));
					exp.setTIPOEXP(tipoExp);
					//Sólo sistema con la clave primaria (pk)
					TrSistema stma = new TrSistema();
					stma.setREFSTMA(new TpoPK(idStma));
					exp.setSTMA(stma);
					exp.setOTROSDATOS(rs.getString("OTROS_DATOS"));
					exp.setFECHAARCHIVO(rs.getTimestamp("F_ARCHIVO"));
					exp.setINFORMADO(rs.getString("L_INFORMADO"));
					//Asignar componente incompleto con la clave primaria (pk)
					BigDecimal idComp = rs.getBigDecimal("COMP_X_COMP");
					if(idComp != null)
					{
						exp.setREFCOMPONENTE(new TpoPK(idComp));
					}
					listaAuxiliar.add(exp);
				}
				
				///////////////////////////////////////////////////////////////////////////////
				//Obtener los datos relativos a los orgazismos y sistemas, sólo si existen datos
				//en la lista auxiliar
				if( listaAuxiliar.size() != 0 )
				{
					//Organismos
					if( (!exclOrganismo) && (listaRefOrg.size() > 0) )
					{
						// This builds one equality per distinct id, joined by OR. For ids 5 and 7
						// it gives " UO.X_UORG=5 OR  UO.X_UORG=7". The parentheses added below
						// keep the OR from mixing with the AND terms of strWhereOrg.
						StringBuffer queryOrgAux = new StringBuffer("");
						Iterator<BigDecimal> itOrg = listaRefOrg.iterator();
						while(itOrg.hasNext())
						{
							queryOrgAux.append(" UO.X_UORG="+itOrg.next());
							if(itOrg.hasNext())
								queryOrgAux.append(" OR ");
						}

						StringBuffer queryOrg = new StringBuffer("SELECT");
						queryOrg.append (" UO.X_UORG,");
						queryOrg.append (" UO.C_UNI_ORG as CODORG,");
						queryOrg.append (" UO.S_UNI_ORG as NOMBORG,");
						queryOrg.append (" UO.D_UNI_ORG as DESCORG,");
						queryOrg.append (" UO.C_CIWA as CIWAORG, ");
						queryOrg.append (" UO.C_PRELACION as ORDENPRELAORG ");
						queryOrg.append (" FROM GN_UNI_ORG UO ");
						queryOrg.append (strWhereOrg);
						queryOrg.append (strWhereOrg.equals("") ? " WHERE " : " AND ");
						queryOrg.append(" ( "+queryOrgAux+" ) ");
						queryOrg.append(strOrderByOrg);
						pstmtOrg = TrUtil.createPreparedStatement(conn, queryOrg, log.isDebugEnabled());

						// Cargo los parametros en el orden de introducción en la query (usar indice)
						GeneradorWhere.establecerParametrosWhere( pstmtOrg, 1, listaParametrosOrg);
						
						if (log.isDebugEnabled())
						{
							log.debug("################### SQL para Organismos ###################", methodName);
							log.debug(((LoggableStatement)pstmtOrg).getQueryString(), methodName);
						}
				
						rsOrg = pstmtOrg.executeQuery();
						while(rsOrg.next())
						{
							BigDecimal refOrg = rsOrg.getBigDecimal("X_UORG");
							TrOrganismo org = new TrOrganismo();
							org.setREFORGANISMO(new TpoPK(refOrg));
							org.setCODORG(rsOrg.getString("CODORG"));
							org.setNOMBRE(rsOrg.getString("NOMBORG"));
							org.setDESCRIPCION(rsOrg.getString("DESCORG"));
							org.setCIWA(rsOrg.getString("CIWAORG"));
							org.setORDENPRELACION(rsOrg.getString("ORDENPRELAORG"));
							mapaOrganismos.put(refOrg, org);
						}
					}
					
					//Organismos que envían
					if( (!exclOrgEnvia) && (listaRefOrgEnv.size() > 0) )
					{
						StringBuffer queryOrgEnvAux = new StringBuffer("");
						Iterator<BigDecimal> itOrgEnv = listaRefOrgEnv.iterator();
						while(itOrgEnv.hasNext())
						{
							queryOrgEnvAux.append(" UOE.X_UORG="+itOrgEnv.next());
							if(itOrgEnv.hasNext())
								queryOrgEnvAux.append(" OR ");
						}

						StringBuffer queryOrgEnv = new StringBuffer("SELECT");
						queryOrgEnv.append (" UOE.X_UORG,");
						queryOrgEnv.append (" UOE.C_UNI_ORG as CODORGENVIA,");
						queryOrgEnv.append (" UOE.S_UNI_ORG as NOMBORGENVIA,");
						queryOrgEnv.append (" UOE.D_UNI_ORG as DESCORGENVIA,");
						queryOrgEnv.append (" UOE.C_CIWA as CIWAORGENVIA, ");
						queryOrgEnv.append (" UOE.C_PRELACION as ORDENPRELAORGENVIA ");
						queryOrgEnv.append (" FROM GN_UNI_ORG UOE ");
						queryOrgEnv.append (strWhereOrgEnv);
						queryOrgEnv.append (strWhereOrgEnv.equals("") ? " WHERE " : " AND ");
						queryOrgEnv.append(" ( "+queryOrgEnvAux+" ) ");
						queryOrgEnv.append(strOrderByOrgEnv);
						pstmtOrgEnv = TrUtil.createPreparedStatement(conn, queryOrgEnv, log.isDebugEnabled());

						// Cargo los parametros en el orden de introducción en la query (usar indice)
						GeneradorWhere.establecerParametrosWhere( pstmtOrgEnv, 1, listaParametrosOrgEnv);
					
						if (log.isDebugEnabled())
						{
							log.debug("################### SQL para Organismos que envían ###################", methodName);
							log.debug(((LoggableStatement)pstmtOrgEnv).getQueryString(), methodName);
						}
				
						rsOrgEnv = pstmtOrgEnv.executeQuery();
						while(rsOrgEnv.next())
						{
							BigDecimal refOrg = rsOrgEnv.getBigDecimal("X_UORG");
							TrOrganismo org = new TrOrganismo();
							org.setREFORGANISMO(new TpoPK(refOrg));
							org.setCODORG(rsOrgEnv.getString("CODORGENVIA"));
							org.setNOMBRE(rsOrgEnv.getString("NOMBORGENVIA"));
							org.setDESCRIPCION(rsOrgEnv.getString("DESCORGENVIA"));
							org.setCIWA(rsOrgEnv.getString("CIWAORGENVIA"));
							org.setORDENPRELACION(rsOrgEnv.getString("ORDENPRELAORGENVIA"));
							mapaOrganismos.put(refOrg, org);
						}
					}
					
					//Sistemas
					if( (!exclSistema) && (listaRefStma.size() > 0) )
					{
						StringBuffer queryStmaAux = new StringBuffer("");
						Iterator<BigDecimal> itStma = listaRefStma.iterator();
						while(itStma.hasNext())
						{
							queryStmaAux.append(" S.X_STMA="+itStma.next());
							if(itStma.hasNext())
								queryStmaAux.append(" OR ");
						}

						StringBuffer queryStma = new StringBuffer("SELECT");
						queryStma.append (" S.X_STMA,");
						queryStma.append (" S.C_SISTEMA");
						queryStma.append (" FROM GN_SISTEMAS S ");
						queryStma.append (strWhereStma);
						queryStma.append (strWhereStma.equals("") ? " WHERE " : " AND ");
						queryStma.append(" ( "+queryStmaAux+" ) ");
						queryStma.append(strOrderByStma);
						pstmtStma = TrUtil.createPreparedStatement(conn, queryStma, log.isDebugEnabled());

						// Cargo los parametros en el orden de introducción en la query (usar indice)
						GeneradorWhere.establecerParametrosWhere( pstmtStma, 1, listaParametrosStma);
						
						if (log.isDebugEnabled())
						{
							log.debug("################### SQL para Sistemas ###################", methodName);
							log.debug(((LoggableStatement)pstmtStma).getQueryString(), methodName);
						}
				
						rsStma = pstmtStma.executeQuery();
						while(rsStma.next())
						{
							BigDecimal idStma = rsStma.getBigDecimal("X_STMA");
							TrSistema stma = new TrSistema();
							stma.setREFSTMA(new TpoPK(idStma));
							stma.setCODSTMA(rsStma.getString("C_SISTEMA"));
							mapaSistemas.put(idStma, stma);
						}
					}
					
					//Completar los datos del expediente y almacenar el resultado final
					for(TrExpediente e : listaAuxiliar)
					{
						BigDecimal refStma = e.getSTMA().getREFSTMA().getPkVal();
						TrOrganismo org = e.getORGANISMO();
						TrOrganismo orgEnv = e.getORGENVIA();
						//Comprobar el filtro de refencias
						if( ( ( exclSistema || mapaSistemas.containsKey(refStma) ) ) &&
								( ( org == null ) ? strWhereOrg.equals("") : true ) &&
								( ( orgEnv == null ) ? strWhereOrgEnv.equals("") : true ) &&
								( ( ( exclOrganismo ) || 
											( 
												( org == null ) || 
												( strWhereOrg.equals("") || mapaOrganismos.containsKey(org.getREFORGANISMO().getPkVal()) ) 
											)
									)
								) &&
								( ( ( exclOrgEnvia ) || 
											( 
												( orgEnv == null ) || 
												( strWhereOrgEnv.equals("") || mapaOrganismos.containsKey(orgEnv.getREFORGANISMO().getPkVal()) ) 
											)
									)
								) )
						{
							//Rellenar organismo
							if(org != null)
							{
								// mapaOrganismos.get returns null for any key that was not loaded.
								// When organismos are excluded or unfiltered and not returned, the
								// placeholder organismo holding only its key is replaced by null.
								e.setORGANISMO(mapaOrganismos.get(org.getREFORGANISMO().getPkVal()));
							}
							//Rellenar organismo envía
							if(orgEnv != null)
							{
								e.setORGENVIA(mapaOrganismos.get(orgEnv.getREFORGANISMO().getPkVal()));
							}
							//Rellenar sistema
							TrSistema stma = mapaSistemas.get(refStma);
							e.setSTMA(stma);
							//Añadir expediente completo al resultado final
							listaResultado.add(e);
						}
					}
				}
				///////////////////////////////////////////////////////////////////////////////
        }
        catch (TrException ex)
        {
          if (log.isErrorEnabled())
          {
            log.error(ex);
          }
          throw ex;
        }
        catch (Exception ex)
        {
          if (log.isErrorEnabled())
          {
            log.error(ex);
          }
          throw new TrException(ex.getMessage());
        }
        finally
        {
					// Statements that were never opened are still null here, so this closes all
					// four sets unconditionally. The connection is always returned, even after an
					// error.
					cerrarRecursos(pstmt, rs);
					cerrarRecursos(pstmtOrg, rsOrg);
					cerrarRecursos(pstmtOrgEnv, rsOrgEnv);
					cerrarRecursos(pstmtStma, rsStma);
          devolverConexion();
        }
      }
		
		//Llegados a este punto ya tenemos la lista final a devolver
		if(listaResultado.size() == 0)
		{
			resultado = null;
		}
		else
		{
			resultado = new TrExpediente[listaResultado.size()];
			resultado = listaResultado.toArray(resultado);
		}
		return resultado;
  }


	/*
	 * UI API implementation whose user-profile query is restricted to a default system kept in
	 * idStmaDefecto.
	 */

    /*
     * Checked for null at the start of obtenerPerfilesUsuarioPCT. While it is null, the default
     * system is looked up again.
     */

	/**
	 * Devuelve las asociaciones usuario-perfil con sus perfiles, usuarios y sistemas cargados,
	 * filtrando perfiles y sistemas por el sistema por defecto.
	 * Devuelve null si no se encuentra ninguna.
	 */
	@Override
	public TrUsuarioPerfilUsuario[] obtenerPerfilesUsuarioPCT(ClausulaWhere where,
															  ClausulaWhere wherePerfiles,
															  ClausulaWhere whereUsuarios,
															  ClausulaWhere whereSistemas,
															  ClausulaOrderBy orderBy,
															  ClausulaOrderBy orderByPerfiles,
															  ClausulaOrderBy orderByUsuarios,
															  ClausulaOrderBy orderBySistemas)
													   throws TrException{

		
		TrUsuarioPerfilUsuario[] resultado = null;
		// Holds only the associations that pass the final join, and stays empty if any stage finds
		// nothing.
		ArrayList<TrUsuarioPerfilUsuario> listaResultado = new ArrayList<TrUsuarioPerfilUsuario>();
		// Every association read from TR_USUARIOS_X_PERFILES_USUARIO, before filtering by profile,
		// user and system.
		ArrayList<TrUsuarioPerfilUsuario> listaAuxiliar = new ArrayList<TrUsuarioPerfilUsuario>();

		//Nombre del método para el log
		final String methodName = "obtenerPerfilesPCT(ClausulaWhere,ClausulaWhere,ClausulaWhere,ClausulaWhere,ClausulaOrderBy,ClausulaOrderBy,ClausulaOrderBy,ClausulaOrderBy)";

		log.debug("Filtramos por el sistema establecido", methodName);

		//Si no disponemos del identificador del sistema por defecto, lo obtenemos
		if(null == idStmaDefecto)
			determinarSistemaDefecto();

		//Filtramos por el sistema que debemos seleccionar
		ClausulaWhere whereFiltradoSistemas = this.filtrarSistema(whereSistemas, TrSistema.CAMPO_REFSTMA);
		// The parameters are reassigned so that the debug log below shows the clauses after the
		// system filter was added.
		whereSistemas = whereFiltradoSistemas;

		ClausulaWhere whereFiltradoPerfiles = this.filtrarSistema(wherePerfiles, TrPerfilUsuario.CAMPO_REFSTMA);
		wherePerfiles = whereFiltradoPerfiles;

		if(log.isDebugEnabled()){
			log.debug("Dentro del método "+methodName,methodName);
			StringBuffer sb = new StringBuffer("Parámetros :: ");
			sb.append(" where:").append(where);
			sb.append(" wherePerfiles:").append(wherePerfiles);
			sb.append(" whereUsuarios:").append(whereUsuarios);
			sb.append(" whereSistemas:").append(whereSistemas);
			sb.append(" orderBy:").append(orderBy);
			sb.append(" orderByPerfiles:").append(orderByPerfiles);
			sb.append(" orderByUsuarios:").append(orderByUsuarios);
			sb.append(" orderBySistemas:").append(orderBySistemas);
			log.debug(sb.toString(),methodName);
		}

		//Control de Conexión
		if (!hayConexion()) {
			// The connection is checked before the role check, so a lost connection fails even for
			// callers without the role.
			throw new TrException("Se ha perdido la conexión");
		}

		//Chequeo de ROLES
		if (comprobarRoles("TR_R_USUARIO")){
			PreparedStatement pstmt = null;
			ResultSet rs = null;

			PreparedStatement pstmtPerfiles = null;
			ResultSet rsPerfiles = null;

			PreparedStatement pstmtUsuarios = null;
			ResultSet rsUsuarios = null;

			PreparedStatement pstmtSistemas = null;
			ResultSet rsSistemas = null;

			try {				
				//Obtenemos la conexión
				Connection conn = obtenerConexion();

				//Selección de TR_USUARIOS_X_PERFILES_USUARIO
				String strWhere = "";
				String strOrderBy = "";
				ArrayList<Object> parametros = new ArrayList<Object>();
				ArrayList<BigDecimal> listaRefPerfiles = new ArrayList<BigDecimal>();
				ArrayList<String> listaRefUsuarios = new ArrayList<String>();

				//Selección de TR_PERFILES_USUARIOS
				String strWherePerfiles = "";
				String strOrderByPerfiles = "";
				ArrayList<Object> parametrosPerfiles = new ArrayList<Object>();
				ArrayList<BigDecimal> listaRefSistemas = new ArrayList<BigDecimal>();
				// Indexes the loaded rows by id so the final join can look them up per
				// association.
				HashMap<BigDecimal,TrPerfilUsuario> mapaPerfiles = new HashMap<BigDecimal, TrPerfilUsuario>();

				//Selección de GN_USUARIOS
				String strWhereUsuarios = "";
				String strOrderByUsuarios = "";
				ArrayList<Object> parametrosUsuarios = new ArrayList<Object>();
				HashMap<String,TrUsuario> mapaUsuarios = new HashMap<String, TrUsuario>();

				//Selección de GN_SISTEMAS
				String strWhereSistemas = "";
				String strOrderBySistemas = "";
				ArrayList<Object> parametrosSistemas = new ArrayList<Object>();
				HashMap<BigDecimal,TrSistema> mapaSistemas = new HashMap<BigDecimal, TrSistema>();

				/***************************
				 * Selección de TR_USUARIOS_X_PERFILES_USUARIO
				 ***************************/
				strWhere = GeneradorWhere.generarWhere(where,parametros);
				strOrderBy = GeneradorOrderBy.generarOrderBy(orderBy);

				//Query
				StringBuffer query = new StringBuffer("SELECT ");

				query.append("PEUS_X_PEUS, ");
				query.append("USUA_C_USUARIO ");

				query.append("FROM TR_USUARIOS_X_PERFILES_USUARIO ");				
				query.append(strWhere);
				query.append(strOrderBy);

				//Generamos el preparedStatement con todo el query creado
				pstmt = TrUtil.createPreparedStatement(conn, query,log.isDebugEnabled());

				//Establecemos los parámetros del WHERE
				GeneradorWhere.establecerParametrosWhere(pstmt, 1, parametros);				

				//SQL
				if (log.isDebugEnabled()) {
					log.debug("################### SQL principal ###################",methodName);
					// The cast is made only under the same debug flag that was passed to
					// createPreparedStatement.
					log.debug(((LoggableStatement)pstmt).getQueryString(),methodName);
				}

				//	ResultSet
				rs = pstmt.executeQuery();

				//Recorremos los resultados
				while(rs.next()){

					//Obtenemos el Identificador del perfil (peus_x_peus)
					BigDecimal refPerfil = rs.getBigDecimal("PEUS_X_PEUS");
					
					//Obtenemos el Identificador del usuario (usua_c_usuario)
					String refUsuario = rs.getString("USUA_C_USUARIO");
						
					//Obtenemos una nueva lista con los perfiles sin repetir
					if(!listaRefPerfiles.contains(refPerfil))
						listaRefPerfiles.add(refPerfil);

					//Obtenemos una nueva lista con los usuarios sin repetir
					if(!listaRefUsuarios.contains(refUsuario))
						listaRefUsuarios.add(refUsuario);

					//creamos el usuario, el perfil y el usuarioPerfiusuario para luego poder mirar los datos
					TrUsuarioPerfilUsuario usuPerfUsu = new TrUsuarioPerfilUsuario();
					TrPerfilUsuario perfil = new TrPerfilUsuario();
					// Placeholder objects that carry only the ids read here. They are replaced by
					// fully loaded objects in the final join.
					perfil.setREFPERFILUSU(new TpoPK(refPerfil));
					
					TrUsuario usuario = new TrUsuario();
					usuario.setCODUSUARIO(refUsuario);
					
					//Insertamos en TrUsuarioPerfilUsuario
					usuPerfUsu.setPERFILUSU(perfil);
					usuPerfUsu.setUSUARIO(usuario);

					//Agregamos el objeto como resultado auxiliar
					listaAuxiliar.add(usuPerfUsu);
				}

				//Comprobamos que se han encontrado resultados
				if(listaAuxiliar.size() != 0){

					/***************************
					 * Selección de TR_PERFILES_USUARIOS
					 **************************/
					//Obtenemos los String
					strWherePerfiles = GeneradorWhere.generarWhere(wherePerfiles, parametrosPerfiles);
					strOrderByPerfiles = GeneradorOrderBy.generarOrderBy(orderByPerfiles);

					StringBuffer queryPerfilesAux = new StringBuffer("");
					//Cargamos un String con todos los perfiles encontrados anteriormente
					for(Iterator<BigDecimal> itPerfiles = listaRefPerfiles.iterator();itPerfiles.hasNext();){
						// Profile ids are written into the SQL as literals from
						// BigDecimal.toString. For example, refs 3 and 7 give " X_PEUS=3 OR
						// X_PEUS=7".
						queryPerfilesAux.append(" X_PEUS=" + itPerfiles.next());

						//Si hay otro perfil, este se separa con OR
						if (itPerfiles.hasNext())
							queryPerfilesAux.append(" OR ");					
					}

					StringBuffer queryPerfiles = new StringBuffer("SELECT ");

					queryPerfiles.append("X_PEUS, ");
					queryPerfiles.append("STMA_X_STMA, ");
					queryPerfiles.append("C_NOMBRE, ");
					queryPerfiles.append("D_DESCRIPCION ");

					queryPerfiles.append("FROM TR_PERFILES_USUARIOS ");				
					queryPerfiles.append(strWherePerfiles);
					// An empty string from generarWhere means no caller condition, so the id list
					// opens the WHERE. Otherwise the list is ANDed after the caller's clause, and
					// the parentheses keep its ORs from binding to that clause.
					queryPerfiles.append(strWherePerfiles.equals("") ? " WHERE " : " AND ");
					queryPerfiles.append(" ( " + queryPerfilesAux + " ) ");
					queryPerfiles.append(strOrderByPerfiles);	


					//Generamos el preparedStatement con todo el query creado
					pstmtPerfiles = TrUtil.createPreparedStatement(conn, queryPerfiles,log.isDebugEnabled());

					//Establecemos los parámetros del WHERE para TR_PERFILES_USUARIOS
					GeneradorWhere.establecerParametrosWhere(pstmtPerfiles, 1, parametrosPerfiles);

					//SQL
					if (log.isDebugEnabled()) {
						log.debug("################### SQL para perfiles de usuario ###################",methodName);
						log.debug(((LoggableStatement)pstmtPerfiles).getQueryString(),methodName);
					}

					//	ResultSet
					rsPerfiles = pstmtPerfiles.executeQuery();

					//Generamos el mapa con los perfiles data pero con Identificador de perfil como clave
					while(rsPerfiles.next()){
						BigDecimal refPerfil = rsPerfiles.getBigDecimal("X_PEUS");
						BigDecimal refStma = rsPerfiles.getBigDecimal("STMA_X_STMA");
						
						//Generamos una lista con las referencias al sistema
						if(!listaRefSistemas.contains(refStma))
							listaRefSistemas.add(refStma);

						TrPerfilUsuario perfil = new TrPerfilUsuario();
						perfil.setREFPERFILUSU(new TpoPK(refPerfil));

						
						
						perfil.setNOMBRE(rsPerfiles.getString("C_NOMBRE"));
						perfil.setDESCRIPCION(rsPerfiles.getString("D_DESCRIPCION"));
						
						//Sistema del perfil, sólo con su referencia
						TrSistema stma = new TrSistema();
						// The system carries only its reference here. The full GN_SISTEMAS row
						// replaces it in the final join.
						stma.setREFSTMA(new TpoPK(refStma));
						perfil.setSTMA(stma);

						// Keys are compared with BigDecimal.equals, so 5 and 5.0 are different
						// keys. A later row with the same X_PEUS replaces the earlier one.
						mapaPerfiles.put(refPerfil, perfil);		
					}


					//Comprobamos que se han cargado datos en el map
					if(mapaPerfiles.size() != 0){ 

						/***************************
						 * Selección de GN_USUARIOS
						 **************************/
						//Obtenemos el WHERE
						strWhereUsuarios = GeneradorWhere.generarWhere(whereUsuarios, parametrosUsuarios);
						strOrderByUsuarios = GeneradorOrderBy.generarOrderBy(orderByUsuarios);

						StringBuffer queryUsuariosAux = new StringBuffer("");
						//Cargamos un String con todos los usuarios encontrados anteriormente
						for(Iterator<String> itUsuarios = listaRefUsuarios.iterator();itUsuarios.hasNext();){
							//Las comillas simples del código se duplican para no romper el literal SQL
							String codUsuario = itUsuarios.next();
							// Quotes are doubled so a code like O'Brien becomes 'O''Brien' inside
							// the literal.
							queryUsuariosAux.append(" C_USUARIO='" + (codUsuario == null ? null : codUsuario.replace("'", "''")) + "'");

							//Si hay otro usuario, este se separa con OR
							if (itUsuarios.hasNext())
								queryUsuariosAux.append(" OR ");
						}

						StringBuffer queryUsuarios = new StringBuffer("SELECT ");

						queryUsuarios.append("C_USUARIO,  ");
						queryUsuarios.append("V_TIPO_IDENT, ");
						queryUsuarios.append("T_IDENTIFICADOR, ");
						queryUsuarios.append("T_APELLIDO1, ");
						queryUsuarios.append("T_APELLIDO2, ");
						queryUsuarios.append("T_NOMBRE, ");
						queryUsuarios.append("V_SEXO, ");
						queryUsuarios.append("F_ALTA, ");
						queryUsuarios.append("F_BAJA, ");
						queryUsuarios.append("T_EMAIL, ");
						queryUsuarios.append("T_CLAVE, ");
						queryUsuarios.append("C_ANAGRAMA_FISCAL ");

						queryUsuarios.append("FROM GN_USUARIOS ");				
						queryUsuarios.append(strWhereUsuarios);
						queryUsuarios.append(strWhereUsuarios.equals("") ? " WHERE " : " AND ");
						queryUsuarios.append(" ( " + queryUsuariosAux + " ) ");
						queryUsuarios.append(strOrderByUsuarios);		

						//Generamos el preparedStatement con todo el query creado
						pstmtUsuarios = TrUtil.createPreparedStatement(conn, queryUsuarios,log.isDebugEnabled());

						//Establecemos los parámetros del WHERE para GN_USUARIOS
						GeneradorWhere.establecerParametrosWhere(pstmtUsuarios, 1, parametrosUsuarios);

						//SQL
						if (log.isDebugEnabled()) {
							log.debug("################### SQL para usuarios ###################",methodName);
							log.debug(((LoggableStatement)pstmtUsuarios).getQueryString(),methodName);
						}

						//	ResultSet
						rsUsuarios = pstmtUsuarios.executeQuery();

						//Generamos el mapa con los usuarios data pero con identificador de usuario como clave
						while(rsUsuarios.next()){
							String refUsuario = rsUsuarios.getString("C_USUARIO");

							TrUsuario usuario = new TrUsuario();			
							usuario.setCODUSUARIO(refUsuario);
							usuario.setANAGRAMAFISCAL(rsUsuarios.getString("C_ANAGRAMA_FISCAL"));
							usuario.setAPELLIDO1(rsUsuarios.getString("T_APELLIDO1"));
							usuario.setAPELLIDO2(rsUsuarios.getString("T_APELLIDO2"));
							usuario.setCLAVE(rsUsuarios.getString("T_CLAVE"));
							usuario.setEMAIL(rsUsuarios.getString("T_EMAIL"));
							usuario.setFECHAALTA(rsUsuarios.getTimestamp("F_ALTA"));
							usuario.setFECHABAJA(rsUsuarios.getTimestamp("F_BAJA"));					
							usuario.setIDENTIFICADOR(rsUsuarios.getString("T_IDENTIFICADOR"));
							usuario.setNOMBRE(rsUsuarios.getString("T_NOMBRE"));
							usuario.setSEXO(rsUsuarios.getString("V_SEXO"));
							usuario.setTIPOIDENT(rsUsuarios.getString("V_TIPO_IDENT"));

							// A later row with the same C_USUARIO replaces the earlier one.
							mapaUsuarios.put(refUsuario, usuario);
						}

						//Comprobamos que se han cargado datos en el map
						if(mapaUsuarios.size() != 0){


							/***************************
							 * Selección de GN_SISTEMAS
							 **************************/
							//Obtenemos el WHERE
							strWhereSistemas = GeneradorWhere.generarWhere(whereSistemas, parametrosSistemas);
							strOrderBySistemas = GeneradorOrderBy.generarOrderBy(orderBySistemas);

							StringBuffer querySistemasAux = new StringBuffer("");
							//Cargamos un String con todos los sistemas encontrados anteriormente
							for(Iterator<BigDecimal> itSistemas = listaRefSistemas.iterator();itSistemas.hasNext();){
								querySistemasAux.append(" X_STMA=" + itSistemas.next());

								//Si hay otro sistema, este se separa con OR
								if (itSistemas.hasNext())
									querySistemasAux.append(" OR ");					
							}

							StringBuffer querySistemas = new StringBuffer("SELECT ");

							querySistemas.append("X_STMA, ");
							querySistemas.append("C_SISTEMA, ");
							querySistemas.append("D_SISTEMA, ");
							querySistemas.append("V_CONEX_BUS, ");
							querySistemas.append("COMP_X_COMP_INF, ");
							querySistemas.append("COMP_X_COMP_AVI, ");
							querySistemas.append("COMP_X_COMP_GUAR, ");
							querySistemas.append("COMP_X_COMP_ARCH, ");										
							querySistemas.append("COMP_X_COMP_REG, ");
							querySistemas.append("COMP_X_COMP_FIRMA, ");										
							querySistemas.append("COMP_X_COMP_NOTI ");					

							querySistemas.append("FROM GN_SISTEMAS ");				
							querySistemas.append(strWhereSistemas);
							querySistemas.append(strWhereSistemas.equals("") ? " WHERE " : " AND ");
							// Same WHERE/AND rule as for profiles. The system ids come from the
							// profiles that were loaded, not from the association table.
							querySistemas.append("( " + querySistemasAux + " ) ");
							querySistemas.append(strOrderBySistemas);			

							//Generamos el preparedStatement con todo el query creado
							pstmtSistemas = TrUtil.createPreparedStatement(conn, querySistemas,log.isDebugEnabled());

							//Establecemos los parámetros del WHERE para GN_SISTEMAS
							GeneradorWhere.establecerParametrosWhere(pstmtSistemas, 1, parametrosSistemas);

							//SQL
							if (log.isDebugEnabled()) {
								log.debug("################### SQL para sistemas ###################",methodName);
								log.debug(((LoggableStatement)pstmtSistemas).getQueryString(),methodName);
							}

							//	ResultSet
							rsSistemas = pstmtSistemas.executeQuery();

							//Generamos el mapa con los sistemas data pero con identificador de sistema como clave
							while(rsSistemas.next()){
								BigDecimal refStma = rsSistemas.getBigDecimal("X_STMA");																	
								TrSistema stma = new TrSistema();																																		
								stma.setREFSTMA(new TpoPK(refStma));
								stma.setCODSTMA(rsSistemas.getString("C_SISTEMA"));
								stma.setDESCRIPCION(rsSistemas.getString("D_SISTEMA"));
								stma.setCONEXIONBUS(rsSistemas.getString("V_CONEX_BUS"));									

								//Desde COMPONENTES
								//Si hay interfaz personalizado
								BigDecimal inf = rsSistemas.getBigDecimal("COMP_X_COMP_INF");
								// A null column means the system has no such component, and the
								// setter is not called.
								if(inf != null) {
									TrComponente c = new TrComponente();
									c.setREFCOMPONENTE(new TpoPK(inf));
									stma.setCOMPONENTEINF(c);
								}

								//Si hay interfaz de aviso
								BigDecimal avi = rsSistemas.getBigDecimal("COMP_X_COMP_AVI");
								if(avi != null) {
									TrComponente c = new TrComponente();
									c.setREFCOMPONENTE(new TpoPK(avi));
									stma.setCOMPONENTEAVI(c);
								}

								//Si hay interfaz de guarda
								BigDecimal guar = rsSistemas.getBigDecimal("COMP_X_COMP_GUAR");
								if(guar != null) {
									TrComponente c = new TrComponente();
									c.setREFCOMPONENTE(new TpoPK(guar));
									stma.setCOMPONENTEGUAR(c);
								}

								//Si hay interfaz de archivo
								BigDecimal arch = rsSistemas.getBigDecimal("COMP_X_COMP_ARCH");
								if(arch != null) {
									TrComponente c = new TrComponente();
									c.setREFCOMPONENTE(new TpoPK(arch));
									stma.setCOMPONENTEARCH(c);
								}

								//Si hay interfaz de registro
								BigDecimal reg = rsSistemas.getBigDecimal("COMP_X_COMP_REG");
								if(reg != null) {
									TrComponente c = new TrComponente();
									c.setREFCOMPONENTE(new TpoPK(reg));
									stma.setCOMPONENTEREG(c);
								}

								//Si hay interfaz de firma
								BigDecimal firma = rsSistemas.getBigDecimal("COMP_X_COMP_FIRMA");
								if(firma != null) {
									TrComponente c = new TrComponente();
									c.setREFCOMPONENTE(new TpoPK(firma));
									stma.setCOMPONENTEFIRMA(c);
								}

								//Si hay interfaz de notificación
								BigDecimal noti = rsSistemas.getBigDecimal("COMP_X_COMP_NOTI");
								if(noti != null) {
									TrComponente c = new TrComponente();
									c.setREFCOMPONENTE(new TpoPK(noti));
									stma.setCOMPONENTENOTI(c);
								}

								//Introducimos en la lista de sistemas								
								mapaSistemas.put(refStma, stma);
							}

							//Comprobamos que se han cargado datos en el map
							if(mapaSistemas.size() != 0){

								// Final join: an association is kept only when its profile, the
								// profile's system and its user all came back from the filtered
								// queries. The rest are dropped silently. The result keeps the
								// order of the first query (orderBy); orderByPerfiles,
								// orderByUsuarios and orderBySistemas only order the intermediate
								// queries and do not affect the returned array.
								for (TrUsuarioPerfilUsuario usuPerfUsu : listaAuxiliar){

									BigDecimal refStma = null;

									//Obtenemos las referencias de la lista de resultado auxiliar para tenerlas a mano y saber correlaciones entre tablas asociadas
									BigDecimal refPerfil = usuPerfUsu.getPERFILUSU().getREFPERFILUSU().getPkVal();																											
									TrPerfilUsuario perfil = mapaPerfiles.get(refPerfil);
									if(perfil != null)
										refStma = perfil.getSTMA().getREFSTMA().getPkVal();
									String refUsuario = usuPerfUsu.getUSUARIO().getCODUSUARIO();

									//Comprueba que el perfil, sistema y usuario que coincida con la referencia anterior sea existente en los mapas.
									if (mapaPerfiles.containsKey(refPerfil) && mapaSistemas.containsKey(refStma) && mapaUsuarios.containsKey(refUsuario) ) {						

										//Seleccionamos el sistema a insertar
										TrSistema sistema = mapaSistemas.get(refStma);

										//Seleccionamos el usuario a insertar
										TrUsuario usuario = mapaUsuarios.get(refUsuario);

										// One TrPerfilUsuario instance from mapaPerfiles is shared
										// by every association with that profile, and the same
										// holds for TrUsuario. Changing a profile or user in one
										// result element changes it in the others. setSTMA
										// replaces the system that carried only a reference with
										// the fully loaded one.
										perfil.setSTMA(sistema);
										usuPerfUsu.setPERFILUSU(perfil);
										usuPerfUsu.setUSUARIO(usuario);

										//Introducimos la información en la lista de resultados
										listaResultado.add(usuPerfUsu);								
									}
								}
							}
						}
					}
				}

			} catch (TrException ex) {
				if (log.isErrorEnabled()) {
					log.error(ex);
				}
				throw ex;
			} catch (Exception ex) {
				if (log.isErrorEnabled()) {
					log.error(ex);
				}
				// Other exceptions, such as SQL errors, are rethrown as TrException carrying only
				// the original message.
				throw new TrException(ex.getMessage());
			} finally {				
				//TR_USUARIOS_X_PERFILES_USUARIO
				cerrarRecursos(pstmt, rs);
				//TR_PERFILES_USUARIOS
				cerrarRecursos(pstmtPerfiles, rsPerfiles);
				//GN_USUARIOS
				cerrarRecursos(pstmtUsuarios, rsUsuarios);
				//GN_SISTEMAS
				cerrarRecursos(pstmtSistemas, rsSistemas);
				//Devolvemos la conexion 
				devolverConexion();
			}
		}

		//Comprobamos que se ha obtenido algún resultado
		if(listaResultado.size() == 0) {				
			resultado = null;				
		}else {
			//Convertimos en array el ArrayList de resultados
			resultado = new TrUsuarioPerfilUsuario[listaResultado.size()];
			// toArray fills the presized array and returns it.
			resultado = listaResultado.toArray(resultado);
		}

		return resultado;
	}




	/*
	 * Adds PCT variants of two TrAPIUIImpl queries. Both use the inherited connection, role and
	 * logging support, and return null instead of an empty array.
	 */

    /**
     * Returns the variables linked to document idDocExp, filtered by where and sorted by orderBy.
     * It returns null when the role or document check fails, when the document has no variables,
     * or when the filter leaves no rows.
     */
    @Override
    public TrVariableDocExp[] obtenerVariablesDocumentoExpPCT(TpoPK idDocExp, ClausulaWhere where, ClausulaOrderBy orderBy) throws TrException {
        TrVariableDocExp[] resultado = null;
        ArrayList<TrVariableDocExp> listaResultado = new ArrayList<TrVariableDocExp>();
        String methodName = "obtenerVariablesDocumentoExpPCT(TpoPK,ClausulaWhere,ClausulaOrderBy)";
        if (log.isDebugEnabled()) {
            log.debug("Dentro del método " + methodName, methodName);
            StringBuffer sb = new StringBuffer("Parámetros :: ");
            sb.append(" idDocExp:").append(idDocExp);
            sb.append(" where:").append(where);
            sb.append(" orderBy:").append(orderBy);
            log.debug(sb.toString(), methodName);
        }

        if (!hayConexion()) {
            throw new TrException("Se ha perdido la conexión");
        }

        // When either check fails, no query runs and the method falls through to return null.
        if (comprobarRoles("TR_R_USUARIO") && comprobarDocExp(idDocExp, null)) {
            PreparedStatement pstmtAux = null;
            ResultSet rsAux = null;

            PreparedStatement pstmt = null;
            ResultSet rs = null;

            try {
                Connection conn = obtenerConexion();

                ArrayList<BigDecimal> listaRefVariables = new ArrayList<BigDecimal>();

                String strWhere = "";
                String strOrderBy = "";

                ArrayList<Object> parametros = new ArrayList<Object>();

                // Obtenemos todos los IDs de las variables asociadas a este documento.
                StringBuffer queryAux = new StringBuffer("SELECT VARI_X_VARI FROM TR_VARIABLES_DOCEXP ");
                queryAux.append("WHERE DOEX_X_DOEX=?");

                pstmtAux = TrUtil.createPreparedStatement(conn, queryAux, log.isDebugEnabled());
                pstmtAux.setBigDecimal(1, idDocExp.getPkVal());
                if (log.isDebugEnabled()) {
                    log.debug("################### SQL para obtener IDs de variables ###################", methodName);
                    log.debug(((LoggableStatement) pstmtAux).getQueryString(), methodName);
                }

                rsAux = pstmtAux.executeQuery();

                while (rsAux.next()) {
                    BigDecimal refVar = rsAux.getBigDecimal("VARI_X_VARI");
                    // Removes duplicates so that each id appears only once in the OR list built
                    // below.
                    if (!listaRefVariables.contains(refVar)) {
                        listaRefVariables.add(refVar);
                    }
                }

                // Sin variables no hay nada que consultar
                if (listaRefVariables.isEmpty()) {
                    // This early return still runs the finally block, so both statements are
                    // closed and the connection is returned.
                    return null;
                }

                strWhere = GeneradorWhere.generarWhere(where, parametros);
                strOrderBy = GeneradorOrderBy.generarOrderBy(orderBy);

                // Creamos la subconsulta
                StringBuffer queryPpalAux = new StringBuffer("");
                Iterator<BigDecimal> itVar = listaRefVariables.iterator();
                while (itVar.hasNext()) {
                    // The ids are numbers read from the previous query, so they are written
                    // straight into the SQL. For ids 10 and 12 the text is " X_VARI=10 OR
                    // X_VARI=12". The condition grows by one term per variable.
                    queryPpalAux.append(" X_VARI=" + itVar.next());
                    if (itVar.hasNext()) {
                        queryPpalAux.append(" OR ");
                    }
                }

                // Creamos la consulta principal 
                StringBuffer query = new StringBuffer("SELECT X_VARI, C_NOMBRE, D_DESCRIPCION FROM TR_VARIABLES ");
                query.append(strWhere);
                // Starts the clause with WHERE when the caller's filter produced no clause.
                // Otherwise the id list is ANDed onto the filter.
                query.append(strWhere.equals("") ? " WHERE " : " AND ");
                query.append("( " + queryPpalAux + " )");
                query.append(strOrderBy);
                pstmt = TrUtil.createPreparedStatement(conn, query, log.isDebugEnabled());
                // Binding starts at index 1 because the only placeholders are those from the where
                // clause. The id list has none.
                GeneradorWhere.establecerParametrosWhere(pstmt, 1, parametros);
                if (log.isDebugEnabled()) {
                    log.debug("################### SQL principal ###################", methodName);
                    log.debug(((LoggableStatement) pstmt).getQueryString(), methodName);
                }

                rs = pstmt.executeQuery();
                while (rs.next()) {
                    TrVariableDocExp var = new TrVariableDocExp();
                    var.setREFVARIABLE(new TpoPK(rs.getBigDecimal("X_VARI")));
                    var.setNOMBRE(rs.getString("C_NOMBRE"));
                    var.setDESCRIPCION(rs.getString("D_DESCRIPCION"));

                    listaResultado.add(var);
                }
            } catch (TrException ex) {
                if (log.isErrorEnabled()) {
                    log.error(ex);
                }
                // A TrException is rethrown unchanged. Any other exception is wrapped in one that
                // keeps only its message, after the original has been logged.
                throw ex;
            } catch (Exception ex) {
                if (log.isErrorEnabled()) {
                    log.error(ex);
                }
                throw new TrException(ex.getMessage());
            } finally {
                // The auxiliary statement stays open until here, so both statement and result-set
                // pairs are released together.
                cerrarRecursos(pstmtAux, rsAux);
                cerrarRecursos(pstmt, rs);
                devolverConexion();
            }
        }

        // Si la lista resultado es 0 el item de respuesta será null
        if (listaResultado.size() == 0) {
            // An empty result is reported as null, never as a zero-length array.
            resultado = null;
        } else {
            // Convertimos la lista resultado en un array de TrVariableDocExp
            resultado = new TrVariableDocExp[listaResultado.size()];
            resultado = listaResultado.toArray(resultado);
        }
        return resultado;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TrTransicionDefProcedimiento[] obtenerTransicionesDefProcedimientoPCT(TpoPK idDefProc, ClausulaWhere where, ClausulaWhere whereTransiciones, ClausulaWhere whereFases, ClausulaWhere whereMetafases, ClausulaOrderBy orderBy, ClausulaOrderBy orderByTransiciones, ClausulaOrderBy orderByFases, ClausulaOrderBy orderByMetafases) throws TrException {
        // Método sobreescrito 
        String methodName = "obtenerTransicionesDefProcedimiento(TpoPK,ClausulaWhere,ClausulaWhere,ClausulaWhere,ClausulaWhere,ClausulaOrderBy,ClausulaOrderBy,ClausulaOrderBy,ClausulaOrderBy)";
        if (log.isDebugEnabled()) {
            log.debug("Dentro del método " + methodName, methodName);
            StringBuffer sb = new StringBuffer("Parámetros :: ");
            sb.append(" idDefProc:").append(idDefProc);
            sb.append(" where:").append(where);
            sb.append(" whereTransiciones:").append(whereTransiciones);
            sb.append(" whereFases:").append(whereFases);
            sb.append(" whereMetafases:").append(whereMetafases);
            sb.append(" orderBy:").append(orderBy);
            sb.append(" orderByTransiciones:").append(orderByTransiciones);
            sb.append(" orderByFases:").append(orderByFases);
            sb.append(" orderByMetafases:").append(orderByMetafases);
            log.debug(sb.toString(), methodName);
        }
        if (null == idStmaDefecto) {
            determinarSistemaDefecto();
        }
        // Both filters are derived from the general where clause. The second one replaces
        // whereFases for the rest of the method.
        ClausulaWhere whereFiltradoGeneral = filtrarSistema(where, TrTransicionDefProcedimiento.CAMPO_REFSTMAFASE);
        ClausulaWhere whereFiltradoFases = filtrarSistema(where, TrFase.CAMPO_REFSTMA);
        where = whereFiltradoGeneral;
        whereFases = whereFiltradoFases;
        TrTransicionDefProcedimiento[] resultado = null;
        ArrayList<TrTransicionDefProcedimiento> lstFasesPosibles = new ArrayList<TrTransicionDefProcedimiento>();
        ArrayList<TrTransicionDefProcedimiento> listaResultado = new ArrayList<TrTransicionDefProcedimiento>();
        // Mapas para almacenar todas las transiciones, fases y metafases 
        HashMap<BigDecimal, TrTransicion> mapaTransiciones = new HashMap<BigDecimal, TrTransicion>();
        HashMap<BigDecimal, TrFase> mapaFases = new HashMap<BigDecimal, TrFase>();
        HashMap<BigDecimal, TrMetafase> mapaMetafases = new HashMap<BigDecimal, TrMetafase>();

        // Lista para almacenar las referencias de metafases
        ArrayList<BigDecimal[]> listaRefMetafases = new ArrayList<BigDecimal[]>();
        // The connection check comes before any role check, so a lost connection is reported even
        // to callers without the role.
        if (!hayConexion()) {
            throw new TrException("Se ha perdido la conexión");
        }
        PreparedStatement pstmtMetafases = null;
        ResultSet rsMetafases = null;
        try {
            Connection conn = obtenerConexion();

            String strWhereMetafases = "";
            String strOrderByMetafases = "";

            ArrayList<Object> parametrosMetafases = new ArrayList<Object>();

            // Comprobamos que tenemos el rol necesario sobre la definicion del procedimiento.			
            if (comprobarRoles("TR_R_USUARIO") && comprobarDefProcedimiento(idDefProc, true)) {
                // Lógica principal
                recorreFasesPosTipEvPCT(idDefProc, null, lstFasesPosibles, mapaTransiciones,
                        mapaFases, listaRefMetafases, where, whereTransiciones, whereFases,
                        whereMetafases, orderBy, orderByTransiciones, orderByFases, orderByMetafases);

                // Si la lista de fases posibles es distinta de 0 y el número de transiciones >0            
                if (lstFasesPosibles.size() != 0 && mapaTransiciones.size() != 0) {
                    //parte metafases 
                    strWhereMetafases = GeneradorWhere.generarWhere(whereMetafases, parametrosMetafases);
                    // Reached only when recorreFasesPosTipEvPCT has filled both the candidate list
                    // and the transition map. Otherwise the result is null.
                    strOrderByMetafases = GeneradorOrderBy.generarOrderBy(orderByMetafases);

                    StringBuffer queryMetafasesAux = new StringBuffer("");
                    Iterator<BigDecimal[]> itMetafases = listaRefMetafases.iterator();

                    while (itMetafases.hasNext()) {
                        BigDecimal[] arrayIds = itMetafases.next();
                        // Each entry pairs a metafase id with a system id, and both must match.
                        // For [5,2] and [7,3] the condition is "(X_META=5 AND STMA_X_STMA=2) OR
                        // (X_META=7 AND STMA_X_STMA=3)".
                        queryMetafasesAux.append("(X_META=" + arrayIds[0] + " AND STMA_X_STMA=" + arrayIds[1] + ")");
                        if (itMetafases.hasNext()) {
                            queryMetafasesAux.append(" OR ");
                        }
                    }

                    StringBuffer queryMetafases = new StringBuffer("SELECT ");
                    queryMetafases.append("TR_METAFASES.X_META as REFMETAFASE, ");
                    queryMetafases.append("TR_METAFASES.C_NOMBRE as NOMBMETAFASE, ");
                    queryMetafases.append("TR_METAFASES.STMA_X_STMA as STMAMETA, ");
                    queryMetafases.append("TR_METAFASES.D_DESCRIPCION as DESCMETA, ");
                    queryMetafases.append("TR_METAFASES.L_INFORMAR as INFMETA, ");
                    queryMetafases.append("TR_METAFASES.N_ORDEN as ORDENMETA ");
                    queryMetafases.append("FROM TR_METAFASES ");
                    queryMetafases.append(strWhereMetafases);
                    // Uses WHERE when no metafase filter clause was generated, and AND otherwise.
                    // strWhereMetafases is checked again later to decide whether the metafase map
                    // acts as a filter.
                    queryMetafases.append(strWhereMetafases.equals("") ? " WHERE " : " AND ");
                    queryMetafases.append("( " + queryMetafasesAux + " ) ");
                    queryMetafases.append(strOrderByMetafases);

                    pstmtMetafases = TrUtil.createPreparedStatement(conn, queryMetafases, log.isDebugEnabled());
                    // The only placeholders come from the metafase where clause. The id pairs are
                    // written into the text.
                    GeneradorWhere.establecerParametrosWhere(pstmtMetafases, 1, parametrosMetafases);
                    if (log.isDebugEnabled()) {
                        log.debug("################### SQL para Metafases ###################", methodName);
                        log.debug(((LoggableStatement) pstmtMetafases).getQueryString(), methodName);
                    }

                    rsMetafases = pstmtMetafases.executeQuery();

                    // Creamos el mapa de metafases a partir de la consulta
                    while (rsMetafases.next()) {
                        BigDecimal refMeta = rsMetafases.getBigDecimal("REFMETAFASE");
                        TrMetafase metaFase = new TrMetafase();
                        metaFase.setNOMBRE(rsMetafases.getString("NOMBMETAFASE"));
                        metaFase.setREFMETAFASE(new TpoPK(refMeta));

                        TrSistema stmaMetafase = new TrSistema();
                        stmaMetafase.setREFSTMA(new TpoPK(rsMetafases.getBigDecimal("STMAMETA")));
                        metaFase.setSTMA(stmaMetafase);
                        metaFase.setDESCRIPCION(rsMetafases.getString("DESCMETA"));
                        metaFase.setINFORMARBUS(rsMetafases.getString("INFMETA"));
                        metaFase.setORDEN(rsMetafases.getLong("ORDENMETA"));

                        // The map is keyed by metafase id alone, so a later row with the same id
                        // replaces an earlier one.
                        mapaMetafases.put(refMeta, metaFase);
                    }

                    // Con todos los mapas cargados, se recorren las transiciones obtenidas y se reconstruye
                    // la información conteniendo metafases, fases y transiciones.

                    for (TrTransicionDefProcedimiento t : lstFasesPosibles) {
                        // Entries with no transition are skipped, and so are entries whose
                        // transition was not loaded into the map.
                        TrTransicion miTransicion = t.getTRANSICION();

                        // Solo se tratan las transiciones que pertenecen al mapa de transiciones
                        if (miTransicion != null && mapaTransiciones.containsKey((miTransicion.getREFTRANSICION().getPkVal()))) {

                            // Obtenemos la referencia de la transición, y cargamos el objeto (con sus datos de plazo)
                            BigDecimal refTransicion = miTransicion.getREFTRANSICION().getPkVal();
                            TrTransicion tran = mapaTransiciones.get(refTransicion);

                            // A partir de la transición, obtenemos el id de la fase fin.
                            BigDecimal refFase = tran.getFASEFIN().getREFFASE().getPkVal();

                            // Si hay filtro de fases, la fase fin debe estar en el mapa de fases
                            if (whereFases == null || whereFases.obtenerNumExpresiones() <= 0 || mapaFases.containsKey(refFase)) {

                                // With a fase filter in force, only transitions whose end fase
                                // survived that filter reach this point.
                                TrFase faseFin = mapaFases.get(refFase);

                                // A partir de la fase fin, obtenemos el id de la metafase
                                BigDecimal refMetafase = faseFin.getMETAFASE().getREFMETAFASE().getPkVal();

                                // Si hay filtro de metafases, la metafase debe estar en el mapa de metafases
                                if (strWhereMetafases.equals("") || mapaMetafases.containsKey(refMetafase)) {
                                    TrMetafase metafase = mapaMetafases.get(refMetafase);

                                    // The full metafase from the query replaces the reference the
                                    // fase held, and the full fase replaces the transition's
                                    // end-fase reference.
                                    faseFin.setMETAFASE(metafase);
                                    tran.setFASEFIN(faseFin);
                                    // The plazo comes from this entry's own transition. Because
                                    // the mapped object is shared, entries with the same
                                    // transition id end up holding one object, carrying the plazo
                                    // set last.
                                    tran.setPLAZO(miTransicion.getPLAZO());
                                    t.setTRANSICION(tran);
                                    TrDefProcedimiento tipoEvol = new TrDefProcedimiento();
                                    // Each accepted entry gets a new definition object that
                                    // carries only the requested idDefProc.
                                    tipoEvol.setREFDEFPROC(idDefProc);
                                    t.setDEFPROC(tipoEvol);

                                    listaResultado.add(t);
                                }
                            }
                        }
                    }
                }
            }
        } catch (TrException ex) {
            if (log.isErrorEnabled()) {
                log.error(ex);
            }
            throw ex;
        } catch (Exception ex) {
            if (log.isErrorEnabled()) {
                log.error(ex);
            }
            throw new TrException(ex.getMessage());
        } finally {
            // Runs on every exit, including the paths where the metafase statement was never
            // created.
            cerrarRecursos(pstmtMetafases, rsMetafases);
            devolverConexion();
        }

        // Si la lista resultado es 0 el item de respuesta será null
        if (listaResultado.size() == 0) {
            // As in the other method, no matching transition yields null, never an empty array.
            resultado = null;
        } else {
            // Convertimos la lista resultado en un array de TrTransicionDefProcedimiento
            resultado = new TrTransicionDefProcedimiento[listaResultado.size()];
            resultado = listaResultado.toArray(resultado);
        }
        return resultado;
    }


	/*
	 * Extends the base UI API with a walk over transitions and phases that follows each phase's own
	 * evolution type.
	 */
	
	/**
	 * Recorre las transiciones del tipo de evolucion indicado, carga sus transiciones y fases
	 * en los mapas y listas recibidos y se llama a si mismo para las fases que tienen a su vez
	 * un tipo de evolucion asociado.
	 */
	protected final void recorreFasesPosTipEvPCT(TpoPK idTipoEvol, 
			BigDecimal idFasePadre,
			ArrayList<TrTransicionDefProcedimiento> lstFases,
			HashMap<BigDecimal, TrTransicion> mapaTransiciones, 
			HashMap<BigDecimal, TrFase> mapaFases,
			ArrayList<BigDecimal[]> listaRefMetafases, 
			ClausulaWhere where,
			ClausulaWhere whereTransiciones,
			ClausulaWhere whereFases,
			ClausulaWhere whereMetafases,
			ClausulaOrderBy orderBy,
			ClausulaOrderBy orderByTransiciones,
			ClausulaOrderBy orderByFases,
			ClausulaOrderBy orderByMetafases        	
	) 
	throws TrException 
	{
		String methodName = "obtenerTransicionesDefProcedimiento(TpoPK,ClausulaWhere,ClausulaWhere,ClausulaWhere,ClausulaWhere,ClausulaOrderBy,ClausulaOrderBy,ClausulaOrderBy,ClausulaOrderBy)";
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		
		//Sentencias anidadas
		PreparedStatement pstmtTransiciones = null;
		ResultSet rsTransiciones = null;    	
		PreparedStatement pstmtFases = null;
		ResultSet rsFases = null;    	    	
		
		try{
			Connection conn = obtenerConexion();
			String strWhere = "";
			String strOrderBy = "";
			ArrayList<Object> parametros = new ArrayList<Object>();
			ArrayList<BigDecimal> listaRefTransiciones = new ArrayList<BigDecimal>();
			
			String strWhereTransiciones = "";
			String strOrderByTransiciones = "";
			ArrayList<Object> parametrosTransiciones = new ArrayList<Object>();
			ArrayList<BigDecimal> listaRefFases = new ArrayList<BigDecimal>();
			
			String strWhereFases = "";
			String strOrderByFases = "";
			ArrayList<Object> parametrosFases = new ArrayList<Object>();
			
			
			//Where y orderBy proporcionado por el usuario
			strWhere = GeneradorWhere.generarWhere(where, parametros);
			strOrderBy = GeneradorOrderBy.generarOrderBy(orderBy);
			
			//Consulta para TR_TRANSICIONES_X_TIPOS_EVOLS
			StringBuffer query = new StringBuffer("SELECT ");
			query.append("TR_TRANSICIONES_X_TIPOS_EVOLS.N_NUM_MAX, ");
			query.append("TR_TRANSICIONES_X_TIPOS_EVOLS.V_UNIDAD, ");
			query.append("TR_TRANSICIONES_X_TIPOS_EVOLS.N_UNIDADES, ");
			query.append("TR_TRANSICIONES_X_TIPOS_EVOLS.D_FECHA_LIMITE, ");
			query.append("TR_TRANSICIONES_X_TIPOS_EVOLS.TRAN_X_TRAN_PROV, ");
			query.append("TR_TRANSICIONES_X_TIPOS_EVOLS.TRAN_X_TRAN as X_TRAN ");

			query.append("FROM TR_TRANSICIONES_X_TIPOS_EVOLS ");
			query.append(strWhere);
			
			// The user clause is either empty or already opens with WHERE. The fixed filter is
			// placed after it so that the placeholder order matches the binding order below.
			query.append(strWhere.equals("") ? " WHERE ": " AND ");
			query.append("TR_TRANSICIONES_X_TIPOS_EVOLS.TIEV_X_TIEV = ? ");            
			
			query.append(strOrderBy);
			
			//ESTABLECEMOS LOS PARAMETROS			
			
			int indice = 1;
			pstmt = TrUtil.createPreparedStatement(conn, query, log.isDebugEnabled());
			// This returns the next free index. With two user parameters, those are bound at 1 and
			// 2, and the evolution type is bound at 3.
			indice = GeneradorWhere.establecerParametrosWhere(pstmt, indice, parametros);
			pstmt.setBigDecimal(indice++, idTipoEvol.getPkVal());

			
			
			
			// The cast relies on the statement having been created with the same isDebugEnabled
			// flag set to true.
			if (log.isDebugEnabled()) {
				log.debug("################### SQL principal ###################",
						methodName);
				log.debug(((LoggableStatement) pstmt).getQueryString(),
						methodName);
			}
			
			
			
			//EJECUTAMOS LA CONSULTA
			rs = pstmt.executeQuery();		
			while (rs.next()) {

				BigDecimal refTran = rs.getBigDecimal("X_TRAN");

				// Null references are left out, and a repeated reference is kept only once. This
				// keeps the OR list below free of duplicates.
				if ( (refTran != null) && (!listaRefTransiciones.contains(refTran)) ) {
					listaRefTransiciones.add(refTran);
				}

				// One entry is added per row, even when X_TRAN is null or repeats an earlier row.
				TrTransicionDefProcedimiento transPos = new TrTransicionDefProcedimiento();
    			TrTransicion trans = new TrTransicion();
    			trans.setREFTRANSICION(new TpoPK( refTran ));		
    	
		        BigDecimal numMax = rs.getBigDecimal("N_NUM_MAX");
		        // intValue drops any fraction, so 2.7 becomes 2. When the value is null, NUMMAX is
		        // left unset.
		        if (numMax != null) { transPos.setNUMMAX(new Integer( numMax.intValue() ));}

		        
		        TrPlazo plazo = new TrPlazo();		        
		        plazo.setUNIDAD( rs.getString("V_UNIDAD") );
		        BigDecimal num = rs.getBigDecimal("N_UNIDADES");
		        if (num != null) {plazo.setNUMUNIDADES(new Integer( num.intValue() ));}
		        plazo.setDESCFECHALIMITE( rs.getString("D_FECHA_LIMITE") );
		        trans.setPLAZO(plazo);		        

		        BigDecimal transProv = rs.getBigDecimal("TRAN_X_TRAN_PROV");
		        if (transProv != null) { transPos.setREFTRANPROV( new TpoPK( transProv ) ); }

		        transPos.setTRANSICION(trans);
		        lstFases.add(transPos);	        
			}
			
			
			//--------------------------------------------------------------
			//OBTENEMOS LAS TRANSICIONES
			//--------------------------------------------------------------
			if (listaRefTransiciones.size() > 0) {
				
				//--------------------------------------------------
				//CLAUSULA WHERE Y ORDER BY
				//--------------------------------------------------				
				strWhereTransiciones = GeneradorWhere.generarWhere(whereTransiciones, parametrosTransiciones);
				strOrderByTransiciones = GeneradorOrderBy.generarOrderBy(orderByTransiciones);
	
				//--------------------------------------------------
				//CLAUSULA WHERE INTERNA
				//--------------------------------------------------					
				StringBuffer queryTransicionesAux = new StringBuffer("");
				// The references are written into the SQL as literals, not bound. For refs 5 and 8
				// this gives " X_TRAN=5 OR X_TRAN=8". The list is never empty here because of the
				// size check.
				Iterator<BigDecimal> itTrans =  listaRefTransiciones.iterator();
				
				while (itTrans.hasNext()) {
					queryTransicionesAux.append (" X_TRAN=" + itTrans.next());
					if (itTrans.hasNext()){
						queryTransicionesAux.append (" OR ");
					}
				}
				
				StringBuffer queryTransiciones = new StringBuffer("SELECT ");
		        queryTransiciones.append ("TR_TRANSICIONES.X_TRAN, ");
		        queryTransiciones.append ("TR_TRANSICIONES.T_ETIQUETA, ");
		        queryTransiciones.append ("TR_TRANSICIONES.D_TRANSICION, ");
		        queryTransiciones.append ("TR_TRANSICIONES.TIAC_X_TIAC, ");
		        queryTransiciones.append ("TR_TRANSICIONES.FASE_X_FASE_FIN, ");
		        queryTransiciones.append ("TR_TRANSICIONES.V_TIPO, ");
		        queryTransiciones.append ("TR_TRANSICIONES.L_INFORMAR, ");
		        queryTransiciones.append ("TR_TRANSICIONES.D_FECHA, ");
		        queryTransiciones.append ("TR_TRANSICIONES.N_ORDEN, ");
		        queryTransiciones.append ("TR_TRANSICIONES.T_ETIQ_LARGA, ");
		        queryTransiciones.append ("TR_TRANSICIONES.FASE_X_FASE_INI, ");
		        queryTransiciones.append ("TR_TRANSICIONES.TRAN_X_TRAN ");
		        queryTransiciones.append ("FROM TR_TRANSICIONES ");

		        queryTransiciones.append ( strWhereTransiciones);
		        queryTransiciones.append(strWhereTransiciones.equals("") ? " WHERE ": " AND ");		        
		        queryTransiciones.append ("( " + queryTransicionesAux + " ) ");
		        // Only transitions of type 'D' or those with a final phase are loaded. Other
		        // transitions stay in lstFases but get no entry in mapaTransiciones.
		        queryTransiciones.append (" AND ( TR_TRANSICIONES.V_TIPO = 'D' OR TR_TRANSICIONES.FASE_X_FASE_FIN IS NOT NULL)");
				
		        queryTransiciones.append ( strOrderByTransiciones);
		        
		        //ESTABLECEMOS LOS PARAMETROS
				pstmtTransiciones = TrUtil.createPreparedStatement(conn, queryTransiciones, log.isDebugEnabled());
				// Binding starts at 1 because the only placeholders come from the user clause. The
				// transition references are inlined above.
				GeneradorWhere.establecerParametrosWhere(pstmtTransiciones, 1, parametrosTransiciones);
				
				if (log.isDebugEnabled()) {
					log.debug("################### SQL para TR_TRANSICIONES ###################",
							methodName);
					log.debug(((LoggableStatement) pstmtTransiciones).getQueryString(),
							methodName);
				}
				
				//EJECUTAMOS LA SENTENCIA
				rsTransiciones = pstmtTransiciones.executeQuery();		
				
				
				while (rsTransiciones.next()) {
					BigDecimal refTrans = rsTransiciones.getBigDecimal("X_TRAN");
	    			TrTransicion trans = new TrTransicion();
	    			trans.setREFTRANSICION(new TpoPK( refTrans ));
		        
			        trans.setETIQUETA( rsTransiciones.getString("T_ETIQUETA") );
			        trans.setDESCRIPCION( rsTransiciones.getString("D_TRANSICION") );
			        
	    			TrTipoActo tipoActo = new TrTipoActo();
	    			tipoActo.setREFTIPOACTO(new TpoPK( rsTransiciones.getBigDecimal("TIAC_X_TIAC") ));
			        trans.setTIPOACTO(tipoActo);
			        
			        trans.setTIPO( rsTransiciones.getString("V_TIPO") );	        

			        trans.setINFORMARBUS( rsTransiciones.getString("L_INFORMAR") );

			        trans.setDESCFECHA( rsTransiciones.getString("D_FECHA") );

			        // getInt yields 0 for a SQL NULL, so a missing N_ORDEN becomes order 0.
			        trans.setORDEN(new Integer( rsTransiciones.getInt("N_ORDEN") ));
			        trans.setETIQUETALARGA( rsTransiciones.getString("T_ETIQ_LARGA") );
			        
	        		
			        BigDecimal faseIni = rsTransiciones.getBigDecimal("FASE_X_FASE_INI");
			        if (faseIni != null){
			        	trans.setREFFASEINI( new TpoPK( faseIni ) );
			        }
	        		
			        BigDecimal transPadre = rsTransiciones.getBigDecimal("TRAN_X_TRAN");
			        if (transPadre != null){
			        	trans.setREFTRANSICIONPADRE( new TpoPK( transPadre ) );
			        }
	        		

			        TrFase fase = new TrFase();
			        BigDecimal faseFin = rsTransiciones.getBigDecimal("FASE_X_FASE_FIN");
			        // When FASE_X_FASE_FIN is null, for example on a 'D' transition, the final
			        // phase holds a key with a null value.
			        fase.setREFFASE( new TpoPK( faseFin ) );
			        trans.setFASEFIN(fase);
	        		
			        // Only distinct, non-null final phases are queried below.
			        if ( (faseFin != null) && (!listaRefFases.contains(faseFin)) ) {
			        	listaRefFases.add(faseFin);        			
			        }
			        
			        //Guardamos la transicion en el mapa de transiciones.
			        mapaTransiciones.put(refTrans, trans);
				}
				
			}

			
			
			
			//--------------------------------------------------------------
			//OBTENEMOS LAS FASES
			//--------------------------------------------------------------			
			if (listaRefFases.size() > 0) {
				
				//--------------------------------------------------
				//CLAUSULA WHERE Y ORDER BY
				//--------------------------------------------------				
				strWhereFases = GeneradorWhere.generarWhere( whereFases, parametrosFases);
				strOrderByFases = GeneradorOrderBy.generarOrderBy(orderByFases);
	
				//--------------------------------------------------
				//CLAUSULA WHERE INTERNA
				//--------------------------------------------------					
				StringBuffer queryFasesAux = new StringBuffer("");
				Iterator<BigDecimal> itFases =  listaRefFases.iterator();
				
				while (itFases.hasNext()) {
					// As with transitions, phase references are inlined as literals. For refs 3
					// and 9 this gives " X_FASE=3 OR X_FASE=9".
					queryFasesAux.append (" X_FASE=" + itFases.next());
					if (itFases.hasNext()){
						queryFasesAux.append (" OR ");
					}
				}
				
				
				StringBuffer queryFases = new StringBuffer("SELECT ");
		        queryFases.append ("TR_FASES.X_FASE, ");
		        queryFases.append ("TR_FASES.C_NOMBRE as NOMBFASE, ");
		        queryFases.append ("TR_FASES.META_X_META as REFMETAFASE, ");
		        queryFases.append ("TR_FASES.STMA_X_STMA as STMAFASE, ");       
		        queryFases.append ("TR_FASES.D_DESCRIPCION as DESCFASE, ");
		        queryFases.append ("TR_FASES.L_INFORMAR as INFFASE, ");        
		        queryFases.append ("TR_FASES.N_ORDEN as ORDENFASE, ");
		        queryFases.append ("TR_FASES.T_AUXILIAR as TAUXFASE, ");
		        queryFases.append ("TR_FASES.META_X_META, ");
		        queryFases.append ("TR_FASES.TIEV_X_TIEV ");
		        queryFases.append ("FROM TR_FASES ");

		        queryFases.append ( strWhereFases);
		        queryFases.append(strWhereFases.equals("") ? " WHERE ": " AND ");		        
		        queryFases.append ("( " + queryFasesAux + " ) ");	        
		        queryFases.append ( strOrderByFases);
		        
		        //Establecemos los parametros
		        pstmtFases = TrUtil.createPreparedStatement(conn, queryFases, log.isDebugEnabled());
		        // Binding starts at 1 because the only placeholders come from the user phase
		        // clause.
		        GeneradorWhere.establecerParametrosWhere(pstmtFases, 1, parametrosFases);
				
				if (log.isDebugEnabled()) {
					log.debug("################### SQL para TR_FASES ###################",
							methodName);
					log.debug(((LoggableStatement) pstmtFases).getQueryString(),
							methodName);
				}
				
				//EJECUTAMOS LA SENTENCIA
				rsFases = pstmtFases.executeQuery();	
				
				while (rsFases.next() ) {
					
	    			TrFase fase = new TrFase();
	    			BigDecimal faseFin = rsFases.getBigDecimal("X_FASE");
	    			fase.setREFFASE(new TpoPK( faseFin ));
			        
			        String nombFase =  rsFases.getString("NOMBFASE");

			        // A phase with no name gets a fixed placeholder label instead of null.
			        if(nombFase != null) {fase.setNOMBRE( nombFase );}
			        else{fase.setNOMBRE( "*DIVISIÓN DEL FLUJO EN VARIAS FASES, VER TIPOACTO*" );}		        
			        
			        
			        //Referencias a Metafase y al Sistema asociado a la fase
			        BigDecimal refStma= rsFases.getBigDecimal("STMAFASE");
			        BigDecimal refMetafase = rsFases.getBigDecimal("META_X_META");
			        
			        // Each pair is stored as [metafase, system], in that order. One pair is
			        // appended per phase row with no duplicate check, so a pair can appear more
			        // than once across rows and recursion levels.
			        BigDecimal[] arrayRefMetafases = new BigDecimal[2];
			        arrayRefMetafases[0] = refMetafase;
			        arrayRefMetafases[1] = refStma;
			        listaRefMetafases.add(arrayRefMetafases);
			        
		        		
	    			TrSistema stmaFase = new TrSistema();
	    			stmaFase.setREFSTMA(new TpoPK( refStma ));
			        fase.setSTMA(stmaFase);			        
	        		
			        fase.setDESCRIPCION( rsFases.getString("DESCFASE") );		        		
			        fase.setINFORMARBUS( rsFases.getString("INFFASE") );
			        // A null N_ORDEN becomes order 0 here too.
			        fase.setORDEN(new Integer( rsFases.getInt("ORDENFASE") ));
			        fase.setTEXTOAUXILIAR( rsFases.getString("TAUXFASE") );
	        		
			        //Solo se rellena la referencia a la metafase
			        TrMetafase metaFase = new TrMetafase();
			        // Only the key is filled in. The rest of the metafase is left empty.
			        metaFase.setREFMETAFASE( new TpoPK( refMetafase ) );
			        fase.setMETAFASE( metaFase );
			        
			        //Lo ponemos en el mapa
			        mapaFases.put(faseFin, fase);
			        TpoPK tipEv=new TpoPK();
			        tipEv.setPkVal(rsFases.getBigDecimal("TIEV_X_TIEV"));			        
			        // The call runs while rsFases is still open. Each nesting level keeps its own
			        // three statements until its own finally block runs. The same user clauses are
			        // reused at every level.
			        if(tipEv.getPkVal()!=null) {
				        recorreFasesPosTipEvPCT(tipEv,
				        		faseFin,
				        		lstFases,
				        		mapaTransiciones, 
				        		mapaFases,
				        		listaRefMetafases,
				        		where,
				        		whereTransiciones,
				        		whereFases,
				        		whereMetafases,
				        		orderBy,
				        		orderByTransiciones,
				        		orderByFases,
				        		orderByMetafases);
			        }
				}				
			}
			
		} catch (TrException ex) {
			if (log.isErrorEnabled()) {
				log.error(ex);
			}
			// TrException is rethrown as it is. Any other exception is turned into a TrException
			// carrying only its message.
			throw ex;
		} catch (Exception ex) {
			if (log.isErrorEnabled()) {
				log.error(ex);
			}
			throw new TrException(ex.getMessage());
		} finally {
			// Each pair may still be null when its stage was skipped because there were no
			// references, or when an earlier step failed.
			this.cerrarRecursos(pstmt, rs);
			this.cerrarRecursos(pstmtTransiciones, rsTransiciones);
			this.cerrarRecursos(pstmtFases, rsFases);			
			// The connection is returned only after all three statements and result sets of this
			// level have been closed.
			this.devolverConexion();
		}
		
	}
	
	

	/*
	 * Adds to TrAPIUIImpl a lookup of procedure versions restricted to the default system.
	 */
  /*
   * Starts null and is checked before each query so the default system is looked up again only
   * while it is unset.
   */

  // Lists procedure versions for an expediente type, filtered by the default system and
  // joined with their procedure definitions and expediente types.
  @Override
  public TrVersionDefProcedimiento[] obtenerVersionesDefProcedimientoPCT (TpoPK idTipoExp,
                                                                           ClausulaWhere where,ClausulaWhere whereDefProc,
                                                                           ClausulaWhere whereTiposExp,ClausulaOrderBy orderBy,
                                                                           ClausulaOrderBy orderByDefProc,ClausulaOrderBy orderByTiposExp) throws TrException {

     TrVersionDefProcedimiento[] resultado = null;
     ArrayList<TrVersionDefProcedimiento> listaAuxiliar = new ArrayList<TrVersionDefProcedimiento>();
     ArrayList<TrVersionDefProcedimiento> listaResultado = new ArrayList<TrVersionDefProcedimiento>();
     String methodName = "obtenerVersionesDefProcedimientoPCT(TpoPK,ClausulaWhere,ClausulaWhere,ClausulaWhere,ClausulaOrderBy,ClausulaOrderBy,ClausulaOrderBy)";

     log.debug("Filtramos por el sistema establecido", methodName);
     // The default system is determined only while idStmaDefecto is still null. It must be done
     // before filtrarSistema builds the filtered clause.
     if (null == this.idStmaDefecto)
    	 determinarSistemaDefecto();
     // The default-system filter is merged into whereDefProc, not into where. It narrows the
     // TR_TIPOS_EVOLUCIONES query, and versions whose definition falls outside it are removed at
     // the join below.
     ClausulaWhere whereFiltrado = filtrarSistema(whereDefProc, TrVersionDefProcedimiento.CAMPO_REFSTMA);
     whereDefProc = whereFiltrado;

    if (log.isDebugEnabled()) {
        log.debug("Dentro del método "+methodName, methodName);
        StringBuffer sb = new StringBuffer("Parámetros :: ");
        sb.append(" idTipoExp:").append(idTipoExp);
        sb.append(" where:").append(where);
        sb.append(" whereDefProc:").append(whereDefProc);
        sb.append(" whereTiposExp:").append(whereTiposExp);
        sb.append(" orderBy:").append(orderBy);
        sb.append(" orderByDefProc:").append(orderByDefProc);
        sb.append(" orderByTiposExp:").append(orderByTiposExp);
        log.debug(sb.toString(), methodName);
    }

     if (!hayConexion()) {
       throw new TrException("Se ha perdido la conexión");
     }
     // The expediente type is only checked when a key value is given. A null idTipoExp or key
     // leaves the versions unrestricted by type.
     if ( idTipoExp!=null && idTipoExp.getPkVal() != null ) {
        this.comprobarTipoExp(idTipoExp);
     }

     // Without the TR_R_USUARIO role no query runs and the method returns null.
     if (comprobarRoles("TR_R_USUARIO")) {

       PreparedStatement pstmt = null;
       ResultSet rs = null;

       PreparedStatement pstmtDefProc = null;
       ResultSet rsDefProc = null;

       PreparedStatement pstmtTiposExp = null;
       ResultSet rsTiposExp = null;

       try {

         Connection conn = this.obtenerConexion();

           //variables para versión de flujo
           String strWhere = "";
           String strOrderBy = "";
           ArrayList<Object> parametros = new ArrayList<Object>();
           ArrayList<BigDecimal> listaRefDefProc = new ArrayList<BigDecimal>();
           ArrayList<BigDecimal> listaRefTipoExp = new ArrayList<BigDecimal>();

           //variables para defProcedimiento
           String strWhereDefProc = "";
           String strOrderByDefProc = "";
           ArrayList<Object> parametrosDefProc = new ArrayList<Object>();
           HashMap<BigDecimal,TrDefProcedimiento> mapaDefProc = new HashMap<BigDecimal,TrDefProcedimiento>();

           //variables para tipo de expediente
           String strWhereTiposExp = "";
           String strOrderByTiposExp = "";
           ArrayList<Object> parametrosTiposExp = new ArrayList<Object>();
           HashMap<BigDecimal,TrTipoExpediente> mapaTiposExp = new HashMap<BigDecimal,TrTipoExpediente>();

           strWhere = GeneradorWhere.generarWhere(where,parametros);
           strOrderBy = GeneradorOrderBy.generarOrderBy(orderBy);

           StringBuffer query = new StringBuffer("SELECT ");
           query.append("V.D_DESCRIPCION as DESC_VERS_FLUJO, ");
           query.append("V.F_VIGOR, ");
           query.append("V.TIEX_X_TIEX, ");
           query.append("V.TIEV_X_TIEV ");
           query.append("FROM TR_VERSIONES_FLUJOS V ");

           query.append(strWhere);
           if ( idTipoExp!=null && idTipoExp.getPkVal() != null ) {
             // WHERE is used only when the generated clause is empty, otherwise the condition is
             // joined with AND.
             query.append( strWhere.equals("")?" WHERE ":" AND " );
             query.append(" V.TIEX_X_TIEX = ? ");
           }
           query.append(strOrderBy);

           // Placeholders are bound in text order: the parameters of the where clause first, then
           // idTipoExp, which is appended after strWhere.
           int indice=1;
           pstmt = TrUtil.createPreparedStatement(conn, query, log.isDebugEnabled());
           indice = GeneradorWhere.establecerParametrosWhere(pstmt, indice, parametros);

           if ( idTipoExp!=null && idTipoExp.getPkVal()!=null ) {
             pstmt.setBigDecimal(indice++, idTipoExp.getPkVal());
           }

           if (log.isDebugEnabled())
           {
             log.debug("################### SQL principal ###################", methodName);
             log.debug(((LoggableStatement) pstmt).getQueryString(), methodName);
           }

           rs = pstmt.executeQuery();
           while (rs.next()) {
             BigDecimal refDefProc = rs.getBigDecimal("TIEV_X_TIEV");
             BigDecimal refTipoExp = rs.getBigDecimal("TIEX_X_TIEX");

             // Each reference is collected once, in first-seen order, and null references are
             // skipped, so they never reach the IN-style OR lists below.
             if ( refDefProc!=null && listaRefDefProc.contains(refDefProc) == false ) {
               listaRefDefProc.add(refDefProc);
             }

             if ( refTipoExp!=null && listaRefTipoExp.contains(refTipoExp) == false ) {
               listaRefTipoExp.add(refTipoExp);
             }

             // Until the join, each version holds placeholder definition and type objects carrying
             // only their reference keys. These are replaced at the end.
             TrVersionDefProcedimiento verFluj = new TrVersionDefProcedimiento();

             //Establecemos el campo VERSION
             verFluj.setVERSION((rs.getString("DESC_VERS_FLUJO")));
             //Establecemos el campo FECHAVIGOR
             verFluj.setFECHAVIGOR(rs.getTimestamp("F_VIGOR"));

             TrDefProcedimiento defProc = new TrDefProcedimiento();
             defProc.setREFDEFPROC(new TpoPK(refDefProc));
             verFluj.setDEFPROC(defProc);

             TrTipoExpediente tipoExp = new TrTipoExpediente();
             tipoExp.setREFTIPOEXP(new TpoPK(refTipoExp));
             verFluj.setTIPOEXP(tipoExp);

             listaAuxiliar.add(verFluj);
           }

           //TR_TIPOS_EVOLUCIONES
           if ( listaRefDefProc.size()!=0 || listaRefTipoExp.size()!=0 ) {

             strWhereDefProc = GeneradorWhere.generarWhere(whereDefProc,parametrosDefProc);
             strOrderByDefProc = GeneradorOrderBy.generarOrderBy(orderByDefProc);

             StringBuffer queryDefProcAux = new StringBuffer("");
             Iterator<BigDecimal> itDefProc = listaRefDefProc.iterator();
             while( itDefProc.hasNext() ) {
               // The collected keys go into the SQL text as literals rather than bound parameters,
               // so parametrosDefProc binds from index 1 for the whereDefProc placeholders only.
               // For example, references 5 and 7 give "( T.X_TIEV=5 OR T.X_TIEV=7 )".
               queryDefProcAux.append(" T.X_TIEV="+itDefProc.next());
               if ( itDefProc.hasNext() ) queryDefProcAux.append(" OR ");
             }

             StringBuffer queryDefProc = new StringBuffer("SELECT ");
             queryDefProc.append("T.X_TIEV, ");
             queryDefProc.append("T.C_ABREVIATURA as ABREVDEFPROC, ");
             queryDefProc.append("T.D_DESCRIPCION as DESC_TIP_EVOL, ");
             queryDefProc.append("T.STMA_X_STMA, ");
             queryDefProc.append("T.T_DESCRIPCION_AMP, ");
             queryDefProc.append("T.C_NIWA, ");
             queryDefProc.append("T.L_VIGENTE, ");
             queryDefProc.append("T.L_INFORMAR ");
             queryDefProc.append("FROM TR_TIPOS_EVOLUCIONES T ");
             queryDefProc.append(strWhereDefProc);
             // The OR group always follows, so WHERE or AND is always needed here.
             queryDefProc.append( strWhereDefProc.equals("")?" WHERE ":" AND " );
             queryDefProc.append( "( "+queryDefProcAux+" )" );
             queryDefProc.append(strOrderByDefProc);

             pstmtDefProc = TrUtil.createPreparedStatement(conn, queryDefProc, log.isDebugEnabled());
             GeneradorWhere.establecerParametrosWhere(pstmtDefProc, 1, parametrosDefProc);

             if (log.isDebugEnabled())
             {
               log.debug("################### SQL para TR_TIPOS_EVOLUCIONES (DefProc)  ###################", methodName);
               log.debug(((LoggableStatement) pstmtDefProc).getQueryString(), methodName);
             }

             rsDefProc = pstmtDefProc.executeQuery();
             while (rsDefProc.next()) {

               BigDecimal refDefProc = rsDefProc.getBigDecimal("X_TIEV");

               TrDefProcedimiento defProc = new TrDefProcedimiento();
               defProc.setREFDEFPROC(new TpoPK(refDefProc));
               defProc.setABREVIATURA(rsDefProc.getString("ABREVDEFPROC"));
               defProc.setDESCRIPCION(rsDefProc.getString("DESC_TIP_EVOL"));
               defProc.setINFORMAR(rsDefProc.getString("L_INFORMAR"));
               defProc.setVIGENTE(rsDefProc.getString("L_VIGENTE"));
               defProc.setDESCRIPCIONAMP(rsDefProc.getString("T_DESCRIPCION_AMP"));
               defProc.setCODWANDA(rsDefProc.getString("C_NIWA"));

               TrSistema stma = new TrSistema();
               stma.setREFSTMA( new TpoPK(rsDefProc.getBigDecimal("STMA_X_STMA")) );
               defProc.setSTMA( stma );

               mapaDefProc.put(refDefProc, defProc);
             }

             //TR_TIPOS_EXPEDIENTES
             if ( mapaDefProc.size()!=0 ) {

               strWhereTiposExp = GeneradorWhere.generarWhere(whereTiposExp,parametrosTiposExp);
               strOrderByTiposExp = GeneradorOrderBy.generarOrderBy(orderByTiposExp);

               StringBuffer queryTiposExpAux = new StringBuffer("");
               Iterator<BigDecimal> itTiposExp = listaRefTipoExp.iterator();
               while( itTiposExp.hasNext() ) {
                 // Same literal OR list as for the procedure definitions, built from the distinct
                 // expediente type references of the main query.
                 queryTiposExpAux.append(" TE.X_TIEX="+itTiposExp.next());
                 if ( itTiposExp.hasNext() ) queryTiposExpAux.append(" OR ");
               }

               StringBuffer queryTiposExp = new StringBuffer("SELECT ");
               queryTiposExp.append("TE.X_TIEX, ");
               queryTiposExp.append("TE.C_ABREVIATURA as ABREVTIPOEXP, ");
               queryTiposExp.append("TE.D_DESCRIPCION as DESC_TIP_EXP, ");
               queryTiposExp.append("TE.L_VIGENTE as VIGENTE_TIPEXP ");
               queryTiposExp.append("FROM TR_TIPOS_EXPEDIENTES TE ");
               queryTiposExp.append(strWhereTiposExp);
               queryTiposExp.append( strWhereTiposExp.equals("")?" WHERE ":" AND " );
               queryTiposExp.append( "( "+queryTiposExpAux+" )" );
               queryTiposExp.append(strOrderByTiposExp);

               pstmtTiposExp = TrUtil.createPreparedStatement(conn, queryTiposExp, log.isDebugEnabled());
               GeneradorWhere.establecerParametrosWhere(pstmtTiposExp, 1, parametrosTiposExp);

               if (log.isDebugEnabled())
               {
                 log.debug("################### SQL para TR_TIPOS_EXPEDIENTES (TiposExp)  ###################", methodName);
                 log.debug(((LoggableStatement) pstmtTiposExp).getQueryString(), methodName);
               }

               rsTiposExp = pstmtTiposExp.executeQuery();
               while (rsTiposExp.next()) {
                 BigDecimal refTipoExp = rsTiposExp.getBigDecimal("X_TIEX");

                 TrTipoExpediente tipoExp = new TrTipoExpediente();
                 tipoExp.setREFTIPOEXP(new TpoPK(refTipoExp));
                 tipoExp.setABREVIATURA(rsTiposExp.getString("ABREVTIPOEXP"));
                 tipoExp.setDESCRIPCION(rsTiposExp.getString("DESC_TIP_EXP"));
                 tipoExp.setVIGENTE(rsTiposExp.getString("VIGENTE_TIPEXP"));

                 mapaTiposExp.put(refTipoExp, tipoExp);
               }

               if ( mapaTiposExp.size()!=0 ) {

                 // The result follows the row order of the main query, so only orderBy decides the
                 // output order. orderByDefProc and orderByTiposExp only change the order in which
                 // the HashMaps are filled.
                 for(TrVersionDefProcedimiento version : listaAuxiliar) {

                   BigDecimal refDefProc = version.getDEFPROC().getREFDEFPROC().getPkVal();
                   BigDecimal refTipoExp = version.getTIPOEXP().getREFTIPOEXP().getPkVal();

                   // A version is kept only when both its procedure definition and its expediente
                   // type were loaded, so whereDefProc, the default-system filter and
                   // whereTiposExp all drop versions, as an inner join would. Every version with
                   // the same reference shares one TrDefProcedimiento or TrTipoExpediente object.
                   if ( mapaDefProc.containsKey(refDefProc) && mapaTiposExp.containsKey(refTipoExp) ) {

                     TrDefProcedimiento defProc = mapaDefProc.get(refDefProc);
                     TrTipoExpediente tipoExp = mapaTiposExp.get(refTipoExp);

                     version.setDEFPROC(defProc);
                     version.setTIPOEXP(tipoExp);
                     listaResultado.add(version);
                   }
                 }
               }
             }
           }
       }
       catch (TrException ex)
       {
         if (log.isErrorEnabled())
           log.error(ex);

         // TrException passes through unchanged. Any other exception is wrapped, keeping only its
         // message.
         throw ex;
       }
       catch (Exception ex)
       {
         if (log.isErrorEnabled())
           log.error(ex);

         throw new TrException(ex.getMessage());
       }
       finally
       {
         // All three statements are closed and the connection returned even when a query fails.
         // Statements never created are still null at this point.
         this.cerrarRecursos(pstmt, rs);
         this.cerrarRecursos(pstmtDefProc, rsDefProc);
         this.cerrarRecursos(pstmtTiposExp, rsTiposExp);
         this.devolverConexion();
       }
     }

     // An empty result is returned as null, not as an empty array, so callers must check for null.
     if ( listaResultado.size()==0 ) { resultado=null; } else {
       resultado = new TrVersionDefProcedimiento[listaResultado.size()];
       resultado = listaResultado.toArray(resultado);
     }

     return resultado;
   }


	/*
	 * Adds to TrAPIUIImpl a stakeholder-to-file query that loads stakeholders, files and interest
	 * reasons with separate statements and joins them in memory by key.
	 */

	// Runs the PCT query for stakeholder-to-file links, loads the related stakeholders,
	// files and interest reasons, and keeps only the complete entries; falls back to the
	// original query when only the stakeholder and the interest reason are set.
	@Override
	public TrInteresadoExpediente[] obtenerInteresadosExpedientePCT(
			TpoPK idExp, TpoPK idInte, TpoPK idRazonInt,
			ClausulaWhere where, ClausulaWhere whereInteresados,
			ClausulaWhere whereExpedientes, ClausulaWhere whereRazones,
			ClausulaOrderBy orderBy, ClausulaOrderBy orderByInteresados,
			ClausulaOrderBy orderByExpedientes, ClausulaOrderBy orderByRazones)
			throws TrException {

		TrInteresadoExpediente[] resultado = null;

		ArrayList<TrInteresadoExpediente> listaAuxiliar = new ArrayList<TrInteresadoExpediente>();
		ArrayList<TrInteresadoExpediente> listaResultado = new ArrayList<TrInteresadoExpediente>();

		// The inherited obtenerInteresadosExpediente is used only when no file key is given and
		// both the stakeholder and reason keys are; every other combination goes through the
		// multi-query path below.
		if ((idExp == null || idExp.getPkVal() == null)
			&& (idInte != null && idInte.getPkVal() != null)
			&& (idRazonInt != null && idRazonInt.getPkVal() != null)) {
			log.debug("###################### Llamada a original ######################");

			// General Where and OrderBy
			ClausulaWhere whereOriginal = new ClausulaWhere();
			ClausulaOrderBy orderByOriginal = new ClausulaOrderBy();
			// Empty or null clauses are skipped, and the non-empty ones are merged into a single
			// clause for the inherited call.
			if((where != null) && (where.obtenerNumExpresiones() != 0))
				whereOriginal.addExpresion(where);
			if((whereInteresados != null) && (whereInteresados.obtenerNumExpresiones() != 0))
				whereOriginal.addExpresion(whereInteresados);
			if((whereExpedientes != null) && (whereExpedientes.obtenerNumExpresiones() != 0))
				whereOriginal.addExpresion(whereExpedientes);
			if((whereRazones != null) && (whereRazones.obtenerNumExpresiones() != 0))
				whereOriginal.addExpresion(whereRazones);

			// Order expressions are appended general first, then stakeholders, files and reasons,
			// so that sequence sets the sort priority of the single merged ORDER BY.
			if(orderBy != null) {
				for(int i=0; i<orderBy.obtenerNumExpresiones(); i++)
					orderByOriginal.addExpresion(orderBy.obtenerExpresion(i));
			}
			if(orderByInteresados != null) {
				for(int i=0; i<orderByInteresados.obtenerNumExpresiones(); i++)
					orderByOriginal.addExpresion(orderByInteresados.obtenerExpresion(i));
			}
			if(orderByExpedientes != null) {
				for(int i=0; i<orderByExpedientes.obtenerNumExpresiones(); i++)
					orderByOriginal.addExpresion(orderByExpedientes.obtenerExpresion(i));
			}
			if(orderByRazones != null) {
				for(int i=0; i<orderByRazones.obtenerNumExpresiones(); i++)
					orderByOriginal.addExpresion(orderByRazones.obtenerExpresion(i));
			}


			resultado = obtenerInteresadosExpediente(
					idExp, idInte, idRazonInt, whereOriginal, orderByOriginal);

		} else { // if

			// Used as the tag for every log call in this branch.
			String methodName = "obtenerInteresadosExpedientePCT(TpoPK,TpoPK,TpoPK,ClausulaWhere,ClausulaWhere,ClausulaWhere,ClausulaWhere,ClausulaOrderBy,ClausulaOrderBy,ClausulaOrderBy,ClausulaOrderBy)";

			if (log.isDebugEnabled()) {
				log.debug("Dentro del método " + methodName, methodName);

				// Generación del String con el valor de los parámetros
				StringBuffer sb = new StringBuffer("Parámetros :: ");
				sb.append(" idExp:").append(idExp);
				sb.append(" idInte:").append(idInte);
				sb.append(" idRazonInt:").append(idRazonInt);
				sb.append(" where:").append(where);
				sb.append(" whereInteresados:").append(whereInteresados);
				sb.append(" whereExpedientes:").append(whereExpedientes);
				sb.append(" whereRazones:").append(whereRazones);
				sb.append(" orderBy:").append(orderBy);
				sb.append(" orderByInteresados:").append(orderByInteresados);
				sb.append(" orderByExpedientes:").append(orderByExpedientes);
				sb.append(" orderByRazones:").append(orderByRazones);
				log.debug(sb.toString(),
								methodName);
			}

			// The connection is checked before the role check and before any key validation.
			if (!hayConexion()) {
				throw new TrException("Se ha perdido la conexión");
			}

			// Without the TR_R_USUARIO role nothing is queried and no exception is thrown; the
			// method returns null exactly as for an empty result.
			if (comprobarRoles("TR_R_USUARIO")) {
				if ((idExp != null) && (idExp.getPkVal() != null)) {
					comprobarExpediente(idExp, null);
					//Se elimina el campo de la cláusula where para construir
					//correctamente la consulta
					if (where != null)
						where.eliminaCampo(TrInteresadoExpediente.CAMPO_REFEXPEDIENTE);
				} else {
					// A missing key is replaced by a new TpoPK so that the later getPkVal() calls
					// and the twice-bound placeholders never dereference null.
					idExp = new TpoPK();
				}
				if ((idInte != null) && (idInte.getPkVal() != null)) {
					comprobarInteresado(idInte);
					//Se elimina el campo de la cláusula where para construir
					//correctamente la consulta
					if (where != null)
						where.eliminaCampo(TrInteresadoExpediente.CAMPO_REFINTERESADO);
				} else {
					idInte = new TpoPK();
				}
				if ((idRazonInt != null) && (idRazonInt.getPkVal() != null)) {
					comprobarRazonInt(idRazonInt);
					//Se elimina el campo de la cláusula where para construir
					//correctamente la consulta
					if (where != null)
						where.eliminaCampo(TrInteresadoExpediente.CAMPO_REFRAZONINT);
				} else {
					idRazonInt = new TpoPK();
				}

				PreparedStatement pstmt = null;
				ResultSet rs = null;

				PreparedStatement pstmtInteresados = null;
				ResultSet rsInteresados = null;

				PreparedStatement pstmtExpedientes = null;
				ResultSet rsExpedientes = null;

				PreparedStatement pstmtRazones = null;
				ResultSet rsRazones = null;

				try {
					Connection conn = obtenerConexion();

					// Declaración de la query principal
					String strWhere = "";
					String strOrderBy = "";
					ArrayList<Object> parametros = new ArrayList<Object>();
					// Lista para los IDs de las entidades
					ArrayList<BigDecimal> listaRefInteresados = new ArrayList<BigDecimal>();
					ArrayList<BigDecimal> listaRefExpedientes = new ArrayList<BigDecimal>();
					ArrayList<BigDecimal> listaRefRazones = new ArrayList<BigDecimal>();

					// Queries para Interesados
					String strWhereInteresados = "";
					String strOrderByInteresados = "";
					ArrayList<Object> parametrosInteresados = new ArrayList<Object>();
					HashMap<BigDecimal,TrInteresado> mapaInteresados = new HashMap<BigDecimal,TrInteresado>();

					// Queries para Expedientes
					String strWhereExpedientes = "";
					String strOrderByExpedientes = "";
					ArrayList<Object> parametrosExpedientes = new ArrayList<Object>();
					HashMap<BigDecimal,TrExpediente> mapaExpedientes = new HashMap<BigDecimal,TrExpediente>();

					// Queries para Razones de Interés
					String strWhereRazones = "";
					String strOrderByRazones = "";
					ArrayList<Object> parametrosRazones = new ArrayList<Object>();
					HashMap<BigDecimal,TrRazonInteres> mapaRazones = new HashMap<BigDecimal,TrRazonInteres>();

					/* ------------------------- */
					/* ----- Query Principal ----- */
					/* ------------------------- */

					// Se genera un where con los campos del parámetro where
					// correspondientes a TR_INTERESADOS_EXPEDIENTE.
					strWhere = GeneradorWhere.generarWhere(where, parametros);
					// Se genera el orderby para la query sobre la entidad principal.
					strOrderBy = GeneradorOrderBy.generarOrderBy(orderBy);

					StringBuffer query = new StringBuffer("SELECT ");
					query.append("TR_INTERESADOS_EXPEDIENTE.T_OBSERVACIONES, ");
					query.append("TR_INTERESADOS_EXPEDIENTE.DACO_X_DACO as DACOINTEXP, ");
					query.append("TR_INTERESADOS_EXPEDIENTE.EXPE_X_EXPE, ");
					query.append("TR_INTERESADOS_EXPEDIENTE.INTE_X_INTE, ");
					query.append("TR_INTERESADOS_EXPEDIENTE.RAIN_X_RAIN ");
					query.append("FROM TR_INTERESADOS_EXPEDIENTE ");
					query.append(strWhere);
					// A non-empty strWhere already opens the WHERE clause, so the key conditions
					// are joined with AND; otherwise they open it themselves.
					query.append(strWhere.equals("") ? " WHERE " : " AND ");
					// Each key filter is written as "= ? OR ? IS NULL" so that one statement
					// covers both cases: the same value is bound to both placeholders, and when it
					// is null the second test is true and that key does not restrict the rows.
					query.append("(TR_INTERESADOS_EXPEDIENTE.EXPE_X_EXPE = ? OR ? IS NULL) AND ");
					query.append("(TR_INTERESADOS_EXPEDIENTE.INTE_X_INTE = ? OR ? IS NULL)  AND ");
					query.append("(TR_INTERESADOS_EXPEDIENTE.RAIN_X_RAIN = ? OR ? IS NULL)");
					query.append(strOrderBy);


					pstmt = TrUtil.createPreparedStatement(conn, query, log.isDebugEnabled());
					int indice = 1;
					indice = GeneradorWhere.establecerParametrosWhere(pstmt, indice,
							parametros);
					// The six key values must follow the WHERE parameters in exactly this order,
					// each bound twice, because indice is the next free position returned by
					// establecerParametrosWhere; reordering the appended conditions requires
					// reordering these calls.
					pstmt.setBigDecimal(indice++, idExp.getPkVal());
					pstmt.setBigDecimal(indice++, idExp.getPkVal());
					pstmt.setBigDecimal(indice++, idInte.getPkVal());
					pstmt.setBigDecimal(indice++, idInte.getPkVal());
					pstmt.setBigDecimal(indice++, idRazonInt.getPkVal());
					pstmt.setBigDecimal(indice++, idRazonInt.getPkVal());

					if (log.isDebugEnabled()) {
						log.debug("################### SQL principal  ###################",methodName);
						// The cast relies on createPreparedStatement returning a LoggableStatement
						// when it receives true as its debug flag, which is the same condition
						// guarding this block.
						log.debug(((LoggableStatement) pstmt).getQueryString(),methodName);
					}

					rs = pstmt.executeQuery();

					// Each row yields an entry whose stakeholder, file and reason hold only their
					// keys; the distinct non-null keys are gathered to drive the three follow-up
					// queries.
					while (rs.next()) {
						BigDecimal refInteresado = rs.getBigDecimal("INTE_X_INTE");
						BigDecimal refExpediente = rs.getBigDecimal("EXPE_X_EXPE");
						BigDecimal refRazon = rs.getBigDecimal("RAIN_X_RAIN");
						// Añadir ids a las listas
						if (refInteresado != null
							&& !listaRefInteresados.contains(refInteresado))
							listaRefInteresados.add(refInteresado);
						if (refExpediente != null
							&& !listaRefExpedientes.contains(refExpediente))
							listaRefExpedientes.add(refExpediente);
						if (refRazon != null
							&& !listaRefRazones.contains(refRazon))
							listaRefRazones.add(refRazon);

						// Creación de los objetos para llenarlos en la query de interesados y expedientes
						TrInteresado interesado = new TrInteresado();
						// A null column still produces an entry here; such entries are discarded
						// in the mapping step because their key is null.
						interesado.setREFINTERESADO(new TpoPK(refInteresado));
						TrExpediente expediente = new TrExpediente();
						expediente.setREFEXP(new TpoPK(refExpediente));
						TrRazonInteres razon = new TrRazonInteres();
						razon.setREFRAZONINT(new TpoPK(refRazon));

						// Objeto para insertar en la lista auxiliar
						TrInteresadoExpediente inteExpediente = new TrInteresadoExpediente();
						inteExpediente.setINTERESADO(interesado);
						inteExpediente.setEXPEDIENTE(expediente);
						inteExpediente.setRAZONINT(razon);
						inteExpediente.setREFEXPEDIENTE(new TpoPK(refExpediente));
						inteExpediente.setOBSERVACIONES(rs.getString("T_OBSERVACIONES"));
						inteExpediente.setREFDATOCONT(new TpoPK(rs.getBigDecimal("DACOINTEXP")));

						listaAuxiliar.add(inteExpediente);
					} // while

					/* -------------- FIN Query Principal ----------- */


					// Si no hay entradas en la lista, no hacemos más queries
					if(listaAuxiliar.size() != 0
						&& listaRefInteresados.size() != 0
						&& listaRefExpedientes.size() != 0
						&& listaRefRazones.size() != 0) {
						/*---------------------------*/
						/* --- Queries Correlativo --- */
						/*---------------------------*/

						/* ------------ Query para Interesados ----------*/

						// Extraer de los filtros del parámetro whereInteresados los campos correspondientes a TR_INTERESADOS
						strWhereInteresados = GeneradorWhere.generarWhere(whereInteresados, parametrosInteresados);
						strOrderByInteresados = GeneradorOrderBy.generarOrderBy(orderByInteresados);

						StringBuffer queryInteresadosAux = new StringBuffer("");
						// The id list is added only when idInte is null or carries a value;
						// otherwise the query reads every stakeholder matching whereInteresados,
						// and unrelated rows are dropped later in the mapping step.
						if ((idInte == null) || (idInte.getPkVal()!=null)) {
							Iterator<BigDecimal> itInteresados = listaRefInteresados
									.iterator();
							while (itInteresados.hasNext()) {
								// The collected ids are written into the SQL as literals joined by
								// OR, so the statement grows with the number of distinct ids; for
								// ids 5 and 7 the condition becomes "( X_INTE=5 OR X_INTE=7 )".
								queryInteresadosAux.append(" X_INTE=" + itInteresados.next());
								if (itInteresados.hasNext())
									queryInteresadosAux.append(" OR ");
							}
						}

						//Query para interesados
						StringBuffer queryInteresados = new StringBuffer("SELECT ");
						queryInteresados.append("TR_INTERESADOS.X_INTE, ");
						queryInteresados.append("TR_INTERESADOS.TIID_C_ABREVIATURA, ");
						queryInteresados.append("TR_INTERESADOS.T_IDENTIFICADOR, ");
						queryInteresados.append("TR_INTERESADOS.T_APELLIDO1, ");
						queryInteresados.append("TR_INTERESADOS.T_APELLIDO2, ");
						queryInteresados.append("TR_INTERESADOS.T_NOMBRE, ");
						queryInteresados.append("TR_INTERESADOS.V_SEXO, ");
						queryInteresados.append("TR_INTERESADOS.T_DIGITO_CONTROL, ");
						queryInteresados.append("TR_INTERESADOS.C_CIWA, ");
						queryInteresados.append("TR_INTERESADOS.TORZ_C_TIPO_ORGZ, ");
						queryInteresados.append("TR_INTERESADOS.F_NACIMIENTO, ");
						queryInteresados.append("TR_INTERESADOS.F_BAJA, ");
						queryInteresados.append("TR_INTERESADOS.T_NUM_RM, ");
						queryInteresados.append("TR_INTERESADOS.F_RCA, ");
						queryInteresados.append("TR_INTERESADOS.T_EPIGRAFE_IAE, ");
						queryInteresados.append("TR_INTERESADOS.T_EPIGRAFE_CNAE, ");
						queryInteresados.append("TR_INTERESADOS.T_COMENTARIOS, ");
						queryInteresados.append("TR_INTERESADOS.C_ANAGRAMA_FISCAL, ");
						// Para la referencia
						queryInteresados.append("TR_INTERESADOS.DACO_X_DACO as DACOINT, ");
						/* Para el campo OTROSDATOS
						 * Si B_OTROS_DATOS es nulo -> 'N'
						 * Si B_OTROS_DATOS no es nulo -> 'S'
						 */
						queryInteresados.append("CASE " +
													"WHEN TR_INTERESADOS.B_OTROS_DATOS IS NULL " +
														"THEN 'N' " +
													"ELSE 'S' " +
												"END as OTROSINTE ");
						queryInteresados.append("FROM TR_INTERESADOS ");

						queryInteresados.append(strWhereInteresados);

						if ((idInte == null) || (idInte.getPkVal()!=null)) {
							queryInteresados.append(strWhereInteresados.equals("") ? " WHERE "
									: " AND ");
							queryInteresados.append("( " + queryInteresadosAux + " )");
						}

						queryInteresados.append(strOrderByInteresados);

						pstmtInteresados = TrUtil.createPreparedStatement(conn,
								queryInteresados, log.isDebugEnabled());
						// Numbering starts at 1 because this statement has no placeholders other
						// than those produced from whereInteresados.
						GeneradorWhere.establecerParametrosWhere(pstmtInteresados, 1,
								parametrosInteresados);

						if (log.isDebugEnabled()) {
							log.debug("################### SQL para TR_INTERESADOS  ###################",methodName);
							log.debug(((LoggableStatement) pstmtInteresados).getQueryString(),methodName);
						}

						rsInteresados = pstmtInteresados.executeQuery();

						// Para cada uno de los interesados almacénalos en el mapa
						while (rsInteresados.next()) {
							BigDecimal refInteresado = rsInteresados.getBigDecimal("X_INTE");

							// Creación del objeto interesado para rellenarlo completamente
							TrInteresado interesado = new TrInteresado();
							interesado.setREFINTERESADO(new TpoPK(refInteresado));
							interesado.setTIPOIDENT(rsInteresados.getString("TIID_C_ABREVIATURA"));
							interesado.setNUMIDENT(rsInteresados.getString("T_IDENTIFICADOR"));
							interesado.setAPELLIDO1(rsInteresados.getString("T_APELLIDO1"));
							interesado.setAPELLIDO2(rsInteresados.getString("T_APELLIDO2"));
							interesado.setNOMBRE(rsInteresados.getString("T_NOMBRE"));
							interesado.setSEXO(rsInteresados.getString("V_SEXO"));
							interesado.setDIGCONTROL(rsInteresados.getString("T_DIGITO_CONTROL"));
							interesado.setCIWA(rsInteresados.getString("C_CIWA"));
							interesado.setFECHANACIM(rsInteresados.getTimestamp("F_NACIMIENTO"));
							interesado.setFECHABAJA(rsInteresados.getTimestamp("F_BAJA"));
							interesado.setNUMREGMER(rsInteresados.getString("T_NUM_RM"));
							interesado.setFECHARCA(rsInteresados.getTimestamp("F_RCA"));
							interesado.setEPIGRAFEIAE(rsInteresados.getString("T_EPIGRAFE_IAE"));
							interesado.setEPIGRAFECNAE(rsInteresados.getString("T_EPIGRAFE_CNAE"));
							interesado.setCOMENTARIOS(rsInteresados.getString("T_COMENTARIOS"));
							interesado.setTIPOORGZ(rsInteresados.getString("TORZ_C_TIPO_ORGZ"));
							interesado.setANAGRAMAFISCAL(rsInteresados.getString("C_ANAGRAMA_FISCAL"));
							interesado.setREFDATOCONT(new TpoPK(rsInteresados.getBigDecimal("DACOINT")));
							interesado.setOTROSDATOS(rsInteresados.getString("OTROSINTE"));

							// Almacenar en el mapa
							mapaInteresados.put(refInteresado, interesado);
						}
						// Si el mapa de interesados está vacío, no hacer más queries
						if (mapaInteresados.size() != 0) {
							/* ------------------- FIN Query para Interesados ----------*/

							/* ------------------- Query para Expedientes ----------*/

							// Extraer de los filtros del parámetro whereExpedientes los campos correspondientes a TR_EXPEDIENTES
							strWhereExpedientes = GeneradorWhere.generarWhere(whereExpedientes, parametrosExpedientes);

							strOrderByExpedientes = GeneradorOrderBy.generarOrderBy(orderByExpedientes);

							StringBuffer queryExpedientesAux = new StringBuffer("");
							// Same rule as for stakeholders: the X_EXPE list restricts the query
							// only when idExp is null or carries a value.
							if ((idExp == null) || (idExp.getPkVal()!=null)) {
								Iterator<BigDecimal> itExpedientes = listaRefExpedientes
										.iterator();
								while (itExpedientes.hasNext()) {
									queryExpedientesAux.append(" X_EXPE=" + itExpedientes.next());
									if (itExpedientes.hasNext())
										queryExpedientesAux.append(" OR ");
								}
							}

							// Query para expedientes
							StringBuffer queryExpedientes = new StringBuffer("SELECT ");
							queryExpedientes.append("TR_EXPEDIENTES.X_EXPE, ");
							queryExpedientes.append("TR_EXPEDIENTES.L_INFORMADO, ");
							queryExpedientes.append("TR_EXPEDIENTES.T_NUM_EXP, ");
							queryExpedientes.append("TR_EXPEDIENTES.T_TITULO_EXP, ");
							queryExpedientes.append("TR_EXPEDIENTES.F_ARCHIVO, ");
							queryExpedientes.append("TR_EXPEDIENTES.T_OBSERVACIONES, ");
							queryExpedientes.append("TR_EXPEDIENTES.COMP_X_COMP, ");
							queryExpedientes.append("TR_EXPEDIENTES.UORG_X_UORG, ");
							queryExpedientes.append("TR_EXPEDIENTES.UORG_X_UORG_ENVIA, ");
							queryExpedientes.append("TR_EXPEDIENTES.T_URL_WANDA, ");
							queryExpedientes.append("TR_EXPEDIENTES.USUA_C_USUARIO as USUPROPEXP, ");
							/*
							 * Para el campo OTROSDATOS
							 * Si B_OTROS_DATOS es nulo -> 'N'
							 * Si B_OTROS_DATOS no es nulo -> 'S'
							 */
							queryExpedientes.append("CASE " +
														"WHEN TR_EXPEDIENTES.B_OTROS_DATOS IS NULL " +
															"THEN 'N' " +
														"ELSE 'S' " +
													"END as OTROS ");
							queryExpedientes.append("FROM TR_EXPEDIENTES ");

							queryExpedientes.append(strWhereExpedientes);

							if ((idExp == null) || (idExp.getPkVal() != null)) {
								queryExpedientes.append(strWhereExpedientes.equals("") ? " WHERE " : " AND ");
								queryExpedientes.append("( " + queryExpedientesAux + " )");
							}

							queryExpedientes.append(strOrderByExpedientes);

							pstmtExpedientes = TrUtil.createPreparedStatement(conn,
									queryExpedientes, log.isDebugEnabled());
							GeneradorWhere.establecerParametrosWhere(pstmtExpedientes, 1,
									parametrosExpedientes);

							if (log.isDebugEnabled()) {
								log.debug("################### SQL para TR_EXPEDIENTES  ###################",methodName);
								log.debug(((LoggableStatement) pstmtExpedientes).getQueryString(),methodName);
							}

							rsExpedientes = pstmtExpedientes.executeQuery();

							// Para cada uno de los expedientes almacénalos en el mapa
							// Paso 1.- Objeto Expediente
							// Paso 2.- Guardamos el expediente en el mapa
							while (rsExpedientes.next()) {
								BigDecimal refExp = rsExpedientes.getBigDecimal("X_EXPE");

								// Creación del objeto expediente para rellenarlo completamente
								TrExpediente exp = new TrExpediente();
								exp.setREFEXP(new TpoPK(refExp));
								exp.setINFORMADO(rsExpedientes.getString("L_INFORMADO"));
								exp.setNUMEXP(rsExpedientes.getString("T_NUM_EXP"));
								exp.setTITULOEXP(rsExpedientes.getString("T_TITULO_EXP"));
								exp.setPROPIETARIO(rsExpedientes.getString("USUPROPEXP"));
								Timestamp fArch = rsExpedientes.getTimestamp("F_ARCHIVO");
								// The archive date is set only when present, so a null column
								// leaves the expediente's own default untouched.
								if(fArch != null)
									exp.setFECHAARCHIVO(fArch);
								exp.setOBSERVACIONES(rsExpedientes.getString("T_OBSERVACIONES"));
								BigDecimal comp = rsExpedientes.getBigDecimal("COMP_X_COMP");
								if(comp != null)
									exp.setREFCOMPONENTE(new TpoPK(comp));
								BigDecimal org = rsExpedientes.getBigDecimal("UORG_X_UORG");
								if(org != null) {
									TrOrganismo organismo = new TrOrganismo();
									organismo.setREFORGANISMO(new TpoPK(org));
									exp.setORGANISMO(organismo);
								}
								BigDecimal orgEnv = rsExpedientes.getBigDecimal("UORG_X_UORG_ENVIA");
								if(orgEnv != null) {
									TrOrganismo organismoEnv = new TrOrganismo();
									organismoEnv.setREFORGANISMO(new TpoPK(orgEnv));
									exp.setORGENVIA(organismoEnv);
								}
								exp.setURLWANDA(rsExpedientes.getString("T_URL_WANDA"));
								exp.setOTROSDATOS(rsExpedientes.getString("OTROS"));

								// Inserción en el mapa.
								mapaExpedientes.put(refExp,exp);
							}
							// Si el mapa de expedientes está vacío, no hacer más queries
							if (mapaExpedientes.size() != 0) {
								/* ------------------- FIN Query para Expedientes ----------*/

								/* ------------------- Query para Razones de Interés ----------*/


								strWhereRazones = GeneradorWhere.generarWhere(whereRazones, parametrosRazones);

								strOrderByRazones = GeneradorOrderBy.generarOrderBy(orderByRazones);

								StringBuffer queryRazonesAux = new StringBuffer("");

								// Same rule again: the X_RAIN list restricts the query only when
								// idRazonInt is null or carries a value.
								if ((idRazonInt == null) || (idRazonInt.getPkVal() != null)) {
									Iterator<BigDecimal> itRazones = listaRefRazones
											.iterator();
									while (itRazones.hasNext()) {
										queryRazonesAux.append(" X_RAIN=" + itRazones.next());
										if (itRazones.hasNext())
											queryRazonesAux.append(" OR ");
									}
								}

								// Query para Razones de Interés
								StringBuffer queryRazones = new StringBuffer("SELECT ");
								queryRazones.append("TR_RAZONES_INTERES.X_RAIN, ");
								queryRazones.append("TR_RAZONES_INTERES.C_ABREVIATURA, ");
								queryRazones.append("TR_RAZONES_INTERES.D_RAZON_INTERES, ");
								queryRazones.append("TR_RAZONES_INTERES.L_OBSOLETO, ");
								queryRazones.append("TR_RAZONES_INTERES.C_NIWA ");
								queryRazones.append("FROM TR_RAZONES_INTERES ");

								queryRazones.append(strWhereRazones);

								if ((idRazonInt == null) || (idRazonInt.getPkVal()!=null)) {
									queryRazones.append(strWhereRazones.equals("") ? " WHERE " : " AND ");
									queryRazones.append("( " + queryRazonesAux + " )");
								}

								queryRazones.append(strOrderByRazones);

								pstmtRazones = TrUtil.createPreparedStatement(conn,
										queryRazones, log.isDebugEnabled());
								GeneradorWhere.establecerParametrosWhere(pstmtRazones,
										1, parametrosRazones);

								if (log.isDebugEnabled()) {
									log.debug("################### SQL para TR_RAZONES_INTERES  ###################",methodName);
									log.debug(((LoggableStatement) pstmtRazones).getQueryString(),methodName);
								}

								rsRazones = pstmtRazones.executeQuery();

								// Para cada una de las razones de interés crea el objeto y almacénalo en el mapa
								while (rsRazones.next()) {
									BigDecimal refRazon = rsRazones.getBigDecimal("X_RAIN");

									// Objeto para rellenar el mapa.
									TrRazonInteres razonInt = new TrRazonInteres();
									razonInt.setREFRAZONINT(new TpoPK(refRazon));
									razonInt.setABREVIATURA(rsRazones.getString("C_ABREVIATURA"));
									razonInt.setDESCRIPCION(rsRazones.getString("D_RAZON_INTERES"));
									razonInt.setCODWANDA(rsRazones.getString("C_NIWA"));
									razonInt.setOBSOLETO(rsRazones.getString("L_OBSOLETO"));

									mapaRazones.put(refRazon,razonInt);
								} // while

								// No reason found means every entry would be discarded, so mapping
								// is skipped and the result stays null.
								if (mapaRazones.size() != 0) {
									/* ------------------- FIN Query para Razones de Interés ----------*/

									/* ------------------- FIN Queries Correlativo ----------*/

									/* ------------------- Mapeo de Datos ----------*/
									/*
									 * Paso 1.- Recorrer la lista auxiliar (listaAuxiliar) cotejando los IDs almacenados
									 * en los objetos TrInteresadoExpediente con los obtenidos en las queries de
									 * interesados, expedientes y razones de interés (mapas).
									 *
									 * Paso 1.1.- Si todas las entradas existen, almacenar en la listaResultado
									 * y se rellena el resultado.
									 */

									for (TrInteresadoExpediente intExpe : listaAuxiliar) {
										BigDecimal refInteresado = null;
										BigDecimal refExpediente = null;
										BigDecimal refRazon = null;

										if (intExpe.getINTERESADO() != null)
											refInteresado = intExpe.getINTERESADO().getREFINTERESADO().getPkVal();
										if (intExpe.getEXPEDIENTE() != null)
											refExpediente = intExpe.getEXPEDIENTE().getREFEXP().getPkVal();
										if (intExpe.getRAZONINT() != null)
											refRazon = intExpe.getRAZONINT().getREFRAZONINT().getPkVal();

										// An entry is kept only when its stakeholder, file and
										// reason were all found by the follow-up queries, so
										// whereInteresados, whereExpedientes and whereRazones act
										// as filters on the final result and not only on the
										// loaded details.
										if(refInteresado != null && mapaInteresados.containsKey(refInteresado)
											&& refExpediente != null && mapaExpedientes.containsKey(refExpediente)
											&& refRazon != null && mapaRazones.containsKey(refRazon)) {
											TrInteresado interesado = mapaInteresados.get(refInteresado);
											TrExpediente expediente = mapaExpedientes.get(refExpediente);
											TrRazonInteres razon = mapaRazones.get(refRazon);

											// The key-only placeholder objects are swapped for the
											// fully loaded ones, so entries sharing a key share
											// the same TrInteresado, TrExpediente or
											// TrRazonInteres instance.
											intExpe.setINTERESADO(interesado);
											intExpe.setEXPEDIENTE(expediente);
											intExpe.setRAZONINT(razon);

											listaResultado.add(intExpe);
										}
									} // for

									} // if mapaRazones.
								} // if mapaExpedientes.size()
							} // if mapaInteresados.size()
						} // if listaAuxiliar
					// Si todo está correcto devolver el resultado,
					// si no devuelvo null.
					if(listaResultado.size() == 0) {
						resultado = null;
					}
					else { // if
						resultado = new TrInteresadoExpediente[listaResultado.size()];
						resultado = listaResultado.toArray(resultado);
					} // else

					/* ------------------- FIN Mapeo de Datos ----------*/



				}
				catch (TrException ex) {
					if(log.isErrorEnabled()) {
						log.error(ex);
					}
					// TrException is rethrown unchanged; any other exception is wrapped in a new
					// TrException that keeps only its message.
					throw ex;
				}
				catch (Exception ex) {
					if(log.isErrorEnabled()) {
						log.error(ex);
					}
					// Only the message of the original exception is carried into the new
					// TrException.
					throw new TrException(ex.getMessage());
				}
				finally {
					// All four statement and result set pairs are handed to cerrarRecursos even
					// when a stage never ran and they are still null, and the connection is
					// returned in every case.
					cerrarRecursos(pstmt, rs);
					cerrarRecursos(pstmtInteresados,rsInteresados);
					cerrarRecursos(pstmtExpedientes,rsExpedientes);
					cerrarRecursos(pstmtRazones,rsRazones);
					devolverConexion();
				}
			} // if
		}// else

		return resultado;
	}

	/*
	 * Offers "PCT" variants of the TrAPIUIImpl queries. They limit results to the established system
	 * whenever it is not the default system named by the "TRSTMA" general constant. With the default
	 * system, the queries run without that limit.
	 */


  /*******************************************************************************************
   *                                          ATRIBUTOS
   *******************************************************************************************/



  /*******************************************************************************************
   *                                      METODOS PÚBLICOS
   *******************************************************************************************/




  /**
   * @see TrPCTAPIUI#obtenerAccionesDocumentoPCT(TpoPK, TpoPK, ClausulaWhere, ClausulaOrderBy)
   */
  @Override
  public TrAccionDocumento[] obtenerAccionesDocumentoPCT(TpoPK idDefProc, TpoPK idDocPer, ClausulaWhere where, ClausulaOrderBy orderBy)
      throws TrException {
    // Must run before filtrarSistema; with idStmaDefecto still null, the filter step would return
    // the clause unchanged.
    if (null == idStmaDefecto) {
      determinarSistemaDefecto();
    }
    // Restricts the rows by this type's own system column.
    ClausulaWhere whereFiltrado = filtrarSistema(where, TrAccionDocumento.CAMPO_REFSTMA);

    return obtenerAccionesDocumento(idDefProc, idDocPer, whereFiltrado, orderBy);
  }

  /**
   * @see TrPCTAPIUI#obtenerAccionesTransicionPCT(TpoPK, TpoPK, ClausulaWhere, ClausulaOrderBy)
   */
  @Override
  public TrAccionTransicion[] obtenerAccionesTransicionPCT(TpoPK idDefProc, TpoPK idTransicion, ClausulaWhere where,
      ClausulaOrderBy orderBy)
      throws TrException {
    if (null == idStmaDefecto) {
      determinarSistemaDefecto();
    }
    ClausulaWhere whereFiltrado = filtrarSistema(where, TrAccionTransicion.CAMPO_REFSTMA);

    return obtenerAccionesTransicion(idDefProc, idTransicion, whereFiltrado, orderBy);
  }

  /**
   * @see TrPCTAPIUI#obtenerBloquesDefinidosPCT(TpoPK, ClausulaWhere, ClausulaOrderBy)
   */
  @Override
  public TrBloque[] obtenerBloquesDefinidosPCT(TpoPK idBloque, ClausulaWhere where, ClausulaOrderBy orderBy)
      throws TrException {
    if (null == idStmaDefecto) {
      determinarSistemaDefecto();
    }
    ClausulaWhere whereFiltrado = filtrarSistema(where, TrBloque.CAMPO_REFSTMA);

    return obtenerBloquesDefinidos(idBloque, whereFiltrado, orderBy);
  }

  /**
   * @see TrPCTAPIUI#obtenerCondicionesAccionesAvisosPCT(TpoPK, TpoPK, String, String, ClausulaWhere, ClausulaOrderBy)
   */
  @Override
  public TrCondicionAccionAviso[] obtenerCondicionesAccionesAvisosPCT(TpoPK idDefProc, TpoPK idTranDocuOtTa,
      String tranDocuOtTa, String tipo, ClausulaWhere where, ClausulaOrderBy orderBy) throws TrException {
    if (null == idStmaDefecto) {
      determinarSistemaDefecto();
    }
    ClausulaWhere whereFiltrado = filtrarSistema(where, TrCondicionAccionAviso.CAMPO_REFSTMA);

    return obtenerCondicionesAccionesAvisos(idDefProc, idTranDocuOtTa, tranDocuOtTa, tipo, whereFiltrado, orderBy);
  }

  /**
   * @see TrPCTAPIUI#obtenerCondicionesDocumentoPCT(TpoPK, TpoPK, ClausulaWhere, ClausulaOrderBy)
   */
  @Override
  public TrCondicionDocumento[] obtenerCondicionesDocumentoPCT(TpoPK idDefProc, TpoPK idDocPer, ClausulaWhere where,
      ClausulaOrderBy orderBy) throws TrException {
    if (null == idStmaDefecto) {
      determinarSistemaDefecto();
    }
    ClausulaWhere whereFiltrado = filtrarSistema(where, TrCondicionDocumento.CAMPO_REFSTMA);

    return obtenerCondicionesDocumento(idDefProc, idDocPer, whereFiltrado, orderBy);
  }

  /**
   * @see TrPCTAPIUI#obtenerCondicionesTransicionPCT(TpoPK, TpoPK, ClausulaWhere, ClausulaOrderBy)
   */
  @Override
  public TrCondicionTransicion[] obtenerCondicionesTransicionPCT(TpoPK idDefProc, TpoPK idTransicion, ClausulaWhere where,
      ClausulaOrderBy orderBy) throws TrException {
    if (null == idStmaDefecto) {
      determinarSistemaDefecto();
    }
    ClausulaWhere whereFiltrado = filtrarSistema(where, TrCondicionTransicion.CAMPO_REFSTMA);

    return obtenerCondicionesTransicion(idDefProc, idTransicion, whereFiltrado, orderBy);
  }

  /**
   * @see TrPCTAPIUI#obtenerConstantesPCT(TpoPK, String, ClausulaWhere, ClausulaOrderBy)
   */
  @Override
  public TrConstante[] obtenerConstantesPCT(TpoPK idSistema, String idCte, ClausulaWhere where,
      ClausulaOrderBy orderBy) throws TrException {
    if (null == idStmaDefecto) {
      determinarSistemaDefecto();
    }
    TpoPK idStmaEstablecido = null;
    // The established system replaces the idSistema argument only when it is known and differs
    // from the default. Otherwise the caller's argument is passed on, and it may be null.
    TpoPK idStmaApi = obtenerSistemaEstablecido().getREFSTMA();
    if ((null != idStmaApi) && (null != idStmaDefecto) && !idStmaDefecto.equals(idStmaApi)) {
      idStmaEstablecido = idStmaApi;
    } else {
      idStmaEstablecido = idSistema;
    }
    // Besides choosing the system argument, the where clause is also restricted by the system
    // column.
    ClausulaWhere whereFiltrado = filtrarSistema(where, TrConstante.CAMPO_REFSTMA);

    return obtenerConstantes(idStmaEstablecido, idCte, whereFiltrado, orderBy);
  }

  /**
   * @see TrPCTAPIUI#obtenerDocumentosExpedientePCT(TpoPK, boolean, ClausulaWhere, ClausulaWhere, ClausulaWhere, ClausulaOrderBy, ClausulaOrderBy, ClausulaOrderBy)
   */
  @Override
  public TrDocumentoExpediente[] obtenerDocumentosExpedientePCT(TpoPK idExpediente,
      boolean soloUsuario,
      ClausulaWhere where,
      ClausulaWhere whereUsuario,
      ClausulaWhere whereFirmas,
      ClausulaOrderBy orderBy,
      ClausulaOrderBy orderByUsuarios,
      ClausulaOrderBy orderByFirmas)
      throws TrException {
    
    if (null == idStmaDefecto) {
      determinarSistemaDefecto();
    }
    ClausulaWhere whereFiltrado = filtrarSistema(where, TrDocumentoExpediente.CAMPO_REFSISTEMA);

    // Only where is restricted by system. whereUsuario and whereFirmas are passed through as
    // received.
    return obtenerDocumentosExpedientePCT(
        idExpediente, 
        soloUsuario, 
        whereFiltrado, 
        whereUsuario, 
        whereFirmas, 
        orderBy, 
        orderByUsuarios, 
        orderByFirmas, 
        null);    
  }
  
  /**
   * Uses the same system filter as the interface methods, but on the CAMPO_REFSISTEMA column of
   * TrDocumentoExpediente.
   */
  public TrDocumentoExpediente[] obtenerDocumentosExpedientePCT(TpoPK idExpediente, ClausulaWhere where, ClausulaOrderBy orderBy) throws TrException {
    if (null == idStmaDefecto) {
      determinarSistemaDefecto();
    }
    ClausulaWhere whereFiltrado = filtrarSistema(where, TrDocumentoExpediente.CAMPO_REFSISTEMA);

    return obtenerDocumentosExpediente(idExpediente, whereFiltrado, orderBy);

  }

  /**
   * @see TrPCTAPIUI#obtenerExpedientesEnFasePCT(TpoPK, TpoPK)
   */
  @Override
  public TrExpediente[] obtenerExpedientesEnFasePCT(TpoPK idStma, TpoPK idFase) throws TrException {
    if (null == idStmaDefecto) {
      determinarSistemaDefecto();
    }
    TpoPK idStmaEstablecido = null;
    TpoPK idStmaApi = obtenerSistemaEstablecido().getREFSTMA();
    if ((null != idStmaApi) && (null != idStmaDefecto) && !idStmaDefecto.equals(idStmaApi)) {
      idStmaEstablecido = idStmaApi;
    } else {
      idStmaEstablecido = idStma;
    }

    // This query takes no where clause, so the system restriction comes only through the chosen
    // system argument.
    return obtenerExpedientesEnFase(idStmaEstablecido, idFase);
  }

  /**
   * @see TrPCTAPIUI#obtenerExpedientesReservadosPCT(TpoPK)
   */
  @Override
  public TrExpediente[] obtenerExpedientesReservadosPCT(TpoPK idStma) throws TrException {
    if (null == idStmaDefecto) {
      determinarSistemaDefecto();
    }
    TpoPK idStmaEstablecido = null;
    TpoPK idStmaApi = obtenerSistemaEstablecido().getREFSTMA();
    if ((null != idStmaApi) && (null != idStmaDefecto) && !idStmaDefecto.equals(idStmaApi)) {
      idStmaEstablecido = idStmaApi;
    } else {
      idStmaEstablecido = idStma;
    }

    // As above, the system restriction comes only through the system argument.
    return obtenerExpedientesReservados(idStmaEstablecido);
  }

  /**
   * @see TrPCTAPIUI#obtenerPerfilesPCT(TpoPK, ClausulaWhere, ClausulaOrderBy)
   */
  @Override
  public TrPerfilUsuario[] obtenerPerfilesPCT(TpoPK idSistema, ClausulaWhere where, ClausulaOrderBy orderBy)
      throws TrException {
    if (null == idStmaDefecto) {
      determinarSistemaDefecto();
    }
    TpoPK idStmaEstablecido = null;
    TpoPK idStmaApi = obtenerSistemaEstablecido().getREFSTMA();
    if ((null != idStmaApi) && (null != idStmaDefecto) && !idStmaDefecto.equals(idStmaApi)) {
      idStmaEstablecido = idStmaApi;
    } else {
      idStmaEstablecido = idSistema;
    }
    ClausulaWhere whereFiltrado = filtrarSistema(where, TrPerfilUsuario.CAMPO_REFSTMA);

    return obtenerPerfiles(idStmaEstablecido, whereFiltrado, orderBy);
  }

  /**
   * @see TrPCTAPIUI#obtenerRelacionesDefinidasPCT(TpoPK, ClausulaWhere, ClausulaOrderBy)
   */
  @Override
  public TrRelacionDefinida[] obtenerRelacionesDefinidasPCT(TpoPK idStma, ClausulaWhere where, ClausulaOrderBy orderBy)
      throws TrException {
    if (null == idStmaDefecto) {
      determinarSistemaDefecto();
    }
    TpoPK idStmaEstablecido = null;
    TpoPK idStmaApi = obtenerSistemaEstablecido().getREFSTMA();
    if ((null != idStmaApi) && (null != idStmaDefecto) && !idStmaDefecto.equals(idStmaApi)) {
      idStmaEstablecido = idStmaApi;
    } else {
      idStmaEstablecido = idStma;
    }
    ClausulaWhere whereFiltrado = filtrarSistema(where, TrRelacionDefinida.CAMPO_REFSTMA);

    return obtenerRelacionesDefinidas(idStmaEstablecido, whereFiltrado, orderBy);
  }

  /**
   * @see TrPCTAPIUI#obtenerTiposActoAdmDefProcedimientoPCT(TpoPK, ClausulaWhere, ClausulaOrderBy)
   */
  @Override
  public TrTipoActo[] obtenerTiposActoAdmDefProcedimientoPCT(TpoPK idDefProc, ClausulaWhere where, ClausulaOrderBy orderBy)
      throws TrException {
    if (null == idStmaDefecto) {
      determinarSistemaDefecto();
    }
    ClausulaWhere whereFiltrado = filtrarSistema(where, TrTipoActo.CAMPO_REFSTMA);

    return obtenerTiposActoAdmDefProcedimiento(idDefProc, whereFiltrado, orderBy);
  }

  /**
   * @see TrPCTAPIUI#obtenerTiposExpedientePCT(TpoPK, ClausulaWhere, ClausulaOrderBy)
   */
  @Override
  public TrTipoExpediente[] obtenerTiposExpedientePCT(TpoPK idStma, ClausulaWhere where, ClausulaOrderBy orderBy)
      throws TrException {
    if (null == idStmaDefecto) {
      determinarSistemaDefecto();
    }
    TpoPK idStmaEstablecido = null;
    TpoPK idStmaApi = obtenerSistemaEstablecido().getREFSTMA();
    if ((null != idStmaApi) && (null != idStmaDefecto) && !idStmaDefecto.equals(idStmaApi)) {
      idStmaEstablecido = idStmaApi;
    } else {
      idStmaEstablecido = idStma;
    }
    ClausulaWhere whereFiltrado = filtrarSistema(where, TrTipoExpediente.CAMPO_REFSTMA);

    return obtenerTiposExpediente(idStmaEstablecido, whereFiltrado, orderBy);
  }

  /**
   * @see TrPCTAPIUI#obtenerTiposParrafoPCT(ClausulaWhere, ClausulaOrderBy)
   */
  @Override
  public TrTipoParrafo[] obtenerTiposParrafoPCT(ClausulaWhere where, ClausulaOrderBy orderBy) throws TrException {
    if (null == idStmaDefecto) {
      determinarSistemaDefecto();
    }
    ClausulaWhere whereFiltrado = filtrarSistema(where, TrTipoParrafo.CAMPO_REFSTMA);

    return obtenerTiposParrafo(whereFiltrado, orderBy);
  }

  /*******************************************************************************************
  *                                      METODOS PRIVADOS
  *******************************************************************************************/


  /**
   * Cierra el Statement y el ResultSet.
   * @param stmt
   * @param rs
   */
  private void cerrarRecursos(Statement stmt, ResultSet rs) {
    RecursosBDUtil.cerrarRecursos(stmt, rs);
  }

  /**
   * @param stma
   * @return boolean True cuando sea exitosa; false en caso de error.
   */
  @Override
  protected boolean establecerConexion(String stma) {
    return (super.establecerConexion(stma));
  }

  /**
   * @param strUsr
   * @param strPwd
   * @param stma
   * @return boolean True cuando sea exitosa; false en caso de error.
   */
  @Override
  protected boolean establecerConexion(String strUsr, String strPwd, String stma) {
    return (super.establecerConexion(strUsr, strPwd, stma));
  }

  /**
   * @param properties
   * @param stma
   * @return boolean True cuando sea exitosa; false en caso de error.
   */
  @Override
  protected boolean establecerConexion(Properties properties, String stma) {
    return (super.establecerConexion(properties, stma));
  }

  /**
   * @param perfil
   * @param stma
   * @return boolean True cuando sea exitosa; false en caso de error.
   */
  @Override
  protected boolean establecerPooledConexion(String perfil, String stma) {
    return super.establecerPooledConexion(perfil, stma);
  }

  /**
   * @param perfil
   * @param strUsr
   * @param strPwd
   * @param stma
   * @return True cuando sea exitosa; false en caso de error.
   */
  @Override
  protected boolean establecerPooledConexion(String perfil, String strUsr, String strPwd, String stma) {
    return (super.establecerPooledConexion(perfil, strUsr, strPwd, stma));
  }

  /**
   * Restricts a query to the established system, but only when that system is known and differs
   * from the default one. In every other case, including an unresolved default, whereRecibida is
   * returned unchanged, even if it is null. For example, with default REFSTMA 1, established 7 and
   * a received clause "X = 3", the result is (X = 3) AND campoSistema = "7".
   */
  private ClausulaWhere filtrarSistema(ClausulaWhere whereRecibida, Campo campoSistema) throws TrException {

    ClausulaWhere whereStmaEstablecido = null;
    TrSistema sistema = obtenerSistemaEstablecido();
    // The key is compared through equals on TpoPK. An established system equal to the default
    // never gets a filter, so it sees rows from every system.
    if ((null != sistema) && (null != idStmaDefecto) && !idStmaDefecto.equals(sistema.getREFSTMA())) {
      // The key value is put into the condition as its plain string form.
      String valorSistema = sistema.getREFSTMA().getPkVal().toPlainString();
      if ((null != whereRecibida) && (0 != whereRecibida.obtenerNumExpresiones())) {
        boolean stma = false;
        // stma ends up true when the received clause already contains campoSistema anywhere. Every
        // pass makes the same call.
        for (int i = 0; i < whereRecibida.obtenerNumExpresiones(); i++) {
          stma = whereRecibida.contieneCampo(campoSistema);
        }
        // The received clause is added as a single nested expression, so its own operator is kept
        // and the system condition is ANDed to it as a whole.
        if (!stma) {
          whereStmaEstablecido = new ClausulaWhere(OperadorLogico.AND);
          whereStmaEstablecido.addExpresion(whereRecibida);
          whereStmaEstablecido.addExpresion(campoSistema, OperadorWhere.OP_IGUAL, valorSistema);
        } else {
          // A caller that already filters on the system field keeps its own condition, so no
          // second system condition is added.
          whereStmaEstablecido = whereRecibida;
        }
      } else {
        // A null or empty clause gets a new clause holding only the system condition.
        whereStmaEstablecido = new ClausulaWhere();
        whereStmaEstablecido.addExpresion(campoSistema, OperadorWhere.OP_IGUAL, valorSistema);
      }
    } else {
      whereStmaEstablecido = whereRecibida;
    }

    return whereStmaEstablecido;
  }

  /**
   * Reads the general constant coded "TRSTMA" and sets idStmaDefecto to the REFSTMA of the system
   * whose CODSTMA equals its value. If the constant or the system is not found, idStmaDefecto
   * stays null, so every public method repeats this lookup on its next call. The result is kept
   * only in the field; callers ignore the returned value.
   */
  private TpoPK determinarSistemaDefecto() throws TrException {

    TpoPK dev = null;

    ClausulaWhere whereConstGn = new ClausulaWhere();
    whereConstGn.addExpresion(TrConstanteGn.CAMPO_CODCONSTANTE,
        OperadorWhere.OP_IGUAL,
        "TRSTMA");

    TrConstanteGn[] constantesGn = obtenerConstantesGenerales(null, whereConstGn, null);
    if ((null != constantesGn) && (0 < constantesGn.length)) {
      // Only the first constant row is used; any further rows with the same code are ignored.
      String stmaDefecto = constantesGn[0].getVALOR();

      ClausulaWhere whereStmaDefecto = new ClausulaWhere();
      whereConstGn.addExpresion(TrSistema.CAMPO_CODSTMA, OperadorWhere.OP_IGUAL, stmaDefecto);

      // The CODSTMA comparison in the loop below decides the match, so only a system whose code
      // equals stmaDefecto is taken.
      TrSistema[] sistemas = obtenerSistemas(null, whereStmaDefecto, null);
      if ((null != sistemas) && (0 < sistemas.length)) {
        for (TrSistema s : sistemas) {
          // If more than one system has that code, the last one in the returned order wins.
          if (stmaDefecto.equals(s.getCODSTMA())) {
            idStmaDefecto = s.getREFSTMA();
          }
        }
      }
    }

    return dev;
  }

	/**
	 * Returns null while the default system is still unresolved.
	 */
	public TpoPK getIdStmaDefecto() {
		return idStmaDefecto;
	}

	/**
	 * Assigning a value skips the "TRSTMA" lookup. Assigning null makes the next public call run
	 * the lookup again.
	 */
	public void setIdStmaDefecto(TpoPK idStmaDefecto) {
		this.idStmaDefecto = idStmaDefecto;
	}

  /**
   * @deprecated
   * @see TrPCTAPIUI#obtenerDocumentosExpedientePCT(TpoPK, boolean, ClausulaWhere, ClausulaOrderBy)
   */
  @Override
  @Deprecated
  public TrDocumentoExpediente[] obtenerDocumentosExpedientePCT(TpoPK idExpediente, boolean soloUsuario, 
      ClausulaWhere where,
      ClausulaOrderBy orderBy) throws TrException {
    
    if (null == idStmaDefecto) {
      determinarSistemaDefecto();
    }    
  // The system filter is applied in the five-argument overload called here, with no exclusions.
  return obtenerDocumentosExpedientePCT(idExpediente, soloUsuario, where, orderBy, null); // usa el copncepto de exclusiones
  }
  
  /**
   * @deprecated
   * @see TrPCTAPIUI#obtenerDocumentosExpedientePCT(TpoPK, boolean, ClausulaWhere, ClausulaOrderBy, ClausulaExclusion)
   */
  @Override
  @Deprecated
  public TrDocumentoExpediente[] obtenerDocumentosExpedientePCT(TpoPK idExpediente, 
      boolean soloUsuario, ClausulaWhere where,
      ClausulaOrderBy orderBy,
      ClausulaExclusion exclusiones) throws TrException {
    if (null == idStmaDefecto) {
      determinarSistemaDefecto();
    }
    // The filter applies to the TrDocumentoExpediente CAMPO_REFSISTEMA column, not a CAMPO_REFSTMA
    // field.
    ClausulaWhere whereFiltrado = filtrarSistema(where, TrDocumentoExpediente.CAMPO_REFSISTEMA);

    return obtenerDocumentosExpediente(idExpediente, soloUsuario, whereFiltrado, orderBy, exclusiones);
  }
  
  /**
   * @deprecated
   * @see TrPCTAPIUI#obtenerVersionesDefProcedimientoPCT(TpoPK, ClausulaWhere, ClausulaOrderBy)
   */
  @Override
  @Deprecated
  public TrVersionDefProcedimiento[] obtenerVersionesDefProcedimientoPCT(TpoPK idTipoExp, ClausulaWhere where,
      ClausulaOrderBy orderBy)
      throws TrException {
    if (null == idStmaDefecto) {
      determinarSistemaDefecto();
    }
    ClausulaWhere whereFiltrado = filtrarSistema(where, TrVersionDefProcedimiento.CAMPO_REFSTMA);

    return obtenerVersionesDefProcedimiento(idTipoExp, whereFiltrado, orderBy);
  }

  /**
   * @deprecated
   * @see TrPCTAPIUI#obtenerDatosFasePCT(TpoPK, ClausulaWhere, ClausulaOrderBy)
   */
  @Override
  @Deprecated
  public TrFase[] obtenerDatosFasePCT(TpoPK idFase, ClausulaWhere where, ClausulaOrderBy orderBy) throws TrException {
    if (null == idStmaDefecto) {
      determinarSistemaDefecto();
    }
    ClausulaWhere whereFiltrado = filtrarSistema(where, TrFase.CAMPO_REFSTMA);

    return obtenerDatosFase(idFase, whereFiltrado, orderBy);
  }

  /**
   * @deprecated
   * @see TrPCTAPIUI#obtenerExpedientesCaducadosPCT(TpoPK, TpoDate, TpoDate, String, ClausulaWhere, ClausulaOrderBy)
   */
  @Override
  @Deprecated
  public TrExpedienteCaducado[] obtenerExpedientesCaducadosPCT(TpoPK idStma, TpoDate fechaDesde, TpoDate fechaHasta,
      String tipo, ClausulaWhere where,
      ClausulaOrderBy orderBy) throws TrException {
    if (null == idStmaDefecto) {
      determinarSistemaDefecto();
    }
    TpoPK idStmaEstablecido = null;
    // The established system overrides idStma only when it differs from a resolved default; the
    // where clause is filtered as well.
    TpoPK idStmaApi = obtenerSistemaEstablecido().getREFSTMA();
    if ((null != idStmaApi) && (null != idStmaDefecto) && !idStmaDefecto.equals(idStmaApi)) {
      idStmaEstablecido = idStmaApi;
    } else {
      idStmaEstablecido = idStma;
    }
    ClausulaWhere whereFiltrado = filtrarSistema(where, TrExpedienteCaducado.CAMPO_REFSTMA);

    return obtenerExpedientesCaducados(idStmaEstablecido, fechaDesde, fechaHasta, tipo, whereFiltrado, orderBy);
  }

  /**
   * @deprecated
   * @see TrPCTAPIUI#obtenerTiposDocumentoPCT(TpoPK, ClausulaWhere, ClausulaOrderBy)
   */
  @Override
  @Deprecated
  public TrTipoDocumento[] obtenerTiposDocumentoPCT(TpoPK idStma, ClausulaWhere where, ClausulaOrderBy orderBy)
      throws TrException {
    if (null == idStmaDefecto) {
      determinarSistemaDefecto();
    }
    TpoPK idStmaEstablecido = null;
    TpoPK idStmaApi = obtenerSistemaEstablecido().getREFSTMA();
    if ((null != idStmaApi) && (null != idStmaDefecto) && !idStmaDefecto.equals(idStmaApi)) {
      idStmaEstablecido = idStmaApi;
    } else {
      idStmaEstablecido = idStma;
    }
    ClausulaWhere whereFiltrado = filtrarSistema(where, TrTipoDocumento.CAMPO_REFSTMA);

    return obtenerTiposDocumento(idStmaEstablecido, whereFiltrado, orderBy);
  }

  /**
   * @deprecated
   * @see TrPCTAPIUI#obtenerVariablesSistemaPCT(TpoPK, ClausulaWhere, ClausulaOrderBy)
   */
  @Override
  @Deprecated
  public TrVariable[] obtenerVariablesSistemaPCT(TpoPK idStma, ClausulaWhere where, ClausulaOrderBy orderBy)
      throws TrException {
    if (null == idStmaDefecto) {
      determinarSistemaDefecto();
    }
    TpoPK idStmaEstablecido = null;
    TpoPK idStmaApi = obtenerSistemaEstablecido().getREFSTMA();
    if ((null != idStmaApi) && (null != idStmaDefecto) && !idStmaDefecto.equals(idStmaApi)) {
      idStmaEstablecido = idStmaApi;
    } else {
      idStmaEstablecido = idStma;
    }
    ClausulaWhere whereFiltrado = filtrarSistema(where, TrVariable.CAMPO_REFSTMA);

    return obtenerVariablesSistema(idStmaEstablecido, whereFiltrado, orderBy);
  }

  /**
   * @deprecated
   * @see TrPCTAPIUI#explorarExpedientesPCT(TpoPK, TpoPK, TpoPK, TpoDate, TpoDate, String, String, String, String, String)
   */
  @Override
  @Deprecated
  public TrExplorador[] explorarExpedientesPCT(TpoPK idSistema, TpoPK idTipoExpte, TpoPK idDefProc,
      TpoDate fechaAltaIni, TpoDate fechaAltaFin,
      String soloVigentes, String ordenarPor, String pendientes, String caducados,
      String reservados) throws TrException {
    if (null == idStmaDefecto) {
      determinarSistemaDefecto();
    }
    TpoPK idStmaEstablecido = null;
    TpoPK idStmaApi = obtenerSistemaEstablecido().getREFSTMA();
    if ((null != idStmaApi) && (null != idStmaDefecto) && !idStmaDefecto.equals(idStmaApi)) {
      idStmaEstablecido = idStmaApi;
    } else {
      idStmaEstablecido = idSistema;
    }

    // explorarExpedientes takes no where clause, so the chosen system argument is the only system
    // restriction.
    return explorarExpedientes(idStmaEstablecido, idTipoExpte, idDefProc, fechaAltaIni, fechaAltaFin,
        soloVigentes, ordenarPor, pendientes, caducados, reservados);
  }

  /**
   * @deprecated
   * @see TrPCTAPIUI#obtenerTareasExpedientePCT(TpoPK, boolean, ClausulaWhere, ClausulaOrderBy)
   */
  @Override
  @Deprecated
  public TrTareaExpediente[] obtenerTareasExpedientePCT(TpoPK idExp, boolean soloUsuario, ClausulaWhere where,
      ClausulaOrderBy orderBy)
      throws TrException {
    if (null == idStmaDefecto) {
      determinarSistemaDefecto();
    }
    ClausulaWhere whereFiltrado = filtrarSistema(where, TrTareaExpediente.CAMPO_REFSTMA);

    return obtenerTareasExpediente(idExp, soloUsuario, whereFiltrado, orderBy);
  }

	/*
	 * PCT variants of the UI API. The queries filter on the system field, and the methods record
	 * Portafirma requests, signatures and document locking in the Trew@ tables.
	 */

	/*
	 * Sistema por defecto
	 */

	
	/**
	 * Consulta las definiciones de procedimientos asignados al usuario válido en el sistema establecido en el API.
	 * @param idSistema: Identificador del sistema
	 * @param where: Cláusula Where
	 * @param orderBy: Cláusula de Ordenación (null = sin ordenar)
	 */
	@Override
	@Deprecated
	public TrDefProcedimiento[] obtenerDefProcedimientosDefinidosPCT(
			TpoPK idSistema, ClausulaWhere where, ClausulaOrderBy orderBy) throws TrException
	{
		// Si la propiedad idStmaDefecto no tiene valor, hay que establecerlo
		if ( null == idStmaDefecto ) {
			// Called only while idStmaDefecto is still null.
			determinarSistemaDefecto();
		}
		
		// Determinación del sistema establecido
		TpoPK idStmaEstablecido = null;
		TpoPK idStmaApi = obtenerSistemaEstablecido().getREFSTMA();
		
		// The system set in the API replaces idSistema only when it is set and differs from the
		// default system. In every other case the caller's idSistema is used.
		if ( null!=idStmaApi && null!=idStmaDefecto && !idStmaDefecto.equals(idStmaApi) ) {
			idStmaEstablecido = idStmaApi;
		} else {
			idStmaEstablecido = idSistema;
		}
		
		// Filtrar el sistema por defecto sobre la cláusula where
		ClausulaWhere whereFiltrado = filtrarSistema(where, TrDefProcedimiento.CAMPO_REFSTMA);

		// Recuperación de las definiciones de procedimiento
		return obtenerDefProcedimientosDefinidos(idStmaEstablecido, whereFiltrado, orderBy);
	}
	
	
	/**
	 * Consulta los perfiles de un usuario válidos para un sistema
	 * @param usuario: Usuario
	 * @param where: Cláusula Where
	 * @param orderBy: Cláusula de Ordenación (null = sin ordenar)
	 */
	@Override
	@Deprecated
	public TrPerfilUsuario[] obtenerPerfilesUsuarioPCT(String usuario, ClausulaWhere where, ClausulaOrderBy orderBy) throws TrException {
		// Si la propiedad idStmaDefecto no tiene valor, hay que establecerlo
		if ( null == idStmaDefecto ) {
			determinarSistemaDefecto();
		}
		
		// Filtrar el sistema por defecto sobre la cláusula where
		ClausulaWhere whereFiltrado = filtrarSistema(where, TrPerfilUsuario.CAMPO_REFSTMA);

		// Recuperación de los perfiles filtrados
		return obtenerPerfilesUsuario(usuario, whereFiltrado, orderBy);
	}
	
	
	/**
	 * Consulta las fases finales de una transición.
	 * @param idTransicion: Transición a la que pertenece la fase
	 * @param idDefProc: Definición de procedimiento
	 * @param where: Cláusula Where
	 * @param orderBy: Cláusula de Ordenación (null = sin ordenar)
	 */
	@Override
	@Deprecated
	public TrFase[] obtenerFasesFinTransicionPCT(TpoPK idTransicion, TpoPK idDefProc,
			ClausulaWhere where, ClausulaOrderBy orderBy) throws TrException
	{
		// Si la propiedad idStmaDefecto no tiene valor, hay que establecerlo
		if ( null == idStmaDefecto ) {
			determinarSistemaDefecto();
		}

		// Filtrar el sistema por defecto sobre la cláusula where
		ClausulaWhere whereFiltrado = filtrarSistema(where, TrFase.CAMPO_REFSTMA);

		// Recuperación de las fases
		return obtenerFasesFinTransicion(idTransicion, idDefProc, whereFiltrado, orderBy);
	}
	
	
	/**
	 * Recupera los expedientes indicados
	 * @param idSistema: Sistema al que pertenecen los expedientes.
	 * @param usuario: Cadena con el usuario.
	 * @param where: Cláusula Where (null = sin filtrar)
	 * @param orderBy: Cláusula de Ordenación (null = sin ordenar)
	 */
	@Override
	@Deprecated
	public TrExplorador[]  explorarExpedientesPCT (TpoPK idSistema, String usuario, ClausulaWhere where,
			ClausulaOrderBy orderBy) throws TrException
	{
		// Si la propiedad idStmaDefecto no tiene valor, hay que establecerlo
		if ( null == idStmaDefecto ) {
			determinarSistemaDefecto();
		}

		// Recuperación de los expedientes, sin exclusiones
		return explorarExpedientesPCT(idSistema, usuario, where, orderBy, (ClausulaExclusion) null);
	}

	
	/**
	 * Recupera los expedientes donde el usuario participa con perfil distinto a uno dado.
	 * @param idSistema: Sistema al que pertenecen los expedientes.
	 * @param usuario: Cadena con el usuario.
	 * @param where: Cláusula Where (null = sin filtrar)
	 * @param orderBy: Cláusula de Ordenación (null = sin ordenar)
	 * @param exclusiones: Cláusula de Exclusión.
	 * @return Array de TrExplorador con los 'TR_EXPLORADOR' solicitados, cuyo perfil no está en la TpoClausulaExclusion dada.
	 */
	@Override
	@Deprecated
	public TrExplorador[]  explorarExpedientesPCT (TpoPK idSistema, String usuario, ClausulaWhere where, ClausulaOrderBy orderBy,
			ClausulaExclusion exclusiones) throws TrException
	{
		// Si la propiedad idStmaDefecto no tiene valor, hay que establecerlo
		if ( null == idStmaDefecto ) {
			determinarSistemaDefecto();
		}
		
		// Determinación del sistema establecido
		TpoPK idStmaEstablecido = null;
		TpoPK idStmaApi = obtenerSistemaEstablecido().getREFSTMA();
		
		// Same rule as in obtenerDefProcedimientosDefinidosPCT: the API system wins only when it
		// is set and is not the default.
		if ( null!=idStmaApi && null!=idStmaDefecto && !idStmaDefecto.equals(idStmaApi) ) {
			idStmaEstablecido = idStmaApi;
		} else {
			idStmaEstablecido = idSistema;
		}
		
		// Filtrar el sistema por defecto sobre la cláusula where
		ClausulaWhere whereFiltrado = filtrarSistema(where, TrExplorador.CAMPO_REFSTMA);

		// Recuperación de los expedientes
		return explorarExpedientes(idStmaEstablecido, usuario, whereFiltrado, orderBy, exclusiones);
	}

	
	/**
	 * Consulta los perfiles de un usuario válidos para un sistema
	 */
	@Override
	@Deprecated
	public TrUsuarioPerfilUsuario[] obtenerPerfilesUsuarioPCT(ClausulaWhere where, ClausulaOrderBy orderBy) throws TrException {
		// Si la propiedad idStmaDefecto no tiene valor, hay que establecerlo
		if ( null == idStmaDefecto ) {
			determinarSistemaDefecto();
		}
		
		// Filtrar el sistema por defecto sobre la cláusula where
		ClausulaWhere whereFiltrado = filtrarSistema(where, TrUsuarioPerfilUsuario.CAMPO_REFSTMA);

		// Recuperación de los perfiles filtrados
		return obtenerPerfilesUsuario(whereFiltrado, orderBy);
	}
	
	
	/**
	 * Actualiza un registro de firma electrónica informando del hash de la petición y de los datos necesarios para realizar una consulta al PFirma.
	 * @param hashPeticion
	 * @param idDocExp
	 * @param hashDocumento
	 * @throws TrException
	 */
	@Override
	public void actualizarDatosTrasEnvioPortaFirmaPCT(String hashPeticion, String idDocExp, String hashDocumento)
		throws TrException
	{
		// Fails before taking a connection when conexion is null.
		if (conexion==null) throw new TrException("Se ha perdido la conexión");
		try {
			Connection conn = obtenerConexion();
			
			// Actualización del hash de la petición del Portafirma.
			StringBuffer actualizaPeticion = new StringBuffer(
					"UPDATE TR_FIRMAS_DOCEXP SET C_HASH_PTF=? WHERE DOEX_X_DOEX=?");

			PreparedStatement pstmt = TrUtil.createPreparedStatement(conn, actualizaPeticion, log.isDebugEnabled());
			pstmt.setString(1, hashPeticion);
			pstmt.setString(2, idDocExp);
			// The cast is made only when debug logging is on, which is the same flag passed to
			// createPreparedStatement.
			if (log.isDebugEnabled()) log.debug(((LoggableStatement)pstmt).getQueryString());
			pstmt.executeUpdate();
			pstmt.close();
			log.info("Registrada petición en Trew@");
			
			// Actualización del hash del documento devuelto por el PFirma.
			StringBuffer actualizaDocumento = new StringBuffer("UPDATE TR_DOCUMENTOS_EXPEDIENTES SET ");
			actualizaDocumento.append("C_HASH=?,");
			// The document hash and state 'E' are written in the same statement.
			actualizaDocumento.append("V_ESTADO='E' WHERE X_DOEX=?");
			
			pstmt = TrUtil.createPreparedStatement(conn, actualizaDocumento, log.isDebugEnabled());
			pstmt.setString(1, hashDocumento);
			pstmt.setString(2, idDocExp);
			if (log.isDebugEnabled()) log.debug(((LoggableStatement)pstmt).getQueryString());
		    pstmt.executeUpdate();
		    pstmt.close();
		    
		    // Si el auto-commit esta activado, se realiza un commit inmediato.
			if (autoCommit) {
				// Both updates are committed together only under autoCommit. Otherwise they stay
				// pending on the connection.
				conexion.commit();
			}
		} catch (TrException ex) {
			if (log.isErrorEnabled()) {}
			throw ex;
		} catch (Exception e) {
			// Other exceptions are rethrown as TrException carrying only their message.
			throw new TrException(e.getMessage());
		} finally {
			// Runs on success and on failure.
			devolverConexion();
		}
    }
	
	/**
	 * Recupera los hashes de las peticiones al Portafirma asociadas al documento.
	 * @param idDocExp
	 * @param peticiones
	 * @throws TrException
	 */
	@Override
	public void consultarPeticionesPortaFirmaPCT(String idDocExp, ArrayList peticiones)
		throws TrException
	{
		if (conexion==null) throw new TrException("Se ha perdido la conexión");
		try {
			PreparedStatement pstmt = null;
			ResultSet rs = null;
			String hashPeticion = null;
			Connection conn = obtenerConexion();
			
			StringBuffer consultaPeticion = new StringBuffer(
					"SELECT DISTINCT TDE.C_HASH_PTF as PET_C_HASH FROM TR_FIRMAS_DOCEXP TDE ");
			// Cálculo de todas las peticiones de firmas relacionadas con el documento.
			consultaPeticion.append("WHERE TDE.DOEX_X_DOEX=? AND C_HASH_PTF IS NOT NULL");
			
			pstmt = TrUtil.createPreparedStatement(conn, consultaPeticion, log.isDebugEnabled());
			pstmt.setString(1, idDocExp);
			if (log.isDebugEnabled()) log.debug(((LoggableStatement)pstmt).getQueryString());
			rs = pstmt.executeQuery();
			while (rs.next()) {
				hashPeticion = rs.getString("PET_C_HASH");
				peticiones.add(hashPeticion);
			}
			rs.close();
			pstmt.close();
		} catch(Exception e) {
			throw new TrException(e.getMessage());
		} finally {
			devolverConexion();
		}
    }
			
			
	
	/**
	 * Actualiza el resto de datos relacionados con las firmas digitales
	 * @param entrega [in]: Objeto EntregaWS recuperado por un objeto RetrievalResponse.
	 * @param petHash [in]: Hash de la petición del documento asociado
	 * @param sListaDocs [in/out]: Hashes de los documentos cuya firma digital se ha actualizado.
	 * @param organismoEnvia [in]: organismo del usuario validado en Trew@.
	 * @param pkcs7 [in]: Firma resultante de la implantación del servicio EntregaWS.
	 * @param fecha [in]: Fecha de la firma digital dada por el servicio EntregaWS.
	 * @param ipComponentePFirma: IP del servidor de firma de la petición del documento asociado.
	 * @throws TrException
	 */
	@Override
	public void actualizarFirmaDigitalPCT(EntregaWS entrega, String petHash,
			StringBuffer sListaDocs, String organismoEnvia,
			byte[] pkcs7, Timestamp fecha, String ipComponentePFirma) throws TrException
	{
		if (conexion==null) throw new TrException("Se ha perdido la conexión");
		try {
			PreparedStatement pstmt = null;
			ResultSet rs = null;
			
			Connection conn = obtenerConexion();
			// Recuperar las firmas asociadas a la petición e información para el bloqueo posterior
			StringBuffer queryFirmas =  new StringBuffer("SELECT FDE.USUA_C_USU_DIGI, ");
			queryFirmas.append(	   "FDE.DOEX_X_DOEX,FDE.PUOR_X_PUTR,FDE.PUOR_X_UORG ");
			queryFirmas.append(     ",FDE.C_TRANSACCION, FDE.B_PKCS7, FDE.F_FIRMA_DIGI ");
			queryFirmas.append(     ",DE.V_ESTADO ");
			queryFirmas.append("FROM TR_DOCUMENTOS_EXPEDIENTES DE,TR_FIRMAS_DOCEXP FDE,GN_USUARIOS U ");
			queryFirmas.append("WHERE DE.X_DOEX=FDE.DOEX_X_DOEX AND ");
			// Firmantes con identificador coincidente con el dado por el servicio EntregaWS.
			queryFirmas.append("FDE.USUA_C_USU_DIGI=U.C_USUARIO AND ");
			// Consultando el campo específico T_IDENTIFICADOR de la tabla de usuarios de Trew@.
			queryFirmas.append("U.T_IDENTIFICADOR=? AND ");
			// Recuperar las firmas digitales de la petición indicada.
			queryFirmas.append("FDE.C_HASH_PTF=? AND ");
			// Documento asociado a la firma digital.
			queryFirmas.append("DE.C_HASH=?");
			
			pstmt = TrUtil.createPreparedStatement(conn, queryFirmas, log.isDebugEnabled());
			// Binds, in order, the signer identifier matched against U.T_IDENTIFICADOR, the
			// request hash and the document hash returned by the Portafirma.
			pstmt.setString(1, entrega.getDESTCDNI());
			pstmt.setString(2, petHash);
			pstmt.setString(3, entrega.getDOCCHASH());
			if (log.isDebugEnabled()) log.debug(((LoggableStatement)pstmt).getQueryString());
			rs = pstmt.executeQuery();
			
			while (rs.next()) {
				String sTransaccion = rs.getString("C_TRANSACCION");
				InputStream input = rs.getBinaryStream("B_PKCS7");
				byte[] bPKCS7 = null;
				// B_PKCS7 may be NULL, and then bPKCS7 stays null.
				if (input!=null) bPKCS7 = TrUtil.inputStreamToByte(input);
				Timestamp tFechaFirmaDig = rs.getTimestamp("F_FIRMA_DIGI");
				BigDecimal bdDocExp = rs.getBigDecimal("DOEX_X_DOEX");
				String sUsuDig = rs.getString("USUA_C_USU_DIGI");
				String sPtoTrab = rs.getString("PUOR_X_PUTR");
				BigDecimal bdUniOrg = rs.getBigDecimal("PUOR_X_UORG");
				String estadoTrw = rs.getString("V_ESTADO");
				
				if ((entrega.getCTRANSACTIONID()!=null && !entrega.getCTRANSACTIONID().equals(sTransaccion)) ||
						(pkcs7!=null && !pkcs7.equals(bPKCS7) || (fecha!=null && !fecha.equals(tFechaFirmaDig))) && !estadoTrw.equals("F")) {
				
					PreparedStatement pstmtAux = null;
					ResultSet rsAux = null;
					String vFirmaDigi = "";
					String vEstado = "";
					
					// Actualizar la información relativa a la firma digital
					// Para ello hay que informar del valor de los campos de la tabla TR_DOCUMENTOS_EXPEDIENTES
					// para validar que se respeten las reglas asociadas.
					
					// Recuperar la información de los bloques del documento indicado
					TpoDate fechaTpo = new TpoDate(fecha);
					// The update needs both a usable date and a transaction id from EntregaWS.
					// Without them error -20126 is raised through gestionError.
					if (fecha!=null && fechaTpo.getDateVal()!=null && entrega.getCTRANSACTIONID()!=null) {
					  
						Timestamp fechaAux = null;
						if (fecha!=null) fechaAux = fechaTpo.getDateVal();
						pstmtAux = conn.prepareStatement(
								"SELECT DE.L_FIRMA_DIGI, "+ 
				                " DE.V_ESTADO, "+
				                " TD.STMA_X_STMA "+
				                " FROM TR_DOCUMENTOS_EXPEDIENTES DE,"+
				                " TR_TIPOS_DOCUMENTOS TD "+
				                " WHERE DE.TIDO_X_TIDO = TD.X_TIDO AND DE.X_DOEX = ? ");
						pstmtAux.setBigDecimal(1, bdDocExp);
						rsAux = pstmtAux.executeQuery();
						
						// If the document row is not found, vFirmaDigi stays "". The check below
						// then fails and error -20026 is thrown.
						if (rsAux.next()) {
							vFirmaDigi = rsAux.getString("L_FIRMA_DIGI");
							vEstado = rsAux.getString("V_ESTADO");
						}
						rsAux.close();
						pstmtAux.close();
						
						// The signature is written only for documents with L_FIRMA_DIGI = 'S' that
						// are not already in state 'F'. Otherwise error -20026 is raised.
						if (vFirmaDigi.equals("S") && !vEstado.equals("F")) {
							// Example of the T_AUXILIAR value:
							// COMP:NULL##IP:<ip>##TICO:NULL##USU:<user>##CODW:NULL##UORG:<org>. A
							// null ip or organismoEnvia is appended as the text "null".
							StringBuffer comp = new StringBuffer("COMP:");
							comp.append("NULL");
							comp.append("##IP:"); comp.append(ipComponentePFirma);
							comp.append("##TICO:"); comp.append("NULL");
							comp.append("##USU:"); comp.append(sUsuDig);
							comp.append("##CODW:"); comp.append("NULL");
							comp.append("##UORG:"); comp.append(organismoEnvia);
							
							if (log.isDebugEnabled()) log.debug("Entrando en actualizarFirmaDigital...");
							
							StringBuffer update = new StringBuffer("UPDATE TR_FIRMAS_DOCEXP ");
							update.append(" SET F_FIRMA_DIGI = ?, ");
							update.append(" C_TRANSACCION = ?, ");
							update.append(" B_PKCS7 = ?, ");
							update.append(" T_AUXILIAR = ? ");
							// The row is located by the document, digital signer, unit and
							// workstation values read from the current result row.
							update.append(" WHERE DOEX_X_DOEX = ? AND ");
							update.append(" USUA_C_USU_DIGI = ? AND ");
							update.append(" PUOR_X_UORG = ? AND ");
							update.append(" PUOR_X_PUTR = ?");
							
							pstmtAux = TrUtil.createPreparedStatement(conn, update, log.isDebugEnabled());
							// indice follows the order of the placeholders in the UPDATE.
							// Reordering the SET or WHERE columns requires reordering these
							// setters.
							int indice = 1;
							pstmtAux.setTimestamp(indice++, fechaAux);
							pstmtAux.setString(indice++, entrega.getCTRANSACTIONID());
							pstmtAux.setBytes(indice++, pkcs7);
							pstmtAux.setString(indice++, comp.toString());
							pstmtAux.setBigDecimal(indice++, (bdDocExp!=null?bdDocExp:null));
							pstmtAux.setString(indice++, sUsuDig);
							pstmtAux.setBigDecimal(indice++, (new TpoPK(bdUniOrg)!=null?bdUniOrg:null));
							pstmtAux.setString(indice++, sPtoTrab);
							
							if (log.isDebugEnabled()) log.debug(((LoggableStatement)pstmtAux).getQueryString());
							pstmtAux.executeUpdate();
							
							pstmtAux.close();
							
							// Anotar el valor del hash del bloque devuelto por el Portafirma para su bloqueo.
							if (entrega.getDOCCHASH()!=null && !"".equals(entrega.getDOCCHASH())) {
								// A comma goes only between entries. append returns the same
								// buffer, so the caller's sListaDocs receives the text.
								if (sListaDocs.length()>0) {
									sListaDocs = sListaDocs.append(",");
								}
								// Writes the hash in the form separarHashes reads back, with each
								// quote doubled. Example: ab'c is written as 'ab''c'.
								sListaDocs.append("'"+entrega.getDOCCHASH().replace("'", "''")+"'");
							}
						} else {
							int nError = -20026;
							throw new TrException(nError);
						}
					} else {
						int nError = -20126;
						throw gestionError(nError);
					}
				}
			}
			rs.close();
			pstmt.close();

		} catch(Exception e) {
			// Every exception is wrapped, including the TrException raised for -20026 or -20126.
			throw new TrException(e);
		} finally {
			devolverConexion();
		}
    }
	
	/**
	 * Modifica el estado de los bloques a 'F' (documentos asociados a la firma digital de la petición dada.)
	 * @param sListaDocs
	 * @throws TrException
	 */
	@Override
	public void bloqueoDocumentoTrasFirmaEnPortaFirmaPCT(String sListaDocs) throws TrException
	{
		if (conexion==null) throw new TrException("Se ha perdido la conexión");
		try {
			PreparedStatement pstmt = null;
			ResultSet rs = null;
			Connection conn = obtenerConexion();
			
			int nDoc = 0;
			String id = "";
			ArrayList<String> idsDoc = new ArrayList<String>();
			
			// Recuperar el identificador de los documentos afectados en función del hash
			// que han proporcionado.
			List<String> hashes = (sListaDocs!=null) ? separarHashes(sListaDocs) : new ArrayList<String>();
			// With no hashes the query is skipped, because "IN ()" is not valid SQL. In that case
			// no document changes state.
			if (!hashes.isEmpty()) {
				StringBuffer strDocs = new StringBuffer("SELECT X_DOEX");
				strDocs.append(" FROM TR_DOCUMENTOS_EXPEDIENTES");
				strDocs.append(" WHERE C_HASH IN (");
				// Adds one placeholder per hash. Example: three hashes give "IN (?,?,?)", bound by
				// the loop below at indexes 1 to 3.
				for (int i = 0; i < hashes.size(); i++) {
					strDocs.append(i == 0 ? "?" : ",?");
				}
				strDocs.append(")");
				
				pstmt = TrUtil.createPreparedStatement(conn, strDocs, log.isDebugEnabled());
				for (int i = 0; i < hashes.size(); i++) {
					pstmt.setString(i + 1, hashes.get(i));
				}
				if (log.isDebugEnabled()) log.debug(((LoggableStatement)pstmt).getQueryString());
				rs = pstmt.executeQuery();
				while (rs.next()) {
					idsDoc.add(rs.getString("X_DOEX"));
				}
				rs.close();
				pstmt.close();
			}
	
			// Modificar el estado del documento
			for(nDoc=0;nDoc<idsDoc.size();nDoc++) {
				id = idsDoc.get(nDoc);
				modificarEstadoDocumento(
						new TpoPK(id), "F", null);
			}
		} catch(Exception e) {
			throw new TrException(e.getMessage());
		} finally {
			devolverConexion();
		}
	}

	/**
	 * Obtiene los valores de una lista de literales entre comillas simples separados por comas.
	 */
	private static List<String> separarHashes(String lista) {
		List<String> valores = new ArrayList<String>();
		StringBuilder actual = null;
		for (int i = 0; i < lista.length(); i++) {
			char c = lista.charAt(i);
			if (actual == null) {
				if (c == '\'') actual = new StringBuilder();
			} else if (c == '\'') {
				if (i + 1 < lista.length() && lista.charAt(i + 1) == '\'') {
					actual.append('\'');
					i++;
				} else {
					valores.add(actual.toString());
					actual = null;
				}
			} else {
				actual.append(c);
			}
		}
		return valores;
	}

}
