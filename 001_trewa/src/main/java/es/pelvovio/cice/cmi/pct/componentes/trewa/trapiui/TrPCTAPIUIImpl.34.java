package es.pelvovio.cice.cmi.pct.componentes.trewa.trapiui;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import trewa.bd.sql.ClausulaOrderBy;
import trewa.bd.sql.ClausulaWhere;
import trewa.bd.sql.GeneradorOrderBy;
import trewa.bd.sql.GeneradorWhere;
import trewa.bd.tpo.TpoPK;
import trewa.bd.trapi.trapiui.TrAPIUIImpl;
import trewa.bd.trapi.trapiui.tpo.TrExpediente;
import trewa.bd.trapi.trapiui.tpo.TrInteresado;
import trewa.bd.trapi.trapiui.tpo.TrInteresadoExpediente;
import trewa.bd.trapi.trapiui.tpo.TrOrganismo;
import trewa.bd.trapi.trapiui.tpo.TrRazonInteres;
import trewa.exception.TrException;
import trewa.util.LoggableStatement;
import trewa.util.TrUtil;

/**
 * Adds to TrAPIUIImpl a stakeholder-to-file query that loads stakeholders, files and interest
 * reasons with separate statements and joins them in memory by key.
 */
public class TrPCTAPIUIImpl extends TrAPIUIImpl implements TrPCTAPIUI {

	// Runs the PCT query for stakeholder-to-file links, loads the related stakeholders,
	// files and interest reasons, and keeps only the complete entries; falls back to the
	// original query when only the stakeholder and the interest reason are set.
	@Override
	public TrInteresadoExpediente[] obtenerInteresadosExpedientePCT(
			TpoPK idExp, TpoPK idInte, TpoPK idRazonInt,
			ClausulaWhere where, ClausulaWhere whereInteresados,
			ClausulaWhere whereExpedientes, ClausulaWhere whereRazones,
			ClausulaOrderBy orderBy, ClausulaOrderBy orderByInteresados,
			ClausulaOrderBy orderByExpedientes, ClausulaOrderBy orderByRazones)
			throws TrException {

		TrInteresadoExpediente[] resultado = null;

		ArrayList<TrInteresadoExpediente> listaAuxiliar = new ArrayList<TrInteresadoExpediente>();
		ArrayList<TrInteresadoExpediente> listaResultado = new ArrayList<TrInteresadoExpediente>();

		// The inherited obtenerInteresadosExpediente is used only when no file key is given and
		// both the stakeholder and reason keys are; every other combination goes through the
		// multi-query path below.
		if ((idExp == null || idExp.getPkVal() == null)
			&& (idInte != null && idInte.getPkVal() != null)
			&& (idRazonInt != null && idRazonInt.getPkVal() != null)) {
			log.debug("###################### Llamada a original ######################");

			// General Where and OrderBy
			ClausulaWhere whereOriginal = new ClausulaWhere();
			ClausulaOrderBy orderByOriginal = new ClausulaOrderBy();
			// Empty or null clauses are skipped, and the non-empty ones are merged into a single
			// clause for the inherited call.
			if((where != null) && (where.obtenerNumExpresiones() != 0))
				whereOriginal.addExpresion(where);
			if((whereInteresados != null) && (whereInteresados.obtenerNumExpresiones() != 0))
				whereOriginal.addExpresion(whereInteresados);
			if((whereExpedientes != null) && (whereExpedientes.obtenerNumExpresiones() != 0))
				whereOriginal.addExpresion(whereExpedientes);
			if((whereRazones != null) && (whereRazones.obtenerNumExpresiones() != 0))
				whereOriginal.addExpresion(whereRazones);

			// Order expressions are appended general first, then stakeholders, files and reasons,
			// so that sequence sets the sort priority of the single merged ORDER BY.
			if(orderBy != null) {
				for(int i=0; i<orderBy.obtenerNumExpresiones(); i++)
					orderByOriginal.addExpresion(orderBy.obtenerExpresion(i));
			}
			if(orderByInteresados != null) {
				for(int i=0; i<orderByInteresados.obtenerNumExpresiones(); i++)
					orderByOriginal.addExpresion(orderByInteresados.obtenerExpresion(i));
			}
			if(orderByExpedientes != null) {
				for(int i=0; i<orderByExpedientes.obtenerNumExpresiones(); i++)
					orderByOriginal.addExpresion(orderByExpedientes.obtenerExpresion(i));
			}
			if(orderByRazones != null) {
				for(int i=0; i<orderByRazones.obtenerNumExpresiones(); i++)
					orderByOriginal.addExpresion(orderByRazones.obtenerExpresion(i));
			}


			resultado = obtenerInteresadosExpediente(
					idExp, idInte, idRazonInt, whereOriginal, orderByOriginal);

		} else { // if

			// Used as the tag for every log call in this branch.
			String methodName = "obtenerInteresadosExpedientePCT(TpoPK,TpoPK,TpoPK,ClausulaWhere,ClausulaWhere,ClausulaWhere,ClausulaWhere,ClausulaOrderBy,ClausulaOrderBy,ClausulaOrderBy,ClausulaOrderBy)";

			if (log.isDebugEnabled()) {
				log.debug("Dentro del método " + methodName, methodName);

				// Generación del String con el valor de los parámetros
				StringBuffer sb = new StringBuffer("Parámetros :: ");
				sb.append(" idExp:").append(idExp);
				sb.append(" idInte:").append(idInte);
				sb.append(" idRazonInt:").append(idRazonInt);
				sb.append(" where:").append(where);
				sb.append(" whereInteresados:").append(whereInteresados);
				sb.append(" whereExpedientes:").append(whereExpedientes);
				sb.append(" whereRazones:").append(whereRazones);
				sb.append(" orderBy:").append(orderBy);
				sb.append(" orderByInteresados:").append(orderByInteresados);
				sb.append(" orderByExpedientes:").append(orderByExpedientes);
				sb.append(" orderByRazones:").append(orderByRazones);
				log.debug(sb.toString(),
								methodName);
			}

			// The connection is checked before the role check and before any key validation.
			if (!hayConexion()) {
				throw new TrException("Se ha perdido la conexión");
			}

			// Without the TR_R_USUARIO role nothing is queried and no exception is thrown; the
			// method returns null exactly as for an empty result.
			if (comprobarRoles("TR_R_USUARIO")) {
				if ((idExp != null) && (idExp.getPkVal() != null)) {
					comprobarExpediente(idExp, null);
					//Se elimina el campo de la cláusula where para construir
					//correctamente la consulta
					if (where != null)
						where.eliminaCampo(TrInteresadoExpediente.CAMPO_REFEXPEDIENTE);
				} else {
					// A missing key is replaced by a new TpoPK so that the later getPkVal() calls
					// and the twice-bound placeholders never dereference null.
					idExp = new TpoPK();
				}
				if ((idInte != null) && (idInte.getPkVal() != null)) {
					comprobarInteresado(idInte);
					//Se elimina el campo de la cláusula where para construir
					//correctamente la consulta
					if (where != null)
						where.eliminaCampo(TrInteresadoExpediente.CAMPO_REFINTERESADO);
				} else {
					idInte = new TpoPK();
				}
				if ((idRazonInt != null) && (idRazonInt.getPkVal() != null)) {
					comprobarRazonInt(idRazonInt);
					//Se elimina el campo de la cláusula where para construir
					//correctamente la consulta
					if (where != null)
						where.eliminaCampo(TrInteresadoExpediente.CAMPO_REFRAZONINT);
				} else {
					idRazonInt = new TpoPK();
				}

				PreparedStatement pstmt = null;
				ResultSet rs = null;

				PreparedStatement pstmtInteresados = null;
				ResultSet rsInteresados = null;

				PreparedStatement pstmtExpedientes = null;
				ResultSet rsExpedientes = null;

				PreparedStatement pstmtRazones = null;
				ResultSet rsRazones = null;

				try {
					Connection conn = obtenerConexion();

					// Declaración de la query principal
					String strWhere = "";
					String strOrderBy = "";
					ArrayList<Object> parametros = new ArrayList<Object>();
					// Lista para los IDs de las entidades
					ArrayList<BigDecimal> listaRefInteresados = new ArrayList<BigDecimal>();
					ArrayList<BigDecimal> listaRefExpedientes = new ArrayList<BigDecimal>();
					ArrayList<BigDecimal> listaRefRazones = new ArrayList<BigDecimal>();

					// Queries para Interesados
					String strWhereInteresados = "";
					String strOrderByInteresados = "";
					ArrayList<Object> parametrosInteresados = new ArrayList<Object>();
					HashMap<BigDecimal,TrInteresado> mapaInteresados = new HashMap<BigDecimal,TrInteresado>();

					// Queries para Expedientes
					String strWhereExpedientes = "";
					String strOrderByExpedientes = "";
					ArrayList<Object> parametrosExpedientes = new ArrayList<Object>();
					HashMap<BigDecimal,TrExpediente> mapaExpedientes = new HashMap<BigDecimal,TrExpediente>();

					// Queries para Razones de Interés
					String strWhereRazones = "";
					String strOrderByRazones = "";
					ArrayList<Object> parametrosRazones = new ArrayList<Object>();
					HashMap<BigDecimal,TrRazonInteres> mapaRazones = new HashMap<BigDecimal,TrRazonInteres>();

					/* ------------------------- */
					/* ----- Query Principal ----- */
					/* ------------------------- */

					// Se genera un where con los campos del parámetro where
					// correspondientes a TR_INTERESADOS_EXPEDIENTE.
					strWhere = GeneradorWhere.generarWhere(where, parametros);
					// Se genera el orderby para la query sobre la entidad principal.
					strOrderBy = GeneradorOrderBy.generarOrderBy(orderBy);

					StringBuffer query = new StringBuffer("SELECT ");
					query.append("TR_INTERESADOS_EXPEDIENTE.T_OBSERVACIONES, ");
					query.append("TR_INTERESADOS_EXPEDIENTE.DACO_X_DACO as DACOINTEXP, ");
					query.append("TR_INTERESADOS_EXPEDIENTE.EXPE_X_EXPE, ");
					query.append("TR_INTERESADOS_EXPEDIENTE.INTE_X_INTE, ");
					query.append("TR_INTERESADOS_EXPEDIENTE.RAIN_X_RAIN ");
					query.append("FROM TR_INTERESADOS_EXPEDIENTE ");
					query.append(strWhere);
					// A non-empty strWhere already opens the WHERE clause, so the key conditions
					// are joined with AND; otherwise they open it themselves.
					query.append(strWhere.equals("") ? " WHERE " : " AND ");
					// Each key filter is written as "= ? OR ? IS NULL" so that one statement
					// covers both cases: the same value is bound to both placeholders, and when it
					// is null the second test is true and that key does not restrict the rows.
					query.append("(TR_INTERESADOS_EXPEDIENTE.EXPE_X_EXPE = ? OR ? IS NULL) AND ");
					query.append("(TR_INTERESADOS_EXPEDIENTE.INTE_X_INTE = ? OR ? IS NULL)  AND ");
					query.append("(TR_INTERESADOS_EXPEDIENTE.RAIN_X_RAIN = ? OR ? IS NULL)");
					query.append(strOrderBy);


					pstmt = TrUtil.createPreparedStatement(conn, query, log.isDebugEnabled());
					int indice = 1;
					indice = GeneradorWhere.establecerParametrosWhere(pstmt, indice,
							parametros);
					// The six key values must follow the WHERE parameters in exactly this order,
					// each bound twice, because indice is the next free position returned by
					// establecerParametrosWhere; reordering the appended conditions requires
					// reordering these calls.
					pstmt.setBigDecimal(indice++, idExp.getPkVal());
					pstmt.setBigDecimal(indice++, idExp.getPkVal());
					pstmt.setBigDecimal(indice++, idInte.getPkVal());
					pstmt.setBigDecimal(indice++, idInte.getPkVal());
					pstmt.setBigDecimal(indice++, idRazonInt.getPkVal());
					pstmt.setBigDecimal(indice++, idRazonInt.getPkVal());

					if (log.isDebugEnabled()) {
						log.debug("################### SQL principal  ###################",methodName);
						// The cast relies on createPreparedStatement returning a LoggableStatement
						// when it receives true as its debug flag, which is the same condition
						// guarding this block.
						log.debug(((LoggableStatement) pstmt).getQueryString(),methodName);
					}

					rs = pstmt.executeQuery();

					// Each row yields an entry whose stakeholder, file and reason hold only their
					// keys; the distinct non-null keys are gathered to drive the three follow-up
					// queries.
					while (rs.next()) {
						BigDecimal refInteresado = rs.getBigDecimal("INTE_X_INTE");
						BigDecimal refExpediente = rs.getBigDecimal("EXPE_X_EXPE");
						BigDecimal refRazon = rs.getBigDecimal("RAIN_X_RAIN");
						// Añadir ids a las listas
						if (refInteresado != null
							&& !listaRefInteresados.contains(refInteresado))
							listaRefInteresados.add(refInteresado);
						if (refExpediente != null
							&& !listaRefExpedientes.contains(refExpediente))
							listaRefExpedientes.add(refExpediente);
						if (refRazon != null
							&& !listaRefRazones.contains(refRazon))
							listaRefRazones.add(refRazon);

						// Creación de los objetos para llenarlos en la query de interesados y expedientes
						TrInteresado interesado = new TrInteresado();
						// A null column still produces an entry here; such entries are discarded
						// in the mapping step because their key is null.
						interesado.setREFINTERESADO(new TpoPK(refInteresado));
						TrExpediente expediente = new TrExpediente();
						expediente.setREFEXP(new TpoPK(refExpediente));
						TrRazonInteres razon = new TrRazonInteres();
						razon.setREFRAZONINT(new TpoPK(refRazon));

						// Objeto para insertar en la lista auxiliar
						TrInteresadoExpediente inteExpediente = new TrInteresadoExpediente();
						inteExpediente.setINTERESADO(interesado);
						inteExpediente.setEXPEDIENTE(expediente);
						inteExpediente.setRAZONINT(razon);
						inteExpediente.setREFEXPEDIENTE(new TpoPK(refExpediente));
						inteExpediente.setOBSERVACIONES(rs.getString("T_OBSERVACIONES"));
						inteExpediente.setREFDATOCONT(new TpoPK(rs.getBigDecimal("DACOINTEXP")));

						listaAuxiliar.add(inteExpediente);
					} // while

					/* -------------- FIN Query Principal ----------- */


					// Si no hay entradas en la lista, no hacemos más queries
					if(listaAuxiliar.size() != 0
						&& listaRefInteresados.size() != 0
						&& listaRefExpedientes.size() != 0
						&& listaRefRazones.size() != 0) {
						/*---------------------------*/
						/* --- Queries Correlativo --- */
						/*---------------------------*/

						/* ------------ Query para Interesados ----------*/

						// Extraer de los filtros del parámetro whereInteresados los campos correspondientes a TR_INTERESADOS
						strWhereInteresados = GeneradorWhere.generarWhere(whereInteresados, parametrosInteresados);
						strOrderByInteresados = GeneradorOrderBy.generarOrderBy(orderByInteresados);

						StringBuffer queryInteresadosAux = new StringBuffer("");
						// The id list is added only when idInte is null or carries a value;
						// otherwise the query reads every stakeholder matching whereInteresados,
						// and unrelated rows are dropped later in the mapping step.
						if ((idInte == null) || (idInte.getPkVal()!=null)) {
							Iterator<BigDecimal> itInteresados = listaRefInteresados
									.iterator();
							while (itInteresados.hasNext()) {
								// The collected ids are written into the SQL as literals joined by
								// OR, so the statement grows with the number of distinct ids; for
								// ids 5 and 7 the condition becomes "( X_INTE=5 OR X_INTE=7 )".
								queryInteresadosAux.append(" X_INTE=" + itInteresados.next());
								if (itInteresados.hasNext())
									queryInteresadosAux.append(" OR ");
							}
						}

						//Query para interesados
						StringBuffer queryInteresados = new StringBuffer("SELECT ");
						queryInteresados.append("TR_INTERESADOS.X_INTE, ");
						queryInteresados.append("TR_INTERESADOS.TIID_C_ABREVIATURA, ");
						queryInteresados.append("TR_INTERESADOS.T_IDENTIFICADOR, ");
						queryInteresados.append("TR_INTERESADOS.T_APELLIDO1, ");
						queryInteresados.append("TR_INTERESADOS.T_APELLIDO2, ");
						queryInteresados.append("TR_INTERESADOS.T_NOMBRE, ");
						queryInteresados.append("TR_INTERESADOS.V_SEXO, ");
						queryInteresados.append("TR_INTERESADOS.T_DIGITO_CONTROL, ");
						queryInteresados.append("TR_INTERESADOS.C_CIWA, ");
						queryInteresados.append("TR_INTERESADOS.TORZ_C_TIPO_ORGZ, ");
						queryInteresados.append("TR_INTERESADOS.F_NACIMIENTO, ");
						queryInteresados.append("TR_INTERESADOS.F_BAJA, ");
						queryInteresados.append("TR_INTERESADOS.T_NUM_RM, ");
						queryInteresados.append("TR_INTERESADOS.F_RCA, ");
						queryInteresados.append("TR_INTERESADOS.T_EPIGRAFE_IAE, ");
						queryInteresados.append("TR_INTERESADOS.T_EPIGRAFE_CNAE, ");
						queryInteresados.append("TR_INTERESADOS.T_COMENTARIOS, ");
						queryInteresados.append("TR_INTERESADOS.C_ANAGRAMA_FISCAL, ");
						// Para la referencia
						queryInteresados.append("TR_INTERESADOS.DACO_X_DACO as DACOINT, ");
						/* Para el campo OTROSDATOS
						 * Si B_OTROS_DATOS es nulo -> 'N'
						 * Si B_OTROS_DATOS no es nulo -> 'S'
						 */
						queryInteresados.append("CASE " +
													"WHEN TR_INTERESADOS.B_OTROS_DATOS IS NULL " +
														"THEN 'N' " +
													"ELSE 'S' " +
												"END as OTROSINTE ");
						queryInteresados.append("FROM TR_INTERESADOS ");

						queryInteresados.append(strWhereInteresados);

						if ((idInte == null) || (idInte.getPkVal()!=null)) {
							queryInteresados.append(strWhereInteresados.equals("") ? " WHERE "
									: " AND ");
							queryInteresados.append("( " + queryInteresadosAux + " )");
						}

						queryInteresados.append(strOrderByInteresados);

						pstmtInteresados = TrUtil.createPreparedStatement(conn,
								queryInteresados, log.isDebugEnabled());
						// Numbering starts at 1 because this statement has no placeholders other
						// than those produced from whereInteresados.
						GeneradorWhere.establecerParametrosWhere(pstmtInteresados, 1,
								parametrosInteresados);

						if (log.isDebugEnabled()) {
							log.debug("################### SQL para TR_INTERESADOS  ###################",methodName);
							log.debug(((LoggableStatement) pstmtInteresados).getQueryString(),methodName);
						}

						rsInteresados = pstmtInteresados.executeQuery();

						// Para cada uno de los interesados almacénalos en el mapa
						while (rsInteresados.next()) {
							BigDecimal refInteresado = rsInteresados.getBigDecimal("X_INTE");

							// Creación del objeto interesado para rellenarlo completamente
							TrInteresado interesado = new TrInteresado();
							interesado.setREFINTERESADO(new TpoPK(refInteresado));
							interesado.setTIPOIDENT(rsInteresados.getString("TIID_C_ABREVIATURA"));
							interesado.setNUMIDENT(rsInteresados.getString("T_IDENTIFICADOR"));
							interesado.setAPELLIDO1(rsInteresados.getString("T_APELLIDO1"));
							interesado.setAPELLIDO2(rsInteresados.getString("T_APELLIDO2"));
							interesado.setNOMBRE(rsInteresados.getString("T_NOMBRE"));
							interesado.setSEXO(rsInteresados.getString("V_SEXO"));
							interesado.setDIGCONTROL(rsInteresados.getString("T_DIGITO_CONTROL"));
							interesado.setCIWA(rsInteresados.getString("C_CIWA"));
							interesado.setFECHANACIM(rsInteresados.getTimestamp("F_NACIMIENTO"));
							interesado.setFECHABAJA(rsInteresados.getTimestamp("F_BAJA"));
							interesado.setNUMREGMER(rsInteresados.getString("T_NUM_RM"));
							interesado.setFECHARCA(rsInteresados.getTimestamp("F_RCA"));
							interesado.setEPIGRAFEIAE(rsInteresados.getString("T_EPIGRAFE_IAE"));
							interesado.setEPIGRAFECNAE(rsInteresados.getString("T_EPIGRAFE_CNAE"));
							interesado.setCOMENTARIOS(rsInteresados.getString("T_COMENTARIOS"));
							interesado.setTIPOORGZ(rsInteresados.getString("TORZ_C_TIPO_ORGZ"));
							interesado.setANAGRAMAFISCAL(rsInteresados.getString("C_ANAGRAMA_FISCAL"));
							interesado.setREFDATOCONT(new TpoPK(rsInteresados.getBigDecimal("DACOINT")));
							interesado.setOTROSDATOS(rsInteresados.getString("OTROSINTE"));

							// Almacenar en el mapa
							mapaInteresados.put(refInteresado, interesado);
						}
						// Si el mapa de interesados está vacío, no hacer más queries
						if (mapaInteresados.size() != 0) {
							/* ------------------- FIN Query para Interesados ----------*/

							/* ------------------- Query para Expedientes ----------*/

							// Extraer de los filtros del parámetro whereExpedientes los campos correspondientes a TR_EXPEDIENTES
							strWhereExpedientes = GeneradorWhere.generarWhere(whereExpedientes, parametrosExpedientes);

							strOrderByExpedientes = GeneradorOrderBy.generarOrderBy(orderByExpedientes);

							StringBuffer queryExpedientesAux = new StringBuffer("");
							// Same rule as for stakeholders: the X_EXPE list restricts the query
							// only when idExp is null or carries a value.
							if ((idExp == null) || (idExp.getPkVal()!=null)) {
								Iterator<BigDecimal> itExpedientes = listaRefExpedientes
										.iterator();
								while (itExpedientes.hasNext()) {
									queryExpedientesAux.append(" X_EXPE=" + itExpedientes.next());
									if (itExpedientes.hasNext())
										queryExpedientesAux.append(" OR ");
								}
							}

							// Query para expedientes
							StringBuffer queryExpedientes = new StringBuffer("SELECT ");
							queryExpedientes.append("TR_EXPEDIENTES.X_EXPE, ");
							queryExpedientes.append("TR_EXPEDIENTES.L_INFORMADO, ");
							queryExpedientes.append("TR_EXPEDIENTES.T_NUM_EXP, ");
							queryExpedientes.append("TR_EXPEDIENTES.T_TITULO_EXP, ");
							queryExpedientes.append("TR_EXPEDIENTES.F_ARCHIVO, ");
							queryExpedientes.append("TR_EXPEDIENTES.T_OBSERVACIONES, ");
							queryExpedientes.append("TR_EXPEDIENTES.COMP_X_COMP, ");
							queryExpedientes.append("TR_EXPEDIENTES.UORG_X_UORG, ");
							queryExpedientes.append("TR_EXPEDIENTES.UORG_X_UORG_ENVIA, ");
							queryExpedientes.append("TR_EXPEDIENTES.T_URL_WANDA, ");
							queryExpedientes.append("TR_EXPEDIENTES.USUA_C_USUARIO as USUPROPEXP, ");
							/*
							 * Para el campo OTROSDATOS
							 * Si B_OTROS_DATOS es nulo -> 'N'
							 * Si B_OTROS_DATOS no es nulo -> 'S'
							 */
							queryExpedientes.append("CASE " +
														"WHEN TR_EXPEDIENTES.B_OTROS_DATOS IS NULL " +
															"THEN 'N' " +
														"ELSE 'S' " +
													"END as OTROS ");
							queryExpedientes.append("FROM TR_EXPEDIENTES ");

							queryExpedientes.append(strWhereExpedientes);

							if ((idExp == null) || (idExp.getPkVal() != null)) {
								queryExpedientes.append(strWhereExpedientes.equals("") ? " WHERE " : " AND ");
								queryExpedientes.append("( " + queryExpedientesAux + " )");
							}

							queryExpedientes.append(strOrderByExpedientes);

							pstmtExpedientes = TrUtil.createPreparedStatement(conn,
									queryExpedientes, log.isDebugEnabled());
							GeneradorWhere.establecerParametrosWhere(pstmtExpedientes, 1,
									parametrosExpedientes);

							if (log.isDebugEnabled()) {
								log.debug("################### SQL para TR_EXPEDIENTES  ###################",methodName);
								log.debug(((LoggableStatement) pstmtExpedientes).getQueryString(),methodName);
							}

							rsExpedientes = pstmtExpedientes.executeQuery();

							// Para cada uno de los expedientes almacénalos en el mapa
							// Paso 1.- Objeto Expediente
							// Paso 2.- Guardamos el expediente en el mapa
							while (rsExpedientes.next()) {
								BigDecimal refExp = rsExpedientes.getBigDecimal("X_EXPE");

								// Creación del objeto expediente para rellenarlo completamente
								TrExpediente exp = new TrExpediente();
								exp.setREFEXP(new TpoPK(refExp));
								exp.setINFORMADO(rsExpedientes.getString("L_INFORMADO"));
								exp.setNUMEXP(rsExpedientes.getString("T_NUM_EXP"));
								exp.setTITULOEXP(rsExpedientes.getString("T_TITULO_EXP"));
								exp.setPROPIETARIO(rsExpedientes.getString("USUPROPEXP"));
								Timestamp fArch = rsExpedientes.getTimestamp("F_ARCHIVO");
								// The archive date is set only when present, so a null column
								// leaves the expediente's own default untouched.
								if(fArch != null)
									exp.setFECHAARCHIVO(fArch);
								exp.setOBSERVACIONES(rsExpedientes.getString("T_OBSERVACIONES"));
								BigDecimal comp = rsExpedientes.getBigDecimal("COMP_X_COMP");
								if(comp != null)
									exp.setREFCOMPONENTE(new TpoPK(comp));
								BigDecimal org = rsExpedientes.getBigDecimal("UORG_X_UORG");
								if(org != null) {
									TrOrganismo organismo = new TrOrganismo();
									organismo.setREFORGANISMO(new TpoPK(org));
									exp.setORGANISMO(organismo);
								}
								BigDecimal orgEnv = rsExpedientes.getBigDecimal("UORG_X_UORG_ENVIA");
								if(orgEnv != null) {
									TrOrganismo organismoEnv = new TrOrganismo();
									organismoEnv.setREFORGANISMO(new TpoPK(orgEnv));
									exp.setORGENVIA(organismoEnv);
								}
								exp.setURLWANDA(rsExpedientes.getString("T_URL_WANDA"));
								exp.setOTROSDATOS(rsExpedientes.getString("OTROS"));

								// Inserción en el mapa.
								mapaExpedientes.put(refExp,exp);
							}
							// Si el mapa de expedientes está vacío, no hacer más queries
							if (mapaExpedientes.size() != 0) {
								/* ------------------- FIN Query para Expedientes ----------*/

								/* ------------------- Query para Razones de Interés ----------*/


								strWhereRazones = GeneradorWhere.generarWhere(whereRazones, parametrosRazones);

								strOrderByRazones = GeneradorOrderBy.generarOrderBy(orderByRazones);

								StringBuffer queryRazonesAux = new StringBuffer("");

								// Same rule again: the X_RAIN list restricts the query only when
								// idRazonInt is null or carries a value.
								if ((idRazonInt == null) || (idRazonInt.getPkVal() != null)) {
									Iterator<BigDecimal> itRazones = listaRefRazones
											.iterator();
									while (itRazones.hasNext()) {
										queryRazonesAux.append(" X_RAIN=" + itRazones.next());
										if (itRazones.hasNext())
											queryRazonesAux.append(" OR ");
									}
								}

								// Query para Razones de Interés
								StringBuffer queryRazones = new StringBuffer("SELECT ");
								queryRazones.append("TR_RAZONES_INTERES.X_RAIN, ");
								queryRazones.append("TR_RAZONES_INTERES.C_ABREVIATURA, ");
								queryRazones.append("TR_RAZONES_INTERES.D_RAZON_INTERES, ");
								queryRazones.append("TR_RAZONES_INTERES.L_OBSOLETO, ");
								queryRazones.append("TR_RAZONES_INTERES.C_NIWA ");
								queryRazones.append("FROM TR_RAZONES_INTERES ");

								queryRazones.append(strWhereRazones);

								if ((idRazonInt == null) || (idRazonInt.getPkVal()!=null)) {
									queryRazones.append(strWhereRazones.equals("") ? " WHERE " : " AND ");
									queryRazones.append("( " + queryRazonesAux + " )");
								}

								queryRazones.append(strOrderByRazones);

								pstmtRazones = TrUtil.createPreparedStatement(conn,
										queryRazones, log.isDebugEnabled());
								GeneradorWhere.establecerParametrosWhere(pstmtRazones,
										1, parametrosRazones);

								if (log.isDebugEnabled()) {
									log.debug("################### SQL para TR_RAZONES_INTERES  ###################",methodName);
									log.debug(((LoggableStatement) pstmtRazones).getQueryString(),methodName);
								}

								rsRazones = pstmtRazones.executeQuery();

								// Para cada una de las razones de interés crea el objeto y almacénalo en el mapa
								while (rsRazones.next()) {
									BigDecimal refRazon = rsRazones.getBigDecimal("X_RAIN");

									// Objeto para rellenar el mapa.
									TrRazonInteres razonInt = new TrRazonInteres();
									razonInt.setREFRAZONINT(new TpoPK(refRazon));
									razonInt.setABREVIATURA(rsRazones.getString("C_ABREVIATURA"));
									razonInt.setDESCRIPCION(rsRazones.getString("D_RAZON_INTERES"));
									razonInt.setCODWANDA(rsRazones.getString("C_NIWA"));
									razonInt.setOBSOLETO(rsRazones.getString("L_OBSOLETO"));

									mapaRazones.put(refRazon,razonInt);
								} // while

								// No reason found means every entry would be discarded, so mapping
								// is skipped and the result stays null.
								if (mapaRazones.size() != 0) {
									/* ------------------- FIN Query para Razones de Interés ----------*/

									/* ------------------- FIN Queries Correlativo ----------*/

									/* ------------------- Mapeo de Datos ----------*/
									/*
									 * Paso 1.- Recorrer la lista auxiliar (listaAuxiliar) cotejando los IDs almacenados
									 * en los objetos TrInteresadoExpediente con los obtenidos en las queries de
									 * interesados, expedientes y razones de interés (mapas).
									 *
									 * Paso 1.1.- Si todas las entradas existen, almacenar en la listaResultado
									 * y se rellena el resultado.
									 */

									for (TrInteresadoExpediente intExpe : listaAuxiliar) {
										BigDecimal refInteresado = null;
										BigDecimal refExpediente = null;
										BigDecimal refRazon = null;

										if (intExpe.getINTERESADO() != null)
											refInteresado = intExpe.getINTERESADO().getREFINTERESADO().getPkVal();
										if (intExpe.getEXPEDIENTE() != null)
											refExpediente = intExpe.getEXPEDIENTE().getREFEXP().getPkVal();
										if (intExpe.getRAZONINT() != null)
											refRazon = intExpe.getRAZONINT().getREFRAZONINT().getPkVal();

										// An entry is kept only when its stakeholder, file and
										// reason were all found by the follow-up queries, so
										// whereInteresados, whereExpedientes and whereRazones act
										// as filters on the final result and not only on the
										// loaded details.
										if(refInteresado != null && mapaInteresados.containsKey(refInteresado)
											&& refExpediente != null && mapaExpedientes.containsKey(refExpediente)
											&& refRazon != null && mapaRazones.containsKey(refRazon)) {
											TrInteresado interesado = mapaInteresados.get(refInteresado);
											TrExpediente expediente = mapaExpedientes.get(refExpediente);
											TrRazonInteres razon = mapaRazones.get(refRazon);

											// The key-only placeholder objects are swapped for the
											// fully loaded ones, so entries sharing a key share
											// the same TrInteresado, TrExpediente or
											// TrRazonInteres instance.
											intExpe.setINTERESADO(interesado);
											intExpe.setEXPEDIENTE(expediente);
											intExpe.setRAZONINT(razon);

											listaResultado.add(intExpe);
										}
									} // for

									} // if mapaRazones.
								} // if mapaExpedientes.size()
							} // if mapaInteresados.size()
						} // if listaAuxiliar
					// Si todo está correcto devolver el resultado,
					// si no devuelvo null.
					if(listaResultado.size() == 0) {
						resultado = null;
					}
					else { // if
						resultado = new TrInteresadoExpediente[listaResultado.size()];
						resultado = listaResultado.toArray(resultado);
					} // else

					/* ------------------- FIN Mapeo de Datos ----------*/



				}
				catch (TrException ex) {
					if(log.isErrorEnabled()) {
						log.error(ex);
					}
					// TrException is rethrown unchanged; any other exception is wrapped in a new
					// TrException that keeps only its message.
					throw ex;
				}
				catch (Exception ex) {
					if(log.isErrorEnabled()) {
						log.error(ex);
					}
					// Only the message of the original exception is carried into the new
					// TrException.
					throw new TrException(ex.getMessage());
				}
				finally {
					// All four statement and result set pairs are handed to cerrarRecursos even
					// when a stage never ran and they are still null, and the connection is
					// returned in every case.
					cerrarRecursos(pstmt, rs);
					cerrarRecursos(pstmtInteresados,rsInteresados);
					cerrarRecursos(pstmtExpedientes,rsExpedientes);
					cerrarRecursos(pstmtRazones,rsRazones);
					devolverConexion();
				}
			} // if
		}// else

		return resultado;
	}
}
