package es.pelvovio.cice.cmi.pct.componentes.trewa.trapiui;

import java.math.BigDecimal;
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
import trewa.bd.trapi.trapiui.tpo.TrDefProcedimiento;
import trewa.bd.trapi.trapiui.tpo.TrFase;
import trewa.bd.trapi.trapiui.tpo.TrMetafase;
import trewa.bd.trapi.trapiui.tpo.TrSistema;
import trewa.exception.TrException;
import trewa.util.LoggableStatement;
import trewa.util.TrUtil;

/**
 * Adds queries on phases, metaphases, systems and procedure types on top of TrAPIUIImpl. Every
 * public method throws TrException if the connection is lost. Any other failure is logged and
 * rethrown as a TrException that keeps only the message.
 */
public class TrPCTAPIUIImpl extends TrAPIUIImpl implements TrPCTAPIUI {

	/**
	 * Starts as null. obtenerDatosFasePCT calls determinarSistemaDefecto each time this is still
	 * null.
	 */
	private TpoPK idStmaDefecto=null;
	
	/**
	 * Recupera un array de fases del sistema establecido, con los datos de su metafase
	 * y de su procedimiento, filtrando por elementos de la fase y de la metafase
	 * 
	 * @param idFase Id de la fase. Si es nulo se obtienen todas
	 * @param where Clausula where. Para aplicar a la tabla TR_FASES
	 * @param whereMetafase Clausula where. Para aplicar a la tabla TR_METAFASES
	 * @param orderBy Clausula orderBy. Para aplicar a la tabla TR_FASES
	 * @param orderByMetafase orderBy. Para aplicar a la tabla TR_METAFASES
	 * @return Array de TRFase con los datos recuperados
	 * @throws TrException
	 */
	@Override
	public TrFase[] obtenerDatosFasePCT(TpoPK idFase, ClausulaWhere where, ClausulaWhere whereMetafase, ClausulaOrderBy orderBy, ClausulaOrderBy orderByMetafase) throws TrException {
		final String methodName="obtenerDatosFasePCT(TpoPK,ClausulaWhere,ClausulaWhere,ClausulaOrderBy,ClausulaOrderBy)";
		TrFase [] resultado = null;
		this.log.debug("Filtramos por el sistema establecido", methodName);
		// The system filter is applied before the branch, so both the three-query path and the
		// delegated path get the where restricted on TrFase.CAMPO_REFSTMA.
		if (null==idStmaDefecto) {
				determinarSistemaDefecto();
		}
		ClausulaWhere whereFiltrado = this.filtrarSistema(where, TrFase.CAMPO_REFSTMA);
		where=whereFiltrado;
		// With no phase id, the result is built here from three separate queries and joined in
		// memory. Otherwise the call goes to the inherited obtenerDatosFase.
		if (((idFase == null) || (idFase.getPkVal() == null))) {
			
				if (this.log.isDebugEnabled()) {
					this.log.debug( "Dentro del m" + (char) 233 + "todo " + methodName, methodName );
					StringBuffer sb = new StringBuffer( "Par" + (char) 225 + "metros :: " );
					sb.append( " idFase:" ).append( idFase );
					sb.append( " where:" ).append( where );
					sb.append( " orderBy:" ).append( orderBy );
					sb.append(" whereMetafase:").append(whereMetafase);
					sb.append(" orderByMetafase:").append(orderByMetafase);
					this.log.debug( sb.toString(), methodName );
				}
				List<TrFase> lst=new ArrayList<>(); //Lista de la fase que se devolverá
				
				if (!hayConexion()) {
					throw new TrException("Se ha perdido la conexión");
				}
				PreparedStatement pstmtDefProc = null;
				ResultSet rsDefProc = null;
				PreparedStatement pstmtMetafase = null;
				ResultSet rsMetafase = null;		
				PreparedStatement pstmt = null;
				ResultSet rs = null;
			
				try {
					//comprobamos la fase si se le ha pasado
					if ((null != idFase) && (null != idFase.getPkVal())) {
						this.comprobarFase(idFase);
					}
					Connection conn = this.obtenerConexion();
					
					String strWhereMetafase = "";
					String strOrderByMetafase = "";
					ArrayList<Object> listaParametrosMetafase =new ArrayList<>();   				
					String strWhere = "";
					String strOrderBy = "";
					ArrayList<Object> listaParametros =new ArrayList<>();
			
					// Tipos de Evolución o Procedimiento
					StringBuffer queryDefPro = new StringBuffer("SELECT ");
					queryDefPro.append("FA.X_TIEV, ");
					queryDefPro.append("FA.D_DESCRIPCION as DESCTIEV, ");
					queryDefPro.append("FA.T_DESCRIPCION_AMP, ");
					queryDefPro.append("FA.C_ABREVIATURA ");
					queryDefPro.append("FROM TR_TIPOS_EVOLUCIONES FA ");
					
					pstmtDefProc = TrUtil.createPreparedStatement(conn, queryDefPro, this.log.isDebugEnabled());
					if (this.log.isDebugEnabled()) {
						this.log.debug( "########### SQL PROCEDIMIENTOS ###########", methodName );
						this.log.debug( ( (LoggableStatement) pstmtDefProc ).getQueryString(), methodName );
					}
					rsDefProc = pstmtDefProc.executeQuery();
					// Procedure types are read without any filter. Each phase row then looks up
					// its own type here by reference.
					Map<TpoPK, TrDefProcedimiento> mapaTIEV = new HashMap<>();   // tipos de evolución
					while ( rsDefProc.next() ) {
						TrDefProcedimiento defProc = new TrDefProcedimiento();
						TpoPK refProcedimiento = new TpoPK(rsDefProc.getBigDecimal("X_TIEV"));
						defProc.setREFDEFPROC(refProcedimiento);
						defProc.setABREVIATURA(rsDefProc.getString("C_ABREVIATURA"));
						defProc.setDESCRIPCIONAMP(rsDefProc.getString("T_DESCRIPCION_AMP"));
						defProc.setDESCRIPCION(rsDefProc.getString("DESCTIEV"));
						mapaTIEV.put(refProcedimiento, defProc);
					}
					
					// Metafases
					strWhereMetafase = GeneradorWhere.generarWhere( whereMetafase, listaParametrosMetafase );
					strOrderByMetafase = GeneradorOrderBy.generarOrderBy( orderByMetafase );
					// The metaphase table is wrapped in a subselect aliased FA. whereMetafase and
					// orderByMetafase therefore apply to the exposed names NOMBMETA, X_META,
					// DESCMETA, ORDENMETA and INFMETA, not to the raw table columns.
					StringBuffer queryMetafase = new StringBuffer("SELECT * FROM ( SELECT ");
					queryMetafase.append("C_NOMBRE as NOMBMETA, ");
					queryMetafase.append("X_META, ");
					queryMetafase.append("D_DESCRIPCION as DESCMETA, ");
					queryMetafase.append("N_ORDEN as ORDENMETA, ");
					queryMetafase.append("L_INFORMAR as INFMETA ");
					queryMetafase.append("FROM TR_METAFASES ) FA ");
					queryMetafase.append(strWhereMetafase);
					queryMetafase.append( strOrderByMetafase );
		
					pstmtMetafase = TrUtil.createPreparedStatement(conn, queryMetafase, this.log.isDebugEnabled());
					int indiceMetafase = 1;
					// Establecer los parámetros de la cláusula where
					indiceMetafase = GeneradorWhere.establecerParametrosWhere(pstmtMetafase, indiceMetafase, listaParametrosMetafase);
					if (this.log.isDebugEnabled()) {
						this.log.debug( "########### SQL METAFASES ###########", methodName );
						this.log.debug( ( (LoggableStatement) pstmtMetafase ).getQueryString(), methodName );
					}
					rsMetafase = pstmtMetafase.executeQuery();
					Map<TpoPK, TrMetafase> mapaMETA = new HashMap<>();   // metafases
					while ( rsMetafase.next() ) { 
						TrMetafase metaFase = new TrMetafase();
						TpoPK refMetafase = new TpoPK(rsMetafase.getBigDecimal("X_META"));
						
						metaFase.setREFMETAFASE(refMetafase);
						metaFase.setNOMBRE(rsMetafase.getString("NOMBMETA"));
						metaFase.setINFORMARBUS(rsMetafase.getString("INFMETA"));
						metaFase.setDESCRIPCION(rsMetafase.getString("DESCMETA"));
						metaFase.setORDEN(rsMetafase.getLong("ORDENMETA"));
						mapaMETA.put(refMetafase, metaFase);					
					}
							
					// datos principal 
					strWhere = GeneradorWhere.generarWhere( where, listaParametros );
					strOrderBy = GeneradorOrderBy.generarOrderBy( orderBy );
		
					// Same subselect pattern for TR_FASES. where and orderBy must use the aliases,
					// e.g. NOMBFASE or ORDENFASE. TIEV_X_TIEV is selected twice, the second time
					// as REFTIEV for the lookup below.
					StringBuffer query = new StringBuffer("SELECT * FROM ");
					query.append("(SELECT X_FASE, ");
					query.append("C_NOMBRE as NOMBFASE, ");
					query.append("D_DESCRIPCION as DESCFASE, ");
					query.append("STMA_X_STMA, ");
					query.append("T_AUXILIAR, ");
					query.append("N_ORDEN as ORDENFASE, ");
					query.append("TIEV_X_TIEV, ");
					query.append("L_INFORMAR as INFFASE, ");
					query.append("TIEV_X_TIEV as REFTIEV, ");
					query.append("META_X_META as REFMETA "); // Metafase
					query.append("FROM TR_FASES) FA"); 
					query.append(strWhere);
					
					if (where != null) {
						if ((idFase != null) && (idFase.getPkVal() != null)) {
							query.append( " AND FA.X_FASE=" + idFase.getPkVal() );
						}
					} else if ((idFase != null) && (idFase.getPkVal() != null)) {
						query.append( " WHERE FA.X_FASE=" + idFase.getPkVal() );
					}
					query.append( strOrderBy );
		
					pstmt = TrUtil.createPreparedStatement(conn, query, this.log.isDebugEnabled());
					int indice = 1;
					indice = GeneradorWhere.establecerParametrosWhere(pstmt, indice, listaParametros);
					if (this.log.isDebugEnabled()) {
						this.log.debug( "########### SQL PRINCIPAL ###########", methodName );
						this.log.debug( ( (LoggableStatement) pstmt ).getQueryString(), methodName );
					}
					rs = pstmt.executeQuery();
					while ( rs.next() ) {
						TpoPK refMETA = new TpoPK(rs.getBigDecimal("REFMETA"));
						TpoPK refTIEV = new TpoPK(rs.getBigDecimal("REFTIEV"));
						
						// Only phases whose metaphase came back from the metaphase query are kept.
						// whereMetafase therefore also filters phases: a phase whose metaphase was
						// excluded, or that has no metaphase, is dropped.
						if ( (refMETA != null) && (mapaMETA.containsKey(refMETA))) { // Con metafase
							TrFase faseMf = new TrFase();
							faseMf.setREFFASE(new TpoPK(rs.getBigDecimal("X_FASE")));
							faseMf.setNOMBRE(rs.getString("NOMBFASE"));
							faseMf.setDESCRIPCION(rs.getString("DESCFASE"));
							faseMf.setINFORMARBUS(rs.getString("INFFASE"));
							faseMf.setTEXTOAUXILIAR(rs.getString("T_AUXILIAR"));
							BigDecimal orden = rs.getBigDecimal("ORDENFASE");
							// A null order leaves ORDEN unset. BigDecimal.intValue drops any
							// fraction, e.g. 3.7 becomes 3.
							if (orden != null){faseMf.setORDEN(new Integer(orden.intValue()));}
							TrSistema stma = new TrSistema();
							stma.setREFSTMA(new TpoPK(rs.getBigDecimal("STMA_X_STMA")));
							faseMf.setSTMA(stma);
							
							if (mapaMETA.containsKey(refMETA)){
								faseMf.setMETAFASE(mapaMETA.get(refMETA));
							} else {faseMf.setMETAFASE(new TrMetafase());}
							
							// If the procedure type is not found, an empty TrDefProcedimiento is
							// set, so the phase never carries a null DEFPROC.
							if (mapaTIEV.containsKey(refTIEV)){
								faseMf.setDEFPROC(mapaTIEV.get(refTIEV));	
							} else {faseMf.setDEFPROC(new TrDefProcedimiento());}
							
							lst.add(faseMf);
						}	
					}
					// When no phase matched, the method returns null, not an empty array.
					if ((lst!=null) && (lst.size()>0)) {
						resultado=new TrFase[lst.size()];
						resultado=lst.toArray(resultado);
					}	
				}
				catch( TrException ex ) {
					if (this.log.isErrorEnabled()) {this.log.error( ex );}
					throw ex;
				}
				catch( Exception ex ) {
					if (this.log.isErrorEnabled()) { this.log.error( ex );}
					throw new TrException( ex.getMessage() );
				}
				finally {
					// Resources are closed in reverse order of opening, and the connection is
					// returned last.
					this.cerrarRecursos( pstmt, rs );
					this.cerrarRecursos( pstmtMetafase, rsMetafase );
					this.cerrarRecursos( pstmtDefProc, rsDefProc );
					this.devolverConexion();
				}
		
		} else { // se ha indicado una fase
			
			this.log.debug("###################### Llamada a original ######################", methodName);
			// The phase and metaphase conditions are merged into one clause, leaving out null or
			// empty ones. The inherited method receives a single where and a single order.
			ClausulaWhere whereOriginal= new ClausulaWhere();
			if ((where!=null) && (where.obtenerNumExpresiones()!=0)) {
				whereOriginal.addExpresion(where);
			}
			if ((whereMetafase!=null) && (whereMetafase.obtenerNumExpresiones()!=0)) {
				whereOriginal.addExpresion(whereMetafase);
			}
			// Phase orderings come first and metaphase orderings after, so the phase keys take
			// precedence in the combined ORDER BY.
			ClausulaOrderBy orderByOriginal= new ClausulaOrderBy();
			if (orderBy!=null) {
				for (int i=0; i<orderBy.obtenerNumExpresiones();i++) {
					orderByOriginal.addExpresion(orderBy.obtenerExpresion(i));
				}
			}
			if (orderByMetafase!=null) {
				for (int i=0; i<orderByMetafase.obtenerNumExpresiones();i++) {
					orderByOriginal.addExpresion(orderByMetafase.obtenerExpresion(i));
				}
			}
			resultado=this.obtenerDatosFase(idFase, whereOriginal, orderByOriginal);
		}
		return resultado;
		
	}
	
	
	/**
	 * Looks up X_STMA in GN_SISTEMAS by system code. Returns null when no row matches. If several
	 * rows match, the last one read wins.
	 */
	@Override
	public TpoPK obtenerReferenciaSistemaPCT(String codSistema) throws TrException {
		final String methodName = "obtenerReferenciaSistemaPCT(String)";
		if( this.log.isDebugEnabled() ) {
			this.log.debug( "Dentro del m" + (char) 233 + "todo " + methodName, methodName );
			StringBuffer sb = new StringBuffer( "Par" + (char) 225 + "metros :: " );
			sb.append( " codSistema:" ).append( codSistema );
			this.log.debug( sb.toString(), methodName );
		}
		
		// The connection is checked before the argument, so a lost connection is reported even
		// when codSistema is missing.
		if( !this.hayConexion() ) {
			throw new TrException( "Se ha perdido la conexi" + (char) 243 + "n" );
		}
		TpoPK refSistema = null;
	
		// A null code ends in the else branch and throws TrException.
		if (codSistema != "" && codSistema != null){
			PreparedStatement pstmt = null;
			ResultSet rs = null;		

			try {
				Connection conn = this.obtenerConexion();
				StringBuffer query = new StringBuffer( "SELECT X_STMA FROM GN_SISTEMAS WHERE " );
				query.append("C_SISTEMA=?");
				
				pstmt = TrUtil.createPreparedStatement(conn, query, this.log.isDebugEnabled());
				pstmt.setString(1, codSistema);
				if( this.log.isDebugEnabled() ) {
					this.log.debug( ( (LoggableStatement) pstmt ).getQueryString(), methodName );
				}
				rs = pstmt.executeQuery();					
				// Each row overwrites refSistema, so only the last row survives.
				while( rs.next() ) {
					refSistema = new TpoPK(rs.getBigDecimal("X_STMA"));
				}
			}
			catch( TrException ex ) {
				if( this.log.isErrorEnabled() ) {
					this.log.error( ex );
				}
				throw ex;
			}
			catch( Exception ex ) {
				if( this.log.isErrorEnabled() ) {
					this.log.error( ex );
				}
				throw new TrException( ex.getMessage() );
			}
			finally {
				this.cerrarRecursos( pstmt, rs );
				this.devolverConexion();
			}
		}  else {
			throw new TrException("Se debe indicar el código del sistema.");
		}
		return refSistema;
	}
	
	/**
	 * Resolves the procedure type (X_TIEV) from the system code and the procedure abbreviation,
	 * joining through STMA_X_STMA. Returns null when nothing matches. With several matches, the
	 * last row read wins.
	 */
	@Override
	public TpoPK obtenerReferenciaProcedimientoPCT(String codSistema, String abreviaturaProc) throws TrException {
		final String methodName = "obtenerReferenciaProcedimientoPCT(String,String)";
		if( this.log.isDebugEnabled() ) {
			this.log.debug( "Dentro del m" + (char) 233 + "todo " + methodName, methodName );
			StringBuffer sb = new StringBuffer( "Par" + (char) 225 + "metros :: " );
			sb.append( " codSistema:" ).append( codSistema );
			sb.append( " abreviaturaProc:" ).append( abreviaturaProc );
			this.log.debug( sb.toString(), methodName );
		}
		
		if( !this.hayConexion() ) {
			throw new TrException( "Se ha perdido la conexi" + (char) 243 + "n" );
		}
		TpoPK refProcedimiento = null;
		
		// The system code is validated before the abbreviation, so a call missing both reports the
		// system code.
		if (codSistema != "" && codSistema != null){
			if (abreviaturaProc != "" && abreviaturaProc != null){
				PreparedStatement pstmt = null;
				ResultSet rs = null;		

				try {
					Connection conn = this.obtenerConexion();
					StringBuffer query = new StringBuffer( "SELECT X_TIEV FROM TR_TIPOS_EVOLUCIONES P, GN_SISTEMAS S " );
					query.append("WHERE P.STMA_X_STMA=S.X_STMA ");
					query.append("AND S.C_SISTEMA=? ");
					query.append("AND P.C_ABREVIATURA=?");
					
					pstmt = TrUtil.createPreparedStatement(conn, query, this.log.isDebugEnabled());
					pstmt.setString(1, codSistema);
					pstmt.setString(2, abreviaturaProc);
					if( this.log.isDebugEnabled() ) {
						this.log.debug( ( (LoggableStatement) pstmt ).getQueryString(), methodName );
					}
					rs = pstmt.executeQuery();					
					while( rs.next() ) {
						refProcedimiento = new TpoPK(rs.getBigDecimal("X_TIEV"));
					}
				}
				catch( TrException ex ) {
					if( this.log.isErrorEnabled() ) {
						this.log.error( ex );
					}
					throw ex;
				}
				catch( Exception ex ) {
					if( this.log.isErrorEnabled() ) {
						this.log.error( ex );
					}
					throw new TrException( ex.getMessage() );
				}
				finally {
					this.cerrarRecursos( pstmt, rs );
					this.devolverConexion();
				}
			} else {
				throw new TrException("Se debe indicar la abreviatura del procedimiento.");
			}
		} else {
			throw new TrException("Se debe indicar el código del sistema.");
		}
		return refProcedimiento;
	}
	
	/**
	 * True when the file has at least one open entry, meaning F_SALIDA is null, in a phase with
	 * that name belonging to the given system. Entries the file has already left are not counted.
	 */
	@Override
	public boolean comprobarExpedienteEnFasePCT(String nombreFase, String refExp,String codSistema) throws TrException {
		final String methodName = "comprobarExpedienteEnFasePCT(String,String,String)";
		if( this.log.isDebugEnabled() ) {
			this.log.debug( "Dentro del m" + (char) 233 + "todo " + methodName, methodName );
			StringBuffer sb = new StringBuffer( "Par" + (char) 225 + "metros :: " );
			sb.append( " nombreFase:" ).append( nombreFase );
			sb.append( " refExp:" ).append( refExp );
			sb.append( " codSistema:" ).append( codSistema );
			this.log.debug( sb.toString(), methodName );
		}
		
		if( !this.hayConexion() ) {
			throw new TrException( "Se ha perdido la conexi" + (char) 243 + "n" );
		}
		boolean estaEnFase = false;
		int count = 0;		
			
		// All three arguments must be non-null and non-empty. They are checked in the order
		// nombreFase, refExp, codSistema, and the first one missing decides the TrException
		// message.
		if ((nombreFase != null)&&(!nombreFase.equals(""))){
			if ((refExp != null)&&(!refExp.equals(""))){
				if ((codSistema != null)&&(!codSistema.equals(""))){
				
					PreparedStatement pstmt = null;
					ResultSet rs = null;		

					try {
						Connection conn = this.obtenerConexion();
						StringBuffer query = new StringBuffer( "SELECT COUNT(*) FROM " );
						query.append("TR_EXPEDIENTES_EN_FASE E, ");
						query.append("TR_FASES F, ");
						query.append("GN_SISTEMAS S "); 
						
						query.append("WHERE E.EXPE_X_EXPE = ? ");
						query.append("AND E.FASE_X_FASE = F.X_FASE ");
						query.append("AND F.C_NOMBRE=? ");
						query.append("AND F.STMA_X_STMA=S.X_STMA ");
						query.append("AND S.C_SISTEMA=? ");
						query.append("AND E.F_SALIDA is NULL");
								
						pstmt = TrUtil.createPreparedStatement(conn, query, this.log.isDebugEnabled());
						// refExp is bound as a string against EXPE_X_EXPE, and conversion is left
						// to the database.
						pstmt.setString(1, refExp);
						pstmt.setString(2, nombreFase);
						pstmt.setString(3, codSistema);
						if( this.log.isDebugEnabled() ) {
							this.log.debug( ( (LoggableStatement) pstmt ).getQueryString(), methodName );
						}
						rs = pstmt.executeQuery();					
						// COUNT(*) returns exactly one row, so count holds the number of matching
						// open entries.
						while( rs.next() ) {
							count = (rs.getInt(1));
						}
						if (count == 0){
							estaEnFase = false;
						} else {
							estaEnFase = true;
						}
					}
					catch( TrException ex ) {
						if( this.log.isErrorEnabled() ) {
							this.log.error( ex );
						}
						throw ex;
					}
					catch( Exception ex ) {
						if( this.log.isErrorEnabled() ) {
							this.log.error( ex );
						}
						throw new TrException( ex.getMessage() );
					}
					finally {
						this.cerrarRecursos( pstmt, rs );
						this.devolverConexion();
					}
				} else {throw new TrException("Se debe indicar el código del sistema.");}	
			} else {throw new TrException("Se debe indicar la referencia del expediente.");}
		} else {throw new TrException("Se debe indicar el nombre de la fase.");}	
		
		return estaEnFase;
	}
	
	/**
	 * True when the file has at least one open entry in any phase of the given metaphase. Unlike
	 * the phase check, there is no filter by system.
	 */
	@Override
	public boolean comprobarExpedienteEnMetafasePCT(String refMetafase, String refExp) throws TrException {
		final String methodName = "comprobarExpedienteEnMetafasePCT(String,String) ";
		if( this.log.isDebugEnabled() ) {
			this.log.debug( "Dentro del m" + (char) 233 + "todo " + methodName, methodName );
			StringBuffer sb = new StringBuffer( "Par" + (char) 225 + "metros :: " );
			sb.append( " refMetafase:" ).append( refMetafase );
			sb.append( " refExp:" ).append( refExp );
			this.log.debug( sb.toString(), methodName );
		}
		
		if( !this.hayConexion() ) {
			throw new TrException( "Se ha perdido la conexi" + (char) 243 + "n" );
		}
		boolean estaEnMetafase = false;
		int count = 0;		
		
		// Both arguments must be non-null and non-empty. refMetafase is checked first.
		if ((refMetafase != null)&&(!refMetafase.equals(""))){
			if ((refExp != null)&&(!refExp.equals(""))){
				PreparedStatement pstmt = null;
				ResultSet rs = null;		

				try {
					Connection conn = this.obtenerConexion();
					StringBuffer query = new StringBuffer( "SELECT COUNT(*) FROM " );
					query.append("TR_EXPEDIENTES_EN_FASE E, ");
					query.append("TR_FASES F ");
				
					query.append("WHERE E.EXPE_X_EXPE = ? ");
					query.append("AND E.FASE_X_FASE = F.X_FASE ");
					// refMetafase is compared directly with META_X_META as a bound string, not by
					// metaphase name.
					query.append("AND F.META_X_META=? ");
					query.append("AND E.F_SALIDA is NULL");
							
					pstmt = TrUtil.createPreparedStatement(conn, query, this.log.isDebugEnabled());
					pstmt.setString(1, refExp);
					pstmt.setString(2, refMetafase);
					if( this.log.isDebugEnabled() ) {
						this.log.debug( ( (LoggableStatement) pstmt ).getQueryString(), methodName );
					}
					rs = pstmt.executeQuery();					
					while( rs.next() ) {
						count = (rs.getInt(1));
					}
					if (count == 0){
						estaEnMetafase = false;
					} else {
						estaEnMetafase = true;
					}
				}
				catch( TrException ex ) {
					if( this.log.isErrorEnabled() ) {
						this.log.error( ex );
					}
					throw ex;
				}
				catch( Exception ex ) {
					if( this.log.isErrorEnabled() ) {
						this.log.error( ex );
					}
					throw new TrException( ex.getMessage() );
				}
				finally {
					this.cerrarRecursos( pstmt, rs );
					this.devolverConexion();
				}
			} else {throw new TrException("Se debe indicar la referencia del expediente.");}
		} else {throw new TrException("Se debe indicar la referencia de la metafase.");}	
		
		return estaEnMetafase;
	}

}
