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
import trewa.bd.trapi.trapiui.tpo.TrFase;
import trewa.bd.trapi.trapiui.tpo.TrMetafase;
import trewa.bd.trapi.trapiui.tpo.TrSistema;
import trewa.exception.TrException;
import trewa.util.LoggableStatement;
import trewa.util.TrUtil;

/**
 * Adds to TrAPIUIImpl a PCT lookup of transition end phases restricted to the default system.
 */
public class TrPCTAPIUIImpl extends TrAPIUIImpl implements TrPCTAPIUI {

	private TpoPK idStmaDefecto = null;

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
			query2.append(" TE.C_ABREVIATURA");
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

}
