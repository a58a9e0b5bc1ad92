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
import trewa.bd.trapi.trapiui.tpo.TrPerfilUsuario;
import trewa.bd.trapi.trapiui.tpo.TrSistema;
import trewa.bd.trapi.trapiui.tpo.TrUsuario;
import trewa.bd.trapi.trapiui.tpo.TrUsuarioPerfilUsuario;
import trewa.exception.TrException;
import trewa.util.LoggableStatement;
import trewa.util.TrUtil;

/**
 * UI API implementation whose user-profile query is restricted to a default system kept in
 * idStmaDefecto.
 */
public class TrPCTAPIUIImpl extends TrAPIUIImpl implements TrPCTAPIUI{

    /**
     * Checked for null at the start of obtenerPerfilesUsuarioPCT. While it is null, the default
     * system is looked up again.
     */
    private TpoPK idStmaDefecto = null;

	/**
	 * Devuelve las asociaciones usuario-perfil con sus perfiles, usuarios y sistemas cargados,
	 * filtrando perfiles y sistemas por el sistema por defecto.
	 * Devuelve null si no se encuentra ninguna.
	 */
	@Override
	public TrUsuarioPerfilUsuario[] obtenerPerfilesUsuarioPCT(ClausulaWhere where,
															  ClausulaWhere wherePerfiles,
															  ClausulaWhere whereUsuarios,
															  ClausulaWhere whereSistemas,
															  ClausulaOrderBy orderBy,
															  ClausulaOrderBy orderByPerfiles,
															  ClausulaOrderBy orderByUsuarios,
															  ClausulaOrderBy orderBySistemas)
													   throws TrException{

		
		TrUsuarioPerfilUsuario[] resultado = null;
		// Holds only the associations that pass the final join, and stays empty if any stage finds
		// nothing.
		ArrayList<TrUsuarioPerfilUsuario> listaResultado = new ArrayList<TrUsuarioPerfilUsuario>();
		// Every association read from TR_USUARIOS_X_PERFILES_USUARIO, before filtering by profile,
		// user and system.
		ArrayList<TrUsuarioPerfilUsuario> listaAuxiliar = new ArrayList<TrUsuarioPerfilUsuario>();

		//Nombre del método para el log
		final String methodName = "obtenerPerfilesPCT(ClausulaWhere,ClausulaWhere,ClausulaWhere,ClausulaWhere,ClausulaOrderBy,ClausulaOrderBy,ClausulaOrderBy,ClausulaOrderBy)";

		log.debug("Filtramos por el sistema establecido", methodName);

		//Si no disponemos del identificador del sistema por defecto, lo obtenemos
		if(null == idStmaDefecto)
			determinarSistemaDefecto();

		//Filtramos por el sistema que debemos seleccionar
		ClausulaWhere whereFiltradoSistemas = this.filtrarSistema(whereSistemas, TrSistema.CAMPO_REFSTMA);
		// The parameters are reassigned so that the debug log below shows the clauses after the
		// system filter was added.
		whereSistemas = whereFiltradoSistemas;

		ClausulaWhere whereFiltradoPerfiles = this.filtrarSistema(wherePerfiles, TrPerfilUsuario.CAMPO_REFSTMA);
		wherePerfiles = whereFiltradoPerfiles;

		if(log.isDebugEnabled()){
			log.debug("Dentro del método "+methodName,methodName);
			StringBuffer sb = new StringBuffer("Parámetros :: ");
			sb.append(" where:").append(where);
			sb.append(" wherePerfiles:").append(wherePerfiles);
			sb.append(" whereUsuarios:").append(whereUsuarios);
			sb.append(" whereSistemas:").append(whereSistemas);
			sb.append(" orderBy:").append(orderBy);
			sb.append(" orderByPerfiles:").append(orderByPerfiles);
			sb.append(" orderByUsuarios:").append(orderByUsuarios);
			sb.append(" orderBySistemas:").append(orderBySistemas);
			log.debug(sb.toString(),methodName);
		}

		//Control de Conexión
		if (!hayConexion()) {
			// The connection is checked before the role check, so a lost connection fails even for
			// callers without the role.
			throw new TrException("Se ha perdido la conexión");
		}

		//Chequeo de ROLES
		if (comprobarRoles("TR_R_USUARIO")){
			PreparedStatement pstmt = null;
			ResultSet rs = null;

			PreparedStatement pstmtPerfiles = null;
			ResultSet rsPerfiles = null;

			PreparedStatement pstmtUsuarios = null;
			ResultSet rsUsuarios = null;

			PreparedStatement pstmtSistemas = null;
			ResultSet rsSistemas = null;

			try {				
				//Obtenemos la conexión
				Connection conn = obtenerConexion();

				//Selección de TR_USUARIOS_X_PERFILES_USUARIO
				String strWhere = "";
				String strOrderBy = "";
				ArrayList<Object> parametros = new ArrayList<Object>();
				ArrayList<BigDecimal> listaRefPerfiles = new ArrayList<BigDecimal>();
				ArrayList<String> listaRefUsuarios = new ArrayList<String>();

				//Selección de TR_PERFILES_USUARIOS
				String strWherePerfiles = "";
				String strOrderByPerfiles = "";
				ArrayList<Object> parametrosPerfiles = new ArrayList<Object>();
				ArrayList<BigDecimal> listaRefSistemas = new ArrayList<BigDecimal>();
				// Indexes the loaded rows by id so the final join can look them up per
				// association.
				HashMap<BigDecimal,TrPerfilUsuario> mapaPerfiles = new HashMap<BigDecimal, TrPerfilUsuario>();

				//Selección de GN_USUARIOS
				String strWhereUsuarios = "";
				String strOrderByUsuarios = "";
				ArrayList<Object> parametrosUsuarios = new ArrayList<Object>();
				HashMap<String,TrUsuario> mapaUsuarios = new HashMap<String, TrUsuario>();

				//Selección de GN_SISTEMAS
				String strWhereSistemas = "";
				String strOrderBySistemas = "";
				ArrayList<Object> parametrosSistemas = new ArrayList<Object>();
				HashMap<BigDecimal,TrSistema> mapaSistemas = new HashMap<BigDecimal, TrSistema>();

				/***************************
				 * Selección de TR_USUARIOS_X_PERFILES_USUARIO
				 ***************************/
				strWhere = GeneradorWhere.generarWhere(where,parametros);
				strOrderBy = GeneradorOrderBy.generarOrderBy(orderBy);

				//Query
				StringBuffer query = new StringBuffer("SELECT ");

				query.append("PEUS_X_PEUS, ");
				query.append("USUA_C_USUARIO ");

				query.append("FROM TR_USUARIOS_X_PERFILES_USUARIO ");				
				query.append(strWhere);
				query.append(strOrderBy);

				//Generamos el preparedStatement con todo el query creado
				pstmt = TrUtil.createPreparedStatement(conn, query,log.isDebugEnabled());

				//Establecemos los parámetros del WHERE
				GeneradorWhere.establecerParametrosWhere(pstmt, 1, parametros);				

				//SQL
				if (log.isDebugEnabled()) {
					log.debug("################### SQL principal ###################",methodName);
					// The cast is made only under the same debug flag that was passed to
					// createPreparedStatement.
					log.debug(((LoggableStatement)pstmt).getQueryString(),methodName);
				}

				//	ResultSet
				rs = pstmt.executeQuery();

				//Recorremos los resultados
				while(rs.next()){

					//Obtenemos el Identificador del perfil (peus_x_peus)
					BigDecimal refPerfil = rs.getBigDecimal("PEUS_X_PEUS");
					
					//Obtenemos el Identificador del usuario (usua_c_usuario)
					String refUsuario = rs.getString("USUA_C_USUARIO");
						
					//Obtenemos una nueva lista con los perfiles sin repetir
					if(!listaRefPerfiles.contains(refPerfil))
						listaRefPerfiles.add(refPerfil);

					//Obtenemos una nueva lista con los usuarios sin repetir
					if(!listaRefUsuarios.contains(refUsuario))
						listaRefUsuarios.add(refUsuario);

					//creamos el usuario, el perfil y el usuarioPerfiusuario para luego poder mirar los datos
					TrUsuarioPerfilUsuario usuPerfUsu = new TrUsuarioPerfilUsuario();
					TrPerfilUsuario perfil = new TrPerfilUsuario();
					// Placeholder objects that carry only the ids read here. They are replaced by
					// fully loaded objects in the final join.
					perfil.setREFPERFILUSU(new TpoPK(refPerfil));
					
					TrUsuario usuario = new TrUsuario();
					usuario.setCODUSUARIO(refUsuario);
					
					//Insertamos en TrUsuarioPerfilUsuario
					usuPerfUsu.setPERFILUSU(perfil);
					usuPerfUsu.setUSUARIO(usuario);

					//Agregamos el objeto como resultado auxiliar
					listaAuxiliar.add(usuPerfUsu);
				}

				//Comprobamos que se han encontrado resultados
				if(listaAuxiliar.size() != 0){

					/***************************
					 * Selección de TR_PERFILES_USUARIOS
					 **************************/
					//Obtenemos los String
					strWherePerfiles = GeneradorWhere.generarWhere(wherePerfiles, parametrosPerfiles);
					strOrderByPerfiles = GeneradorOrderBy.generarOrderBy(orderByPerfiles);

					StringBuffer queryPerfilesAux = new StringBuffer("");
					//Cargamos un String con todos los perfiles encontrados anteriormente
					for(Iterator<BigDecimal> itPerfiles = listaRefPerfiles.iterator();itPerfiles.hasNext();){
						// Profile ids are written into the SQL as literals from
						// BigDecimal.toString. For example, refs 3 and 7 give " X_PEUS=3 OR
						// X_PEUS=7".
						queryPerfilesAux.append(" X_PEUS=" + itPerfiles.next());

						//Si hay otro perfil, este se separa con OR
						if (itPerfiles.hasNext())
							queryPerfilesAux.append(" OR ");					
					}

					StringBuffer queryPerfiles = new StringBuffer("SELECT ");

					queryPerfiles.append("X_PEUS, ");
					queryPerfiles.append("STMA_X_STMA, ");
					queryPerfiles.append("C_NOMBRE, ");
					queryPerfiles.append("D_DESCRIPCION ");

					queryPerfiles.append("FROM TR_PERFILES_USUARIOS ");				
					queryPerfiles.append(strWherePerfiles);
					// An empty string from generarWhere means no caller condition, so the id list
					// opens the WHERE. Otherwise the list is ANDed after the caller's clause, and
					// the parentheses keep its ORs from binding to that clause.
					queryPerfiles.append(strWherePerfiles.equals("") ? " WHERE " : " AND ");
					queryPerfiles.append(" ( " + queryPerfilesAux + " ) ");
					queryPerfiles.append(strOrderByPerfiles);	


					//Generamos el preparedStatement con todo el query creado
					pstmtPerfiles = TrUtil.createPreparedStatement(conn, queryPerfiles,log.isDebugEnabled());

					//Establecemos los parámetros del WHERE para TR_PERFILES_USUARIOS
					GeneradorWhere.establecerParametrosWhere(pstmtPerfiles, 1, parametrosPerfiles);

					//SQL
					if (log.isDebugEnabled()) {
						log.debug("################### SQL para perfiles de usuario ###################",methodName);
						log.debug(((LoggableStatement)pstmtPerfiles).getQueryString(),methodName);
					}

					//	ResultSet
					rsPerfiles = pstmtPerfiles.executeQuery();

					//Generamos el mapa con los perfiles data pero con Identificador de perfil como clave
					while(rsPerfiles.next()){
						BigDecimal refPerfil = rsPerfiles.getBigDecimal("X_PEUS");
						BigDecimal refStma = rsPerfiles.getBigDecimal("STMA_X_STMA");
						
						//Generamos una lista con las referencias al sistema
						if(!listaRefSistemas.contains(refStma))
							listaRefSistemas.add(refStma);

						TrPerfilUsuario perfil = new TrPerfilUsuario();
						perfil.setREFPERFILUSU(new TpoPK(refPerfil));

						
						
						perfil.setNOMBRE(rsPerfiles.getString("C_NOMBRE"));
						perfil.setDESCRIPCION(rsPerfiles.getString("D_DESCRIPCION"));
						
						//Sistema del perfil, sólo con su referencia
						TrSistema stma = new TrSistema();
						// The system carries only its reference here. The full GN_SISTEMAS row
						// replaces it in the final join.
						stma.setREFSTMA(new TpoPK(refStma));
						perfil.setSTMA(stma);

						// Keys are compared with BigDecimal.equals, so 5 and 5.0 are different
						// keys. A later row with the same X_PEUS replaces the earlier one.
						mapaPerfiles.put(refPerfil, perfil);		
					}


					//Comprobamos que se han cargado datos en el map
					if(mapaPerfiles.size() != 0){ 

						/***************************
						 * Selección de GN_USUARIOS
						 **************************/
						//Obtenemos el WHERE
						strWhereUsuarios = GeneradorWhere.generarWhere(whereUsuarios, parametrosUsuarios);
						strOrderByUsuarios = GeneradorOrderBy.generarOrderBy(orderByUsuarios);

						StringBuffer queryUsuariosAux = new StringBuffer("");
						//Cargamos un String con todos los usuarios encontrados anteriormente
						for(Iterator<String> itUsuarios = listaRefUsuarios.iterator();itUsuarios.hasNext();){
							//Las comillas simples del código se duplican para no romper el literal SQL
							String codUsuario = itUsuarios.next();
							// Quotes are doubled so a code like O'Brien becomes 'O''Brien' inside
							// the literal.
							queryUsuariosAux.append(" C_USUARIO='" + (codUsuario == null ? null : codUsuario.replace("'", "''")) + "'");

							//Si hay otro usuario, este se separa con OR
							if (itUsuarios.hasNext())
								queryUsuariosAux.append(" OR ");
						}

						StringBuffer queryUsuarios = new StringBuffer("SELECT ");

						queryUsuarios.append("C_USUARIO,  ");
						queryUsuarios.append("V_TIPO_IDENT, ");
						queryUsuarios.append("T_IDENTIFICADOR, ");
						queryUsuarios.append("T_APELLIDO1, ");
						queryUsuarios.append("T_APELLIDO2, ");
						queryUsuarios.append("T_NOMBRE, ");
						queryUsuarios.append("V_SEXO, ");
						queryUsuarios.append("F_ALTA, ");
						queryUsuarios.append("F_BAJA, ");
						queryUsuarios.append("T_EMAIL, ");
						queryUsuarios.append("T_CLAVE, ");
						queryUsuarios.append("C_ANAGRAMA_FISCAL ");

						queryUsuarios.append("FROM GN_USUARIOS ");				
						queryUsuarios.append(strWhereUsuarios);
						queryUsuarios.append(strWhereUsuarios.equals("") ? " WHERE " : " AND ");
						queryUsuarios.append(" ( " + queryUsuariosAux + " ) ");
						queryUsuarios.append(strOrderByUsuarios);		

						//Generamos el preparedStatement con todo el query creado
						pstmtUsuarios = TrUtil.createPreparedStatement(conn, queryUsuarios,log.isDebugEnabled());

						//Establecemos los parámetros del WHERE para GN_USUARIOS
						GeneradorWhere.establecerParametrosWhere(pstmtUsuarios, 1, parametrosUsuarios);

						//SQL
						if (log.isDebugEnabled()) {
							log.debug("################### SQL para usuarios ###################",methodName);
							log.debug(((LoggableStatement)pstmtUsuarios).getQueryString(),methodName);
						}

						//	ResultSet
						rsUsuarios = pstmtUsuarios.executeQuery();

						//Generamos el mapa con los usuarios data pero con identificador de usuario como clave
						while(rsUsuarios.next()){
							String refUsuario = rsUsuarios.getString("C_USUARIO");

							TrUsuario usuario = new TrUsuario();			
							usuario.setCODUSUARIO(refUsuario);
							usuario.setANAGRAMAFISCAL(rsUsuarios.getString("C_ANAGRAMA_FISCAL"));
							usuario.setAPELLIDO1(rsUsuarios.getString("T_APELLIDO1"));
							usuario.setAPELLIDO2(rsUsuarios.getString("T_APELLIDO2"));
							usuario.setCLAVE(rsUsuarios.getString("T_CLAVE"));
							usuario.setEMAIL(rsUsuarios.getString("T_EMAIL"));
							usuario.setFECHAALTA(rsUsuarios.getTimestamp("F_ALTA"));
							usuario.setFECHABAJA(rsUsuarios.getTimestamp("F_BAJA"));					
							usuario.setIDENTIFICADOR(rsUsuarios.getString("T_IDENTIFICADOR"));
							usuario.setNOMBRE(rsUsuarios.getString("T_NOMBRE"));
							usuario.setSEXO(rsUsuarios.getString("V_SEXO"));
							usuario.setTIPOIDENT(rsUsuarios.getString("V_TIPO_IDENT"));

							// A later row with the same C_USUARIO replaces the earlier one.
							mapaUsuarios.put(refUsuario, usuario);
						}

						//Comprobamos que se han cargado datos en el map
						if(mapaUsuarios.size() != 0){


							/***************************
							 * Selección de GN_SISTEMAS
							 **************************/
							//Obtenemos el WHERE
							strWhereSistemas = GeneradorWhere.generarWhere(whereSistemas, parametrosSistemas);
							strOrderBySistemas = GeneradorOrderBy.generarOrderBy(orderBySistemas);

							StringBuffer querySistemasAux = new StringBuffer("");
							//Cargamos un String con todos los sistemas encontrados anteriormente
							for(Iterator<BigDecimal> itSistemas = listaRefSistemas.iterator();itSistemas.hasNext();){
								querySistemasAux.append(" X_STMA=" + itSistemas.next());

								//Si hay otro sistema, este se separa con OR
								if (itSistemas.hasNext())
									querySistemasAux.append(" OR ");					
							}

							StringBuffer querySistemas = new StringBuffer("SELECT ");

							querySistemas.append("X_STMA, ");
							querySistemas.append("C_SISTEMA, ");
							querySistemas.append("D_SISTEMA, ");
							querySistemas.append("V_CONEX_BUS, ");
							querySistemas.append("COMP_X_COMP_INF, ");
							querySistemas.append("COMP_X_COMP_AVI, ");
							querySistemas.append("COMP_X_COMP_GUAR, ");
							querySistemas.append("COMP_X_COMP_ARCH, ");										
							querySistemas.append("COMP_X_COMP_REG, ");
							querySistemas.append("COMP_X_COMP_FIRMA, ");										
							querySistemas.append("COMP_X_COMP_NOTI ");					

							querySistemas.append("FROM GN_SISTEMAS ");				
							querySistemas.append(strWhereSistemas);
							querySistemas.append(strWhereSistemas.equals("") ? " WHERE " : " AND ");
							// Same WHERE/AND rule as for profiles. The system ids come from the
							// profiles that were loaded, not from the association table.
							querySistemas.append("( " + querySistemasAux + " ) ");
							querySistemas.append(strOrderBySistemas);			

							//Generamos el preparedStatement con todo el query creado
							pstmtSistemas = TrUtil.createPreparedStatement(conn, querySistemas,log.isDebugEnabled());

							//Establecemos los parámetros del WHERE para GN_SISTEMAS
							GeneradorWhere.establecerParametrosWhere(pstmtSistemas, 1, parametrosSistemas);

							//SQL
							if (log.isDebugEnabled()) {
								log.debug("################### SQL para sistemas ###################",methodName);
								log.debug(((LoggableStatement)pstmtSistemas).getQueryString(),methodName);
							}

							//	ResultSet
							rsSistemas = pstmtSistemas.executeQuery();

							//Generamos el mapa con los sistemas data pero con identificador de sistema como clave
							while(rsSistemas.next()){
								BigDecimal refStma = rsSistemas.getBigDecimal("X_STMA");																	
								TrSistema stma = new TrSistema();																																		
								stma.setREFSTMA(new TpoPK(refStma));
								stma.setCODSTMA(rsSistemas.getString("C_SISTEMA"));
								stma.setDESCRIPCION(rsSistemas.getString("D_SISTEMA"));
								stma.setCONEXIONBUS(rsSistemas.getString("V_CONEX_BUS"));									

								//Desde COMPONENTES
								//Si hay interfaz personalizado
								BigDecimal inf = rsSistemas.getBigDecimal("COMP_X_COMP_INF");
								// A null column means the system has no such component, and the
								// setter is not called.
								if(inf != null) {
									TrComponente c = new TrComponente();
									c.setREFCOMPONENTE(new TpoPK(inf));
									stma.setCOMPONENTEINF(c);
								}

								//Si hay interfaz de aviso
								BigDecimal avi = rsSistemas.getBigDecimal("COMP_X_COMP_AVI");
								if(avi != null) {
									TrComponente c = new TrComponente();
									c.setREFCOMPONENTE(new TpoPK(avi));
									stma.setCOMPONENTEAVI(c);
								}

								//Si hay interfaz de guarda
								BigDecimal guar = rsSistemas.getBigDecimal("COMP_X_COMP_GUAR");
								if(guar != null) {
									TrComponente c = new TrComponente();
									c.setREFCOMPONENTE(new TpoPK(guar));
									stma.setCOMPONENTEGUAR(c);
								}

								//Si hay interfaz de archivo
								BigDecimal arch = rsSistemas.getBigDecimal("COMP_X_COMP_ARCH");
								if(arch != null) {
									TrComponente c = new TrComponente();
									c.setREFCOMPONENTE(new TpoPK(arch));
									stma.setCOMPONENTEARCH(c);
								}

								//Si hay interfaz de registro
								BigDecimal reg = rsSistemas.getBigDecimal("COMP_X_COMP_REG");
								if(reg != null) {
									TrComponente c = new TrComponente();
									c.setREFCOMPONENTE(new TpoPK(reg));
									stma.setCOMPONENTEREG(c);
								}

								//Si hay interfaz de firma
								BigDecimal firma = rsSistemas.getBigDecimal("COMP_X_COMP_FIRMA");
								if(firma != null) {
									TrComponente c = new TrComponente();
									c.setREFCOMPONENTE(new TpoPK(firma));
									stma.setCOMPONENTEFIRMA(c);
								}

								//Si hay interfaz de notificación
								BigDecimal noti = rsSistemas.getBigDecimal("COMP_X_COMP_NOTI");
								if(noti != null) {
									TrComponente c = new TrComponente();
									c.setREFCOMPONENTE(new TpoPK(noti));
									stma.setCOMPONENTENOTI(c);
								}

								//Introducimos en la lista de sistemas								
								mapaSistemas.put(refStma, stma);
							}

							//Comprobamos que se han cargado datos en el map
							if(mapaSistemas.size() != 0){

								// Final join: an association is kept only when its profile, the
								// profile's system and its user all came back from the filtered
								// queries. The rest are dropped silently. The result keeps the
								// order of the first query (orderBy); orderByPerfiles,
								// orderByUsuarios and orderBySistemas only order the intermediate
								// queries and do not affect the returned array.
								for (TrUsuarioPerfilUsuario usuPerfUsu : listaAuxiliar){

									BigDecimal refStma = null;

									//Obtenemos las referencias de la lista de resultado auxiliar para tenerlas a mano y saber correlaciones entre tablas asociadas
									BigDecimal refPerfil = usuPerfUsu.getPERFILUSU().getREFPERFILUSU().getPkVal();																											
									TrPerfilUsuario perfil = mapaPerfiles.get(refPerfil);
									if(perfil != null)
										refStma = perfil.getSTMA().getREFSTMA().getPkVal();
									String refUsuario = usuPerfUsu.getUSUARIO().getCODUSUARIO();

									//Comprueba que el perfil, sistema y usuario que coincida con la referencia anterior sea existente en los mapas.
									if (mapaPerfiles.containsKey(refPerfil) && mapaSistemas.containsKey(refStma) && mapaUsuarios.containsKey(refUsuario) ) {						

										//Seleccionamos el sistema a insertar
										TrSistema sistema = mapaSistemas.get(refStma);

										//Seleccionamos el usuario a insertar
										TrUsuario usuario = mapaUsuarios.get(refUsuario);

										// One TrPerfilUsuario instance from mapaPerfiles is shared
										// by every association with that profile, and the same
										// holds for TrUsuario. Changing a profile or user in one
										// result element changes it in the others. setSTMA
										// replaces the system that carried only a reference with
										// the fully loaded one.
										perfil.setSTMA(sistema);
										usuPerfUsu.setPERFILUSU(perfil);
										usuPerfUsu.setUSUARIO(usuario);

										//Introducimos la información en la lista de resultados
										listaResultado.add(usuPerfUsu);								
									}
								}
							}
						}
					}
				}

			} catch (TrException ex) {
				if (log.isErrorEnabled()) {
					log.error(ex);
				}
				throw ex;
			} catch (Exception ex) {
				if (log.isErrorEnabled()) {
					log.error(ex);
				}
				// Other exceptions, such as SQL errors, are rethrown as TrException carrying only
				// the original message.
				throw new TrException(ex.getMessage());
			} finally {				
				//TR_USUARIOS_X_PERFILES_USUARIO
				cerrarRecursos(pstmt, rs);
				//TR_PERFILES_USUARIOS
				cerrarRecursos(pstmtPerfiles, rsPerfiles);
				//GN_USUARIOS
				cerrarRecursos(pstmtUsuarios, rsUsuarios);
				//GN_SISTEMAS
				cerrarRecursos(pstmtSistemas, rsSistemas);
				//Devolvemos la conexion 
				devolverConexion();
			}
		}

		//Comprobamos que se ha obtenido algún resultado
		if(listaResultado.size() == 0) {				
			resultado = null;				
		}else {
			//Convertimos en array el ArrayList de resultados
			resultado = new TrUsuarioPerfilUsuario[listaResultado.size()];
			// toArray fills the presized array and returns it.
			resultado = listaResultado.toArray(resultado);
		}

		return resultado;
	}



}
