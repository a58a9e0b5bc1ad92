package es.pelvovio.cice.cmi.pct.componentes.trewa.trapiui;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import trewa.bd.sql.ClausulaOrderBy;
import trewa.bd.sql.ClausulaWhere;
import trewa.bd.sql.GeneradorOrderBy;
import trewa.bd.sql.GeneradorWhere;
import trewa.bd.tpo.TpoPK;
import trewa.bd.trapi.trapiui.TrAPIUIImpl;
import trewa.bd.trapi.trapiui.tpo.TrTareaExpediente;
import trewa.exception.TrException;
import trewa.util.LoggableStatement;
import trewa.util.TrUtil;

public class TrPCTAPIUIImpl extends TrAPIUIImpl implements TrPCTAPIUI {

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
               	queryExpedientesAux.append(" E.X_EXPE =" + (BigDecimal) itExpedientes.next());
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
               	queryFasesAux.append(" F.X_FASE =" + (BigDecimal) itFases.next());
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
               	querySistemasAux.append(" S.X_STMA =" + (BigDecimal) itSistemas.next());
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
        arrayResultadoFinal = (TrTareaExpediente[]) resultado.toArray(arrayResultadoFinal);
		
        return arrayResultadoFinal;   
	}
}
