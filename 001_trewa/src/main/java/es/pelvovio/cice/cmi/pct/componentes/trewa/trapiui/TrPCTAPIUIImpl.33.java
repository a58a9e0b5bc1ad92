package es.pelvovio.cice.cmi.pct.componentes.trewa.trapiui;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import trewa.bd.sql.ClausulaOrderBy;
import trewa.bd.sql.ClausulaWhere;
import trewa.bd.sql.GeneradorOrderBy;
import trewa.bd.sql.GeneradorWhere;
import trewa.bd.tpo.TpoPK;
import trewa.bd.trapi.trapiui.TrAPIUIImpl;
import trewa.bd.trapi.trapiui.tpo.TrDefProcedimiento;
import trewa.bd.trapi.trapiui.tpo.TrSistema;
import trewa.bd.trapi.trapiui.tpo.TrTipoExpediente;
import trewa.bd.trapi.trapiui.tpo.TrVersionDefProcedimiento;
import trewa.exception.TrException;
import trewa.util.LoggableStatement;
import trewa.util.TrUtil;

/**
 * Adds to TrAPIUIImpl a lookup of procedure versions restricted to the default system.
 */
public class TrPCTAPIUIImpl extends TrAPIUIImpl implements TrPCTAPIUI
{
  /**
   * Starts null and is checked before each query so the default system is looked up again only
   * while it is unset.
   */
  private TpoPK idStmaDefecto = null;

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

}
