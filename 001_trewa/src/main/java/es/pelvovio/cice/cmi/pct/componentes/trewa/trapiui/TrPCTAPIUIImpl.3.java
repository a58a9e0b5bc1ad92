package es.pelvovio.cice.cmi.pct.componentes.trewa.trapiui;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import trewa.bd.sql.ClausulaOrderBy;
import trewa.bd.sql.ClausulaWhere;
import trewa.bd.sql.GeneradorOrderBy;
import trewa.bd.sql.GeneradorWhere;
import trewa.bd.tpo.TpoPK;
import trewa.bd.trapi.trapiui.TrAPIUIImpl;
import trewa.bd.trapi.trapiui.tpo.TrDefProcedimiento;
import trewa.bd.trapi.trapiui.tpo.TrOrganismo;
import trewa.bd.trapi.trapiui.tpo.TrSistema;
import trewa.bd.trapi.trapiui.tpo.dao.TrDefProcedimientoDAO;
import trewa.exception.TrException;
import trewa.util.LoggableStatement;
import trewa.util.TrUtil;

/**
 * UI API that lists procedure definitions with their organisms and system, narrowed to the system
 * in effect.
 */
@SuppressWarnings("serial")
public class TrPCTAPIUIImpl extends TrAPIUIImpl implements TrPCTAPIUI
{
  
  /**
   * Default system, filled on first use and compared with the API's established system.
   */
  private TpoPK idStmaDefecto = null;

	/* (non-Javadoc)
	 * @see es.pelvovio.cice.cmi.pct.componentes.trewa.trapiui.TrPCTAPIUI#obtenerDefProcedimientosDefinidosPCT(trewa.bd.tpo.TpoPK, trewa.bd.sql.ClausulaWhere, trewa.bd.sql.ClausulaWhere, trewa.bd.sql.ClausulaOrderBy, trewa.bd.sql.ClausulaOrderBy)
	 */
	@Override
	public TrDefProcedimiento[] obtenerDefProcedimientosDefinidosPCT(TpoPK idSistema, ClausulaWhere where, ClausulaWhere whereOrg,
			ClausulaOrderBy orderBy, ClausulaOrderBy orderByOrg) throws TrException {
		String methodName = "obtenerDefProcedimientosDefinidosPCT(TpoPK,ClausulaWhere,ClausulaWhere,ClausulaOrderBy,ClausulaOrderBy)";
		ArrayList<TrDefProcedimiento> resultadoFinal = new ArrayList<TrDefProcedimiento>();
	    log.debug("Filtramos por el sistema establecido", methodName );
	    
	    // The default system is resolved once and cached in idStmaDefecto for later calls.
	    if(null == idStmaDefecto){
	      determinarSistemaDefecto();
	    }
	    
	    /*
	     * Si el API no se ha establecido, o el API se ha establecido al sistema por defecto,
	     * tomamos el sistema por parametro en la pantalla.
	     * En el resto de casos, tomamos el API.
	     */
	    TpoPK idStmaEstablecido=null;
	    // The API's established system is used only when it is set and differs from the default
	    // one; otherwise the idSistema argument stands. For example, API on the default system
	    // gives the screen's system.
	    TpoPK idStmaApi=this.obtenerSistemaEstablecido().getREFSTMA();
	    if (null!=idStmaApi && null!=idStmaDefecto && !idStmaDefecto.equals(idStmaApi)){
	      idStmaEstablecido=idStmaApi;
	    }else{
	      idStmaEstablecido=idSistema;
	    }
	    // Cargar datos de contexto: Sistema actual
	    idSistema=idStmaEstablecido;
	        		
        // Log de par\u00e1metros
        if (log.isDebugEnabled()) {
            log.debug("Dentro del m\u00e9todo " + methodName, methodName);
            StringBuffer sb = new StringBuffer("Par\u00e1metros :: ");
            sb.append(" idSistema:").append(idSistema);
            sb.append(" where:").append(where);
            sb.append(" whereOrg:").append(whereOrg);
            sb.append(" orderBy:").append(orderBy);
            sb.append(" orderByOrg:").append(orderByOrg);
            log.debug(sb.toString(), methodName);
        }

		// Se comprueba que existe conexi\u00f3n con la BBDD
		if (!hayConexion())
			throw new TrException("Se ha perdido la conexi\u00f3n");

		List<TrDefProcedimiento> listaDefProcedimientos = new ArrayList<TrDefProcedimiento>();

		String strWhere = "";
		String strOrderBy = "";

		String strWhereOrg = "";
		String strOrderByOrg = "";
		PreparedStatement pstmtDefProc = null;
		PreparedStatement pstmtOrganismos = null;
		ResultSet rsDefProc = null;
		ResultSet rsOrganismos = null;

		ArrayList<Object> listaParametros = new ArrayList<Object>();

		ArrayList<Object> listaParametrosOrg = new ArrayList<Object>();
		ArrayList<TpoPK> listaRefOrganismo = new ArrayList<TpoPK>();

		try {
			Connection conn = obtenerConexion();

			strWhere = GeneradorWhere.generarWhere(where, listaParametros);
			strOrderBy = GeneradorOrderBy.generarOrderBy(orderBy);

			strWhereOrg = GeneradorWhere.generarWhere(whereOrg, listaParametrosOrg);
			strOrderByOrg = GeneradorOrderBy.generarOrderBy(orderByOrg);

			StringBuffer query = new StringBuffer("SELECT");
			query.append(" X_TIEV,");
			query.append(" C_ABREVIATURA,");
			query.append(" D_DESCRIPCION,");
			query.append(" T_DESCRIPCION_AMP,");
			query.append(" V_CATEGORIA,");
			query.append(" T_COMENTARIOS,");
			query.append(" UORG_X_UORG,");
			query.append(" REF_UORG_COMP,");
			query.append(" REF_UORG_RES,");
			query.append(" REF_UORG_TRAM,");
			query.append(" X_STMA,");
			query.append(" C_SISTEMA,");
			query.append(" D_SISTEMA,");
			query.append(" OTROS,");
			query.append(" C_NIWA,");
			query.append(" L_VIGENTE,");
			query.append(" L_INFORMAR,");
			query.append(" TIEV_X_TIEV,");
			query.append(" USUA_C_USUA_BLQ");
			query.append(" FROM (SELECT ");
			query.append(" TE.X_TIEV,");
			query.append(" TE.C_ABREVIATURA,");
			query.append(" TE.D_DESCRIPCION,");
			query.append(" TE.T_DESCRIPCION_AMP,");
			query.append(" TE.V_CATEGORIA,");
			query.append(" TE.T_COMENTARIOS,");
			query.append(" TE.UORG_X_UORG,");
			query.append(" TE.UORG_X_UORG_COMP as REF_UORG_COMP,");
			query.append(" TE.UORG_X_UORG_RES as REF_UORG_RES,");
			query.append(" TE.UORG_X_UORG_TRAM as REF_UORG_TRAM,");
			query.append(" S.X_STMA,");
			query.append(" S.C_SISTEMA,");
			query.append(" S.D_SISTEMA,");
			// OTROS is 'S' whenever B_OTROS_DATOS holds any value and 'N' when it is null.
			query.append(" CASE WHEN TE.B_OTROS_DATOS IS NULL THEN 'N' ELSE 'S' END as OTROS,");
			query.append(" TE.C_NIWA,");
			query.append(" TE.L_VIGENTE,");
			query.append(" TE.L_INFORMAR,");
			query.append(" TE.TIEV_X_TIEV, ");
			query.append(" TE.USUA_C_USUA_BLQ ");
			query.append(" FROM GN_SISTEMAS S, TR_TIPOS_EVOLUCIONES TE WHERE");
			// The system placeholder is added only when idSistema has a value; the binding below
			// must follow the same test so parameter indexes stay aligned.
			if (idSistema != null && idSistema.getPkVal() != null) {
				query.append(" TE.STMA_X_STMA=? AND");
			}

			// This closes the inner select aliased P. The caller's where and order by apply to P,
			// so they must use its column names, such as REF_UORG_COMP.
			query.append(" TE.STMA_X_STMA = S.X_STMA) P");

			query.append(strWhere);
			query.append(strOrderBy);

			pstmtDefProc = TrUtil.createPreparedStatement(conn, query, log.isDebugEnabled());
			int indice = 1;
			int indiceOrg = 1;

			// The system id takes index 1, so the caller's where parameters start after it.
			if (idSistema != null && idSistema.getPkVal() != null) {
				pstmtDefProc.setBigDecimal(indice++, idSistema.getPkVal());
			}

			indice = GeneradorWhere.establecerParametrosWhere(pstmtDefProc, indice, listaParametros);

			if (log.isDebugEnabled()) {
				log.debug("Consulta para los procedimientos", methodName);
				log.debug(((LoggableStatement) pstmtDefProc).getQueryString(), methodName);
			}

			rsDefProc = pstmtDefProc.executeQuery();

			while (rsDefProc.next()) {
				TpoPK refOrg = null;
				TpoPK refOrgComp = null;
				TpoPK refOrgRes = null;
				TpoPK refOrgTram = null;

				refOrg = new TpoPK(rsDefProc.getBigDecimal("UORG_X_UORG"));
				refOrgComp = new TpoPK(rsDefProc.getBigDecimal("REF_UORG_COMP"));
				refOrgRes = new TpoPK(rsDefProc.getBigDecimal("REF_UORG_RES"));
				refOrgTram = new TpoPK(rsDefProc.getBigDecimal("REF_UORG_TRAM"));

				// The four organism columns feed one list without duplicates, using TpoPK
				// equality; a null column value is not added.
				if (refOrg != null && refOrg.getPkVal() != null && !listaRefOrganismo.contains(refOrg)) {
					listaRefOrganismo.add(refOrg);
				}

				if (refOrgComp != null && refOrgComp.getPkVal() != null && !listaRefOrganismo.contains(refOrgComp)) {
					listaRefOrganismo.add(refOrgComp);
				}

				if (refOrgRes != null && refOrgRes.getPkVal() != null && !listaRefOrganismo.contains(refOrgRes)) {
					listaRefOrganismo.add(refOrgRes);
				}

				if (refOrgTram != null && refOrgTram.getPkVal() != null && !listaRefOrganismo.contains(refOrgTram)) {
					listaRefOrganismo.add(refOrgTram);
				}

				TrDefProcedimiento def = new TrDefProcedimiento();
				def.setREFDEFPROC(new TpoPK(rsDefProc.getBigDecimal("X_TIEV")));
				def.setABREVIATURA(rsDefProc.getString("C_ABREVIATURA"));
				def.setDESCRIPCION(rsDefProc.getString("D_DESCRIPCION"));
				def.setDESCRIPCIONAMP(rsDefProc.getString("T_DESCRIPCION_AMP"));
				def.setCATEGORIA(rsDefProc.getString("V_CATEGORIA"));
				def.setCOMENTARIOS(rsDefProc.getString("T_COMENTARIOS"));

				TrOrganismo organismo = new TrOrganismo();
				organismo.setREFORGANISMO(refOrg);
				def.setORGANISMO(organismo);

				TrOrganismo organismoComp = new TrOrganismo();
				organismoComp.setREFORGANISMO(refOrgComp);
				def.setORGCOMPETENTE(organismoComp);

				TrOrganismo organismoRes = new TrOrganismo();
				organismoRes.setREFORGANISMO(refOrgRes);
				def.setORGRESUELVE(organismoRes);

				TrOrganismo organismoTram = new TrOrganismo();
				organismoTram.setREFORGANISMO(refOrgTram);
				def.setORGTRAMITA(organismoTram);

				TrSistema stma = new TrSistema();
				stma.setREFSTMA(new TpoPK(rsDefProc.getBigDecimal("X_STMA")));
				stma.setCODSTMA(rsDefProc.getString("C_SISTEMA"));
				stma.setDESCRIPCION(rsDefProc.getString("D_SISTEMA"));
				def.setSTMA(stma);

				def.setOTROSDATOS(rsDefProc.getString("OTROS"));
				def.setCODWANDA(rsDefProc.getString("C_NIWA"));
				def.setVIGENTE(rsDefProc.getString("L_VIGENTE"));
				def.setINFORMAR(rsDefProc.getString("L_INFORMAR"));
				def.setUSUARIOBLQ(rsDefProc.getString("USUA_C_USUA_BLQ"));

				BigDecimal tievXtiev = rsDefProc.getBigDecimal("TIEV_X_TIEV");

				// Family and subfamily are looked up only for definitions with a parent
				// TIEV_X_TIEV; otherwise they stay unset.
				if (tievXtiev != null) {
					TrDefProcedimientoDAO procDAO = new TrDefProcedimientoDAO(conexion);

					// "F": familia, "S": subfamilia
					def.setFAMILIA(procDAO.obtenerFamiliaSubfamilia(tievXtiev, "F", getSistemaPorDefecto(null)));
					def.setSUBFAMILIA(procDAO.obtenerFamiliaSubfamilia(tievXtiev, "S", getSistemaPorDefecto(null)));
				}

				listaDefProcedimientos.add(def);
			}

			if (listaDefProcedimientos.size() > 0) {
				Map<TpoPK, TrOrganismo> mapaOrganismos = new HashMap<TpoPK, TrOrganismo>();
				
				if (listaRefOrganismo.size() > 0) {
					StringBuffer queryOrganimosAux = new StringBuffer("");

					for (Iterator<TpoPK> itOrganismos = listaRefOrganismo.iterator(); itOrganismos.hasNext();) {
						// This builds an OR list of the collected ids. For example, ids 10 and 12
						// give " X_UORG=10 OR  X_UORG=12".
						queryOrganimosAux.append(" X_UORG=" + itOrganismos.next().getPkVal());

						if (itOrganismos.hasNext()) {
							queryOrganimosAux.append(" OR ");
						}
					}

					StringBuffer queryOrganismos = new StringBuffer(
							"SELECT X_UORG, S_UNI_ORG FROM ( SELECT X_UORG, S_UNI_ORG FROM GN_UNI_ORG  ");
					queryOrganismos.append(" WHERE " + queryOrganimosAux);
					queryOrganismos.append(" ) P ");
					// The organism filter and order apply to the outer select over P; their
					// parameters are numbered from 1 because no other placeholder precedes them.
					queryOrganismos.append(strWhereOrg);
					queryOrganismos.append(strOrderByOrg);

					pstmtOrganismos = TrUtil.createPreparedStatement(conn, queryOrganismos, log.isDebugEnabled());

					indiceOrg = GeneradorWhere.establecerParametrosWhere(pstmtOrganismos, indiceOrg, listaParametrosOrg);

					if (log.isDebugEnabled()) {
						log.debug("Consulta para los organismos", methodName);
						log.debug(((LoggableStatement) pstmtOrganismos).getQueryString(), methodName);
					}

					rsOrganismos = pstmtOrganismos.executeQuery();

					while (rsOrganismos.next()) {
						TrOrganismo organismo = new TrOrganismo();

						TpoPK idOrganismo = new TpoPK(rsOrganismos.getBigDecimal("X_UORG"));

						organismo.setREFORGANISMO(idOrganismo);
						organismo.setNOMBRE(rsOrganismos.getString("S_UNI_ORG"));

						mapaOrganismos.put(idOrganismo, organismo);
					}
				}

				// If no organism was found, definitions are returned with organisms holding only
				// their references and no names.
				if (mapaOrganismos.size() > 0) {
					for (int i = 0; i < listaDefProcedimientos.size(); i++) {
						TrDefProcedimiento proc = listaDefProcedimientos.get(i);

						TpoPK refOrg = proc.getORGANISMO().getREFORGANISMO();
						TpoPK refOrgCompetente = proc.getORGCOMPETENTE().getREFORGANISMO();
						TpoPK refOrganismoTramita = proc.getORGTRAMITA().getREFORGANISMO();
						TpoPK refOrganismoResuelve = proc.getORGRESUELVE().getREFORGANISMO();

						// A definition is kept only when every organism reference it holds was
						// found by the organism query, so whereOrg filters definitions by their
						// organisms. The trailing whereOrg == null binds looser than the && chain,
						// so with no organism filter every definition is kept.
						if ((mapaOrganismos.containsKey(refOrg) || refOrg == null)
								&& (mapaOrganismos.containsKey(refOrgCompetente) || refOrgCompetente == null)
								&& (mapaOrganismos.containsKey(refOrganismoTramita) || refOrganismoTramita == null)
								&& (mapaOrganismos.containsKey(refOrganismoResuelve) || refOrganismoResuelve == null) || whereOrg == null) {
							// Each placeholder organism is replaced by the looked-up one that
							// carries the name; a reference absent from the map leaves that
							// organism null.
							proc.setORGANISMO(mapaOrganismos.get(refOrg));
							proc.setORGCOMPETENTE(mapaOrganismos.get(refOrgCompetente));
							proc.setORGTRAMITA(mapaOrganismos.get(refOrganismoTramita));
							proc.setORGRESUELVE(mapaOrganismos.get(refOrganismoResuelve));

							resultadoFinal.add(proc);
						}
					}
				} else {
					resultadoFinal.addAll(listaDefProcedimientos);
				}
			}
		} catch (TrException ex) {
			if (log.isErrorEnabled())
				log.error(ex);
			throw ex;
		} catch (Exception ex) {
			if (log.isErrorEnabled())
				log.error(ex);
			// Other exceptions are rethrown as TrException carrying only the original message.
			throw new TrException(ex.getMessage());
		} finally {
			// Statements and result sets are closed and the connection returned on every path,
			// including errors.
			cerrarRecursos(pstmtOrganismos, rsOrganismos);
			cerrarRecursos(pstmtDefProc, rsDefProc);

			devolverConexion();
		}

		// An empty array, never null, is returned when nothing matches.
		TrDefProcedimiento[] datosProc = new TrDefProcedimiento[resultadoFinal.size()];
		datosProc = resultadoFinal.toArray(datosProc);

		return datosProc;
	}

}
