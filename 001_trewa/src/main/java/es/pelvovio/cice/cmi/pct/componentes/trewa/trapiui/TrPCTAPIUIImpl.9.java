package es.pelvovio.cice.cmi.pct.componentes.trewa.trapiui;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import trewa.bd.sql.ClausulaOrderBy;
import trewa.bd.sql.ClausulaWhere;
import trewa.bd.sql.GeneradorOrderBy;
import trewa.bd.sql.GeneradorWhere;
import trewa.bd.tpo.TpoPK;
import trewa.bd.trapi.trapiui.TrAPIUIImpl;
import trewa.bd.trapi.trapiui.tpo.TrEvolucionExpediente;
import trewa.bd.trapi.trapiui.tpo.TrFase;
import trewa.bd.trapi.trapiui.tpo.TrMetafase;
import trewa.bd.trapi.trapiui.tpo.TrTipoActo;
import trewa.bd.trapi.trapiui.tpo.TrTransicion;
import trewa.exception.TrException;
import trewa.util.LoggableStatement;
import trewa.util.TrUtil;

public class TrPCTAPIUIImpl extends TrAPIUIImpl implements TrPCTAPIUI {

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

}
