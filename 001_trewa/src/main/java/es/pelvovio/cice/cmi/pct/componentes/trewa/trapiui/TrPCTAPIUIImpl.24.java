package es.pelvovio.cice.cmi.pct.componentes.trewa.trapiui;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import trewa.bd.tpo.TpoPK;
import trewa.bd.trapi.trapiui.TrAPIUIImpl;
import trewa.bd.trapi.trapiui.tpo.TrExpediente;
import trewa.exception.TrException;
import trewa.util.LoggableStatement;
import trewa.util.TrUtil;

/**
 * Extends the base UI API with a query for the expedientes pending for the current user, filtered
 * by processing system.
 */
public class TrPCTAPIUIImpl extends TrAPIUIImpl implements TrPCTAPIUI {
    /**
     * Cached per instance. determinarSistemaDefecto is called only while this is still null.
     */
    private TpoPK idStmaDefecto = null;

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
}
