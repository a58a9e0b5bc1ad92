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
import trewa.bd.trapi.trapiui.tpo.TrRelacionExpediente;
import trewa.exception.TrException;
import trewa.util.LoggableStatement;
import trewa.util.TrUtil;

/**
 * PCT implementation of the UI API. It adds queries over related expedientes on top of
 * TrAPIUIImpl.
 */
public class TrPCTAPIUIImpl extends TrAPIUIImpl implements TrPCTAPIUI {

	/**
	 * Returns the relations in which the expediente takes part on either side. Each relation
	 * carries the data of its component and of its integrated expediente. where filters the
	 * relations, whereComponentes filters by component and whereExpedientes filters by integrated
	 * expediente. A non-empty whereComponentes or whereExpedientes removes relations that do not
	 * match it.
	 */
	@Override
	public TrRelacionExpediente[] obtenerRelacionesExpedientePCT(TpoPK idExpediente,
			ClausulaWhere where, 
			ClausulaWhere whereComponentes,
			ClausulaWhere whereExpedientes,
			ClausulaOrderBy orderBy,
			ClausulaOrderBy orderByComponentes,
			ClausulaOrderBy orderByExpedientes)
	throws TrException{
		// Resultado de la llamada al método.
		TrRelacionExpediente[] resultado = null;
		// Lista auxiliar para guardar las relaciones de expedientes sin sus respectivos 
		// componentes y datos de expedientes.
		ArrayList<TrRelacionExpediente> listaAuxiliar = new ArrayList<TrRelacionExpediente>();
		// Lista de relaciones entre expedientes donde está incluida la consulta a los componentes
		// y donde está incluida la consulta a los datos de los expdientes.
		ArrayList<TrRelacionExpediente> listaResultado = new ArrayList<TrRelacionExpediente>();
		// Nombre del método. Es utilizado en los trazas.
		String methodName ="obtenerRelacionesExpedientePCT(TpoPK,ClausulaWhere,ClausulaWhere,ClausulaWhere,ClausulaOrderBy,ClausulaOrderBy,ClausulaOrderBy)";
		// Traza de método DEBUG.
		if (log.isDebugEnabled()){
			// The parameters are only built and logged when debug is on, to avoid building the
			// text on every call.
			log.debug("Dentro del método " + methodName,methodName);
			// Buffer para recopilar los parámetros que serán mostrados en la traza DEBUG.
			StringBuffer sb = new StringBuffer("Parámetros :: ");
			sb.append(" idExpediente:").append(idExpediente);
			sb.append(" where:").append(where);
			sb.append(" whereComponentes:").append(whereComponentes);
			sb.append(" whereExpedientes:").append(whereExpedientes);
			sb.append(" orderBy:").append(orderBy);
			sb.append(" orderByComponentes:").append(orderByComponentes);
			sb.append(" orderByExpedientes:").append(orderByExpedientes);
			log.debug(sb.toString(),methodName);
		}
		// Objeto para crear el PreparedStatement de la sentencia principal.
		PreparedStatement pstmt = null;
		// ResultSet para recoger el ResultSet con los datos de la sentencia principal.
		ResultSet rs = null;
		// Objeto para crear el PreparedStatement de la sentencia secundaria (componentes).
		PreparedStatement pstmtComponentes = null;
		// ResultSet para recoger el ResultSet con los datos de la sentencia secundaria (componentes).
		ResultSet rsComponentes = null;
		// Objeto para crear el PreparedStatement de la sentencia secundaria (expedientes).
		PreparedStatement pstmtExpedientes = null;
		// ResultSet para recoger el ResultSet con los datos de la sentencia secundaria (expedientes).
		ResultSet rsExpedientes = null;
		// Se comprueba si el usuario tiene permisos para acceder a datos de este método.
		if(comprobarRoles("TR_R_USUARIO")) {
			// Se comprueba si el usuario tiene autorización para acceder al expediente.
			comprobarExpediente(idExpediente, null);
			// The connection is obtained inside the try so that the finally block always returns
			// it.
			try{
				// Conexión a la bd.
				Connection conn = obtenerConexion();
				// Variable que albergará la claúsula where de la sentencia principal a ejecutar. 
				String strWhere = "";
				// Variable que albergará la claúsula order by de la sentencia principal a ejecutar.
				String strOrderBy = "";
				// Lista de parámetros para preparar la sentencia principal.
				ArrayList<Object> parametros = new ArrayList<Object>();
				// Lista con los identificadores de los componentes relacionados.
				ArrayList<BigDecimal> listaRefComponentes = new ArrayList<BigDecimal>();
				// Lista con los identificadores de los expedientes integrados.
				ArrayList<BigDecimal> listaRefExpedientes = new ArrayList<BigDecimal>();
				// Lista con los identificadores de las relaciones de expedientes con expediente integrado distinto de null.
				ArrayList<BigDecimal> listaRelacionesConExpIntNotNull = new ArrayList<BigDecimal>();
				// Variable que albergará la claúsula where de la sentencia secundaria de componentes a ejecutar.
				String strWhereComponentes = "";
				// Variable que albergará la claúsula order by de la sentencia secundaria de componentes a ejecutar.
				String strOrderByComponentes = "";
				// Lista de parámetros para preparar la sentencia secundaria de componentes.
				ArrayList<Object> parametrosComponentes = new ArrayList<Object>();
				// Mapa con pares <Identificador del componente ; Objeto componente>.
				HashMap<BigDecimal, TrComponente> mapaComponentes = new HashMap<BigDecimal, TrComponente>();
				// Variable que albergará la claúsula where de la sentencia secundaria de expedientes a ejecutar.
				String strWhereExpedientes = "";
				// Variable que albergará la claúsula order by de la sentencia secundaria de expedientes a ejecutar.
				String strOrderByExpedientes = "";
				// Lista de parámetros para preparar la sentencia secundaria de expedientes.
				ArrayList<Object> parametrosExpedientes = new ArrayList<Object>();
				// Mapa con pares <Identificador del expediente ; Objeto relación de expedientes>.
				HashMap<BigDecimal, TrRelacionExpediente> mapaExpedientes = new HashMap<BigDecimal, TrRelacionExpediente>();
				// Mapa con pares <Identificador de la relación de expedientes ; Identificador del expediente integrado>.
				HashMap<BigDecimal, BigDecimal> mapaRelacionExpediente = new HashMap<BigDecimal, BigDecimal>();
				// Se genera la parte de la where de la sentencia principal.
				strWhere = GeneradorWhere.generarWhere(where, parametros);
				// Se genera la parte de la order by de la sentencia principal.
				strOrderBy = GeneradorOrderBy.generarOrderBy(orderBy);
				// Buffer donde se generará la sentencia principal que devolverá las relaciones de expedientes.
				StringBuffer query = new StringBuffer( "SELECT * FROM ( SELECT ");
				// X_REEX is the key used to link each relation with its integrated expediente in
				// mapaRelacionExpediente.
				query.append("RE.X_REEX, ");
				// The raw integrated identifier is needed besides REF_EXPE. It decides which
				// relations take part in the secondary expediente query.
				query.append("RE.EXPE_X_EXPE_INT, ");
				// The number and title from the relation row are kept as they are when the
				// relation has no integrated expediente.
				query.append("RE.T_NUM_EXP AS T_NUM_EXP, ");
				query.append("RE.T_TITULO_EXP AS T_TITULO_EXP, ");
				// The same identifier fills all four placeholders. REF_EXPE always returns the
				// expediente on the other side of the relation. Example: for a row with
				// EXPE_X_EXPE=7 and EXPE_X_EXPE_INT=12, asking for 12 gives 7 and asking for 7
				// gives 12. When there is no integrated expediente, the external one is returned.
				query.append("CASE WHEN RE.EXPE_X_EXPE_INT = ? THEN RE.EXPE_X_EXPE "); // 1
				query.append("ELSE CASE WHEN RE.EXPE_X_EXPE_INT IS NULL THEN RE.EXPE_X_EXPE_EXT "); 
				query.append("ELSE RE.EXPE_X_EXPE_INT END END as REF_EXPE, ");
				query.append("CASE WHEN RE.EXPE_X_EXPE = ? THEN V_TIPO_RELACION "); // 2
				// Seen from the integrated side, the relation type is inverted: 'M' becomes 'D',
				// 'D' becomes 'M', and 'I' stays 'I'. Any other stored value yields NULL here.
				// Example: a row of type 'M' from 7 to 12 reads 'M' when asking for 7 and 'D' when
				// asking for 12.
				query.append("ELSE CASE RE.V_TIPO_RELACION WHEN 'I' THEN 'I' WHEN 'M' THEN 'D' WHEN 'D' THEN 'M' END END as TIPO_RELA, ");
				query.append("RE.COMP_X_COMP, ");
				query.append("RE.T_OBSERVACIONES ");
				query.append("FROM TR_RELACIONES_EXPEDIENTE RE ");
				query.append("WHERE (RE.EXPE_X_EXPE = ? OR RE.EXPE_X_EXPE_INT = ?) "); // 3 y 4
				// The inner select is wrapped so the caller's where and order by can use the
				// computed aliases REF_EXPE and TIPO_RELA. Their placeholders therefore start at
				// position 5.
				query.append(" ) RELA_EXP "); // 5 hasta n
				query.append(strWhere);
				query.append(strOrderBy);
				// Se crea el PreparedStatement para la sentencia principal.
				pstmt = TrUtil.createPreparedStatement(conn, query,log.isDebugEnabled());
				// Contador que marcará la posición de cada parámetro en la sentencia SQL. 
				int indice=1;
				// Se establecen los datos que rellenarán los parámetros de la sentencia SQL.
				pstmt.setBigDecimal(indice++, idExpediente.getPkVal());
				// These four bindings must stay in the same order and number as the four
				// placeholders above. The where parameters are bound right after them.
				pstmt.setBigDecimal(indice++, idExpediente.getPkVal());
				pstmt.setBigDecimal(indice++, idExpediente.getPkVal());
				pstmt.setBigDecimal(indice++, idExpediente.getPkVal());
				// Se añaden los parámetros de la sentencia "Where", si esta existe.
				indice = GeneradorWhere.establecerParametrosWhere(pstmt, indice, parametros);
				// Traza de sentencia ejecutada DEBUG.
				if (log.isDebugEnabled()){
					// The three queries are logged under separate headers so each statement can be
					// told apart in the trace.
					log.debug("################### SQL PRINCIPAL ###################",methodName);
					log.debug(((LoggableStatement)pstmt).getQueryString(), methodName);
				}
				// Se ejecuta la sentencia y se rellena el ResultSet.
				rs = pstmt.executeQuery();
				// Bucle para guardar los datos correspondientes a las relaciones de expedientes.
				while(rs.next()){ 
					// Identificador del componente.
					BigDecimal comp = rs.getBigDecimal("COMP_X_COMP");
					// Identificador del expediente integrado.
					BigDecimal expeInt = rs.getBigDecimal("EXPE_X_EXPE_INT");
					// Identificador de la relación.
					BigDecimal refRelacion = rs.getBigDecimal("X_REEX");
					// Identificador del expediente asociado.
					BigDecimal refExpediente = rs.getBigDecimal("REF_EXPE");
					// Si la lista de componentes no contiene el identificador aquí recibido, se añade. 
					if(!listaRefComponentes.contains(comp)){
						// contains keeps each identifier once and in first-seen order. A null
						// identifier can also be stored when the relation has no component.
						listaRefComponentes.add(comp);
					}
					// Si el identificador del expediente integrado es distinto de nulo.
					if(expeInt != null){
						// La lista de relaciones con expediente integrado distinto de null obtiene el identificador de la relación.
						listaRelacionesConExpIntNotNull.add(refRelacion);
						// El mapa que contiene pares de valores <relación, expediente integrado> añade el par de la relación actual.
						mapaRelacionExpediente.put(refRelacion, expeInt);
						// Si la lista de identificadores de expedientes integrados no contiene el identificador aquí recibido, se añade. 
						if(!listaRefExpedientes.contains(expeInt)){
							// Each integrated expediente is queried only once, even if several
							// relations point to it.
							listaRefExpedientes.add(expeInt);
						}
					}
					// Se genera el objeto relación.
					TrRelacionExpediente rela = new TrRelacionExpediente();
					// Objeto componente que se añadirá a la relación.
					TrComponente componente = null;
					// Si el identificador del component no es nulo.
					if(comp!=null){
						// Se crea un objeto TrComponente.
						componente = new TrComponente();
						// El componente previamente creado actualiza su valor de identificador con el obtenido del 
						// correspondiente ResultSet.
						componente.setREFCOMPONENTE(new TpoPK(comp));
					}
					// El objeto relación actualiza su objeto componente.
					// Si este no contiene datos, queda como nulo.
					rela.setCOMPONENTE(componente);
					// La relación actualiza su identificador con el del ResultSet.
					rela.setREFRELACIONEXP(new TpoPK(refRelacion));
					// La relación actualiza su valor de tipo de relación.
					rela.setTIPORELACION(rs.getString("TIPO_RELA"));
					// La relación actualiza sus observaciones.
					rela.setOBSERVACIONES(rs.getString("T_OBSERVACIONES"));
					// La relación actualiza el identificador de su expediente relacionado.
					rela.setREFEXPEDIENTE(new TpoPK(refExpediente));
					// La relación actualiza el número de expediente.
					rela.setNUMEXP(rs.getString("T_NUM_EXP"));
					// La relación actualiza el título de su expediente.
					rela.setTITULOEXP(rs.getString("T_TITULO_EXP"));
					// La relación actualiza el propietario de su expediente. Para esta consulta se establece a nulo.
					rela.setPROPIETARIOEXP(null);
					// Se añade la relación a la lista.
					listaAuxiliar.add(rela);
				}
				// Si existen registros en la lista de relaciones.
				// La lista estará vacía si la query principal no ha devuelto registros.
				if (listaAuxiliar.size() != 0){
					// Si existen identificadores de componentes en lista de componentes.
					if(listaRefComponentes.size()>0){
						// Se genera la parte de la where de la sentencia secundaria de componentes.
						strWhereComponentes = GeneradorWhere.generarWhere(whereComponentes, parametrosComponentes);
						// Se genera la parte de la order by de la sentencia secundaria de componentes.
						strOrderByComponentes = GeneradorOrderBy.generarOrderBy(orderByComponentes);
						// Buffer para generar parte de la sentencia secundaria de componentes, la parte que examina los identificadores.
						StringBuffer queryComponentesAux = new StringBuffer("");
						// Objeto Iterator para recorer la lista de identificadores de componentes.
						Iterator<BigDecimal> itComponentes = listaRefComponentes.iterator();
						// Bucle para escribir en el buffer correspondiente la parte de los identificadores de componentes.
						// Ejemplo: CO.X_COMP=5 OR  CO.X_COMP=10
						while(itComponentes.hasNext()){
							// The identifiers are written as literals taken from values just read
							// from the database. The only placeholders in this statement are those
							// from whereComponentes, which is why they are bound starting at 1.
							queryComponentesAux.append(" CO.X_COMP=" + itComponentes.next());
							if(itComponentes.hasNext()){
								queryComponentesAux.append(" OR ");
							}
						}
						// Buffer que albergará la sentencia secundaria que devolverá datos de componentes relacionados.
						StringBuffer queryComponentes = new StringBuffer("SELECT * FROM ( SELECT ");
						queryComponentes.append("CO.X_COMP, ");
						queryComponentes.append("CO.C_NOMBRE ");
						queryComponentes.append("FROM TR_COMPONENTES CO ");
						queryComponentes.append("WHERE ");
						queryComponentes.append(" ( " + queryComponentesAux + " ) ");
						queryComponentes.append(" ) RELA_EXP ");
						queryComponentes.append(strWhereComponentes);
						queryComponentes.append(strOrderByComponentes);
						// Se crea el PreparedStatement para la sentencia secundaria de componentes.
						pstmtComponentes = TrUtil.createPreparedStatement(conn, queryComponentes, log.isDebugEnabled());
						// Se añaden los parámetros de la sentencia "Where", si esta existe.
						GeneradorWhere.establecerParametrosWhere(pstmtComponentes, 1, parametrosComponentes);
						// Traza de sentencia ejecutada DEBUG.
						if (log.isDebugEnabled()){
							log.debug("################### SQL PARA COMPONENTES ###################",methodName);
							log.debug(((LoggableStatement)pstmtComponentes).getQueryString(), methodName);
						}
						// Se ejecuta la sentencia y se rellena el ResultSet.
						rsComponentes = pstmtComponentes.executeQuery();
						// Mientras exista una fila a examinar en el ResultSet de la sentencia secundaria de componentes.
						while(rsComponentes.next()){
							// El mapa de componentes incluirá pares <identificador del componente ; objeto componente>.
							// El identificador es obtenido del ResultSet.
							BigDecimal refComp = rsComponentes.getBigDecimal("X_COMP");
							// If X_COMP repeats, the last row read is the one kept in the map.
							String nombreComp = rsComponentes.getString("C_NOMBRE");
							// El objeto relacionado con el identificador es creado para ese objetivo.
							TrComponente componente = new TrComponente();
							componente.setNOMBRE(nombreComp);
							componente.setREFCOMPONENTE(new TpoPK(refComp));
							// The map holds only components that passed whereComponentes. When
							// that where is not empty, the map acts as a filter below. A relation
							// without a component is looked up with a null key and is dropped. If
							// no component matches, no relation is returned at all.
							mapaComponentes.put(refComp,componente);
						}
					}
					// Si no hay condición en la where de la sentencia secundaria de componentes.
					// O si el mapa de componentes no está vacío.
					// Nótese que si ningún componente cumple la where de componentes, el mapa de  
					// componentes quedará vacío. A una relación que no tiene asociado componente también le sucede. Por eso se
					// tiene en cuenta el valor de "strWhereComponentes".
					if(strWhereComponentes.equals("") || mapaComponentes.size()!=0){
						// Si existen identificadores de expedientes en lista de expedientes.
						// La lista estará vacía si no existe relación entre expedientes con expediente integrado distinto de nulo.
						// Se realiza una comprobación similar a la consulta secundaria de componentes.
						if(listaRefExpedientes.size()>0){
							// Se genera la parte de la where de la sentencia secundaria de expedientes.
							strWhereExpedientes = GeneradorWhere.generarWhere(whereExpedientes, parametrosExpedientes);
							// Se genera la parte de la order by de la sentencia secundaria de expedientes.
							strOrderByExpedientes = GeneradorOrderBy.generarOrderBy(orderByExpedientes);
							// Buffer para generar partede la sentencia secundaria de expedientes, la parte que examina los identificadores.
							StringBuffer queryExpedientesAux = new StringBuffer("");
							// Objeto Iterator para recorer la lista de identificadores de expedientes integrados.
							Iterator<BigDecimal> itExpedientes = listaRefExpedientes.iterator();
							// Bucle para escribir en el buffer correspondiente la parte de los identificadores de expedientes integrados.
							// Ejemplo: EXPE.X_EXPE=5 OR  EXPE.X_EXPE=10
							while(itExpedientes.hasNext()){
								// As with components, the identifiers go in as literals, so the
								// placeholders from whereExpedientes are bound starting at 1.
								queryExpedientesAux.append(" EXPE.X_EXPE=" + itExpedientes.next());
								if(itExpedientes.hasNext()){
									queryExpedientesAux.append(" OR ");
								}
							}
							// Buffer que albergará la sentencia secundaria que devolverá datos de expedientes integrados.
							StringBuffer queryExpedientes = new StringBuffer("SELECT * FROM ( SELECT ");
							queryExpedientes.append("EXPE.X_EXPE, ");
							queryExpedientes.append("EXPE.T_NUM_EXP, ");
							queryExpedientes.append("EXPE.T_TITULO_EXP, ");
							queryExpedientes.append("EXPE.USUA_C_USUARIO ");
							queryExpedientes.append("FROM TR_EXPEDIENTES EXPE ");
							queryExpedientes.append("WHERE ");
							queryExpedientes.append(" ( " + queryExpedientesAux + " ) ");
							queryExpedientes.append(" ) RELA_EXP ");
							queryExpedientes.append(strWhereExpedientes);
							queryExpedientes.append(strOrderByExpedientes);
							// Se crea el PreparedStatement para la sentencia secundaria de expedientes.
							pstmtExpedientes = TrUtil.createPreparedStatement(conn, queryExpedientes, log.isDebugEnabled());
							// Se añaden los parámetros de la sentencia "Where", si esta existe.
							GeneradorWhere.establecerParametrosWhere(pstmtExpedientes, 1, parametrosExpedientes);
							// Traza de sentencia ejecutada DEBUG.
							if (log.isDebugEnabled()){
								log.debug("################### SQL PARA EXPEDIENTES ###################",methodName);
								log.debug(((LoggableStatement)pstmtExpedientes).getQueryString(), methodName);
							}
							// Se ejecuta la sentencia y se rellena el ResultSet.
							rsExpedientes = pstmtExpedientes.executeQuery();
							// Mientras exista una fila a examinar en el ResultSet de la sentencia secundaria de expedientes.
							while(rsExpedientes.next()){
								// El mapa de expedientes incluirá pares <identificador del expediente ; objeto relación con datos de expediente>.
								// El identificador es obtenido del ResultSet.
								BigDecimal refExpe = rsExpedientes.getBigDecimal("X_EXPE");
								// El objeto relacionado con el identificador es creado para ese objetivo.
								TrRelacionExpediente relacion = new TrRelacionExpediente();
								// Los datos del expediente son añadidos a la relación.
								relacion.setREFEXPEDIENTE(new TpoPK(refExpe));
								relacion.setNUMEXP(rsExpedientes.getString("T_NUM_EXP"));
								relacion.setTITULOEXP(rsExpedientes.getString("T_TITULO_EXP"));
								relacion.setPROPIETARIOEXP(rsExpedientes.getString("USUA_C_USUARIO"));
								// The map holds only expedientes that passed whereExpedientes.
								// When that where is not empty, relations without an integrated
								// expediente are dropped, because their lookup key is null. If the
								// map stays empty, the result is null.
								mapaExpedientes.put(refExpe,relacion);
							}
						}
						// Si no hay condición en la where securia de expedientes.
						// O si el mapa de expedientes no está vacío.
						// Nótese que si ningún expediente cumple la where de expedientes, el mapa de  
						// expedientes quedará vacío.
						// A una relación que no tiene asociado expediente integrado distinto de null también le sucede. 
						if(strWhereExpedientes.equals("") || mapaExpedientes.size()!=0){
							// Bucle que itera mediante las relaciones.
							for(TrRelacionExpediente rel : listaAuxiliar){
								// Se obtiene el identificador de la relación actual.
								BigDecimal refRelacion = rel.getREFRELACIONEXP().getPkVal();
								// Se obtiene el identificador del expediente integrado perteneciente al mapa mapaRelacionExpediente, esto es,
								// si hubiera más, se obtiene el identificador del correspondiente a la relación actual.
								BigDecimal refExpedienteInt = mapaRelacionExpediente.get(refRelacion);
								// Identificador del componente de la relación actual, o nulo si no tiene componente.
								BigDecimal refComponenteRel = rel.getCOMPONENTE() != null
										? rel.getCOMPONENTE().getREFCOMPONENTE().getPkVal() : null;
								// Si la where de expedientes no está vacía y el mapa de expedientes no contiene
								// el identificador del expediente integrado perteneciente a la relación actual.
								// o si la where de componentes no está vacía y el mapa de componentes no contiene
								// el identificador del componente de la relación actual.
								if((!strWhereExpedientes.equals("") && !mapaExpedientes.containsKey(refExpedienteInt))
										|| (!strWhereComponentes.equals("") && !mapaComponentes.containsKey(refComponenteRel))){
									// La relación no está en el rango de expedientes correspondiente a la query de expedientes y/o
									// no está en el rango de componentes correspondiente a la query de componentes.
									// Por tanto, no continuará con el proceso para añadir esta relación a la lista resultado.
									continue;
								}
								// Se obtiene el componente de la relación actual.
								TrComponente componente = rel.getCOMPONENTE();
								// Si ese componente no es nulo, su identificador se almacena en "refComponente".
								// Si lo es, "refComponente" se mantendrá en nulo.
								BigDecimal refComponente = null;
								// This reads the same identifier used in the filter above, from
								// the component object set while reading the main query.
								if(componente != null){
									refComponente = componente.getREFCOMPONENTE().getPkVal();
								}
								// Si el mapa de relaciones contenía el identificador de la relación actual
								// y el mapa de expedientes contenía el identificador del expediente integrado asociado.
								if(mapaRelacionExpediente.containsKey(refRelacion) && 
										mapaExpedientes.containsKey(mapaRelacionExpediente.get(refRelacion))){
									// Se recoge el objeto TrRelacionExpediente en la posición del mapa referenciada por 
									// el identificador asociado a la relación actual.
									TrRelacionExpediente datosRel = mapaExpedientes.get(mapaRelacionExpediente.get(refRelacion));
									// Los datos de dicho objeto (número, título y propietario del expediente) son añadidos
									// al objeto relación que se está examinando.
									rel.setNUMEXP(datosRel.getNUMEXP());
									// Only relations with an integrated expediente get their
									// number and title replaced by those from TR_EXPEDIENTES and
									// get an owner. The others keep the values from the relation
									// row and a null owner.
									rel.setTITULOEXP(datosRel.getTITULOEXP());
									rel.setPROPIETARIOEXP(datosRel.getPROPIETARIOEXP());
								}
								// Si ha existido componente y
								// si el mapa de componentes contiene el identificador del componente asociado con la relación actual.
								if(refComponente!=null && mapaComponentes.containsKey(refComponente)){
									// Se encuentra el objeto componente mediante la referencia del identificador.
									// El objeto componente contendrá los datos obtenidos previamente en la query ejecutada de componentes.
									rel.setCOMPONENTE(mapaComponentes.get(refComponente));
								}
								// La lista resultado añade la relación actual.
								listaResultado.add(rel);
							}
						}
					}
				}			
			}catch(TrException ex){
				if (log.isErrorEnabled()){
					log.error(ex);
				}
				// A TrException is rethrown unchanged so its original type and data reach the
				// caller.
				throw ex;
			}catch(Exception ex){
				if (log.isErrorEnabled()){
					log.error(ex);
				}
				// Any other failure from the three queries or the parameter binding is rethrown as
				// TrException. Only the message is kept, not the original exception.
				throw new TrException(ex.getMessage());
			}finally{
				// The connection is returned whether the queries succeed or fail.
				devolverConexion();
			}
		}
		// Si la lista resultado está vacía se devolverá un null.
		if(listaResultado.size() == 0){
			// Both an empty result and a user without the TR_R_USUARIO role lead here. The method
			// returns null, never an empty array, so callers must check for null.
			resultado = null;
		}else{
			// Si no está vacía, el array resultado será del tamaño de la lista resultado.
			resultado = new TrRelacionExpediente[listaResultado.size()];
			// Se rellena el array resultado.
			resultado = listaResultado.toArray(resultado);
		}
		return resultado;
	}

}
