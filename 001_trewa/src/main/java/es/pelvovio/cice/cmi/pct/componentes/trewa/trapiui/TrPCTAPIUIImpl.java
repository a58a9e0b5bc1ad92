package es.pelvovio.cice.cmi.pct.componentes.trewa.trapiui;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import trewa.bd.sql.ClausulaOrderBy;
import trewa.bd.sql.ClausulaWhere;
import trewa.bd.sql.GeneradorOrderBy;
import trewa.bd.sql.GeneradorWhere;
import trewa.bd.tpo.TpoPK;
import trewa.bd.trapi.trapiui.TrAPIUIImpl;
import trewa.bd.trapi.trapiui.tpo.TrDefProcedimiento;
import trewa.bd.trapi.trapiui.tpo.TrOrganismo;
import trewa.bd.trapi.trapiui.tpo.TrSistema;
import trewa.exception.TrException;
import trewa.util.LoggableStatement;
import trewa.util.TrUtil;

/**
 * Implementación PCT del API de interfaz de usuario de Trewa.
 */
public class TrPCTAPIUIImpl extends TrAPIUIImpl implements TrPCTAPIUI {

	
	/**
	 * TODO Razonar fuente del serialVersionUID según criterios definidos.
	 */
	private static final long serialVersionUID = -4801145760661904636L;

	
	/**
	 * Identificador del sistema por defecto.
	 */
	private TpoPK idStmaDefecto = null;
	
	/**
	 * Constante con el código del sistema de información propio de Trewa
	 */
	private final String CTE_STMA_DEFECTO = "TRSTMA";
		
	/** metodos necesarios para establecer el usuario y clave en un determinado momento **/
	/**
	 * Establecer usuario conexion
	 */
	public void setUsuarioConexion(String usuario){		
		this.usuarioConexion = usuario;
	}
		
	/**
	 * Establecer clave conexion
	 */
	public void setClaveConexion(String clave){
		this.claveConexion = clave;
	}
	
	/**
	 * Establecer conexion datasource
	 */
	public void setConexionDatasource (boolean conexion){
		this.conexionDatasource = conexion;
	}
		
	public TrPCTAPIUIImpl()
	{
		// The no-argument constructor uses the default configuration profile.
		this("trewa.conf.perfiles.default");
	}

	public TrPCTAPIUIImpl(String perfil)	{
		super(perfil);
	}

	/**
	 * Teniendo en cuenta el sistema establecido y el identificador de sistema
	 * pasado como parametro, devuelve las definiciones de evoluciones del mismo
	 * @param idSistema Parametro a tener en cuenta
	 * @param where Cláusula where 
	 * @param orderBy Cláusula que determina el criterio de ordenación.
	 */
	@Override
	public TrDefProcedimiento[] obtenerDefProcedimientosDefinidosSimplePCT(
			TpoPK idSistema, ClausulaWhere where, ClausulaOrderBy orderBy)
			throws TrException {
		   String methodName = "obtenerDefProcedimientosDefinidosSimplePCT(TpoPK,ClausulaWhere,ClausulaOrderBy)";
		   log.debug("Filtramos por el sistema establecido", methodName);
		   
		   // The default system is looked up only on the first call and then reused.
		   if(null==idStmaDefecto){
			   determinarSistemaDefecto();
		   }
		   
		   TpoPK idStmaEstablecido = null;
		   TpoPK idStmaApi = obtenerSistemaEstablecido().getREFSTMA(); 
		   
		   // A system established on the API that differs from the default one overrides the
		   // idSistema argument. If either is null or they are equal, the argument is used as
		   // given.
		   if(null!=idStmaApi && null!=idStmaDefecto && !idStmaDefecto.equals(idStmaApi)){
			   idStmaEstablecido = idStmaApi;
		   }else{
			   idStmaEstablecido = idSistema;
		   }
		   
		   ClausulaWhere whereFiltrado = filtrarSistema(where, TrDefProcedimiento.CAMPO_REFSTMA);
		   idSistema = idStmaEstablecido;
		   where = whereFiltrado;
		   
		   if (log.isDebugEnabled()) {
					log.debug("Dentro del método " + methodName , methodName);
					StringBuffer sb = new StringBuffer();
					sb.append("Parámetros :: ");				
					sb.append(" idSistema:").append(idSistema);
					sb.append(" where:").append(where);
					sb.append(" orderBy:").append(orderBy);
					log.debug(sb.toString(), methodName);
		   }
		    
		   if (!hayConexion())
			   throw new TrException("Se ha perdido la conexión");

		   PreparedStatement pstmt = null;
		   ResultSet rs = null;
		   ArrayList lst = new ArrayList();
		   String strWhere = "";
		   String strOrderBy = "";
		   TrDefProcedimiento[] arrayDefProc = null;		 
		   
		   // Without the TR_R_USUARIO role no query runs and the method returns null.
		   if (comprobarRoles("TR_R_USUARIO")) {			
				
			// Comprobar que el sistema es un sistema válido
			if (idSistema != null && idSistema.getPkVal() != null) {				
					comprobarSistema(idSistema);
					// The system is already filtered by the bind parameter in the inner query, so
					// the REFSTMA condition is removed from the outer WHERE.
					if (where != null)
						where.eliminaCampo(TrDefProcedimiento.CAMPO_REFSTMA);
			}
			try {
				Connection conn = obtenerConexion();

				ArrayList listaParametros = new ArrayList();
				strWhere = GeneradorWhere.generarWhere(where, listaParametros);
				if (log.isDebugEnabled())
					log.debug("Después de ejecutar GeneradorWhere.generarWhere(where)", methodName);

				strOrderBy = GeneradorOrderBy.generarOrderBy(orderBy);
				if (log.isDebugEnabled())
					log
							.debug(
									"Después de ejecutar GeneradorOrderBy.generarOrderBy(orderBy);",
									methodName);

				StringBuffer query = new StringBuffer(
						"SELECT * FROM (SELECT ");

				query.append(" TE.X_TIEV,");
				query.append(" TE.C_ABREVIATURA,");
				query.append(" TE.D_DESCRIPCION,");
				query.append(" S.X_STMA,");
				query.append(" S.C_SISTEMA,");
				query.append(" S.D_SISTEMA,");
				query.append(" TE.L_INFORMAR,");
				query.append(" TE.L_VIGENTE,");
				query.append(" TE.V_CATEGORIA,");
				query.append(" TE.T_DESCRIPCION_AMP,");
				// Only a 'S'/'N' flag is returned, telling whether B_OTROS_DATOS has content; the
				// column itself is never read.
				query.append(" CASE WHEN TE.B_OTROS_DATOS IS NULL THEN 'N' ELSE 'S' END as OTROS,");				

				query.append(" TE.UORG_X_UORG,");
				query.append(" TE.UORG_X_UORG_COMP as REF_UORG_COMP,");
				query.append(" TE.UORG_X_UORG_RES as REF_UORG_RES,");
				query.append(" TE.UORG_X_UORG_TRAM as REF_UORG_TRAM,");
								
				query.append(" TE.C_NIWA,");
				query.append(" TE.T_COMENTARIOS,");	
				query.append(" TE.USUA_C_USUA_BLQ");			
				
				query.append(" FROM GN_SISTEMAS S, TR_TIPOS_EVOLUCIONES TE WHERE");
				if (idSistema != null && idSistema.getPkVal() != null) {
						// This placeholder comes before any placeholder from strWhere, so it must
						// be bound first; see the binding order below.
						query.append(" TE.STMA_X_STMA=? AND");
				}				
				// The join is wrapped as an inner query aliased P, so the generated WHERE and
				// ORDER BY apply to its column names and aliases, such as OTROS and REF_UORG_COMP.
				query.append(" TE.STMA_X_STMA = S.X_STMA) P");				

				query.append(strWhere);
				query.append(strOrderBy);

				pstmt = TrUtil.createPreparedStatement(conn, query,
						log.isDebugEnabled());

				// Binding starts at 1 with the system id when one was added to the query. The
				// WHERE parameters continue from the index that follows.
				int indice = 1;
				if (idSistema != null && idSistema.getPkVal() != null) {
						pstmt.setBigDecimal(indice++, idSistema
								.getPkVal());
				}

				indice = GeneradorWhere.establecerParametrosWhere(pstmt,
						indice, listaParametros);

				// The statement was created with the debug flag, and this cast relies on it being
				// a LoggableStatement when debug is enabled.
				if (log.isDebugEnabled())
					log.debug(((LoggableStatement) pstmt).getQueryString(),
							methodName);

				rs = pstmt.executeQuery();

				while (rs.next()) {
					TrDefProcedimiento def = new TrDefProcedimiento();
					def.setREFDEFPROC(new TpoPK(rs.getBigDecimal("X_TIEV")));
					def.setABREVIATURA(rs.getString("C_ABREVIATURA"));
					def.setDESCRIPCION(rs.getString("D_DESCRIPCION"));
					def.setDESCRIPCIONAMP(rs.getString("T_DESCRIPCION_AMP"));
					def.setCATEGORIA(rs.getString("V_CATEGORIA"));
					def.setCOMENTARIOS(rs.getString("T_COMENTARIOS"));
					
					
					TrOrganismo organismo = new TrOrganismo();
					organismo.setREFORGANISMO(new TpoPK(rs.getBigDecimal("UORG_X_UORG")));
					def.setORGANISMO(organismo);
					
					TrOrganismo organismoComp = new TrOrganismo();
					organismoComp.setREFORGANISMO(new TpoPK(rs.getBigDecimal("REF_UORG_COMP")));
					def.setORGCOMPETENTE(organismoComp);
					
					TrOrganismo organismoRes = new TrOrganismo();
					organismoRes.setREFORGANISMO(new TpoPK(rs.getBigDecimal("REF_UORG_RES")));
					def.setORGRESUELVE(organismoRes);
					
					TrOrganismo organismoTram = new TrOrganismo();
					organismoTram.setREFORGANISMO(new TpoPK(rs.getBigDecimal("REF_UORG_TRAM")));
					def.setORGTRAMITA(organismoTram);					
					
					TrSistema stma = new TrSistema();
					stma.setREFSTMA(new TpoPK(rs.getBigDecimal("X_STMA")));
					stma.setCODSTMA(rs.getString("C_SISTEMA"));
					stma.setDESCRIPCION(rs.getString("D_SISTEMA"));				
					def.setSTMA(stma);
					
					def.setOTROSDATOS(rs.getString("OTROS"));

					def.setCODWANDA(rs.getString("C_NIWA"));
					
					def.setVIGENTE(rs.getString("L_VIGENTE"));
					
					def.setINFORMAR(rs.getString("L_INFORMAR"));

					def.setUSUARIOBLQ(rs.getString("USUA_C_USUA_BLQ"));
					
					lst.add(def);
				}

				arrayDefProc = new TrDefProcedimiento[lst.size()];
				arrayDefProc = (TrDefProcedimiento[]) lst.toArray(arrayDefProc);

			} catch (TrException ex) {
				if (log.isErrorEnabled())
					log.error(ex);
				throw ex;
			} catch (Exception ex) {
				if (log.isErrorEnabled())
					log.error(ex);
				// Any other exception is rethrown as a TrException that carries only its message.
				throw new TrException(ex.getMessage());
			} finally {
				// The statement and result set are closed and the connection is returned on every
				// path, including failures.
				cerrarRecursos(pstmt, rs);
				devolverConexion();
			}
		}

		// An empty result is returned as null, never as an empty array, so callers must check for
		// null.
		if (arrayDefProc == null || arrayDefProc.length == 0)
			arrayDefProc = null;

		return arrayDefProc;		
	}

}
