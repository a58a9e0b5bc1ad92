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
import trewa.bd.trapi.trapiui.tpo.TrFase;
import trewa.bd.trapi.trapiui.tpo.TrMetafase;
import trewa.bd.trapi.trapiui.tpo.TrPlazo;
import trewa.bd.trapi.trapiui.tpo.TrSistema;
import trewa.bd.trapi.trapiui.tpo.TrTipoActo;
import trewa.bd.trapi.trapiui.tpo.TrTransicion;
import trewa.bd.trapi.trapiui.tpo.TrTransicionDefProcedimiento;
import trewa.exception.TrException;
import trewa.util.LoggableStatement;
import trewa.util.TrUtil;

/**
 * Extends the base UI API with a walk over transitions and phases that follows each phase's own
 * evolution type.
 */
public class TrPCTAPIUIImpl extends TrAPIUIImpl implements TrPCTAPIUI{
	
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
	
	
}
