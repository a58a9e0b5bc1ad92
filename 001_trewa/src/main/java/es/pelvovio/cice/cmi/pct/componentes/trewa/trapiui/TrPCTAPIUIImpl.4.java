package es.pelvovio.cice.cmi.pct.componentes.trewa.trapiui;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import trewa.bd.sql.ClausulaOrderBy;
import trewa.bd.sql.ClausulaWhere;
import trewa.bd.sql.GeneradorOrderBy;
import trewa.bd.sql.GeneradorWhere;
import trewa.bd.tpo.TpoPK;
import trewa.bd.trapi.trapiui.TrAPIUIImpl;
import trewa.bd.trapi.trapiui.tpo.TrPlantilla;
import trewa.bd.trapi.trapiui.tpo.TrSistema;
import trewa.bd.trapi.trapiui.tpo.TrTipoDocumento;
import trewa.exception.TrException;
import trewa.util.LoggableStatement;
import trewa.util.TrUtil;

/**
 * Extends the base UI API with a document-type query that also loads each type's template,
 * restricted to the system in effect.
 */
public class TrPCTAPIUIImpl
		extends TrAPIUIImpl
		implements TrPCTAPIUI {

	/** identificador del sistema por defecto */
	private TpoPK idStmaDefecto = null;

	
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

}
