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
import trewa.bd.trapi.trapiui.tpo.TrDatosContacto;
import trewa.bd.trapi.trapiui.tpo.TrEmpleado;
import trewa.bd.trapi.trapiui.tpo.TrMunicipio;
import trewa.bd.trapi.trapiui.tpo.TrOrganismo;
import trewa.bd.trapi.trapiui.tpo.TrPuestoTrabajo;
import trewa.bd.trapi.trapiui.tpo.TrTipoVia;
import trewa.bd.trapi.trapiui.tpo.TrUsuario;
import trewa.exception.TrException;
import trewa.util.LoggableStatement;
import trewa.util.TrUtil;

/**
 * Extends TrAPIUIImpl with the PCT employee query. That query builds employees from three separate
 * queries and then joins them in memory.
 */
public class TrPCTAPIUIImpl extends TrAPIUIImpl implements TrPCTAPIUI {

	
	/**
	 * Obtiene un array de TrEmpleado a partir de los parámetros especificados.
	 * Los parámetros <b>codUsuario, idOrganismo y codPtoTrabajo</b> que no 
	 * sean nulos restringen la salida a los empleados que coincidan con todos 
	 * ellos, además de las condiciones SQL especificadas en whereUsuarios, 
	 * whereOrganismos y wherePtosTrabajo. Si no se especifica ninguno de 
	 * ellos, se hallan todos los empleados que cumplan dichas condiciones.
	 * 
	 * <p>
	 * Si se especifica idOrganismo con el valor de su clave nula, no se 
	 * filtra por organismo.
	 * </p>
	 * 
	 * @param codUsuario Identificador de usuario para el que se buscan 
	 * empleados dados de alta.
	 * @param idOrganismo Identificador de organismo para el que se buscan 
	 * empleados.
	 * @param codPtoTrabajo Código de puesto de trabajo para el que se buscan 
	 * empleados.
	 * @param whereUsuarios Cláusula WHERE para interrogar a la tabla GN_USUARIOS.
	 * @param whereOrganismos Cláusula WHERE para interrogar a la tabla GN_UNI_ORG.
	 * @param wherePtosTrabajo Cláusula WHERE para interrogar a la tabla GN_PUESTO_TRAB.
	 * @param orderByUsuarios Cláusula ORDER BY para ordenar la consulta sobre GN_USUARIOS.
	 * @param orderByOrganismos Cláusula ORDER BY para ordenar la consulta sobre GN_UNI_ORG.
	 * @param orderByPtosTrabajo Cláusula ORDER BY para ordenar la consulta sobre GN_PUESTO_TRAB.
	 * @return Array de objetos TrEmpleado, o null si no se obtiene ninguno.
	 * @throws TrException Si surge algún error SQL ó acceso a datos.
	 */
	@Override
	public TrEmpleado[] obtenerEmpleadosPCT(String codUsuario, TpoPK idOrganismo, 
			String codPtoTrabajo, ClausulaWhere whereUsuarios, 
			ClausulaWhere whereOrganismos, ClausulaWhere wherePtosTrabajo, 
			ClausulaOrderBy orderByUsuarios, ClausulaOrderBy orderByOrganismos, 
			ClausulaOrderBy orderByPtosTrabajo) throws TrException {

		
		TrEmpleado[] resultado = null;
		Connection conn = null;
		ArrayList listaAuxiliar = new ArrayList();
		ArrayList listaResultado = new ArrayList();
		
		final String methodName = "obtenerEmpleadosPCT(String,TpoPK,String,ClausulaWhere,ClausulaWhere,ClausulaWhere,ClausulaOrderBy,ClausulaOrderBy,ClausulaOrderBy)";
		if (log.isDebugEnabled()) {
			log.debug("Dentro del método " + methodName, methodName);
			StringBuffer sb = new StringBuffer("Parámetros :: ");
			sb.append(" codUsuario:").append(codUsuario);
			sb.append(" idOrganismo:").append(idOrganismo);
			sb.append(" codPtoTrabajo:").append(codPtoTrabajo);
			sb.append(" whereUsuarios:").append(whereUsuarios);
			sb.append(" whereOrganismos:").append(whereOrganismos);
			sb.append(" wherePtosTrabajo:").append(wherePtosTrabajo);
			sb.append(" orderByUsuarios:").append(orderByUsuarios);
			sb.append(" orderByOrganismos:").append(orderByOrganismos);
			sb.append(" orderByPtosTrabajo:").append(orderByPtosTrabajo);
			log.debug(sb.toString(), methodName);
		}

		// The connection check comes before the role check, so a lost connection always raises
		// TrException.
		if (!hayConexion()) {
			throw new TrException("Se ha perdido la conexión");
		}
		
		// The queries run only when comprobarRoles accepts TR_R_USUARIO. Otherwise nothing is
		// queried and the method returns null without an exception.
		if (comprobarRoles("TR_R_USUARIO")) {
		
			// When an explicit value is given, that field is removed from the matching
			// ClausulaWhere. The bound "= ? OR ? IS NULL" condition is then the only one on it.
			if (codUsuario != null) {
				comprobarUsuario(codUsuario);
				if (whereUsuarios != null)
					whereUsuarios.eliminaCampo(TrEmpleado.CAMPO_USUARIO);
			}
			if (idOrganismo != null && idOrganismo.getPkVal() != null) {
				comprobarOrganismo(idOrganismo);
				if (whereOrganismos != null)
					whereOrganismos.eliminaCampo(TrEmpleado.CAMPO_REFORGANISMO);
			}
			else {
				// The null key is replaced by an empty TpoPK so getPkVal() can be called when
				// binding below. The javadoc states a null key value means no organism filter.
				idOrganismo = new TpoPK();
			}
			if (codPtoTrabajo != null) {
				comprobarPuestoTrabajo(codPtoTrabajo);
				if (wherePtosTrabajo != null)
					wherePtosTrabajo.eliminaCampo(TrEmpleado.CAMPO_CODPTOTRAB);
			}
				
			// Inicialización de variables
			PreparedStatement pstmtUsuarios = null;
			ResultSet rsUsuarios = null;
			PreparedStatement pstmtOrganismos = null;
			ResultSet rsOrganismos = null;
			PreparedStatement pstmtPtosTrabajo = null;
			ResultSet rsPtosTrabajo = null;
			
			try {
				conn = obtenerConexion();
				// Consulta sobre GN_USUARIOS
				ArrayList listaParametrosUsuarios = new ArrayList();
				String strWhereUsuarios = "";
				String strOrderByUsuarios = "";
				// Consulta sobre GN_UNI_ORG
				ArrayList listaParametrosOrganismos = new ArrayList();
				HashMap mapaOrganismos = new HashMap();
				String strWhereOrganismos = "";
				String strOrderByOrganismos = "";
				// Consulta sobre GN_PUESTO_TRAB
				ArrayList listaParametrosPtosTrabajo = new ArrayList();
				HashMap mapaPtosTrabajo = new HashMap();
				String strWherePtosTrabajo = "";
				String strOrderByPtosTrabajo = "";
				// Auxiliares
				ArrayList listaRefOrganismos = new ArrayList();
				ArrayList listaCodPtosTrabajo = new ArrayList();
				
				
				// Cláusula WHERE para la interrogación sobre USUARIOS
				strWhereUsuarios = GeneradorWhere.generarWhere(whereUsuarios, listaParametrosUsuarios);
				
				// Cláusula ORDER BY sobre USUARIOS
				strOrderByUsuarios = GeneradorOrderBy.generarOrderBy(orderByUsuarios);
				
			

				// QUERY 1 - Obtenemos los usuarios válidos
				
				StringBuffer queryUsuarios = new StringBuffer(
						"SELECT GN_EMPLEADOS.USUA_C_USUARIO, ");
				queryUsuarios.append(" GN_USUARIOS.T_NOMBRE, GN_USUARIOS.T_APELLIDO1, GN_USUARIOS.T_APELLIDO2,");
				queryUsuarios.append(" GN_USUARIOS.T_IDENTIFICADOR,");
				queryUsuarios.append(" GN_USUARIOS.V_TIPO_IDENT,");
				queryUsuarios.append(" GN_USUARIOS.V_SEXO,");
				queryUsuarios.append(" GN_USUARIOS.F_ALTA,");
				queryUsuarios.append(" GN_USUARIOS.F_BAJA,");
				queryUsuarios.append(" GN_USUARIOS.T_EMAIL,");
				queryUsuarios.append(" GN_USUARIOS.C_ANAGRAMA_FISCAL,");
				queryUsuarios.append(" GN_USUARIOS.T_CLAVE,");
				queryUsuarios.append(" GN_EMPLEADOS.PUOR_X_UORG,");
				queryUsuarios.append(" GN_EMPLEADOS.PUOR_C_PUESTO_TRAB,");
				queryUsuarios.append(" GN_EMPLEADOS.V_TIPO as TIPOEMPLE,");
				queryUsuarios.append(" GN_EMPLEADOS.F_NOMBRAMIENTO,");
				queryUsuarios.append(" GN_EMPLEADOS.F_CESE,");
				queryUsuarios.append(" GN_EMPLEADOS.T_TRATAMIENTO,");
				queryUsuarios.append(" GN_EMPLEADOS.T_REFERENCIA");
				queryUsuarios.append(" FROM GN_EMPLEADOS,");
				queryUsuarios.append(" GN_USUARIOS ");
				queryUsuarios.append(strWhereUsuarios);
				// A non-empty generated clause is followed by AND and an empty one by WHERE.
				// Either way the join condition between GN_EMPLEADOS and GN_USUARIOS is always
				// added.
				queryUsuarios.append(strWhereUsuarios.equals("") ? " WHERE " : " AND ");
				queryUsuarios.append(" GN_EMPLEADOS.USUA_C_USUARIO = GN_USUARIOS.C_USUARIO ");
				// Each optional filter uses the "column = ? OR ? IS NULL" form. A null argument
				// makes the condition true for every row. This is why each value is bound twice
				// below.
				queryUsuarios.append(" AND (USUA_C_USUARIO = ? OR ? IS NULL)");
				queryUsuarios.append(" AND (PUOR_X_UORG = ? OR ? IS NULL)");
				queryUsuarios.append(" AND (PUOR_C_PUESTO_TRAB = ? OR ? IS NULL)");
				queryUsuarios.append(strOrderByUsuarios);
			
				
				pstmtUsuarios = TrUtil.createPreparedStatement(conn, queryUsuarios, log.isDebugEnabled());
				int indice = 1;
				// The generated WHERE text comes before the fixed conditions, so its parameters
				// take the first positions. The call returns the next free index. With two WHERE
				// parameters, indice becomes 3 and the six fixed placeholders use 3 to 8.
				indice = GeneradorWhere.establecerParametrosWhere(pstmtUsuarios, indice, listaParametrosUsuarios);

				// This binding order must follow the placeholders above: user twice, organism
				// twice, post twice.
				pstmtUsuarios.setString(indice++, codUsuario);
				pstmtUsuarios.setString(indice++, codUsuario);
				pstmtUsuarios.setBigDecimal(indice++, idOrganismo.getPkVal());
				pstmtUsuarios.setBigDecimal(indice++, idOrganismo.getPkVal());
				pstmtUsuarios.setString(indice++, codPtoTrabajo);
				pstmtUsuarios.setString(indice++, codPtoTrabajo);

				if(log.isDebugEnabled()) {
					log.debug("################### SQL USUARIOS ###################", methodName);
					log.debug(((LoggableStatement)pstmtUsuarios).getQueryString(), methodName);
				}
				rsUsuarios = pstmtUsuarios.executeQuery();
				while (rsUsuarios.next()) {
					String codPT = rsUsuarios.getString("PUOR_C_PUESTO_TRAB");
					BigDecimal idUORG = rsUsuarios.getBigDecimal("PUOR_X_UORG");
					// Distinct codes and organism ids are collected so each one appears only once
					// in the OR lists of queries 2 and 3.
					if (!listaCodPtosTrabajo.contains(codPT))
						listaCodPtosTrabajo.add(codPT);
					if (!listaRefOrganismos.contains(idUORG))
						listaRefOrganismos.add(idUORG);
					
					TrEmpleado empleado = new TrEmpleado();
					TrUsuario usu = new TrUsuario();
					usu.setNOMBRE(rsUsuarios.getString("T_NOMBRE"));
					usu.setAPELLIDO1(rsUsuarios.getString("T_APELLIDO1"));
					usu.setAPELLIDO2(rsUsuarios.getString("T_APELLIDO2"));
					usu.setCODUSUARIO(rsUsuarios.getString("USUA_C_USUARIO"));
					usu.setIDENTIFICADOR(rsUsuarios.getString("T_IDENTIFICADOR"));
					usu.setTIPOIDENT(rsUsuarios.getString("V_TIPO_IDENT"));
					usu.setSEXO(rsUsuarios.getString("V_SEXO"));
					usu.setFECHAALTA(rsUsuarios.getTimestamp("F_ALTA"));
					usu.setFECHABAJA(rsUsuarios.getTimestamp("F_BAJA"));
					usu.setEMAIL(rsUsuarios.getString("T_EMAIL"));
					usu.setANAGRAMAFISCAL(rsUsuarios.getString("C_ANAGRAMA_FISCAL"));
					usu.setCLAVE(rsUsuarios.getString("T_CLAVE"));
					empleado.setUSUARIO(usu);
					TrOrganismo org = new TrOrganismo(); 
					// At this point the employee holds only the organism key and post code. The
					// full objects are attached after queries 2 and 3.
					org.setREFORGANISMO(new TpoPK(idUORG));
					empleado.setORGANISMO(org);
					TrPuestoTrabajo pto = new TrPuestoTrabajo(); 
					pto.setCODPTOTRAB(codPT);
					empleado.setPTOTRABAJO(pto);
					empleado.setTIPO(rsUsuarios.getString("TIPOEMPLE"));
					empleado.setFECHANOMBRAMIENTO(rsUsuarios.getTimestamp("F_NOMBRAMIENTO"));
					empleado.setFECHACESE(rsUsuarios.getTimestamp("F_CESE"));
					empleado.setTRATAMIENTO(rsUsuarios.getString("T_TRATAMIENTO"));
					empleado.setTXTREFERENCIA(rsUsuarios.getString("T_REFERENCIA"));
					listaAuxiliar.add(empleado);
				}
				// No existen empleados que cumplan las condiciones
				if (listaAuxiliar.size() == 0) {
					resultado = null;
				} else {
					// Una condición por organismo, unidas con OR
					StringBuffer queryOrganismoAux = new StringBuffer("");
					Iterator itOrganismos = listaRefOrganismos.iterator();
					while(itOrganismos.hasNext()) {
						// Organism ids are written as literals into the SQL text rather than
						// bound. For example, ids 10 and 20 give "( X_UORG=10 OR  X_UORG=20 )". As
						// a result only the generated WHERE parameters are bound for this
						// statement.
						queryOrganismoAux.append(" X_UORG=" + itOrganismos.next());
						if (itOrganismos.hasNext())
							queryOrganismoAux.append(" OR ");
					}
					
					// Generar clausula WHERE para la interrogación a UNI_ORG
					strWhereOrganismos = GeneradorWhere.generarWhere(whereOrganismos, listaParametrosOrganismos);
					
					// Cláusula ORDER BY sobre ORGANISMOS
					strOrderByOrganismos = GeneradorOrderBy.generarOrderBy(orderByOrganismos);
					
					// QUERY 2 - obtenemos los organismos de los usuarios.
					StringBuffer queryOrganismos = new StringBuffer(	
							"SELECT GN_UNI_ORG.X_UORG,");
					queryOrganismos.append(" GN_UNI_ORG.MUNI_C_MUNICIPIO, ");
					queryOrganismos.append(" GN_UNI_ORG.PROV_C_PROVINCIA, ");
					queryOrganismos.append(" GN_UNI_ORG.TIVA_C_TIPO_VIA, ");
					queryOrganismos.append(" GN_UNI_ORG.C_UNI_ORG, ");
					queryOrganismos.append(" GN_UNI_ORG.S_UNI_ORG, ");
					queryOrganismos.append(" GN_UNI_ORG.D_UNI_ORG, ");
					queryOrganismos.append(" GN_UNI_ORG.V_TIPO as TIPOORG, ");
					queryOrganismos.append(" GN_UNI_ORG.T_NOMBRE_VIA, ");
					queryOrganismos.append(" GN_UNI_ORG.N_NUMERO, ");
					queryOrganismos.append(" GN_UNI_ORG.T_LETRA, ");
					queryOrganismos.append(" GN_UNI_ORG.T_ESCALERA, ");
					queryOrganismos.append(" GN_UNI_ORG.N_PISO, ");
					queryOrganismos.append(" GN_UNI_ORG.T_PUERTA, ");
					queryOrganismos.append(" GN_UNI_ORG.C_POSTAL, ");
					queryOrganismos.append(" GN_UNI_ORG.T_TELEFONO, ");
					queryOrganismos.append(" GN_UNI_ORG.T_TLFMOVIL, ");
					queryOrganismos.append(" GN_UNI_ORG.T_FAX, ");
					queryOrganismos.append(" GN_UNI_ORG.T_EMAIL, ");
					queryOrganismos.append(" GN_UNI_ORG.C_CIWA, ");
					queryOrganismos.append(" GN_UNI_ORG.T_ID_ARIES, ");
					queryOrganismos.append(" GN_UNI_ORG.T_IDENTIFICADOR, ");
					queryOrganismos.append(" GN_UNI_ORG.T_DIGITO_CONTROL, ");
					queryOrganismos.append(" GN_UNI_ORG.UORG_X_UORG, ");
					queryOrganismos.append(" GN_UNI_ORG.TIOR_X_TIOR, ");
					queryOrganismos.append(" GN_UNI_ORG.TORZ_C_TIPO_ORGZ, ");
					queryOrganismos.append(" GN_UNI_ORG.F_INI_VIG, ");
					queryOrganismos.append(" GN_UNI_ORG.F_FIN_VIG, ");
					queryOrganismos.append(" GN_UNI_ORG.C_PRELACION ");
					queryOrganismos.append(" FROM GN_UNI_ORG");
				
					queryOrganismos.append(strWhereOrganismos);
					queryOrganismos.append(strWhereOrganismos.equals("") ? " WHERE " : " AND ");
					// The parentheses keep the OR list from mixing with the ANDed conditions of
					// the generated clause.
					queryOrganismos.append("( " + queryOrganismoAux + " )");
					queryOrganismos.append(strOrderByOrganismos);
					
					
					pstmtOrganismos = TrUtil.createPreparedStatement(conn, queryOrganismos, log.isDebugEnabled());
					indice = 1;
					indice = GeneradorWhere.establecerParametrosWhere(pstmtOrganismos, indice, listaParametrosOrganismos);


					if(log.isDebugEnabled()) {
						log.debug("################### SQL ORGANISMOS ###################", methodName);
						log.debug(((LoggableStatement)pstmtOrganismos).getQueryString(), methodName);
					}
					rsOrganismos = pstmtOrganismos.executeQuery();
					
					while(rsOrganismos.next()) {
						BigDecimal idUORG = rsOrganismos.getBigDecimal("X_UORG"); 
						TrOrganismo org = new TrOrganismo();
						org.setREFORGANISMO(new TpoPK(idUORG));
						org.setCODORG(rsOrganismos.getString("C_UNI_ORG"));
						org.setNOMBRE(rsOrganismos.getString("S_UNI_ORG"));
						org.setDESCRIPCION(rsOrganismos.getString("D_UNI_ORG"));
						org.setTIPO(rsOrganismos.getString("TIPOORG"));
						
						TrDatosContacto datosCont = new TrDatosContacto();
						
						TrMunicipio municipio = new TrMunicipio();
						municipio.setCODMUNICIPIO(rsOrganismos.getString("MUNI_C_MUNICIPIO"));						
						municipio.setCODPROVINCIA(rsOrganismos.getString("PROV_C_PROVINCIA"));
						datosCont.setMUNICIPIO(municipio);
						
						TrTipoVia tipoVia = new TrTipoVia();
						tipoVia.setCODTIPOVIA(rsOrganismos.getString("TIVA_C_TIPO_VIA"));
						datosCont.setTIPOVIA(tipoVia);
						
						datosCont.setNOMBREVIA(rsOrganismos.getString("T_NOMBRE_VIA"));
						BigDecimal num = rsOrganismos.getBigDecimal("N_NUMERO");
						// Numeric columns are turned into Integer only when not null. intValue
						// drops any fractional part.
						if(num != null)
							datosCont.setNUMERO(new Integer(num.intValue()));
						datosCont.setLETRA(rsOrganismos.getString("T_LETRA"));
						datosCont.setESCALERA(rsOrganismos.getString("T_ESCALERA"));
						BigDecimal piso = rsOrganismos.getBigDecimal("N_PISO");
						if(piso != null)
							datosCont.setPISO(new Integer(piso.intValue()));
						datosCont.setPUERTA(rsOrganismos.getString("T_PUERTA"));
						BigDecimal codP = rsOrganismos.getBigDecimal("C_POSTAL");
						if(codP != null)
							datosCont.setCODPOSTAL(new Integer(codP.intValue()));
						datosCont.setTELEFONO(rsOrganismos.getString("T_TELEFONO"));
						datosCont.setTLFMOVIL(rsOrganismos.getString("T_TLFMOVIL"));
						datosCont.setFAX(rsOrganismos.getString("T_FAX"));
						datosCont.setEMAIL(rsOrganismos.getString("T_EMAIL"));
						
						org.setCIWA(rsOrganismos.getString("C_CIWA"));
						org.setIDARIES(rsOrganismos.getString("T_ID_ARIES"));
						org.setIDENTIFICADOR(rsOrganismos.getString("T_IDENTIFICADOR"));
						org.setDIGCONTROL(rsOrganismos.getString("T_DIGITO_CONTROL"));
						BigDecimal uoPadre = rsOrganismos.getBigDecimal("UORG_X_UORG");
						if (uoPadre != null)
							org.setREFORGPADRE(new TpoPK(uoPadre));
						BigDecimal tipoO = rsOrganismos.getBigDecimal("TIOR_X_TIOR");
						if(tipoO != null)
							org.setREFTIPOORG(new TpoPK(tipoO));
						org.setCODTIPOORGZ(rsOrganismos.getString("TORZ_C_TIPO_ORGZ"));
						org.setFECHAINIVIG(rsOrganismos.getTimestamp("F_INI_VIG"));
						org.setFECHAFINVIG(rsOrganismos.getTimestamp("F_FIN_VIG"));
						org.setORDENPRELACION(rsOrganismos.getString("C_PRELACION"));
						
						org.setDATOSCONTACTO(datosCont);
						
						// Añadimos la tupla de organismo obtenida en la consulta.
						mapaOrganismos.put(idUORG, org);
					}
					// With no organisms, listaResultado stays empty and the method returns null.
					if (mapaOrganismos.size() == 0) {
						/*
						 * Sin organismos válidos ningún empleado puede formar parte
						 * del resultado, por lo que no se consultan los puestos de
						 * trabajo.
						 */
					} else {
						// QUERY 3 - obtenemos los puestos de trabajo de los usuarios.

						// Una condición por código de puesto de trabajo, unidas con OR
						StringBuffer queryPtosTrabajoAux = new StringBuffer("");
						Iterator itPtosTrabajo = listaCodPtosTrabajo.iterator();
						while(itPtosTrabajo.hasNext()) {
							// The iterator is advanced only to count codes. One placeholder is
							// written per distinct code, and the codes are bound in the same order
							// further down.
							itPtosTrabajo.next();
							queryPtosTrabajoAux.append(" C_PUESTO_TRAB=?");
							if (itPtosTrabajo.hasNext())
								queryPtosTrabajoAux.append(" OR ");
						}

						// Generar clausula WHERE para la interrogación a PUESTOS_TRAB
						strWherePtosTrabajo = GeneradorWhere.generarWhere(wherePtosTrabajo, listaParametrosPtosTrabajo);
						
						// Cláusula ORDER BY sobre PUESTOS DE TRABAJO
						strOrderByPtosTrabajo = GeneradorOrderBy.generarOrderBy(orderByPtosTrabajo);
						
						// Query principal.
						StringBuffer queryPtosTrabajo = new StringBuffer(
							"SELECT GN_PUESTO_TRAB.C_PUESTO_TRAB,");
						queryPtosTrabajo.append(" GN_PUESTO_TRAB.S_PUESTO_TRAB,");
						queryPtosTrabajo.append(" GN_PUESTO_TRAB.D_PUESTO_TRAB ");
						queryPtosTrabajo.append(" FROM GN_PUESTO_TRAB ");
					
						queryPtosTrabajo.append(strWherePtosTrabajo);
						queryPtosTrabajo.append(strWherePtosTrabajo.equals("") ? " WHERE " : " AND ");
						
						queryPtosTrabajo.append("( " + queryPtosTrabajoAux + " )");
						queryPtosTrabajo.append(strOrderByPtosTrabajo);
						
						pstmtPtosTrabajo = TrUtil.createPreparedStatement(conn, queryPtosTrabajo, log.isDebugEnabled());
						indice = 1;
						// The generated WHERE parameters come first and the post codes follow. For
						// example, one WHERE parameter and codes A and B give positions 1, 2 and
						// 3.
						indice = GeneradorWhere.establecerParametrosWhere(pstmtPtosTrabajo, indice, listaParametrosPtosTrabajo);

						// Códigos de puesto de trabajo de las condiciones OR
						Iterator itCodPtosTrabajo = listaCodPtosTrabajo.iterator();
						while (itCodPtosTrabajo.hasNext()) {
							pstmtPtosTrabajo.setString(indice++, (String) itCodPtosTrabajo.next());
						}

						if(log.isDebugEnabled()) {
							log.debug("################### SQL PUESTOS DE TRABAJO ###################", methodName);
							log.debug(((LoggableStatement)pstmtPtosTrabajo).getQueryString(), methodName);
						}		

						rsPtosTrabajo = pstmtPtosTrabajo.executeQuery();
						
						while(rsPtosTrabajo.next()) {
							String codPT = rsPtosTrabajo.getString("C_PUESTO_TRAB");
							TrPuestoTrabajo pt = new TrPuestoTrabajo();
							pt.setCODPTOTRAB(codPT);
							pt.setNOMBRE(rsPtosTrabajo.getString("S_PUESTO_TRAB"));
							pt.setDESCRIPCION(rsPtosTrabajo.getString("D_PUESTO_TRAB"));
							
							// Añadimos el puesto de trabajo al mapa.
							mapaPtosTrabajo.put(codPT, pt);
						}
						// Likewise, no posts leaves listaResultado empty.
						if (mapaPtosTrabajo.size() == 0) {								
							/*
							 * Sin puestos de trabajo válidos ningún empleado puede
							 * formar parte del resultado.
							 */
						} else {
							// End Query3
							
							// Recorremos los valores obtenidos en la primera consulta para obtener la información de sus tpos
							Iterator itProcesado = listaAuxiliar.iterator();
							while (itProcesado.hasNext()) {
								TrEmpleado e = (TrEmpleado) itProcesado.next();
								BigDecimal refOrg = e.getORGANISMO().getREFORGANISMO().getPkVal(); 
								String codPtoTrab = e.getPTOTRABAJO().getCODPTOTRAB();
								// Only employees whose organism and post both survived queries 2
								// and 3 are kept, so whereOrganismos and wherePtosTrabajo also
								// filter the employees. Matched entries replace the key-only stubs
								// with the full objects.
								if (mapaOrganismos.containsKey(refOrg) && mapaPtosTrabajo.containsKey(codPtoTrab)) {
									e.setPTOTRABAJO((TrPuestoTrabajo)mapaPtosTrabajo.get(codPtoTrab));
									e.setORGANISMO((TrOrganismo)mapaOrganismos.get(refOrg));
									listaResultado.add(e);
								}
							
							} // while
						}
					}
				}
			} catch (TrException e) {
				if (log.isErrorEnabled()) {
					log.error(e);
				}
				throw e;
			} catch (Exception e) {
				if (log.isErrorEnabled()) {
					log.error(e);
				}
				// Any other exception is rethrown as TrException carrying only its message.
				throw new TrException (e.getMessage());
			} finally {
				// The connection is returned on every path, including when an exception is
				// rethrown.
				devolverConexion();
			}
		}

		// An empty result is always reported as null, never as an empty array.
		if (listaResultado.size() == 0) {
			resultado = null;
		} else {
			resultado = new TrEmpleado[listaResultado.size()];
			resultado = (TrEmpleado [])listaResultado.toArray(resultado);
		}
		return resultado;
	}

}
