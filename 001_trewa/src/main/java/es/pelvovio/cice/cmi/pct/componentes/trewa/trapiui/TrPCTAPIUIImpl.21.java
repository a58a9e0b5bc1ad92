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
import trewa.bd.trapi.trapiui.tpo.TrMensaje;
import trewa.bd.trapi.trapiui.tpo.TrOrganismo;
import trewa.exception.TrException;
import trewa.util.LoggableStatement;
import trewa.util.TrUtil;

public class TrPCTAPIUIImpl extends TrAPIUIImpl implements TrPCTAPIUI {

	/**
	 * Obtiene los mensajes pertenecientes a un usuario.
	 * 
	 */
	private TrMensaje[] obtenerMensajesUsuarioAux(String usuario, String tipo, ClausulaWhere where,
			ClausulaWhere whereUsuarios, ClausulaWhere whereExpedientes, ClausulaOrderBy orderBy,
			ClausulaOrderBy orderByUsuarios, ClausulaOrderBy orderByExpedientes) throws TrException {

		// Runs up to three queries: the user's messages, the users they mention, and their
		// expedientes. The results are joined in memory. Each later query runs only if the
		// previous step produced rows, so an empty step ends with a null result.
		String methodName = "obtenerMensajesUsuarioAux(usuario,tipo,ClausulaWhere,ClausulaWhere,ClausulaWhere,ClausulaOrderBy,ClausulaOrderBy,ClausulaOrderBy)";
		
		Connection conn;
		TrMensaje[] resultado = null;

		ArrayList<TrMensaje> listaAuxiliar = new ArrayList<TrMensaje>();
		ArrayList<TrMensaje> listaResultado = new ArrayList<TrMensaje>();

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		PreparedStatement pstmtUsuarios = null;
		ResultSet rsUsuarios = null;
		PreparedStatement pstmtExpedientes = null;
		ResultSet rsExpedientes = null;

		try {
			conn = obtenerConexion();

			String strWhere = "";
			String strOrderBy = "";
			ArrayList<Object> parametros = new ArrayList<Object>();

			ArrayList<String> listaCodUsuarios = new ArrayList<String>();
			ArrayList<BigDecimal> listaRefExpedientes = new ArrayList<BigDecimal>();

			String strWhereUsuarios = "";
			String strOrderByUsuarios = "";
			ArrayList<Object> parametrosUsuarios = new ArrayList<Object>();

			HashMap<String,String> mapaUsuarios = new HashMap<String,String>();

			String strWhereExpedientes = "";
			String strOrderByExpedientes = "";
			ArrayList<Object> parametrosExpedientes = new ArrayList<Object>();

			HashMap<BigDecimal,TrExpediente> mapaExpedientes = new HashMap<BigDecimal,TrExpediente>();
			
			// Obtenemos los parametros de busqueda
			strWhere = GeneradorWhere.generarWhere(where, parametros);
			strOrderBy = GeneradorOrderBy.generarOrderBy(orderBy);
			
			StringBuffer query = new StringBuffer("SELECT ");
			query.append("TR_SIM.X_SIM, ");
			query.append("TR_SIM.T_MENSAJE, ");
			query.append("TR_SIM.L_LEIDO, ");
			query.append("TR_SIM.F_MENSAJE, ");
			query.append("TR_SIM.V_PRIORIDAD, ");
			query.append("TR_SIM.USUA_C_USU_ENV, ");
			query.append("TR_SIM.USUA_C_USU_REC, ");
			query.append("TR_SIM.EXPE_X_EXPE ");

			query.append("FROM TR_SIM ");

			// Completamos el where con los parametros seleccionados
			query.append(strWhere);
			// The user filter is joined with WHERE when the generated clause is empty and with AND
			// otherwise.
			query.append(strWhere.equals("") ? " WHERE " : " AND ");
			
			// tipo chooses whether usuario is matched as the recipient or the sender.
			if (tipo.equals("RECIBIDOS")) 
				query.append(" TR_SIM.USUA_C_USU_REC = ? ");
		    else if (tipo.equals("ENVIADOS")) 
		    	query.append(" TR_SIM.USUA_C_USU_ENV = ? ");
			
			query.append(strOrderBy);
			
			pstmt = TrUtil.createPreparedStatement(conn, query, log.isDebugEnabled());

			int indice = 1;
			indice = GeneradorWhere.establecerParametrosWhere(pstmt, indice, parametros);
			// The usuario placeholder follows the generated where text in the SQL, so it is bound
			// right after the where parameters.
			pstmt.setString(indice++, usuario);

			if (log.isDebugEnabled()) {
				log.debug("################### SQL PRINCIPAL ###################", methodName);
				log.debug(((LoggableStatement) pstmt).getQueryString(), methodName);
			}

			rs = pstmt.executeQuery();
			
			while (rs.next()) {
				
				BigDecimal refExpte = rs.getBigDecimal("EXPE_X_EXPE");
				String codUsuarioEnv = rs.getString("USUA_C_USU_ENV");
				String codUsuarioRec = rs.getString("USUA_C_USU_REC");
				
				// These lists hold each non-null code or reference once, in first-seen order. They
				// drive both the placeholder text and the bind order of the later queries.
				if (refExpte != null && !listaRefExpedientes.contains(refExpte))
					listaRefExpedientes.add(refExpte);
				
				if (codUsuarioEnv != null && !listaCodUsuarios.contains(codUsuarioEnv))
					listaCodUsuarios.add(codUsuarioEnv);
				
				if (codUsuarioRec != null && !listaCodUsuarios.contains(codUsuarioRec))
					listaCodUsuarios.add(codUsuarioRec);

				// LO AÑADIMOS A LA LISTA DE MENSAJES
				TrMensaje msj = new TrMensaje();
				msj.setREFMENSAJE(new TpoPK(rs.getBigDecimal("X_SIM")));
				msj.setTEXTOMENSAJE(rs.getString("T_MENSAJE"));
				msj.setLEIDO(rs.getString("L_LEIDO"));
				msj.setFECHA(rs.getTimestamp("F_MENSAJE"));
				msj.setPRIORIDAD(rs.getString("V_PRIORIDAD"));
				
				TrExpediente exp = new TrExpediente();
				// The reference may be null here; such messages can never match mapaExpedientes
				// later and are discarded.
				exp.setREFEXP(new TpoPK(refExpte));
				msj.setEXPEDIENTE(exp);
				
				msj.setUSUARIOENV(codUsuarioEnv);
				msj.setUSUARIOREC(codUsuarioRec);
				
				// Se añade a la lista auxiliar
				listaAuxiliar.add(msj);
            }
			
			// Si hay mensajes hacemos el resto de consultas necesarios para traer los objetos relacionados
			if (listaAuxiliar.size() != 0) {
				
				// Generamos el where/orderBy con los parametros seleccionados de la segunda consulta
				strWhereUsuarios = GeneradorWhere.generarWhere(whereUsuarios, parametrosUsuarios);
				strOrderByUsuarios = GeneradorOrderBy.generarOrderBy(orderByUsuarios);
				
				StringBuffer queryUsuariosAux = new StringBuffer("");
				
				// Construimos el where para obtener todos los usuarios de los mensajes
				Iterator<String> itUsuarios = listaCodUsuarios.iterator();
				// Adds one placeholder per distinct user code, joined with OR. For example, three
				// codes give "USU.C_USUARIO=? OR  USU.C_USUARIO=? OR  USU.C_USUARIO=?". Line 178
				// binds them in the same list order, after the whereUsuarios parameters.
				while (itUsuarios.hasNext()) {
					itUsuarios.next();
					queryUsuariosAux.append(" USU.C_USUARIO=?");
					if (itUsuarios.hasNext()) queryUsuariosAux.append(" OR ");
				}
				
				StringBuffer queryUsuarios = new StringBuffer("SELECT ");
				queryUsuarios.append("USU.C_USUARIO, ");
				// Both aliases hold the same full name; only NOMBRE_USU_ENV is read. The single
				// map entry per code serves both sender and recipient lookups.
				queryUsuarios.append("USU.T_NOMBRE ||  ' ' || USU.T_APELLIDO1 ||  ' ' || USU.T_APELLIDO2 as NOMBRE_USU_ENV, ");
				queryUsuarios.append("USU.T_NOMBRE ||  ' ' || USU.T_APELLIDO1 ||  ' ' || USU.T_APELLIDO2 as NOMBRE_USU_REC ");
				queryUsuarios.append("FROM GN_USUARIOS USU ");

				// Completamos el where con los parametros seleccionados
				queryUsuarios.append(" ");
				queryUsuarios.append(strWhereUsuarios);
				queryUsuarios.append(strWhereUsuarios.equals("") ? " WHERE " : " AND ");
				queryUsuarios.append("( " + queryUsuariosAux + " )");
				queryUsuarios.append(strOrderByUsuarios);

				pstmtUsuarios = TrUtil.createPreparedStatement(conn, queryUsuarios, log.isDebugEnabled());
				int indiceUsuarios = GeneradorWhere.establecerParametrosWhere(pstmtUsuarios, 1, parametrosUsuarios);
				for (String codUsuarioParam : listaCodUsuarios) {
					pstmtUsuarios.setString(indiceUsuarios++, codUsuarioParam);
				}

				if (log.isDebugEnabled()) {
					log.debug("################### SQL USUARIOS ###################", methodName);
					log.debug(((LoggableStatement) pstmtUsuarios).getQueryString(), methodName);
				}

				rsUsuarios = pstmtUsuarios.executeQuery();

				while (rsUsuarios.next()) {
					
					String codUsuario = rsUsuarios.getString("C_USUARIO");
					String nombreUsuario = rsUsuarios.getString("NOMBRE_USU_ENV");
					
					// Añadimos el usuario al mapa
					mapaUsuarios.put(codUsuario,nombreUsuario);
				}
				
				// Si hay mapa de usuarios, procesamos expedientes...
				if (mapaUsuarios.size() != 0) {
					
					// Generamos el where/orderBy con los parametros seleccionados de la tercera consulta
					strWhereExpedientes = GeneradorWhere.generarWhere(whereExpedientes, parametrosExpedientes);
					strOrderByExpedientes = GeneradorOrderBy.generarOrderBy(orderByExpedientes);
					
					StringBuffer queryExpedientesAux = new StringBuffer("");
					
					// Construimos el where para obtener todos los expedientes
					Iterator<BigDecimal> itExpedientes = listaRefExpedientes.iterator();
					while (itExpedientes.hasNext()) {
						// Expediente references are written into the SQL as literals, not
						// placeholders. That is why pstmtExpedientes only binds the
						// whereExpedientes parameters.
						queryExpedientesAux.append(" EXP.X_EXPE=" + itExpedientes.next());
						if (itExpedientes.hasNext()) queryExpedientesAux.append(" OR ");
					}
					
					StringBuffer queryExpedientes = new StringBuffer("SELECT ");
					queryExpedientes.append("EXP.X_EXPE, ");
					queryExpedientes.append("EXP.L_INFORMADO, ");
					queryExpedientes.append("EXP.T_NUM_EXP, ");
					queryExpedientes.append("EXP.T_TITULO_EXP, ");
					queryExpedientes.append("EXP.F_ARCHIVO, ");
					queryExpedientes.append("EXP.T_OBSERVACIONES, ");
					queryExpedientes.append("EXP.COMP_X_COMP, ");
					queryExpedientes.append("EXP.UORG_X_UORG, ");
					queryExpedientes.append("EXP.UORG_X_UORG_ENVIA, ");
					queryExpedientes.append("EXP.T_URL_WANDA, ");
					queryExpedientes.append("EXP.USUA_C_USUARIO as USUPROPEXP, ");
					// Reports only whether B_OTROS_DATOS is present ('S') or absent ('N'), without
					// fetching its content.
					queryExpedientes.append("CASE WHEN EXP.B_OTROS_DATOS IS NULL THEN 'N' ELSE 'S' END as OTROS ");
					queryExpedientes.append("FROM TR_EXPEDIENTES EXP ");

					// Completamos el where con los parametros seleccionados
					queryExpedientes.append(strWhereExpedientes);
					queryExpedientes.append(strWhereExpedientes.equals("") ? " WHERE " : " AND ");
					queryExpedientes.append("( " + queryExpedientesAux + " )");
					queryExpedientes.append(strOrderByExpedientes);
					
					pstmtExpedientes = TrUtil.createPreparedStatement(conn, queryExpedientes, log.isDebugEnabled());
					GeneradorWhere.establecerParametrosWhere(pstmtExpedientes, 1, parametrosExpedientes);

					if (log.isDebugEnabled()) {
						log.debug("################### SQL EXPEDIENTES ###################", methodName);
						log.debug(((LoggableStatement) pstmtExpedientes).getQueryString(), methodName);
					}

					rsExpedientes = pstmtExpedientes.executeQuery();

					while (rsExpedientes.next()) {
						
						BigDecimal refExpte = rsExpedientes.getBigDecimal("X_EXPE");

						//LO AÑADIMOS A LA LISTA DE EXPEDIENTES
						TrExpediente exp = new TrExpediente(); 
						exp.setREFEXP(new TpoPK(refExpte));
						exp.setINFORMADO(rsExpedientes.getString("L_INFORMADO"));
						exp.setNUMEXP(rsExpedientes.getString("T_NUM_EXP"));
						exp.setTITULOEXP(rsExpedientes.getString("T_TITULO_EXP"));
						
						Timestamp fArch = rsExpedientes.getTimestamp("F_ARCHIVO");
						// The archive date is set only when the column is not null.
						if (fArch != null) exp.setFECHAARCHIVO(fArch);
						
						exp.setOBSERVACIONES(rsExpedientes.getString("T_OBSERVACIONES"));
						
						BigDecimal comp = rsExpedientes.getBigDecimal("COMP_X_COMP");
						if (comp != null) exp.setREFCOMPONENTE(new TpoPK(comp));
						
						BigDecimal org = rsExpedientes.getBigDecimal("UORG_X_UORG");
						if (org != null) {
							TrOrganismo organismo = new TrOrganismo();
							organismo.setREFORGANISMO(new TpoPK(org));
							exp.setORGANISMO(organismo);
						}
						
						BigDecimal orgEnv = rsExpedientes.getBigDecimal("UORG_X_UORG_ENVIA");
						if (orgEnv != null) {
							TrOrganismo organismoEnv = new TrOrganismo();
							organismoEnv.setREFORGANISMO(new TpoPK(orgEnv));
							exp.setORGENVIA(organismoEnv);
						}
						
						exp.setURLWANDA(rsExpedientes.getString("T_URL_WANDA"));
						exp.setPROPIETARIO(rsExpedientes.getString("USUPROPEXP"));
						exp.setOTROSDATOS(rsExpedientes.getString("OTROS"));
						
						// Añadimos el expediente al mapa
						mapaExpedientes.put(refExpte, exp);
		            }
					
					// Solo se procesan mensajes si hay expedientes
					if (mapaExpedientes.size() != 0) {
						
						// Recorremos la lista de mensajes asignando los valores de los objetos relacionados y filtrando errores
						for (TrMensaje m : listaAuxiliar) {
							
							String codUsuEnv = m.getUSUARIOENV();
							String codUsuRec = m.getUSUARIOREC();
							BigDecimal refExpe = m.getEXPEDIENTE().getREFEXP().getPkVal();
							
							// Si el expediente esta presente y el usuario receptor, comprobamos usuario origen
							if ((mapaExpedientes.containsKey(refExpe)) && mapaUsuarios.containsKey(codUsuRec)) {
								
								// Si el mensaje tiene imposición del nombre del usuario origen, comprobamos que exista, si no existe saltamos el mensaje
								if (whereUsuarios != null 
										&& whereUsuarios.contieneCampo(TrMensaje.CAMPO_NOMBREUSUENV) 
										&& !mapaUsuarios.containsKey(codUsuEnv)) continue;
								
								String nombreUsuEnv = mapaUsuarios.get(codUsuEnv);
								String nombreUsuRec = mapaUsuarios.get(codUsuRec);
								
								TrExpediente expe = mapaExpedientes.get(refExpe);
								
								m.setNOMBREUSUENV(nombreUsuEnv);
								m.setNOMBREUSUREC(nombreUsuRec);
								// This replaces the placeholder expediente, which carried only its
								// reference, with the full row. Messages on the same expediente
								// share one TrExpediente instance.
								m.setEXPEDIENTE(expe);
								
								listaResultado.add(m);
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
			// Other exceptions are rethrown as TrException carrying only their message.
			throw new TrException(ex.getMessage());
		} finally{
			// All three statements are closed and the connection is returned whether or not the
			// queries ran or failed.
			cerrarRecursos(pstmt, rs);
			cerrarRecursos(pstmtUsuarios, rsUsuarios);
			cerrarRecursos(pstmtExpedientes, rsExpedientes);
			devolverConexion();
		}
		
		// Returns null, never an empty array, when no message survives the filtering, so callers
		// must check for null.
		if (listaResultado.size()==0) {
			// SI NO TENEMOS MENSAJES DEVOLVEMOS UN ARRAY NULO
			resultado = null;
		}else{
			// SI TENEMOS MENSAJES, INICALIZAMOS EL ARRAY CON EL TAMAÑO CORRECTO
			resultado = new TrMensaje[listaResultado.size()];
			resultado = (TrMensaje[]) listaResultado.toArray(resultado);
		}

		return resultado;

	}
}
