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
import trewa.bd.trapi.trapiui.tpo.TrOrganismo;
import trewa.bd.trapi.trapiui.tpo.TrUsuario;
import trewa.bd.trapi.trapiui.tpo.TrUsuarioAsignado;
import trewa.exception.TrException;
import trewa.util.LoggableStatement;
import trewa.util.TrUtil;

public class TrPCTAPIUIImpl extends TrAPIUIImpl
implements TrPCTAPIUI {

	/**
	 * 
	 * Busca una serie de asignaciones de usuarios según las claúsulas pasadas como argumento.
	 * 
	 * @param idExpediente TpoPK - id del expediente cuyas asignaciones se quieren obtener. Si es nulo no se filtra por expediente.
	 * @param where ClausulaWhere - claúsula where aplicada a la tabla TR_USUARIOS_ASIGNADOS
	 * @param whereUsuarios ClausulaWhere - claúsula where aplicada a la columnas de la tabla GN_USUARIOS.
	 * @param whereExpedientes ClausulaWhere - claúsula where aplicada a la columnas de la tabla TR_EXPEDIENTES.
	 * @param orderBy ClausulaOrderBy - claúsula orderBy aplicada a la consulta sobre TR_USUARIOS_ASIGNADOS.
	 * @param orderByUsuarios ClausulaOrderBy - claúsula orderBy que aplica a las columnas de la consulta relativas a la tabla GN_USUARIOS
	 * @param orderByExpedientes ClausulaOrderBy - claúsula orderBy que aplica a las columnas de la consulta relativas a la tabla TR_EXPEDIENTES
	 * @return array de usuarios asignados con su usuario y su expediente rellenos
	 *
	 */
	@Override
	public TrUsuarioAsignado [] obtenerUsuariosAsignadosExpedientePCT(TpoPK idExpediente,ClausulaWhere where,ClausulaWhere whereUsuarios,ClausulaWhere whereExpedientes, ClausulaOrderBy orderBy, ClausulaOrderBy orderByUsuarios, ClausulaOrderBy orderByExpedientes) throws TrException
	{
		TrUsuarioAsignado [] resultado = null;
		ArrayList < TrUsuarioAsignado > listaAuxiliar = new ArrayList < TrUsuarioAsignado > ();
		ArrayList < TrUsuarioAsignado > listaResultado = new ArrayList < TrUsuarioAsignado > ();

		String methodName = "obtenerUsuariosAsignadosExpedientePCT(TpoPK,ClausulaWhere,ClausulaWhere,ClausulaWhere,ClausulaOrderBy,ClausulaOrderBy,ClausulaOrderBy)";
		if (log.isDebugEnabled()) {
			log.debug("Dentro del método " + methodName, methodName);

			StringBuffer sb = new StringBuffer("Parámetros :: ");
			sb.append(" idExpediente:").append(idExpediente);			
			sb.append(" where:").append(where);
			sb.append(" whereUsuarios:").append(whereUsuarios);
			sb.append(" whereExpedientes:").append(whereExpedientes);
			sb.append(" orderBy:").append(orderBy);
			sb.append(" orderByUsuarios:").append(orderByUsuarios);
			sb.append(" orderByExpedientes:").append(orderByExpedientes);
			log.debug(sb.toString(), methodName);

		}

		// Without the TR_R_USUARIO role no query runs and the method returns an empty array, not
		// null and not an exception.
		if (comprobarRoles("TR_R_USUARIO")) {
			
			// Si se indica expediente se comprueba y se quita su campo de la clausula where
			if ((idExpediente != null) && (idExpediente.getPkVal() != null)){
				// The expediente is only checked when a key value is given. A TpoPK whose value is
				// null skips this check and also disables the expediente filter below.
				comprobarExpediente(idExpediente,null);
				// The expediente field is removed from the caller's where object itself, so the
				// filter comes only from the bound parameter below and does not appear twice.
				if (where != null)
					where.eliminaCampo(TrUsuarioAsignado.CAMPO_REFEXPEDIENTE);
			}
			//Prepared Statement y ResultSet
			PreparedStatement pstmt = null;
			ResultSet rs = null;
			PreparedStatement pstmtUsuarios=null;
			ResultSet rsUsuarios=null;
			PreparedStatement pstmtExpedientes=null;
			ResultSet rsExpedientes=null;
			
			// Obtenemos la conexión al pool
			try {
				Connection conn = obtenerConexion();
	
				String strWhere = "";
				String strOrderBy = "";
				ArrayList < Object > listaParametros = new ArrayList < Object > ();
				
				String strWhereUsuarios = "";
				String strOrderByUsuarios = "";
				ArrayList < Object > listaParametrosUsuarios = new ArrayList < Object > ();
				
				/**
				 para evitar multiples consultas se hace una consulta para obtener las claves de los usuario asignados, luego se obtiene una lista de la 
				 * lista de usuarios que se consulta en la tabla de usuarios GN_USUARIOS, y a su vez obtenemos la clave de los expedientes y con ellas volvemos a hacer otra consulta a la
				 * tabla de expedientes TR_EXPEDIENTES, todos los datos de los distintos registros los vamos recogiendo en sendos HashMap (mapaUsuarios y mapaExpedientes) y luego
				 * ya se genera la lista resultado (listaResultado)
				 */
				
				HashMap<String, TrUsuario> mapaUsuarios = new HashMap<String, TrUsuario>();			
				strWhere = GeneradorWhere.generarWhere(where,listaParametros);
				strOrderBy = GeneradorOrderBy.generarOrderBy(orderBy);				
				strWhereUsuarios = GeneradorWhere.generarWhere(whereUsuarios,listaParametrosUsuarios);
				
				String strWhereExpedientes="";
				String strOrderByExpedientes="";
				ArrayList < Object > listaParametrosExpedientes = new ArrayList < Object > ();
				
				HashMap<BigDecimal, TrExpediente> mapaExpedientes = new HashMap<BigDecimal, TrExpediente>();
				ArrayList <String> listaUsuarios=new ArrayList<String>();
				ArrayList <BigDecimal> listaExpedientes=new ArrayList<BigDecimal>();
				
				//Montaje de la query para recuperar los usuarios asignados
				StringBuffer query = new StringBuffer("SELECT TR_USUARIOS_ASIGNADOS.T_RAZON_ASIGNA, ");
				query.append("TR_USUARIOS_ASIGNADOS.V_TIPO, ");
				query.append("TR_USUARIOS_ASIGNADOS.F_ALTA, ");
				query.append("TR_USUARIOS_ASIGNADOS.F_BAJA, ");
				query.append("TR_USUARIOS_ASIGNADOS.EXPE_X_EXPE, ");
				query.append("TR_USUARIOS_ASIGNADOS.USUA_C_USUARIO ");
				query.append(" FROM TR_USUARIOS_ASIGNADOS ");
				query.append(strWhere);
				// A non-empty generated where is taken to already start with WHERE, so the next
				// condition is joined with AND.
				query.append(strWhere.equals("") ? " WHERE " : " AND ");
				
				// Both placeholders get the same value. When it is null, "? IS NULL" is true and
				// every expediente passes.
				query.append(" (EXPE_X_EXPE = ? OR ? IS NULL) ");		
				
				query.append(strOrderBy);
				
				/**
				 * Obtención del PreparedStatement desde la conexión
				 */
				pstmt = TrUtil.createPreparedStatement(conn,query, log.isDebugEnabled());
				// Placeholders are bound in query order: the where parameters first, then the two
				// expediente values.
				int indice = 1;
				
				//Se establecen los parámetros correspondientes a la cláusula Where en el PSTMT
				indice = GeneradorWhere.establecerParametrosWhere(pstmt, indice, listaParametros);
				pstmt.setBigDecimal(indice++, idExpediente!=null?idExpediente.getPkVal():null);
				pstmt.setBigDecimal(indice++, idExpediente!=null?idExpediente.getPkVal():null);
				
				// Si está definido el log de tipo debug, escribe la consulta por el log
				if (log.isDebugEnabled()) {
					log.debug("################### SQL PRINCIPAL ###################", methodName);
					log.debug(((LoggableStatement) pstmt).getQueryString(), methodName);
				}
				
				//Se ejecuta la consulta.
				rs = pstmt.executeQuery();
				
				while (rs.next()) {
					
					TrUsuarioAsignado usuarioAsig = new TrUsuarioAsignado();
					//obtenemos la refUsuario del expediente
					String codUsuario = rs.getString("USUA_C_USUARIO");
					BigDecimal refExpediente = rs.getBigDecimal("EXPE_X_EXPE");
					// Codes and expediente keys are kept once each, in first-seen order. Rows
					// (A,1), (B,1), (A,2) give users [A,B] and expedientes [1,2].
					if (!listaUsuarios.contains(codUsuario))
						listaUsuarios.add(codUsuario);	
					if (!listaExpedientes.contains(refExpediente))
						listaExpedientes.add(refExpediente);
					
					TrUsuario usuario = new TrUsuario();
					usuario.setCODUSUARIO(codUsuario);
					
					usuarioAsig.setUSUARIO(usuario);
					usuarioAsig.setTIPO(rs.getString("V_TIPO"));
					usuarioAsig.setFECHAALTA(rs.getTimestamp("F_ALTA"));
					usuarioAsig.setFECHABAJA(rs.getTimestamp("F_BAJA"));
					usuarioAsig.setRAZONASIGNACION(rs.getString("T_RAZON_ASIGNA"));
					
					// For now the assignment holds only the user code and the expediente key. Both
					// are replaced with full objects after the other two queries.
					usuarioAsig.setREFEXPEDIENTE(new TpoPK(refExpediente));
					listaAuxiliar.add(usuarioAsig);
				}
				
				// Si se han encontrado registros seguimos la lógica, en caso contrario se devuelve el array vacío
				if(listaAuxiliar.size()!=0){
					//Aqui montamos la segunda consulta sobre la tabla de usuarios
					strWhereUsuarios = GeneradorWhere.generarWhere(whereUsuarios,listaParametrosUsuarios);
					strOrderByUsuarios = GeneradorOrderBy.generarOrderBy(orderByUsuarios);
					
					// Creamos el where de las claves de los usuarios a recuperar, con un parámetro por usuario
					StringBuffer queryUsuariosAux= new StringBuffer("");
					Iterator <String> itUsuarios=listaUsuarios.iterator();
					
					// One " C_USUARIO=? " is added per distinct code, joined by OR. Three users
					// give three placeholders, which must match the values bound below.
					while(itUsuarios.hasNext()){
						itUsuarios.next();
						queryUsuariosAux.append(" C_USUARIO=? ");
						if(itUsuarios.hasNext())
							queryUsuariosAux.append(" OR ");
					}

					
					StringBuffer queryUsuarios = new StringBuffer("SELECT ");
					queryUsuarios.append("GN_USUARIOS.C_USUARIO,");
					queryUsuarios.append("GN_USUARIOS.V_TIPO_IDENT,");
					queryUsuarios.append("GN_USUARIOS.T_IDENTIFICADOR,");
					queryUsuarios.append("GN_USUARIOS.T_APELLIDO1,");
					queryUsuarios.append("GN_USUARIOS.T_APELLIDO2,");
					queryUsuarios.append("GN_USUARIOS.T_NOMBRE,");	
					queryUsuarios.append("GN_USUARIOS.V_SEXO, ");
					queryUsuarios.append("GN_USUARIOS.T_CLAVE, ");
					queryUsuarios.append("GN_USUARIOS.F_ALTA as FALTAUSU, ");
					queryUsuarios.append("GN_USUARIOS.F_BAJA as FBAJAUSU, ");
					queryUsuarios.append("GN_USUARIOS.T_EMAIL, ");
					queryUsuarios.append("GN_USUARIOS.C_ANAGRAMA_FISCAL ");
					queryUsuarios.append("FROM GN_USUARIOS ");
					queryUsuarios.append(strWhereUsuarios);
					queryUsuarios.append(strWhereUsuarios.equals("") ? " WHERE " : " AND ");
					queryUsuarios.append(" ( "+queryUsuariosAux+" ) ");
					queryUsuarios.append(strOrderByUsuarios);
					
					/**
					 * Obtención del PreparedStatement desde la conexión
					 */
					pstmtUsuarios = TrUtil.createPreparedStatement(conn,queryUsuarios, log.isDebugEnabled());
					
					//Se establecen los parámetros correspondientes a la cláusula Where en el PSTMT
					int indiceUsuarios = GeneradorWhere.establecerParametrosWhere(pstmtUsuarios, 1, listaParametrosUsuarios);
					// Codes are bound after the where parameters, in the same order as the
					// placeholders were written.
					for (String codigo : listaUsuarios) {
						pstmtUsuarios.setString(indiceUsuarios++, codigo);
					}
										
					// Si está definido el log de tipo debug, escribe la consulta por el log
					if (log.isDebugEnabled()) {
						log.debug("################### SQL PARA USUARIOS ###################", methodName);
						log.debug(((LoggableStatement) pstmtUsuarios).getQueryString(), methodName);
					}
					
					//Se ejecuta la consulta.
					rsUsuarios = pstmtUsuarios.executeQuery();
					
					while(rsUsuarios.next())
					{
						String codUsuario=rsUsuarios.getString("C_USUARIO");
						TrUsuario usuario=new TrUsuario();
						usuario.setCODUSUARIO(codUsuario);
						usuario.setAPELLIDO1(rsUsuarios.getString("T_APELLIDO1"));
						usuario.setAPELLIDO2(rsUsuarios.getString("T_APELLIDO2"));
						usuario.setCODUSUARIO(rsUsuarios.getString("C_USUARIO"));
						usuario.setIDENTIFICADOR(rsUsuarios.getString("T_IDENTIFICADOR"));
						usuario.setNOMBRE(rsUsuarios.getString("T_NOMBRE"));
						usuario.setSEXO(rsUsuarios.getString("V_SEXO"));
						usuario.setTIPOIDENT(rsUsuarios.getString("V_TIPO_IDENT"));
						usuario.setFECHAALTA(rsUsuarios.getTimestamp("FALTAUSU"));//F_ALTA
						usuario.setFECHABAJA(rsUsuarios.getTimestamp("FBAJAUSU"));//F_BAJA
						usuario.setEMAIL(rsUsuarios.getString("T_EMAIL"));
						usuario.setANAGRAMAFISCAL(rsUsuarios.getString("C_ANAGRAMA_FISCAL"));
						usuario.setCLAVE(rsUsuarios.getString("T_CLAVE"));
						
						// Users are keyed by C_USUARIO. A user excluded by whereUsuarios is
						// missing here, so its assignments are dropped when the result is built.
						mapaUsuarios.put(codUsuario, usuario);						
					}
					
					// Si se han encontrado registros seguimos la lógica, en caso contrario se devuelve el array vacío
					if(mapaUsuarios.size()!=0){
						//Aqui montamos la tercera consulta sobre la tabla de expedientes
						strWhereExpedientes = GeneradorWhere.generarWhere(whereExpedientes,listaParametrosExpedientes);
						strOrderByExpedientes = GeneradorOrderBy.generarOrderBy(orderByExpedientes);
						
						// Creamos el where de las claves de los expedientes a recuperar
						StringBuffer queryExpedientesAux= new StringBuffer("");
						Iterator <BigDecimal> itExpedientes=listaExpedientes.iterator();
						
						while(itExpedientes.hasNext()){
							// Expediente keys are written into the SQL as numeric literals, not
							// placeholders. Because of that, only the where parameters are bound
							// on this statement.
							queryExpedientesAux.append(" X_EXPE="+itExpedientes.next());
							if(itExpedientes.hasNext())
								queryExpedientesAux.append(" OR ");
						}
					
						StringBuffer queryExpedientes=new StringBuffer("SELECT ");
						queryExpedientes.append(" TR_EXPEDIENTES.x_EXPE,");
						queryExpedientes.append(" TR_EXPEDIENTES.L_INFORMADO,");
						queryExpedientes.append(" TR_EXPEDIENTES.T_NUM_EXP,");
						queryExpedientes.append(" TR_EXPEDIENTES.T_TITULO_EXP,");
						queryExpedientes.append(" TR_EXPEDIENTES.F_ARCHIVO,");
						queryExpedientes.append(" TR_EXPEDIENTES.T_OBSERVACIONES,");
						queryExpedientes.append(" TR_EXPEDIENTES.COMP_X_COMP,");
						queryExpedientes.append(" TR_EXPEDIENTES.UORG_X_UORG,");
						queryExpedientes.append(" TR_EXPEDIENTES.UORG_X_UORG_ENVIA,");
						queryExpedientes.append(" TR_EXPEDIENTES.T_URL_WANDA,");
						queryExpedientes.append(" TR_EXPEDIENTES.USUA_C_USUARIO as USUPROPEXP,");
						// OTROS is 'S' when B_OTROS_DATOS has any value and 'N' when it is null,
						// so the data column itself is never read.
						queryExpedientes.append(" CASE WHEN TR_EXPEDIENTES.B_OTROS_DATOS IS NULL THEN 'N' ELSE 'S' END as OTROS");
						queryExpedientes.append(" FROM TR_EXPEDIENTES ");
						queryExpedientes.append(strWhereExpedientes);
						queryExpedientes.append(strWhereExpedientes.equals("") ? " WHERE " : " AND ");
						queryExpedientes.append(" ( "+queryExpedientesAux+" ) ");
						queryExpedientes.append(strOrderByExpedientes);
					
						/**
						 * Obtención del PreparedStatement desde la conexión
						 */
						pstmtExpedientes = TrUtil.createPreparedStatement(conn,queryExpedientes, log.isDebugEnabled());
						
						//Se establecen los parámetros correspondientes a la cláusula Where en el PSTMT
						GeneradorWhere.establecerParametrosWhere(pstmtExpedientes, 1, listaParametrosExpedientes);
											
						// Si está definido el log de tipo debug, escribe la consulta por el log
						if (log.isDebugEnabled()) {
							log.debug("################### SQL PARA EXPEDIENTES ###################", methodName);
							log.debug(((LoggableStatement) pstmtExpedientes).getQueryString(), methodName);
						}
						
						//Se ejecuta la consulta.
						rsExpedientes = pstmtExpedientes.executeQuery();
						
						while(rsExpedientes.next()){
							// Keys are BigDecimal, and equals on BigDecimal compares scale too.
							// The lookup below only matches when this value and EXPE_X_EXPE come
							// back with the same scale.
							BigDecimal refExpediente=rsExpedientes.getBigDecimal("X_EXPE");
							
							TrExpediente exp=new TrExpediente();
							exp.setREFEXP(new TpoPK(refExpediente));
							exp.setINFORMADO(rsExpedientes.getString("L_INFORMADO"));
							exp.setNUMEXP(rsExpedientes.getString("T_NUM_EXP"));
							exp.setTITULOEXP(rsExpedientes.getString("T_TITULO_EXP"));
							exp.setPROPIETARIO(rsExpedientes.getString("USUPROPEXP"));//USUA_C_USUARIO
							
							Timestamp fArch=rsExpedientes.getTimestamp("F_ARCHIVO");
							// The archive date is only set when present, so a null column leaves
							// the object's default value.
							if (fArch != null){
								exp.setFECHAARCHIVO(fArch);
							}
							exp.setOBSERVACIONES(rsExpedientes.getString("T_OBSERVACIONES"));
							BigDecimal comp=rsExpedientes.getBigDecimal("COMP_X_COMP");
							if (comp != null){
								exp.setREFCOMPONENTE(new TpoPK(comp));
							}
							
							BigDecimal org=rsExpedientes.getBigDecimal("UORG_X_UORG");
							if (org!=null) {
								TrOrganismo organismo = new TrOrganismo(); 
								organismo.setREFORGANISMO(new TpoPK (org));
								exp.setORGANISMO(organismo);
							}
							BigDecimal orgEnv=rsExpedientes.getBigDecimal("UORG_X_UORG_ENVIA");
							if (orgEnv!=null) {
								TrOrganismo organismoEnv = new TrOrganismo(); 
								organismoEnv.setREFORGANISMO(new TpoPK (orgEnv));
								exp.setORGENVIA(organismoEnv);
							}
							exp.setURLWANDA(rsExpedientes.getString("T_URL_WANDA"));
							exp.setOTROSDATOS(rsExpedientes.getString("OTROS"));
							
							mapaExpedientes.put(refExpediente, exp);
						}
						// Si se han encontrado registros seguimos la lógica, en caso contrario se devuelve el array vacío
						if(mapaExpedientes.size()!=0){
							// Una vez que tenemos el Map con los usuarios y el map con los expedientes
							// rellenamos los datos de los objetos de la lista auxiliar para pasarlos a la lista resultado
							
							for(TrUsuarioAsignado u:listaAuxiliar){
								String codUsuario=u.getUSUARIO().getCODUSUARIO();
								BigDecimal refExpediente=u.getREFEXPEDIENTE().getPkVal();
								
								//Ahora cada objeto de la lista auxiliar se rellena con su usuario y su expediente y se inserta en la lista final
								if(mapaUsuarios.containsKey(codUsuario) && mapaExpedientes.containsKey(refExpediente)){
									u.setUSUARIO(mapaUsuarios.get(codUsuario));
									u.setEXPEDIENTE(mapaExpedientes.get(refExpediente));
									listaResultado.add(u);
								}
								
							}
						}
									
					}
				}
			}
			catch(TrException ex) {
				// A TrException is logged and rethrown unchanged.
				if (log.isErrorEnabled()) {
						log.error(ex);
				}
				throw ex;
			}
			catch(Exception ex) {
				if (log.isErrorEnabled()) {
						log.error(ex);
				}
				// Any other exception is wrapped in a TrException that carries only its message.
				throw new TrException(ex.getMessage());
			}finally {
				//Cerrar RecursoS
				cerrarRecursos (pstmt, rs);
				cerrarRecursos (pstmtUsuarios, rsUsuarios);
				cerrarRecursos (pstmtExpedientes, rsExpedientes);
				devolverConexion();
			}
		}

		// The method never returns null. It gives an empty array when the role check fails, when
		// the first query finds nothing, or when no user or expediente survives the filters.
		resultado = new TrUsuarioAsignado [listaResultado.size()];
		resultado = listaResultado.toArray(resultado);
		return resultado;
	}

}
