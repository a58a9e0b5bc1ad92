package es.pelvovio.cice.cmi.pct.componentes.trewa.trapiui;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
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

@SuppressWarnings({ "rawtypes", "unchecked" })
public class TrPCTAPIUIImpl extends TrAPIUIImpl implements TrPCTAPIUI
{

	// Returns the first row for the expediente, or null when none matches. If idExpediente or its
	// value is null, no id filter is added, and only the first row of the where/orderBy result is
	// returned.
	@Override
	public TrExpediente obtenerDatosExpedientePCT (
		TpoPK             idExpediente,
		ClausulaWhere     where,
		ClausulaOrderBy   orderBy,
		ClausulaExclusion exclusiones
	) throws TrException
	{
		String methodName = "obtenerDatosExpediente(TpoPK,ClausulaWhere,ClausulaOrderBy,ClausulaExclusion)";
		if (log.isDebugEnabled()) {
			log.debug("Dentro del método " + methodName, methodName);
			StringBuffer sb = new StringBuffer("Parámetros :: ");
			sb.append(" idExpediente:").append(idExpediente);
			sb.append(" where:").append(where);
			sb.append(" orderBy:").append(orderBy);
			sb.append(" exlusiones:").append(exclusiones);
			log.debug(sb.toString(), methodName);
		}
		
		if (!hayConexion()) {
			throw new TrException("Se ha perdido la conexión");
		}
		comprobarExpediente(idExpediente, null);
		
		Connection        conn    = obtenerConexion();
		PreparedStatement pstmt   = null;
		ResultSet         rs      = null;
		ArrayList         lst     = new ArrayList();
		String            strWhere = "";
		String            strOrderBy = "";
		try {
			ArrayList listaParametros = new ArrayList();
			strWhere = GeneradorWhere.generarWhere(where,listaParametros);
			if (log.isDebugEnabled()) {
				log.debug("Después de ejecutar GeneradorWhere.generarWhere(where)", methodName);
			}
			strOrderBy = GeneradorOrderBy.generarOrderBy(orderBy);
			if (log.isDebugEnabled()) {
				log.debug("Después de ejecutar GeneradorOrderBy.generarOrderBy(orderBy);", methodName);
			}
			boolean   exclSistema    = false;
			boolean   exclOrganismo  = false;
			boolean   exclOrgEnvia   = false;			
			if (exclusiones != null && exclusiones.getExclusiones() != null) {
				List lstExcl   = exclusiones.getExclusiones();
				exclSistema	   = lstExcl.contains(TrExpediente.EXCL_SISTEMA);
				exclOrganismo  = lstExcl.contains(TrExpediente.EXCL_ORGANISMO);
				exclOrgEnvia   = lstExcl.contains(TrExpediente.EXCL_ORGENVIA);
			}
			
			StringBuffer query = new StringBuffer("");
			query.append(" SELECT E.X_EXPE,");
			query.append(" E.T_NUM_EXP,");
			query.append(" E.T_TITULO_EXP,");
			query.append(" ALTA.F_ALTA as FECHA_ALTA,");
			query.append(" E.T_OBSERVACIONES,");
			query.append(" E.T_URL_WANDA,");
			query.append(" E.USUA_C_USUARIO as USUPROPEXP,");
			query.append(" E.UORG_X_UORG,");
			// Excluded parts still return NULL columns under the same aliases, so the row mapping
			// below reads the same column names whatever is excluded.
			if (!exclOrganismo) {
				query.append(" UO.C_UNI_ORG as CODORG,");
				query.append(" UO.S_UNI_ORG as NOMBORG,");
				query.append(" UO.D_UNI_ORG as DESCORG,");
				query.append(" UO.C_CIWA as CIWAORG, ");
				query.append(" UO.C_PRELACION as ORDENPRELAORG, ");
			} else {
				query.append(" NULL as CODORG,");
				query.append(" NULL as NOMBORG,");
				query.append(" NULL as DESCORG,");
				query.append(" NULL as CIWAORG, ");
				query.append(" NULL as ORDENPRELAORG, ");
			}
			query.append(" E.UORG_X_UORG_ENVIA,");
			if (!exclOrgEnvia) {
				query.append(" UOE.C_UNI_ORG as CODORGENVIA,");
				query.append(" UOE.S_UNI_ORG as NOMBORGENVIA,");
				query.append(" UOE.D_UNI_ORG as DESCORGENVIA,");
				query.append(" UOE.C_CIWA as CIWAORGENVIA, ");
				query.append(" UOE.C_PRELACION as ORDENPRELAORGENVIA, ");
			} else {
				query.append(" NULL as CODORGENVIA,");
				query.append(" NULL as NOMBORGENVIA,");
				query.append(" NULL as DESCORGENVIA,");
				query.append(" NULL as CIWAORGENVIA, ");
				query.append(" NULL as ORDENPRELAORGENVIA, ");
			}
			query.append(" CE.VEFL_X_TIEV as VEFL_X_TIEV,");
			query.append(" TV.C_ABREVIATURA,");
			query.append(" TV.D_DESCRIPCION,");
			query.append(" CE.VEFL_X_TIEX,");
			query.append(" TE.C_ABREVIATURA as ABREVTIPOEXP,");
			query.append(" TE.D_DESCRIPCION as DESCTIPOEXP,");
			query.append(" TV.STMA_X_STMA,");
			if (!exclSistema) {
				query.append(" S.C_SISTEMA,");
			} else {
				query.append(" NULL as C_SISTEMA,");
			}
			// Only an 'S'/'N' flag for B_OTROS_DATOS is read, not its content.
			query.append(" CASE WHEN E.B_OTROS_DATOS IS NULL THEN 'N' ELSE 'S' END as OTROS_DATOS,");
			query.append(" E.F_ARCHIVO,");
			query.append(" E.COMP_X_COMP,");
			query.append(" E.L_INFORMADO");
			query.append(" FROM TR_EXPEDIENTES E");
			if (!exclOrganismo) {
				query.append(" LEFT OUTER JOIN GN_UNI_ORG UO ON E.UORG_X_UORG = UO.X_UORG");
			}
			if (!exclOrgEnvia) {
				query.append(" LEFT OUTER JOIN GN_UNI_ORG UOE ON E.UORG_X_UORG_ENVIA = UOE.X_UORG");
			}
			query.append(" ,TR_CAMBIOS_EVOLEXPS CE,");
			// The earliest F_ASOCIACION per expediente is used as its creation date (FECHA_ALTA).
			// When an id is given, the grouping is limited to that expediente.
			query.append(" (SELECT CEXP2.EXPE_X_EXPE, MIN(CEXP2.F_ASOCIACION) as F_ALTA ");
			query.append(" FROM TR_CAMBIOS_EVOLEXPS CEXP2");
			// This placeholder sits in the ALTA subquery, which comes before the generated WHERE
			// text, so its value is bound first. The outer id filter is bound last, after the
			// where-clause values.
			if (idExpediente != null && idExpediente.getPkVal() != null) {
				query.append(" WHERE CEXP2.EXPE_X_EXPE = ?");
			}	
			query.append(" GROUP BY CEXP2.EXPE_X_EXPE) ALTA,");
			query.append(" TR_TIPOS_EVOLUCIONES TV,");
			query.append(" TR_TIPOS_EXPEDIENTES TE");
			// The GN_SISTEMAS table and its join condition must be added or dropped together.
			// Keeping the table without the condition would cross-join every system.
			if (!exclSistema) {
				query.append(" ,GN_SISTEMAS S ");
			}
			query.append(strWhere);
			// The join conditions always follow the generated clause. A non-empty strWhere is
			// therefore expected to open the WHERE itself, and these conditions are chained with
			// AND.
			query.append(strWhere.equals("") ? " WHERE " : " AND ");
			query.append(" E.X_EXPE = CE.EXPE_X_EXPE");
			query.append(" AND CE.EXPE_X_EXPE = ALTA.EXPE_X_EXPE");
			// Only the active evolution row is joined. If more than one row is active, several
			// rows come back and only the first is returned. If none is active, the result is
			// null.
			query.append(" AND CE.L_ACTIVO = 'S'");
			query.append(" AND CE.VEFL_X_TIEV = TV.X_TIEV");
			query.append(" AND CE.VEFL_X_TIEX = TE.X_TIEX");	
			if (!exclSistema) {
				query.append(" AND TV.STMA_X_STMA = S.X_STMA");
			}
			if (idExpediente != null && idExpediente.getPkVal() != null) {
				query.append(" AND E.X_EXPE = ? ");
			}

			query.append(strOrderBy);
			pstmt = TrUtil.createPreparedStatement(conn, query, log.isDebugEnabled());
			// Parameter order: subquery id, where-clause values, then the outer id
			int indice = 1;
			if (idExpediente != null && idExpediente.getPkVal() != null) {
				pstmt.setBigDecimal(indice++, idExpediente != null ? idExpediente.getPkVal() : null);
			}
			indice = GeneradorWhere.establecerParametrosWhere(pstmt, indice, listaParametros);
			if (idExpediente != null && idExpediente.getPkVal() != null) {
				pstmt.setBigDecimal(indice++, idExpediente != null ? idExpediente.getPkVal() : null);
			}

			
			if (log.isDebugEnabled()) {
				log.debug(((LoggableStatement)pstmt).getQueryString(), methodName);
			}			
			rs = pstmt.executeQuery();			
			while (rs.next()) {
				TrExpediente exp = new TrExpediente();
				exp.setREFEXP(new TpoPK(rs.getBigDecimal("X_EXPE")));
				exp.setNUMEXP(rs.getString("T_NUM_EXP"));
				exp.setTITULOEXP(rs.getString("T_TITULO_EXP"));
				exp.setFECHAALTA(rs.getTimestamp("FECHA_ALTA"));
				exp.setOBSERVACIONES(rs.getString("T_OBSERVACIONES"));
				exp.setURLWANDA(rs.getString("T_URL_WANDA"));
				exp.setPROPIETARIO(rs.getString("USUPROPEXP"));
				java.math.BigDecimal idOrg = rs.getBigDecimal("UORG_X_UORG");
				// An organism is built whenever the foreign key is set, even when it is excluded.
				// In that case only its reference is filled and the other fields stay null.
				if (idOrg != null) {
					TrOrganismo org = new TrOrganismo();
					org.setREFORGANISMO(new TpoPK(idOrg));
					org.setCODORG(rs.getString("CODORG"));
					org.setNOMBRE(rs.getString("NOMBORG"));
					org.setDESCRIPCION(rs.getString("DESCORG"));
					org.setCIWA(rs.getString("CIWAORG"));
					org.setORDENPRELACION(rs.getString("ORDENPRELAORG"));
					exp.setORGANISMO(org);
				}	
				java.math.BigDecimal idOrgEnv = rs.getBigDecimal("UORG_X_UORG_ENVIA");
				if (idOrgEnv != null) {
					TrOrganismo orgEnvia = new TrOrganismo();
					orgEnvia.setREFORGANISMO(new TpoPK(idOrgEnv));
					orgEnvia.setCODORG(rs.getString("CODORGENVIA"));
					orgEnvia.setNOMBRE(rs.getString("NOMBORGENVIA"));
					orgEnvia.setDESCRIPCION(rs.getString("DESCORGENVIA"));
					orgEnvia.setCIWA(rs.getString("CIWAORGENVIA"));
					orgEnvia.setORDENPRELACION(rs.getString("ORDENPRELAORGENVIA"));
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
				// The system is always built from STMA_X_STMA. C_SISTEMA is null when the system
				// is excluded.
				TrSistema stma = new TrSistema();
				stma.setREFSTMA(new TpoPK(rs.getBigDecimal("STMA_X_STMA")));
				stma.setCODSTMA(rs.getString("C_SISTEMA"));
				exp.setSTMA(stma);
				exp.setOTROSDATOS(rs.getString("OTROS_DATOS"));
				exp.setFECHAARCHIVO(rs.getTimestamp("F_ARCHIVO"));
				exp.setINFORMADO(rs.getString("L_INFORMADO"));

				java.math.BigDecimal idComp = rs.getBigDecimal("COMP_X_COMP");
				if (idComp != null) {
					exp.setREFCOMPONENTE(new TpoPK(idComp));
				}
				lst.add(exp);				
			}
		} catch (Exception ex) {
			if (log.isErrorEnabled()) {
				log.error(ex);
			}
			throw new TrException(ex.getMessage());
		} finally {
			cerrarRecursos(pstmt,rs);
			devolverConexion();
		}
		if (lst != null && lst.size() > 0) {
			return (TrExpediente)lst.get(0);
		} else {
			return null;
		}
	}
}
