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

/**
 * Adds to TrAPIUIImpl a query of an expediente's tasks and documents, each completed with data
 * read by separate lookup queries.
 */
public class TrPCTAPIUIImpl extends TrAPIUIImpl implements TrPCTAPIUI {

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
	    arrayResultadoFinal = (TrTareaExpediente[]) resultado.toArray(arrayResultadoFinal);
	    return arrayResultadoFinal;
	}
    }
