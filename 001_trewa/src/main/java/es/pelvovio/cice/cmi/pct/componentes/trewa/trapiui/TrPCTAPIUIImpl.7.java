package es.pelvovio.cice.cmi.pct.componentes.trewa.trapiui;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import trewa.bd.sql.ClausulaOrderBy;
import trewa.bd.sql.ClausulaWhere;
import trewa.bd.sql.GeneradorOrderBy;
import trewa.bd.sql.GeneradorWhere;
import trewa.bd.tpo.TpoDate;
import trewa.bd.tpo.TpoPK;
import trewa.bd.trapi.trapiui.TrAPIUIImpl;
import trewa.bd.trapi.trapiui.tpo.TrCondicionAccionAviso;
import trewa.bd.trapi.trapiui.tpo.TrMensajeCondicionAccion;
import trewa.bd.trapi.trapiui.tpo.TrTareaPermitida;
import trewa.exception.TrException;
import trewa.util.LoggableStatement;
import trewa.util.TrUtil;

public class TrPCTAPIUIImpl extends TrAPIUIImpl implements TrPCTAPIUI {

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
	
}
