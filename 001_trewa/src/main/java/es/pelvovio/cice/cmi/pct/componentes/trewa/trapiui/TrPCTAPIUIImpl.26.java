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
import trewa.bd.trapi.trapiui.tpo.TrComponente;
import trewa.bd.trapi.trapiui.tpo.TrSistema;
import trewa.exception.TrException;
import trewa.util.LoggableStatement;
import trewa.util.TrUtil;

/**
 * Implementation of TrPCTAPIUI on top of TrAPIUIImpl, adding the PCT system query with its
 * component references resolved to names.
 */
public class TrPCTAPIUIImpl extends TrAPIUIImpl implements TrPCTAPIUI {
	
	/**
	 * Returns the <code>TrSistema</code> PCT systems that satisfy the conditions of 
	 * the <code>where</code> clause and are referenced by the <code>idSistema</code> 
	 * parameter, ordered by the <code>orderBy</code> clause. 
	 * @param idSistema <code>TpoPK</code> object with the reference of the system. If this parameter 
	 * is null or its pkVal is null it is not used to filter the systems to return.
	 * @param where Where object which extends <code>trewa.bd.sql.ClausulaWhere</code>.
	 * This criteria determines the conditions that the <code>TrSistema</code> systems to return must
	 * satisfy. If this parameter is null no criteria is applied.
	 * @param orderBy Object which extends <code>trewa.bd.sql.ClausulaOrderBy</code>.
	 * Through this criteria the sequence of the values obtained is defined. If this 
	 * parameter is null no sequence is applied.
	 * @return Ordered sequence of the systems that satisfy the established criteria, or null if there 
	 * are none. The <code>TrSistema</code> systems include their component references.
	 * @exception TrException If the connection has been lost or if an error occurs while accessing the DB.
	 */
	@Override
	public TrSistema[] obtenerSistemasPCT(TpoPK idSistema, ClausulaWhere where, ClausulaOrderBy orderBy) throws TrException {
		// Declaración de variables.
		TrSistema[] tra = null;
		ArrayList<TrSistema> ar = new ArrayList<TrSistema>();
		// Systems are kept here until their components are resolved; only then are they copied
		// into ar.
		ArrayList<TrSistema> listaAuxiliar = new ArrayList<TrSistema>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		PreparedStatement psComponentes = null;
		ResultSet rsComponentes = null;
		String methodName = "obtenerSistemasPCT(TpoPK,ClausulaWhere,ClausulaOrderBy)";
		
		if (log.isDebugEnabled()) {
			log.debug("Dentro del método " + methodName, methodName);
			StringBuffer sb = new StringBuffer("Parámetros :: ");
			sb.append(" idSistema:").append(idSistema);
			sb.append(" where:").append(where);
			sb.append(" orderBy:").append(orderBy);
			log.debug(sb.toString(), methodName);
		}
								
		// Conversión del where.
		ClausulaWhere whereFiltradoGeneral = filtrarSistema(where, TrSistema.CAMPO_REFSTMA);
		where = whereFiltradoGeneral;
					
		// The connection is checked before the role check and before the where clause is used for
		// SQL.
		if (!hayConexion()) throw new TrException("Se ha perdido la conexión");
		// Without this role no query runs, ar stays empty and the method returns null rather than
		// throwing.
		if (comprobarRoles("TR_R_USUARIO")) {
			// A missing reference becomes an empty key, so the binds below need no null check and
			// the SQL filter is switched off.
			if ((idSistema == null) || (idSistema.getPkVal()== null)) {
				idSistema = new TpoPK();
			} else {
				comprobarSistema(idSistema);
				
				// Conversión del where.
				if (where != null) where.eliminaCampo(TrSistema.CAMPO_REFSTMA);
			}
			try {
				Connection conn = obtenerConexion();
				ArrayList<Object> parametros = new ArrayList<Object>();
				String strWhere = "";
				String strOrderBy = "";		
				            
				// Datos para posterior recuperación de componentes.
				ArrayList<BigDecimal> listaRefComponentes = new ArrayList<BigDecimal>();
				ArrayList<Object> parametrosComponentes = new ArrayList<Object>();
				HashMap<BigDecimal,TrComponente> mapaComponentes = new HashMap<BigDecimal,TrComponente>();
				
				// Sentencia SQL.
				strWhere = GeneradorWhere.generarWhere(where,parametros);
				strOrderBy = GeneradorOrderBy.generarOrderBy(orderBy);
				StringBuffer query = new StringBuffer("SELECT X_STMA, ");
				query.append(" C_SISTEMA,");
				query.append(" D_SISTEMA,");
				query.append(" V_CONEX_BUS,");
				query.append(" COMP_X_COMP_INF,");
				query.append(" COMP_X_COMP_AVI,");
				query.append(" COMP_X_COMP_GUAR,");
				query.append(" COMP_X_COMP_ARCH,");
				query.append(" COMP_X_COMP_REG,");
				query.append(" COMP_X_COMP_FIRMA,");
				query.append(" COMP_X_COMP_NOTI"); 
				query.append(" FROM GN_SISTEMAS ");
				query.append(strWhere);
				// Without a caller condition the system filter opens the WHERE clause; otherwise
				// it is ANDed after the generated text.
				query.append(strWhere.equals("")?" WHERE ":" AND ");
				// The same value is bound to both placeholders, so a null reference makes "? IS
				// NULL" true and returns every system the other conditions allow.
				query.append("(X_STMA = ? OR ? IS NULL) ");
				query.append(strOrderBy);
			    
				ps = TrUtil.createPreparedStatement(conn,query,log.isDebugEnabled());
				int indice = 1;
				indice = GeneradorWhere.establecerParametrosWhere(ps,indice,parametros);
				// These two binds must follow the caller's where parameters, matching the
				// placeholder order in the SQL text.
				ps.setBigDecimal(indice++,idSistema.getPkVal()); 
			    ps.setBigDecimal(indice++,idSistema.getPkVal());
			    
			    if (log.isDebugEnabled()) {
					log.debug("################### SQL principal ###################", methodName);
					log.debug(((LoggableStatement)ps).getQueryString(),methodName);
				}
				rs = ps.executeQuery();
							
				// Recogida de los datos y construcción de la lista.
				while(rs.next()) {
					
					// Almaceno las referencias a los componentes.
					BigDecimal refInf = rs.getBigDecimal("COMP_X_COMP_INF");
					BigDecimal refAvi = rs.getBigDecimal("COMP_X_COMP_AVI");
					BigDecimal refGuar = rs.getBigDecimal("COMP_X_COMP_GUAR");
					BigDecimal refArch = rs.getBigDecimal("COMP_X_COMP_ARCH");
					BigDecimal refReg = rs.getBigDecimal("COMP_X_COMP_REG");
					BigDecimal refFirma = rs.getBigDecimal("COMP_X_COMP_FIRMA");
					BigDecimal refNoti = rs.getBigDecimal("COMP_X_COMP_NOTI");
					// Each reference is stored once, even when several systems or slots share it,
					// so it appears once in the component query.
					if ((refInf != null)&&(!listaRefComponentes.contains(refInf))) listaRefComponentes.add(refInf);
					if ((refAvi != null)&&(!listaRefComponentes.contains(refAvi))) listaRefComponentes.add(refAvi);
					if ((refGuar != null)&&(!listaRefComponentes.contains(refGuar))) listaRefComponentes.add(refGuar);
					if ((refArch != null)&&(!listaRefComponentes.contains(refArch))) listaRefComponentes.add(refArch);
					if ((refReg != null)&&(!listaRefComponentes.contains(refReg))) listaRefComponentes.add(refReg);
					if ((refFirma != null)&&(!listaRefComponentes.contains(refFirma))) listaRefComponentes.add(refFirma);
					if ((refNoti != null)&&(!listaRefComponentes.contains(refNoti))) listaRefComponentes.add(refNoti);
												
					// División de los resultados obtenidos.
					TrSistema stma = new TrSistema();			    
		    		stma.setREFSTMA(new TpoPK(rs.getBigDecimal("X_STMA")));
		    		stma.setCODSTMA(rs.getString("C_SISTEMA"));
		    		stma.setDESCRIPCION(rs.getString("D_SISTEMA"));
		    		stma.setCONEXIONBUS(rs.getString("V_CONEX_BUS"));
		    		// The slot holds only the reference for now; the name is filled in once all
		    		// referenced components are loaded in one query.
		    		BigDecimal inf = rs.getBigDecimal("COMP_X_COMP_INF");
		    		if (inf!=null) {
		    			// El nombre se completa después con la consulta de componentes.
		    			TrComponente c=new TrComponente();
		    			c.setREFCOMPONENTE(new TpoPK(inf));
		    			stma.setCOMPONENTEINF(c);
		    		}
		    		BigDecimal avi = rs.getBigDecimal("COMP_X_COMP_AVI");
		    		if (avi!=null) {
		    			TrComponente c=new TrComponente();
		    			c.setREFCOMPONENTE(new TpoPK(avi));
		    			stma.setCOMPONENTEAVI(c);
		    		}
		    		BigDecimal guar = rs.getBigDecimal("COMP_X_COMP_GUAR");
		    		if (guar!=null) {
		    			TrComponente c=new TrComponente();
		    			c.setREFCOMPONENTE(new TpoPK(guar));
		    			stma.setCOMPONENTEGUAR(c);
		    		}
		    		BigDecimal arch = rs.getBigDecimal("COMP_X_COMP_ARCH");
		    		if (arch!=null) {
		    			TrComponente c=new TrComponente();
		    			c.setREFCOMPONENTE(new TpoPK(arch));
		    			stma.setCOMPONENTEARCH(c);
		    		}
		    		BigDecimal reg = rs.getBigDecimal("COMP_X_COMP_REG");
		    		if (reg!=null) {
		    			TrComponente c=new TrComponente();
		    			c.setREFCOMPONENTE(new TpoPK(reg));
		    			stma.setCOMPONENTEREG(c);
		    		}
		    		BigDecimal firma = rs.getBigDecimal("COMP_X_COMP_FIRMA");
		    		if (firma!=null) {
		    			TrComponente c=new TrComponente();
		    			c.setREFCOMPONENTE(new TpoPK(firma));
		    			stma.setCOMPONENTEFIRMA(c);
		    		}
		    		BigDecimal noti = rs.getBigDecimal("COMP_X_COMP_NOTI");
		    		if (noti!=null) {
		    			TrComponente c=new TrComponente();
		    			c.setREFCOMPONENTE(new TpoPK(noti));
		    			stma.setCOMPONENTENOTI(c);
		    		}
		    		listaAuxiliar.add(stma);		    		   		
				}
				// With no rows nothing is copied, and the method returns null.
				if (listaAuxiliar.size()!=0) {
					if (listaRefComponentes.size()>0) {
						
						// Recogida de componentes.
						StringBuffer queryComponentesAux = new StringBuffer("");
						Iterator<BigDecimal> itComponentes = listaRefComponentes.iterator();
						while (itComponentes.hasNext()) {
							// References are written into the SQL as literals, e.g. refs 3 and 7
							// give " X_COMP=3 OR  X_COMP=7"; this is why parametrosComponentes
							// stays empty and the bind call below sets nothing.
							queryComponentesAux.append(" X_COMP=" + itComponentes.next());
							if (itComponentes.hasNext()) queryComponentesAux.append(" OR ");
						}
						StringBuffer queryComponentes = new StringBuffer("SELECT ");
						queryComponentes.append(" X_COMP,");
						// Every alias is the same C_NOMBRE column; only COMP_INF is read back.
						queryComponentes.append(" C_NOMBRE as COMP_INF,");
						queryComponentes.append(" C_NOMBRE as COMP_AVI,");
						queryComponentes.append(" C_NOMBRE as COMP_GUAR,");
						queryComponentes.append(" C_NOMBRE as COMP_ARCH,");
						queryComponentes.append(" C_NOMBRE as COMP_REG,");
						queryComponentes.append(" C_NOMBRE as COMP_FIRMA,");
						queryComponentes.append(" C_NOMBRE as COMP_NOTI"); 
						queryComponentes.append(" FROM TR_COMPONENTES ");
						queryComponentes.append(" WHERE ");
						queryComponentes.append(queryComponentesAux);

						psComponentes = TrUtil.createPreparedStatement(conn,queryComponentes,log.isDebugEnabled());
						GeneradorWhere.establecerParametrosWhere(psComponentes,1,parametrosComponentes);
						if (log.isDebugEnabled()) {
							log.debug("################### SQL COMPONENTES ###################", methodName);
							log.debug(((LoggableStatement)psComponentes).getQueryString(),methodName);
						}
						rsComponentes = psComponentes.executeQuery();

						// Recogida de los datos de los componentes.
						while(rsComponentes.next()) {
							BigDecimal refComp = rsComponentes.getBigDecimal("X_COMP");
							String nombreComp = rsComponentes.getString("COMP_INF");
							TrComponente comp = new TrComponente();
							comp.setREFCOMPONENTE(new TpoPK(refComp));
							comp.setNOMBRE(nombreComp);
							// BigDecimal keys match by equals, which also compares scale, so 7 and
							// 7.00 would be different keys.
							mapaComponentes.put(refComp,comp);					
						}
						
						// Sustitución en el array de referencias por los componentes obtenidos.
						for (TrSistema sistema : listaAuxiliar) {
							
							// Referencias.
							BigDecimal refInf = null;
							BigDecimal refAvi = null;
							BigDecimal refGuar = null;
							BigDecimal refArch = null;
							BigDecimal refReg = null;
							BigDecimal refFirma = null;
							BigDecimal refNoti = null;
							if (sistema.getCOMPONENTEINF()!=null) refInf = sistema.getCOMPONENTEINF().getREFCOMPONENTE().getPkVal(); 
							if (sistema.getCOMPONENTEAVI()!=null) refAvi = sistema.getCOMPONENTEAVI().getREFCOMPONENTE().getPkVal(); 
							if (sistema.getCOMPONENTEGUAR()!=null) refGuar = sistema.getCOMPONENTEGUAR().getREFCOMPONENTE().getPkVal(); 
							if (sistema.getCOMPONENTEARCH()!=null) refArch = sistema.getCOMPONENTEARCH().getREFCOMPONENTE().getPkVal(); 
							if (sistema.getCOMPONENTEREG()!=null) refReg = sistema.getCOMPONENTEREG().getREFCOMPONENTE().getPkVal(); 
							if (sistema.getCOMPONENTEFIRMA()!=null) refFirma = sistema.getCOMPONENTEFIRMA().getREFCOMPONENTE().getPkVal(); 
							if (sistema.getCOMPONENTENOTI()!=null) refNoti = sistema.getCOMPONENTENOTI().getREFCOMPONENTE().getPkVal();
							
							// Componentes.
							if ((refInf!=null)&&(sistema.getCOMPONENTEINF()!=null)) sistema.setCOMPONENTEINF(mapaComponentes.get(refInf));
							if ((refAvi!=null)&&(sistema.getCOMPONENTEAVI()!=null)) sistema.setCOMPONENTEAVI(mapaComponentes.get(refAvi));
							if ((refGuar!=null)&&(sistema.getCOMPONENTEGUAR()!=null)) sistema.setCOMPONENTEGUAR(mapaComponentes.get(refGuar));
							if ((refArch!=null)&&(sistema.getCOMPONENTEARCH()!=null)) sistema.setCOMPONENTEARCH(mapaComponentes.get(refArch));
							if ((refReg!=null)&&(sistema.getCOMPONENTEREG()!=null)) sistema.setCOMPONENTEREG(mapaComponentes.get(refReg));
							if ((refFirma!=null)&&(sistema.getCOMPONENTEFIRMA()!=null)) sistema.setCOMPONENTEFIRMA(mapaComponentes.get(refFirma));
							if ((refNoti!=null)&&(sistema.getCOMPONENTENOTI()!=null)) sistema.setCOMPONENTENOTI(mapaComponentes.get(refNoti));
							ar.add(sistema);
						}						
					} else {
						// No system has any component, so there is nothing to resolve.
						ar.addAll(listaAuxiliar);
					}					
				}						
			} catch(TrException ex) {
				if (log.isErrorEnabled()) {
					log.error(ex);
				}
				throw ex;
			} catch(Exception ex) {
				if (log.isErrorEnabled()) {
					log.error(ex);
				}              
				// Any other failure is wrapped, keeping only its message.
				throw new TrException(ex.getMessage());
			} finally {
				// Runs on success and failure alike, so both statements are closed and the
				// connection is handed back even when a query throws.
				cerrarRecursos(ps,rs);
							
				// Componentes.
				cerrarRecursos(psComponentes,rsComponentes);
				devolverConexion();					
			}
		}
		    
		// An empty result is reported as null, never as an empty array.
		if (ar.size() == 0) tra = null;
		else {
    			tra = new TrSistema[ar.size()];
    			tra = ar.toArray(tra);
		}
						
		return tra;
	}
}
