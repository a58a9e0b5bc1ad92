package es.pelvovio.cice.cmi.pct.componentes.trewa.trapiui;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import trewa.bd.sql.ClausulaExclusion;
import trewa.bd.sql.ClausulaOrderBy;
import trewa.bd.sql.ClausulaWhere;
import trewa.bd.sql.GeneradorOrderBy;
import trewa.bd.sql.GeneradorWhere;
import trewa.bd.tpo.TpoPK;
import trewa.bd.trapi.trapiui.TrAPIUIImpl;
import trewa.bd.trapi.trapiui.tpo.TrDefProcedimiento;
import trewa.bd.trapi.trapiui.tpo.TrExpediente;
import trewa.bd.trapi.trapiui.tpo.TrOrganismo;
import trewa.bd.trapi.trapiui.tpo.TrSistema;
import trewa.bd.trapi.trapiui.tpo.TrTipoExpediente;
import trewa.exception.TrException;
import trewa.util.LoggableStatement;
import trewa.util.TrUtil;

/**
 * This class extends the base API with an expediente search. It fills organismos and sistemas
 * using separate queries and filters the results in memory.
 */
public class TrPCTAPIUIImpl extends TrAPIUIImpl implements TrPCTAPIUI {

  /**
   * Obtiene los datos de los expedientes existentes en la BD que verifiquen el criterio de
	 * búsqueda especificado, completando sus organismos y sistemas y descartando los expedientes
	 * que no cumplan los filtros de organismos y sistemas.
   * @param idExpediente <code>TpoPK</code> clave primaria del expediente buscado.
	 * @param where clausulas de filtrado para la búsqueda.
	 * @param orderBy establece el orden del resultado.
   * @param exclusiones colección con los valores de campos del expediente que deberán ser excluidos de los
   * resultados.
   * @return expedientes que cumplan los criterios establecidos, o null si no hay ninguno.
   * @throws TrException se produce la excepción cuando se generan excepciones al obtener los datos
   * de la sesión o al establecer una nueva conexión con la base de datos.
   * @see TrExpediente
   */
  @Override
  public TrExpediente[] obtenerExpedientesPCT(TpoPK idExpediente, ClausulaWhere where,
		  																		ClausulaWhere whereOrg, ClausulaWhere whereOrgEnv, ClausulaWhere whereStma,
																					ClausulaOrderBy orderBy, ClausulaOrderBy orderByOrg,
																					ClausulaOrderBy orderByOrgEnv, ClausulaOrderBy orderByStma,
																					ClausulaExclusion exclusiones) throws TrException
  {
		TrExpediente[] resultado = null;
		ArrayList<TrExpediente> listaAuxiliar = new ArrayList<TrExpediente>();
		ArrayList<TrExpediente> listaResultado = new ArrayList<TrExpediente>();
		final String methodName = "obtenerExpedientesPCT(TpoPK,ClausulaWhere,ClausulaWhere,ClausulaWhere,ClausulaWhere,ClausulaOrderBy,ClausulaOrderBy,ClausulaOrderBy,ClausulaOrderBy,ClausulaExclusion)";
		if (log.isDebugEnabled())
		{
			log.debug("Dentro del método " + methodName, methodName);
			StringBuffer sb = new StringBuffer("Parámetros :: ");
			sb.append(" idExpediente:").append(idExpediente);
			sb.append(" where:").append(where);
			sb.append(" whereOrg:").append(whereOrg);
			sb.append(" whereOrgEnv:").append(whereOrgEnv);
			sb.append(" whereStma:").append(whereStma);
			sb.append(" orderBy:").append(orderBy);
			sb.append(" orderByOrg:").append(orderByOrg);
			sb.append(" orderByOrgEnv:").append(orderByOrgEnv);
			sb.append(" orderByStma:").append(orderByStma);
			sb.append(" exclusiones:").append(exclusiones);
			log.debug(sb.toString(), methodName);
		}
	
    // The method fails before doing any work when the session has no connection.
    if (!hayConexion())
    {
      throw new TrException ("Se ha perdido la conexión");
    }
		PreparedStatement pstmt = null;
    ResultSet rs=null;
		PreparedStatement pstmtOrg = null;
    ResultSet rsOrg=null;
		PreparedStatement pstmtOrgEnv = null;
    ResultSet rsOrgEnv=null;
		PreparedStatement pstmtStma = null;
    ResultSet rsStma=null;
		boolean existeExpediente = true;
		
		if( (idExpediente != null) && (idExpediente.getPkVal() != null) )
		{
			// When a key is given, the caller's REFEXP condition is dropped from where, because
			// the key is bound through the two placeholders added to the main query. If
			// comprobarExpediente returns false, no query runs and the method returns null.
			existeExpediente = this.comprobarExpediente(idExpediente, null);
			if(where != null)
			{
				where.eliminaCampo(TrExpediente.CAMPO_REFEXP);
			}
		}
    // Without the TR_R_USUARIO role, nothing is queried and the method returns null.
    if(comprobarRoles("TR_R_USUARIO") && existeExpediente)
    {
      try
      {
        Connection conn = obtenerConexion();
				ArrayList<BigDecimal> listaRefOrg = new ArrayList<BigDecimal>();
				ArrayList<BigDecimal> listaRefOrgEnv = new ArrayList<BigDecimal>();
				ArrayList<BigDecimal> listaRefStma = new ArrayList<BigDecimal>();
				boolean exclSistema = false;
				boolean exclOrganismo = false;
				boolean exclOrgEnvia = false;
				//Comprobar si hay exclusiones
				if(exclusiones != null && (exclusiones.getExclusiones() != null))
				{
					List lstExcl = exclusiones.getExclusiones();
					exclSistema = lstExcl.contains(TrExpediente.EXCL_SISTEMA);
					exclOrganismo = lstExcl.contains(TrExpediente.EXCL_ORGANISMO);
					exclOrgEnvia = lstExcl.contains(TrExpediente.EXCL_ORGENVIA);
				}
				//Generar las cláusulas para referenciar los datos sin relación
				String strWhere = "";
				String strOrderBy = "";
				ArrayList<Object> listaParametros = new ArrayList<Object>();
				
				strWhere = GeneradorWhere.generarWhere(where, listaParametros);
				strOrderBy = GeneradorOrderBy.generarOrderBy(orderBy);
				
				String strWhereOrg = "";
				String strOrderByOrg = "";
				ArrayList<Object> listaParametrosOrg = new ArrayList<Object>();
				// When an exclusion is requested, the where and order by strings stay empty. The
				// later filter then treats that relation as unfiltered, and its query never runs.
				if(!exclOrganismo)
				{
					strWhereOrg = GeneradorWhere.generarWhere(whereOrg, listaParametrosOrg);
					strOrderByOrg = GeneradorOrderBy.generarOrderBy(orderByOrg);
				}
				
				String strWhereOrgEnv = "";
				String strOrderByOrgEnv = "";
				ArrayList<Object> listaParametrosOrgEnv = new ArrayList<Object>();
				if(!exclOrgEnvia)
				{
					strWhereOrgEnv = GeneradorWhere.generarWhere(whereOrgEnv, listaParametrosOrgEnv);
					strOrderByOrgEnv = GeneradorOrderBy.generarOrderBy(orderByOrgEnv);
				}
				// Both the organismo query and the organismo envía query fill this map, keyed by
				// X_UORG.
				HashMap<BigDecimal, TrOrganismo> mapaOrganismos = new HashMap<BigDecimal, TrOrganismo>();
				
				String strWhereStma = "";
				String strOrderByStma = "";
				ArrayList<Object> listaParametrosStma = new ArrayList<Object>();
				if(!exclSistema)
				{
					strWhereStma = GeneradorWhere.generarWhere(whereStma, listaParametrosStma);
					strOrderByStma = GeneradorOrderBy.generarOrderBy(orderByStma);
				}
				HashMap<BigDecimal, TrSistema> mapaSistemas = new HashMap<BigDecimal, TrSistema>();
				
				//Realizamos la consulta principal
				StringBuffer query = new StringBuffer("");
				query.append (" SELECT E.X_EXPE,");
				query.append (" E.T_NUM_EXP,");
				query.append (" E.T_TITULO_EXP,");
				query.append (" ALTA.F_ALTA as FECHA_ALTA,");
				query.append (" E.T_OBSERVACIONES,");
				query.append (" E.T_URL_WANDA,");
				query.append (" E.USUA_C_USUARIO as USUPROPEXP,");
				query.append (" E.UORG_X_UORG,");
				query.append (" E.UORG_X_UORG_ENVIA,");
				query.append (" CE.VEFL_X_TIEV as VEFL_X_TIEV,");
				query.append (" TV.C_ABREVIATURA,");
				query.append (" TV.D_DESCRIPCION,");
				query.append (" CE.VEFL_X_TIEX,");
				query.append (" TE.C_ABREVIATURA as ABREVTIPOEXP,");
				query.append (" TE.D_DESCRIPCION as DESCTIPOEXP,");
				query.append (" TV.STMA_X_STMA,");
				query.append (" CASE WHEN E.B_OTROS_DATOS IS NULL THEN 'N' ELSE 'S' END as OTROS_DATOS,");
				query.append (" E.F_ARCHIVO,");
				query.append (" E.COMP_X_COMP,");
				query.append (" E.L_INFORMADO");
				query.append (" FROM TR_EXPEDIENTES E");
				query.append (" ,TR_CAMBIOS_EVOLEXPS CE,");
				// ALTA takes the earliest F_ASOCIACION per expediente as its fecha de alta. With a
				// key, it is limited to that expediente so the grouping does not scan every row.
				query.append (" (SELECT CEXP2.EXPE_X_EXPE, MIN(CEXP2.F_ASOCIACION) as F_ALTA ");
				query.append (" FROM TR_CAMBIOS_EVOLEXPS CEXP2");
				if( (idExpediente != null) && (idExpediente.getPkVal() != null) )
				{
					query.append(" WHERE CEXP2.EXPE_X_EXPE = ?");
				}
				query.append (" GROUP BY CEXP2.EXPE_X_EXPE) ALTA,");
				query.append (" TR_TIPOS_EVOLUCIONES TV,");
				query.append (" TR_TIPOS_EXPEDIENTES TE");
				query.append (strWhere);
				// A non-empty strWhere already carries its own WHERE keyword, so the join
				// conditions are chained with AND. An empty one needs WHERE added here.
				query.append (strWhere.equals("") ? " WHERE " : " AND ");
				query.append (" E.X_EXPE = CE.EXPE_X_EXPE");
				query.append (" AND CE.EXPE_X_EXPE = ALTA.EXPE_X_EXPE");
				// Only change rows marked active join to the expediente and give its current
				// evolución and tipo.
				query.append (" AND CE.L_ACTIVO = 'S'");
				query.append (" AND CE.VEFL_X_TIEV = TV.X_TIEV");
				query.append (" AND CE.VEFL_X_TIEX = TE.X_TIEX");
				if( (idExpediente != null) && (idExpediente.getPkVal() != null) )
				{
					query.append(" AND E.X_EXPE = ? ");
				}
				query.append(strOrderBy);

				pstmt = TrUtil.createPreparedStatement(conn, query, log.isDebugEnabled());

				// Cargo los parametros en el orden de introducción en la query (usar indice)
				int indice = 1;
				if( (idExpediente != null) && (idExpediente.getPkVal() != null) )
				{
					pstmt.setBigDecimal(indice++, idExpediente != null ? idExpediente.getPkVal() : null);
				}
				indice = GeneradorWhere.establecerParametrosWhere( pstmt, indice, listaParametros);
				if( (idExpediente != null) && (idExpediente.getPkVal() != null) )
				{
					pstmt.setBigDecimal(indice++, idExpediente != null ? idExpediente.getPkVal() : null);
				}
				// The cast works only because createPreparedStatement was given the same debug
				// flag when the statement was built.
				if (log.isDebugEnabled())
				{
					log.debug("################### SQL principal ###################", methodName);
					log.debug(((LoggableStatement)pstmt).getQueryString(), methodName);
				}
				
				rs = pstmt.executeQuery();

				while(rs.next())
				{
					//Obtener los identificadores de los expedientes sin relación que son necesarios
					BigDecimal idOrg = rs.getBigDecimal("UORG_X_UORG");
					BigDecimal idOrgEnv = rs.getBigDecimal("UORG_X_UORG_ENVIA");
					BigDecimal idStma = rs.getBigDecimal("STMA_X_STMA");
					
					// Ids are collected once each, so the secondary queries list each organismo or
					// sistema only once however many expedientes share it.
					if( (idOrg != null) && (!listaRefOrg.contains(idOrg)) )
					{
						listaRefOrg.add(idOrg);
					}
					
					if( (idOrgEnv != null) && (!listaRefOrgEnv.contains(idOrgEnv)) )
					{
						listaRefOrgEnv.add(idOrgEnv);
					}

					if( (idStma != null) && (!listaRefStma.contains(idStma)) )
					{
						listaRefStma.add(idStma);
					}
					
					TrExpediente exp = new TrExpediente();
					exp.setREFEXP(new TpoPK(rs.getBigDecimal("X_EXPE")));
					exp.setNUMEXP(rs.getString("T_NUM_EXP"));
					exp.setTITULOEXP(rs.getString("T_TITULO_EXP"));
					exp.setFECHAALTA(rs.getTimestamp("FECHA_ALTA"));
					exp.setOBSERVACIONES(rs.getString("T_OBSERVACIONES"));
					exp.setURLWANDA(rs.getString("T_URL_WANDA"));
					exp.setPROPIETARIO(rs.getString("USUPROPEXP"));
					//Asignar organismo incompleto con la clave primaria (pk)
					if(idOrg != null)
					{
						TrOrganismo org = new TrOrganismo();
						org.setREFORGANISMO(new TpoPK(idOrg));
						exp.setORGANISMO(org);
					}
					if(idOrgEnv != null)
					{
						TrOrganismo orgEnvia = new TrOrganismo();
						orgEnvia.setREFORGANISMO(new TpoPK(idOrgEnv));
						exp.setORGENVIA(orgEnvia);
					}
					TrDefProcedimiento defProc = new TrDefProcedimiento();
					defProc.setREFDEFPROC(new TpoPK(rs.getBigDecimal("VEFL_X_TIEV")));
					defProc.setDESCRIPCION(rs.getString("D_DESCRIPCION"));
					defProc.setABREVIATURA(rs.getString("C_ABREVIATURA"));
					exp.setDEFPROC(defProc);
					TrTipoExpediente tipoExp = new TrTipoExpediente();
					tipoExp.setREFTIPOEXP(new TpoPK(rs.getBigDecimal("VEFL_X_TIEX")));
					tipoExp.setDESCRIPCION(rs.getString("DESCTIPOEXP"));
					tipoExp.setABREVIATURA(rs.getString("ABREVTIPOEXP"));
					exp.setTIPOEXP(tipoExp);
					//Sólo sistema con la clave primaria (pk)
					TrSistema stma = new TrSistema();
					stma.setREFSTMA(new TpoPK(idStma));
					exp.setSTMA(stma);
					exp.setOTROSDATOS(rs.getString("OTROS_DATOS"));
					exp.setFECHAARCHIVO(rs.getTimestamp("F_ARCHIVO"));
					exp.setINFORMADO(rs.getString("L_INFORMADO"));
					//Asignar componente incompleto con la clave primaria (pk)
					BigDecimal idComp = rs.getBigDecimal("COMP_X_COMP");
					if(idComp != null)
					{
						exp.setREFCOMPONENTE(new TpoPK(idComp));
					}
					listaAuxiliar.add(exp);
				}
				
				///////////////////////////////////////////////////////////////////////////////
				//Obtener los datos relativos a los orgazismos y sistemas, sólo si existen datos
				//en la lista auxiliar
				if( listaAuxiliar.size() != 0 )
				{
					//Organismos
					if( (!exclOrganismo) && (listaRefOrg.size() > 0) )
					{
						// This builds one equality per distinct id, joined by OR. For ids 5 and 7
						// it gives " UO.X_UORG=5 OR  UO.X_UORG=7". The parentheses added below
						// keep the OR from mixing with the AND terms of strWhereOrg.
						StringBuffer queryOrgAux = new StringBuffer("");
						Iterator<BigDecimal> itOrg = listaRefOrg.iterator();
						while(itOrg.hasNext())
						{
							queryOrgAux.append(" UO.X_UORG="+itOrg.next());
							if(itOrg.hasNext())
								queryOrgAux.append(" OR ");
						}

						StringBuffer queryOrg = new StringBuffer("SELECT");
						queryOrg.append (" UO.X_UORG,");
						queryOrg.append (" UO.C_UNI_ORG as CODORG,");
						queryOrg.append (" UO.S_UNI_ORG as NOMBORG,");
						queryOrg.append (" UO.D_UNI_ORG as DESCORG,");
						queryOrg.append (" UO.C_CIWA as CIWAORG, ");
						queryOrg.append (" UO.C_PRELACION as ORDENPRELAORG ");
						queryOrg.append (" FROM GN_UNI_ORG UO ");
						queryOrg.append (strWhereOrg);
						queryOrg.append (strWhereOrg.equals("") ? " WHERE " : " AND ");
						queryOrg.append(" ( "+queryOrgAux+" ) ");
						queryOrg.append(strOrderByOrg);
						pstmtOrg = TrUtil.createPreparedStatement(conn, queryOrg, log.isDebugEnabled());

						// Cargo los parametros en el orden de introducción en la query (usar indice)
						GeneradorWhere.establecerParametrosWhere( pstmtOrg, 1, listaParametrosOrg);
						
						if (log.isDebugEnabled())
						{
							log.debug("################### SQL para Organismos ###################", methodName);
							log.debug(((LoggableStatement)pstmtOrg).getQueryString(), methodName);
						}
				
						rsOrg = pstmtOrg.executeQuery();
						while(rsOrg.next())
						{
							BigDecimal refOrg = rsOrg.getBigDecimal("X_UORG");
							TrOrganismo org = new TrOrganismo();
							org.setREFORGANISMO(new TpoPK(refOrg));
							org.setCODORG(rsOrg.getString("CODORG"));
							org.setNOMBRE(rsOrg.getString("NOMBORG"));
							org.setDESCRIPCION(rsOrg.getString("DESCORG"));
							org.setCIWA(rsOrg.getString("CIWAORG"));
							org.setORDENPRELACION(rsOrg.getString("ORDENPRELAORG"));
							mapaOrganismos.put(refOrg, org);
						}
					}
					
					//Organismos que envían
					if( (!exclOrgEnvia) && (listaRefOrgEnv.size() > 0) )
					{
						StringBuffer queryOrgEnvAux = new StringBuffer("");
						Iterator<BigDecimal> itOrgEnv = listaRefOrgEnv.iterator();
						while(itOrgEnv.hasNext())
						{
							queryOrgEnvAux.append(" UOE.X_UORG="+itOrgEnv.next());
							if(itOrgEnv.hasNext())
								queryOrgEnvAux.append(" OR ");
						}

						StringBuffer queryOrgEnv = new StringBuffer("SELECT");
						queryOrgEnv.append (" UOE.X_UORG,");
						queryOrgEnv.append (" UOE.C_UNI_ORG as CODORGENVIA,");
						queryOrgEnv.append (" UOE.S_UNI_ORG as NOMBORGENVIA,");
						queryOrgEnv.append (" UOE.D_UNI_ORG as DESCORGENVIA,");
						queryOrgEnv.append (" UOE.C_CIWA as CIWAORGENVIA, ");
						queryOrgEnv.append (" UOE.C_PRELACION as ORDENPRELAORGENVIA ");
						queryOrgEnv.append (" FROM GN_UNI_ORG UOE ");
						queryOrgEnv.append (strWhereOrgEnv);
						queryOrgEnv.append (strWhereOrgEnv.equals("") ? " WHERE " : " AND ");
						queryOrgEnv.append(" ( "+queryOrgEnvAux+" ) ");
						queryOrgEnv.append(strOrderByOrgEnv);
						pstmtOrgEnv = TrUtil.createPreparedStatement(conn, queryOrgEnv, log.isDebugEnabled());

						// Cargo los parametros en el orden de introducción en la query (usar indice)
						GeneradorWhere.establecerParametrosWhere( pstmtOrgEnv, 1, listaParametrosOrgEnv);
					
						if (log.isDebugEnabled())
						{
							log.debug("################### SQL para Organismos que envían ###################", methodName);
							log.debug(((LoggableStatement)pstmtOrgEnv).getQueryString(), methodName);
						}
				
						rsOrgEnv = pstmtOrgEnv.executeQuery();
						while(rsOrgEnv.next())
						{
							BigDecimal refOrg = rsOrgEnv.getBigDecimal("X_UORG");
							TrOrganismo org = new TrOrganismo();
							org.setREFORGANISMO(new TpoPK(refOrg));
							org.setCODORG(rsOrgEnv.getString("CODORGENVIA"));
							org.setNOMBRE(rsOrgEnv.getString("NOMBORGENVIA"));
							org.setDESCRIPCION(rsOrgEnv.getString("DESCORGENVIA"));
							org.setCIWA(rsOrgEnv.getString("CIWAORGENVIA"));
							org.setORDENPRELACION(rsOrgEnv.getString("ORDENPRELAORGENVIA"));
							mapaOrganismos.put(refOrg, org);
						}
					}
					
					//Sistemas
					if( (!exclSistema) && (listaRefStma.size() > 0) )
					{
						StringBuffer queryStmaAux = new StringBuffer("");
						Iterator<BigDecimal> itStma = listaRefStma.iterator();
						while(itStma.hasNext())
						{
							queryStmaAux.append(" S.X_STMA="+itStma.next());
							if(itStma.hasNext())
								queryStmaAux.append(" OR ");
						}

						StringBuffer queryStma = new StringBuffer("SELECT");
						queryStma.append (" S.X_STMA,");
						queryStma.append (" S.C_SISTEMA");
						queryStma.append (" FROM GN_SISTEMAS S ");
						queryStma.append (strWhereStma);
						queryStma.append (strWhereStma.equals("") ? " WHERE " : " AND ");
						queryStma.append(" ( "+queryStmaAux+" ) ");
						queryStma.append(strOrderByStma);
						pstmtStma = TrUtil.createPreparedStatement(conn, queryStma, log.isDebugEnabled());

						// Cargo los parametros en el orden de introducción en la query (usar indice)
						GeneradorWhere.establecerParametrosWhere( pstmtStma, 1, listaParametrosStma);
						
						if (log.isDebugEnabled())
						{
							log.debug("################### SQL para Sistemas ###################", methodName);
							log.debug(((LoggableStatement)pstmtStma).getQueryString(), methodName);
						}
				
						rsStma = pstmtStma.executeQuery();
						while(rsStma.next())
						{
							BigDecimal idStma = rsStma.getBigDecimal("X_STMA");
							TrSistema stma = new TrSistema();
							stma.setREFSTMA(new TpoPK(idStma));
							stma.setCODSTMA(rsStma.getString("C_SISTEMA"));
							mapaSistemas.put(idStma, stma);
						}
					}
					
					//Completar los datos del expediente y almacenar el resultado final
					for(TrExpediente e : listaAuxiliar)
					{
						BigDecimal refStma = e.getSTMA().getREFSTMA().getPkVal();
						TrOrganismo org = e.getORGANISMO();
						TrOrganismo orgEnv = e.getORGENVIA();
						//Comprobar el filtro de refencias
						if( ( ( exclSistema || mapaSistemas.containsKey(refStma) ) ) &&
								( ( org == null ) ? strWhereOrg.equals("") : true ) &&
								( ( orgEnv == null ) ? strWhereOrgEnv.equals("") : true ) &&
								( ( ( exclOrganismo ) || 
											( 
												( org == null ) || 
												( strWhereOrg.equals("") || mapaOrganismos.containsKey(org.getREFORGANISMO().getPkVal()) ) 
											)
									)
								) &&
								( ( ( exclOrgEnvia ) || 
											( 
												( orgEnv == null ) || 
												( strWhereOrgEnv.equals("") || mapaOrganismos.containsKey(orgEnv.getREFORGANISMO().getPkVal()) ) 
											)
									)
								) )
						{
							//Rellenar organismo
							if(org != null)
							{
								// mapaOrganismos.get returns null for any key that was not loaded.
								// When organismos are excluded or unfiltered and not returned, the
								// placeholder organismo holding only its key is replaced by null.
								e.setORGANISMO(mapaOrganismos.get(org.getREFORGANISMO().getPkVal()));
							}
							//Rellenar organismo envía
							if(orgEnv != null)
							{
								e.setORGENVIA(mapaOrganismos.get(orgEnv.getREFORGANISMO().getPkVal()));
							}
							//Rellenar sistema
							TrSistema stma = mapaSistemas.get(refStma);
							e.setSTMA(stma);
							//Añadir expediente completo al resultado final
							listaResultado.add(e);
						}
					}
				}
				///////////////////////////////////////////////////////////////////////////////
        }
        catch (TrException ex)
        {
          if (log.isErrorEnabled())
          {
            log.error(ex);
          }
          throw ex;
        }
        catch (Exception ex)
        {
          if (log.isErrorEnabled())
          {
            log.error(ex);
          }
          throw new TrException(ex.getMessage());
        }
        finally
        {
					// Statements that were never opened are still null here, so this closes all
					// four sets unconditionally. The connection is always returned, even after an
					// error.
					cerrarRecursos(pstmt, rs);
					cerrarRecursos(pstmtOrg, rsOrg);
					cerrarRecursos(pstmtOrgEnv, rsOrgEnv);
					cerrarRecursos(pstmtStma, rsStma);
          devolverConexion();
        }
      }
		
		//Llegados a este punto ya tenemos la lista final a devolver
		if(listaResultado.size() == 0)
		{
			resultado = null;
		}
		else
		{
			resultado = new TrExpediente[listaResultado.size()];
			resultado = listaResultado.toArray(resultado);
		}
		return resultado;
  }

}
