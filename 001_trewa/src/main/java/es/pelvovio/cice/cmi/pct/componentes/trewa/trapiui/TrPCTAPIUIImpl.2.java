package es.pelvovio.cice.cmi.pct.componentes.trewa.trapiui;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import trewa.bd.sql.ClausulaExclusion;
import trewa.bd.sql.ClausulaOrderBy;
import trewa.bd.sql.ClausulaWhere;
import trewa.bd.sql.GeneradorOrderBy;
import trewa.bd.sql.GeneradorWhere;
import trewa.bd.tpo.TpoPK;
import trewa.bd.trapi.trapiui.TrAPIUIImpl;
import trewa.bd.trapi.trapiui.tpo.TrDefProcedimiento;
import trewa.bd.trapi.trapiui.tpo.TrExpediente;
import trewa.bd.trapi.trapiui.tpo.TrExplorador;
import trewa.bd.trapi.trapiui.tpo.TrFase;
import trewa.bd.trapi.trapiui.tpo.TrMetafase;
import trewa.bd.trapi.trapiui.tpo.TrOrganismo;
import trewa.bd.trapi.trapiui.tpo.TrSistema;
import trewa.bd.trapi.trapiui.tpo.TrTipoExpediente;
import trewa.exception.TrException;
import trewa.util.LoggableStatement;
import trewa.util.TrUtil;

/**
 * Adds an expedientes explorer that runs three queries: expedientes, caducities and open phases.
 * It joins them in memory into one entry per expediente and phase.
 */
public class TrPCTAPIUIImpl extends TrAPIUIImpl implements TrPCTAPIUI
{
    /**
     * Default system key, looked up on first use and kept for later calls.
     */
    private TpoPK idStmaDefecto = null;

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
}
