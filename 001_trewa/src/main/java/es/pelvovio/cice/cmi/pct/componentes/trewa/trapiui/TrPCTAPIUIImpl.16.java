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
import trewa.bd.trapi.trapiui.tpo.TrExpediente;
import trewa.bd.trapi.trapiui.tpo.TrFirma;
import trewa.bd.trapi.trapiui.tpo.TrFirmaDocumentoExpediente;
import trewa.bd.trapi.trapiui.tpo.TrFirmante;
import trewa.bd.trapi.trapiui.tpo.TrOrganismo;
import trewa.exception.TrException;
import trewa.util.LoggableStatement;
import trewa.util.TrUtil;

public class TrPCTAPIUIImpl extends TrAPIUIImpl implements TrPCTAPIUI {

        @Override
        public TrExpediente[] obtenerExpedientesSimplePCT(TpoPK idExpediente, String numExpediente, ClausulaWhere where, ClausulaOrderBy orderBy) throws TrException {

		TrExpediente[] resultado = null;
		ArrayList<TrExpediente> listaAuxiliar = new ArrayList<TrExpediente>();
		String methodName = "obtenerExpedientesSimplePCT(TpoPK,String,ClausulaWhere,ClausulaOrderBy)";
		if (log.isDebugEnabled()) {
			log.debug("Dentro del método " + methodName, methodName);
			StringBuffer sb = new StringBuffer("Parámetros :: ");
			sb.append(" idExpediente:").append(idExpediente);
			sb.append(" numExpediente:").append(numExpediente);
			sb.append(" where:").append(where);
			sb.append(" orderBy:").append(orderBy);
			log.debug(sb.toString(), methodName);
		}

		// Without a live connection the method fails at once, before any role check or query.
		if (!hayConexion())
			throw new TrException("Se ha perdido la conexión");

		// A caller without this role gets an empty array, not an exception.
		if (comprobarRoles("TR_R_USUARIO")) {

			// The empty placeholder lets getPkVal be called below without a null check. Only a
			// given id is checked for existence.
			if (idExpediente == null) {
				idExpediente = new TpoPK();
			} else {
				//Se comprueba si el idExpediente corresponde a un expediente existente.
				comprobarExpediente(idExpediente, null);
			}

			PreparedStatement pstmt = null;
			ResultSet rs = null;
			try {
				Connection conn = obtenerConexion();

				String strWhere = "";
				ArrayList<Object> parametrosWhere = new ArrayList<Object>();
				String strOrderBy = "";

				// Generador del WHERE
				strWhere = GeneradorWhere.generarWhere(where, parametrosWhere);

				// Generador del ORDER BY
				strOrderBy = GeneradorOrderBy.generarOrderBy(orderBy);

				// QUERY
				StringBuffer query = new StringBuffer("");
				query.append(" SELECT E.X_EXPE,");
				query.append(" E.T_NUM_EXP,");
				query.append(" E.T_TITULO_EXP,");
				query.append(" E.T_OBSERVACIONES,");
				query.append(" E.T_URL_WANDA,");
				query.append(" E.USUA_C_USUARIO as USUPROPEXP,");
				query.append(" E.UORG_X_UORG,");
				query.append(" E.UORG_X_UORG_ENVIA,");
				query.append(" CASE");
				query.append(" WHEN E.B_OTROS_DATOS IS NULL THEN 'N'");
				query.append(" ELSE 'S'");
				query.append(" END as OTROS_DATOS,");
				query.append(" E.F_ARCHIVO,");
				query.append(" E.COMP_X_COMP,");
				query.append(" E.L_INFORMADO");
				query.append(" FROM TR_EXPEDIENTES E ");
				query.append(strWhere);
				// The caller's generated clause, if any, already holds WHERE, so the fixed filters
				// join it with AND.
				query.append(strWhere.equals("") ? " WHERE " : " AND ");
				// Each optional filter uses its value twice. When the value bound is null, "? IS
				// NULL" is true and the filter has no effect. So a null number matches every
				// T_NUM_EXP.
				query.append(
						"(E.X_EXPE=? OR ? IS NULL) AND ");
				query.append(
						"(E.T_NUM_EXP=? OR ? IS NULL) ");
				query.append(strOrderBy);

				pstmt = TrUtil.createPreparedStatement(
						conn, query, log.isDebugEnabled());
				// Binding order must follow the text: caller WHERE values first, then the id pair,
				// then the number pair.
				int indice = 1;
				indice = GeneradorWhere
						.establecerParametrosWhere(pstmt, indice,
								parametrosWhere);

                // The same value goes to both placeholders of "(E.X_EXPE=? OR ? IS NULL)".
                pstmt.setBigDecimal(indice++, idExpediente.getPkVal());
                pstmt.setBigDecimal(indice++, idExpediente.getPkVal());

                pstmt.setString(indice++, numExpediente);
                pstmt.setString(indice++, numExpediente);

				if (log.isDebugEnabled()) {
					log.debug(((LoggableStatement) pstmt).getQueryString(), methodName);
				}
				rs = pstmt.executeQuery();

				// Montaje del array con los expedientes
				while (rs.next()) {
					TrExpediente exp = new TrExpediente();
					exp.setREFEXP(new TpoPK(rs.getBigDecimal("X_EXPE")));
					exp.setNUMEXP(rs.getString("T_NUM_EXP"));
					exp.setTITULOEXP(rs.getString("T_TITULO_EXP"));
					exp.setOBSERVACIONES(rs.getString("T_OBSERVACIONES"));
					exp.setURLWANDA(rs.getString("T_URL_WANDA"));
					exp.setPROPIETARIO(rs.getString("USUPROPEXP"));

					BigDecimal idOrg = rs.getBigDecimal("UORG_X_UORG");
					if (idOrg != null) {
						TrOrganismo org = new TrOrganismo();
						org.setREFORGANISMO(new TpoPK(idOrg));
						exp.setORGANISMO(org);
					}

					BigDecimal idOrgEnv = rs.getBigDecimal("UORG_X_UORG_ENVIA");
					if (idOrgEnv != null) {
						TrOrganismo orgEnvia = new TrOrganismo();
						orgEnvia.setREFORGANISMO(new TpoPK(idOrgEnv));
						exp.setORGENVIA(orgEnvia);
					}
					
					exp.setOTROSDATOS(rs.getString("OTROS_DATOS"));
					exp.setFECHAARCHIVO(rs.getTimestamp("F_ARCHIVO"));
					exp.setINFORMADO(rs.getString("L_INFORMADO"));

					BigDecimal idComp = rs.getBigDecimal("COMP_X_COMP");
					if (idComp != null) {
						exp.setREFCOMPONENTE(new TpoPK(idComp));
					}

					listaAuxiliar.add(exp);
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
				throw new TrException(ex.getMessage());
			} finally {
				cerrarRecursos(pstmt, rs);
				devolverConexion();
			}
		}

		// If no rows matched or the role check failed, this is a zero-length array.
		resultado = new TrExpediente[listaAuxiliar.size()];
		resultado = (TrExpediente[]) listaAuxiliar
				.toArray(resultado);

		return resultado;
	}

	@Override
	public TrFirmaDocumentoExpediente[] obtenerFirmasDocumentoPCT(
			TpoPK idDocExpte, ClausulaWhere where, ClausulaWhere whereFirmas,
			ClausulaWhere whereUsuarios, ClausulaOrderBy orderBy,
			ClausulaOrderBy orderByFirmas, ClausulaOrderBy orderByUsuarios)
			throws TrException {
		
		TrFirmaDocumentoExpediente[] resultado = null;
		ArrayList<TrFirmaDocumentoExpediente> listaAuxiliar = new ArrayList<TrFirmaDocumentoExpediente>();
		ArrayList<TrFirmaDocumentoExpediente> listaResultado = new ArrayList<TrFirmaDocumentoExpediente>();
		String methodName = "obtenerFirmasDocumentoPCT(TpoPK,ClausulaWhere,ClausulaWhere,ClausulaWhere,ClausulaOrderBy,ClausulaOrderBy,ClausulaOrderBy)";

		if (log.isDebugEnabled()){
			log.debug("Dentro del método " + methodName,methodName);
		
			StringBuffer sb = new StringBuffer("Parámetros :: ");
			sb.append(" idDocExpte:").append(idDocExpte);
			sb.append(" where:").append(where);
			sb.append(" whereFirmas:").append(whereFirmas);
			sb.append(" whereUsuarios:").append(whereUsuarios);
			sb.append(" orderBy:").append(orderBy);
			sb.append(" orderByFirmas:").append(orderByFirmas);
			sb.append(" orderByUsuarios:").append(orderByUsuarios);					
			log.debug(sb.toString(),methodName);
		}

		if (! hayConexion())
			throw new TrException("Se ha perdido la conexión");

		if (comprobarRoles("TR_R_USUARIO")){
			
			// The existence check and the removal of the document field from the caller's clause
			// happen only when an id value is present. The fixed DOEX_X_DOEX filter below then
			// carries it instead.
			if(idDocExpte!=null && idDocExpte.getPkVal()!=null){
				//Se comprueba si el idDocExpte corresponde a un documento de expediente existente.
				comprobarDocExp(idDocExpte,null);
				
				if (where!=null) {
					where.eliminaCampo(TrFirmaDocumentoExpediente.CAMPO_REFDOCEXP);
				}
			}
				
			PreparedStatement pstmt = null;
			ResultSet rs = null;
			
			PreparedStatement pstmtFirmas = null;
			ResultSet rsFirmas = null;
			
			PreparedStatement pstmtUsuarios = null;
			ResultSet rsUsuarios = null;
			
			try {
				Connection conn = obtenerConexion();

				String strWhere="";
				String strOrderBy="";
				ArrayList<Object> listaParametros = new ArrayList<Object>();
				
				String strWhereFirmas="";
				String strOrderByFirmas="";
				ArrayList<Object> listaParametrosFirmas = new ArrayList<Object>();
				
				String strWhereUsuarios="";
				String strOrderByUsuarios="";
				ArrayList<Object> listaParametrosUsuarios = new ArrayList<Object>();
				ArrayList<String> listaCodUsuario = new ArrayList<String>();
				HashMap<String,String> mapaUsuarios = new HashMap<String,String>();
				HashMap<String,TrFirma> mapaFirmas = new HashMap<String,TrFirma>();
				
				// Generador del WHERE de FIRMAS
				strWhere = GeneradorWhere.generarWhere(where, listaParametros);
				
				// Generador del ORDER BY de FIRMAS
				strOrderBy = GeneradorOrderBy.generarOrderBy(orderBy);
				
				//QUERY de la tabla FIRMAS
				StringBuffer query= new StringBuffer("SELECT FD.DOEX_X_DOEX, ");
				query.append("FD.F_FIRMA, ");
				query.append("FD.PUOR_X_PUTR, ");
				query.append("FD.PUOR_X_UORG, ");
				query.append("FD.USUA_C_USUARIO, ");
				query.append("FD.USUA_C_USU_DIGI, ");
				query.append("FD.PUOR_X_PUTR_D, ");
				query.append("FD.PUOR_X_UORG_D, ");
				query.append("FD.PUOR_X_PUTR_S, ");
				query.append("FD.PUOR_X_UORG_S, ");
				query.append("FD.L_EDITABLE, ");
				query.append("FD.T_PIE, ");
				query.append("FD.T_FDO, ");
				query.append("FD.N_ORDEN, ");
				query.append("FD.FIDO_C_USU_DIGI, ");
				query.append("FD.FIDO_X_UORG, ");
				query.append("FD.FIDO_X_PUTR, ");
				query.append("FD.C_HASH_PTF, ");
				query.append("FD.F_FIRMA_DIGI, ");
				query.append("FD.C_TRANSACCION, ");
				query.append("FD.B_PKCS7, ");
				query.append("GN_PUESTO_TRAB.S_PUESTO_TRAB, ");
				query.append("GN_UNI_ORG.S_UNI_ORG ");
				query.append("FROM TR_FIRMAS_DOCEXP FD, ");
				query.append("GN_PUESTO_TRAB, ");
				query.append("GN_UNI_ORG ");
				query.append(strWhere);										
				query.append(strWhere.equals("") ? " WHERE " : " AND ");
				query.append("((DOEX_X_DOEX = ? OR ? IS NULL) AND ");
				// Joins the post held by the substitute, else the delegate, else the principal
				// signer. Example: with PUOR_X_PUTR_S null and PUOR_X_PUTR_D set, the delegate's
				// post is used. The unit join on the next condition follows the same rule.
				query.append("CASE WHEN FD.PUOR_X_PUTR_S IS NULL THEN (CASE WHEN FD.PUOR_X_PUTR_D IS NULL THEN FD.PUOR_X_PUTR ELSE FD.PUOR_X_PUTR_D END) ELSE FD.PUOR_X_PUTR_S END = GN_PUESTO_TRAB.C_PUESTO_TRAB ");
				query.append(" AND ");
				query.append("CASE WHEN FD.PUOR_X_UORG_S IS NULL THEN (CASE WHEN FD.PUOR_X_UORG_D IS NULL THEN FD.PUOR_X_UORG ELSE FD.PUOR_X_UORG_D END) ELSE FD.PUOR_X_UORG_S END = GN_UNI_ORG.X_UORG) ");
				query.append(strOrderBy);

				pstmt = TrUtil.createPreparedStatement(conn,query,log.isDebugEnabled());
				
				int indice=1;
				indice=GeneradorWhere.establecerParametrosWhere(pstmt,indice,listaParametros);
				// A null idDocExpte binds null twice, which turns the document filter off.
				pstmt.setBigDecimal(indice++,(idDocExpte!=null ? idDocExpte.getPkVal() : null));
				pstmt.setBigDecimal(indice++,(idDocExpte!=null ? idDocExpte.getPkVal() : null));
				if( log.isDebugEnabled() ){
					log.debug("################### SQL PRINCIPAL ###################", methodName);
					log.debug(((LoggableStatement) pstmt).getQueryString(), methodName);
				}
				rs = pstmt.executeQuery();
										
				// Montaje del array de firmas para cada documento
				while(rs.next()){
					
					//Cogemos el código del usuario que digitaliza.
					String codUsuario = rs.getString("USUA_C_USU_DIGI");
					
					//Rellenamos el array con los códigos de usuario.
					if(! listaCodUsuario.contains(codUsuario)){						
						listaCodUsuario.add(codUsuario);						
					}
					//Grabamos los datos obtenidos de la tabla FIRMAS DEL DOCUMENTO al objeto TrFirmaDocumentoExpediente.
					TrFirmaDocumentoExpediente firmDocExpPieF=new TrFirmaDocumentoExpediente();
					firmDocExpPieF.setREFDOCEXP(new TpoPK(rs.getBigDecimal("DOEX_X_DOEX")));
					firmDocExpPieF.setFECHA(rs.getTimestamp("F_FIRMA"));
					TrFirmante firmantePpal = new TrFirmante();
					firmantePpal.setPTOTRABAJO(rs.getString("PUOR_X_PUTR"));
					firmantePpal.setUNIORGANICA(new TpoPK(rs.getBigDecimal("PUOR_X_UORG")));
					firmDocExpPieF.setFIRMANTEPPAL(firmantePpal);
					firmDocExpPieF.setUSUARIO(rs.getString("USUA_C_USUARIO"));
					firmDocExpPieF.setUSUARIODIG(codUsuario);
					TrFirmante firmanteDeleg = new TrFirmante();
					firmanteDeleg.setPTOTRABAJO(rs.getString("PUOR_X_PUTR_D"));
					firmanteDeleg.setUNIORGANICA(new TpoPK(rs.getBigDecimal("PUOR_X_UORG_D")));
					firmDocExpPieF.setFIRMANTEDELEG(firmanteDeleg);
					TrFirmante firmanteSust = new TrFirmante();
					firmanteSust.setPTOTRABAJO(rs.getString("PUOR_X_PUTR_S"));
					firmanteSust.setUNIORGANICA(new TpoPK(rs.getBigDecimal("PUOR_X_UORG_S")));
					firmDocExpPieF.setFIRMANTESUST(firmanteSust);
					firmDocExpPieF.setEDITABLE(rs.getString("L_EDITABLE"));
					firmDocExpPieF.setTXTPIE(rs.getString("T_PIE"));
					firmDocExpPieF.setTXTFDO(rs.getString("T_FDO"));
					firmDocExpPieF.setUSUARIODIGANT(rs.getString("FIDO_C_USU_DIGI"));
					BigDecimal uniOrgAnt = rs.getBigDecimal("FIDO_X_UORG");
					if(uniOrgAnt!=null){								
						firmDocExpPieF.setREFUNIORGANT(new TpoPK(uniOrgAnt));
					}
					firmDocExpPieF.setPTOTRABANT(rs.getString("FIDO_X_PUTR"));
					firmDocExpPieF.setHASH(rs.getString("C_HASH_PTF"));
					firmDocExpPieF.setFECHAFIRMADIG(rs.getTimestamp("F_FIRMA_DIGI"));
					firmDocExpPieF.setCODTRANSACCION(rs.getString("C_TRANSACCION"));					
					
					byte[] pkcs7 = TrUtil.inputStreamToByte(rs.getBinaryStream("B_PKCS7"));
					firmDocExpPieF.setPKCS7(pkcs7);
					// A null N_ORDEN comes back from getInt as 0.
					firmDocExpPieF.setORDEN(new Integer(rs.getInt("N_ORDEN")));
					
					//Insertamos el puesto de trabajo
					firmDocExpPieF.setPUESTO(rs.getString("S_PUESTO_TRAB"));
					//Insertamos el organismo
					firmDocExpPieF.setORGANISMO(rs.getString("S_UNI_ORG"));
										
					listaAuxiliar.add(firmDocExpPieF);					
				}

				// comprobamos que hayan salido registros de la query.
				if (! listaAuxiliar.isEmpty()){

					//WHERE para USUARIOS
					strWhereUsuarios = GeneradorWhere.generarWhere(whereUsuarios, listaParametrosUsuarios);

					//ORDER BY para USUARIOS
					strOrderByUsuarios = GeneradorOrderBy.generarOrderBy(orderByUsuarios);

					//QUERY de USUARIOS

					StringBuffer queryUsuariosAux = new StringBuffer("");
					// Builds one placeholder per code. For two codes: " C_USUARIO=?  OR
					// C_USUARIO=? ".
					Iterator<String> itUsuarios = listaCodUsuario.iterator();					
					while(itUsuarios.hasNext()){
						itUsuarios.next();
						queryUsuariosAux.append(" C_USUARIO=? ");						
						if(itUsuarios.hasNext()) queryUsuariosAux.append(" OR ");						
					}
					
					StringBuffer queryUsuarios = new StringBuffer("SELECT ");
					queryUsuarios.append("C_USUARIO, ");
					queryUsuarios.append("T_NOMBRE||' '||T_APELLIDO1||' '||T_APELLIDO2 as NOMBRE_USU_DIGI ");
					queryUsuarios.append("FROM GN_USUARIOS ");
					queryUsuarios.append(strWhereUsuarios);
					queryUsuarios.append(strWhereUsuarios.equals("") ? " WHERE " : " AND ");
					queryUsuarios.append(" ( "+queryUsuariosAux+" ) ");
					queryUsuarios.append(strOrderByUsuarios);
					
					pstmtUsuarios=TrUtil.createPreparedStatement(conn,queryUsuarios,log.isDebugEnabled());
					// The caller's user conditions are bound first. The codes are bound after
					// them, from the returned index.
					int indiceUsuarios = GeneradorWhere.establecerParametrosWhere(pstmtUsuarios,1,listaParametrosUsuarios);
					// Códigos de usuario como parámetros de la condición OR
					for (String cod : listaCodUsuario) {
						pstmtUsuarios.setString(indiceUsuarios++, cod);
					}
					if( log.isDebugEnabled() ){
						log.debug("################### SQL PARA USUARIOS ###################", methodName);
						log.debug(((LoggableStatement) pstmtUsuarios).getQueryString(), methodName);
					}
					rsUsuarios = pstmtUsuarios.executeQuery();
					
					//Montamos un HashMap con los datos de cada usuario
					while(rsUsuarios.next()){
						String codUsuario = rsUsuarios.getString("C_USUARIO");
						String nombreUsuario = rsUsuarios.getString("NOMBRE_USU_DIGI");
						// A repeated C_USUARIO keeps the name from its last row.
						mapaUsuarios.put(codUsuario, nombreUsuario);
					}

					//WHERE para FIRMAS
					strWhereFirmas = GeneradorWhere.generarWhere(whereFirmas, listaParametrosFirmas);
					
					//ORDER BY para FIRMAS
					strOrderByFirmas = GeneradorOrderBy.generarOrderBy(orderByFirmas);

					//QUERY de FIRMAS
					
					StringBuffer queryFirmasAux = new StringBuffer("");
					// Same shape as the user OR group, on USUA_C_USUARIO, with the same list and
					// order.
					Iterator<String> itFirmas = listaCodUsuario.iterator();
					while(itFirmas.hasNext()){
						itFirmas.next();
						queryFirmasAux.append(" USUA_C_USUARIO=? ");
						if(itFirmas.hasNext()) queryFirmasAux.append(" OR ");
					}
					
					StringBuffer queryFirmas = new StringBuffer("SELECT ");
					queryFirmas.append("TR_FIRMAS.USUA_C_USUARIO, ");
					queryFirmas.append("TR_FIRMAS.X_FIRM, ");
					queryFirmas.append("TR_FIRMAS.B_FIRMA, ");
					queryFirmas.append("TR_FIRMAS.T_FORMATO, ");
					queryFirmas.append("TR_FIRMAS.T_NOMB_FICHERO ");
					queryFirmas.append("FROM TR_FIRMAS ");
					queryFirmas.append(strWhereFirmas);
					queryFirmas.append(strWhereFirmas.equals("") ? " WHERE " : " AND ");
					queryFirmas.append(" ( "+queryFirmasAux+" ) ");
					queryFirmas.append(strOrderByFirmas);
					
					pstmtFirmas=TrUtil.createPreparedStatement(conn,queryFirmas,log.isDebugEnabled());
					int indiceFirmas = GeneradorWhere.establecerParametrosWhere(pstmtFirmas,1,listaParametrosFirmas);
					// Códigos de usuario como parámetros de la condición OR
					for (String cod : listaCodUsuario) {
						pstmtFirmas.setString(indiceFirmas++, cod);
					}
					if( log.isDebugEnabled() ){
						log.debug("################### SQL PARA FIRMAS ###################", methodName);
						log.debug(((LoggableStatement) pstmtFirmas).getQueryString(), methodName);
					}
					rsFirmas = pstmtFirmas.executeQuery();
					
					//Montamos un HashMap con los datos de las firmas
					while(rsFirmas.next()){						
						BigDecimal idFirma = rsFirmas.getBigDecimal("X_FIRM");
						// Rows without an X_FIRM value are ignored.
						if(idFirma!=null){
							String codUsuario = rsFirmas.getString("USUA_C_USUARIO");
							TrFirma firma = new TrFirma();
							firma.setREFFIRMA(new TpoPK(idFirma));
							firma.setUSUARIO(codUsuario);
							firma.setFIRMA(TrUtil.inputStreamToByte(rsFirmas.getBinaryStream("B_FIRMA")));
							firma.setNOMBREFICHERO(rsFirmas.getString("T_NOMB_FICHERO"));
							firma.setFORMATO(rsFirmas.getString("T_FORMATO"));
							// One signature per user. If a user has several rows, the last one
							// under orderByFirmas replaces the earlier ones.
							mapaFirmas.put(codUsuario, firma);
						}
					}
					
					//Recorremos la lista de FirmaDocumentosExp uno a uno y grabamos el nombre de cada usuario recuperado y la firma
					for (TrFirmaDocumentoExpediente fd : listaAuxiliar) {
						
						String codUsuario = fd.getUSUARIODIG();
						String nombreUsu = "";
						
						//Rellenamos el nombre de usuario en FirmaDocumentoExpediente
						if(mapaUsuarios.containsKey(codUsuario)){
							nombreUsu = mapaUsuarios.get(codUsuario);
							fd.setNOMBREUSUDIGI(nombreUsu);
						}
						
						//Rellenamos el nombre de usuario y firma en FirmaDocumentoExpediente
						if(mapaFirmas.containsKey(codUsuario)){
							// All documents digitized by the same user share this one TrFirma
							// object. A change made through one document is seen through the
							// others.
							TrFirma firma = mapaFirmas.get(codUsuario);
							// May set a null name when the user was not found in GN_USUARIOS.
							firma.setNOMBREUSUDIGI(fd.getNOMBREUSUDIGI());
							fd.setFIRMA(firma);
						}
						
						listaResultado.add(fd);						
					}
					
				}				
				
			} catch (TrException ex) {
				if (log.isErrorEnabled()){
					log.error(ex);	
				}			
				throw ex;
			} catch (Exception ex) {
				if (log.isErrorEnabled()){
					log.error(ex);
				}			
				throw new TrException(ex.getMessage());			
			} finally {						
				// All three statement/result pairs are released before the connection is returned.
				// The follow-up pairs are still null when no signatures were found.
				cerrarRecursos(pstmt,rs);
				cerrarRecursos(pstmtUsuarios, rsUsuarios);
				cerrarRecursos(pstmtFirmas, rsFirmas);				
				devolverConexion();				
			}		
				
		}
		
		// Only listaResultado is returned. It is filled solely inside the non-empty branch above.
		resultado = new TrFirmaDocumentoExpediente[listaResultado.size()];
		resultado = (TrFirmaDocumentoExpediente[])listaResultado.toArray(resultado);
		
		return resultado;
	}

}
