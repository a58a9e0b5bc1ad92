package es.pelvovio.cice.cmi.pct.componentes.trewa.trapiui;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import pfirma.ws.EntregaWS;
import trewa.bd.sql.ClausulaExclusion;
import trewa.bd.sql.ClausulaOrderBy;
import trewa.bd.sql.ClausulaWhere;
import trewa.bd.tpo.TpoDate;
import trewa.bd.tpo.TpoPK;
import trewa.bd.trapi.trapiui.TrAPIUIImpl;
import trewa.bd.trapi.trapiui.tpo.TrDefProcedimiento;
import trewa.bd.trapi.trapiui.tpo.TrExplorador;
import trewa.bd.trapi.trapiui.tpo.TrFase;
import trewa.bd.trapi.trapiui.tpo.TrPerfilUsuario;
import trewa.bd.trapi.trapiui.tpo.TrUsuarioPerfilUsuario;
import trewa.exception.TrException;
import trewa.util.LoggableStatement;
import trewa.util.TrUtil;

/**
 * PCT variants of the UI API. The queries filter on the system field, and the methods record
 * Portafirma requests, signatures and document locking in the Trew@ tables.
 */
public class TrPCTAPIUIImpl extends TrAPIUIImpl implements TrPCTAPIUI {

	/**
	 * Sistema por defecto
	 */
	private TpoPK idStmaDefecto = null;

	
	/**
	 * Consulta las definiciones de procedimientos asignados al usuario válido en el sistema establecido en el API.
	 * @param idSistema: Identificador del sistema
	 * @param where: Cláusula Where
	 * @param orderBy: Cláusula de Ordenación (null = sin ordenar)
	 */
	@Override
	@Deprecated
	public TrDefProcedimiento[] obtenerDefProcedimientosDefinidosPCT(
			TpoPK idSistema, ClausulaWhere where, ClausulaOrderBy orderBy) throws TrException
	{
		// Si la propiedad idStmaDefecto no tiene valor, hay que establecerlo
		if ( null == idStmaDefecto ) {
			// Called only while idStmaDefecto is still null.
			determinarSistemaDefecto();
		}
		
		// Determinación del sistema establecido
		TpoPK idStmaEstablecido = null;
		TpoPK idStmaApi = obtenerSistemaEstablecido().getREFSTMA();
		
		// The system set in the API replaces idSistema only when it is set and differs from the
		// default system. In every other case the caller's idSistema is used.
		if ( null!=idStmaApi && null!=idStmaDefecto && !idStmaDefecto.equals(idStmaApi) ) {
			idStmaEstablecido = idStmaApi;
		} else {
			idStmaEstablecido = idSistema;
		}
		
		// Filtrar el sistema por defecto sobre la cláusula where
		ClausulaWhere whereFiltrado = filtrarSistema(where, TrDefProcedimiento.CAMPO_REFSTMA);

		// Recuperación de las definiciones de procedimiento
		return obtenerDefProcedimientosDefinidos(idStmaEstablecido, whereFiltrado, orderBy);
	}
	
	
	/**
	 * Consulta los perfiles de un usuario válidos para un sistema
	 * @param usuario: Usuario
	 * @param where: Cláusula Where
	 * @param orderBy: Cláusula de Ordenación (null = sin ordenar)
	 */
	@Override
	@Deprecated
	public TrPerfilUsuario[] obtenerPerfilesUsuarioPCT(String usuario, ClausulaWhere where, ClausulaOrderBy orderBy) throws TrException {
		// Si la propiedad idStmaDefecto no tiene valor, hay que establecerlo
		if ( null == idStmaDefecto ) {
			determinarSistemaDefecto();
		}
		
		// Filtrar el sistema por defecto sobre la cláusula where
		ClausulaWhere whereFiltrado = filtrarSistema(where, TrPerfilUsuario.CAMPO_REFSTMA);

		// Recuperación de los perfiles filtrados
		return obtenerPerfilesUsuario(usuario, whereFiltrado, orderBy);
	}
	
	
	/**
	 * Consulta las fases finales de una transición.
	 * @param idTransicion: Transición a la que pertenece la fase
	 * @param idDefProc: Definición de procedimiento
	 * @param where: Cláusula Where
	 * @param orderBy: Cláusula de Ordenación (null = sin ordenar)
	 */
	@Override
	@Deprecated
	public TrFase[] obtenerFasesFinTransicionPCT(TpoPK idTransicion, TpoPK idDefProc,
			ClausulaWhere where, ClausulaOrderBy orderBy) throws TrException
	{
		// Si la propiedad idStmaDefecto no tiene valor, hay que establecerlo
		if ( null == idStmaDefecto ) {
			determinarSistemaDefecto();
		}

		// Filtrar el sistema por defecto sobre la cláusula where
		ClausulaWhere whereFiltrado = filtrarSistema(where, TrFase.CAMPO_REFSTMA);

		// Recuperación de las fases
		return obtenerFasesFinTransicion(idTransicion, idDefProc, whereFiltrado, orderBy);
	}
	
	
	/**
	 * Recupera los expedientes indicados
	 * @param idSistema: Sistema al que pertenecen los expedientes.
	 * @param usuario: Cadena con el usuario.
	 * @param where: Cláusula Where (null = sin filtrar)
	 * @param orderBy: Cláusula de Ordenación (null = sin ordenar)
	 */
	@Override
	@Deprecated
	public TrExplorador[]  explorarExpedientesPCT (TpoPK idSistema, String usuario, ClausulaWhere where,
			ClausulaOrderBy orderBy) throws TrException
	{
		// Si la propiedad idStmaDefecto no tiene valor, hay que establecerlo
		if ( null == idStmaDefecto ) {
			determinarSistemaDefecto();
		}

		// Recuperación de los expedientes, sin exclusiones
		return explorarExpedientesPCT(idSistema, usuario, where, orderBy, (ClausulaExclusion) null);
	}

	
	/**
	 * Recupera los expedientes donde el usuario participa con perfil distinto a uno dado.
	 * @param idSistema: Sistema al que pertenecen los expedientes.
	 * @param usuario: Cadena con el usuario.
	 * @param where: Cláusula Where (null = sin filtrar)
	 * @param orderBy: Cláusula de Ordenación (null = sin ordenar)
	 * @param exclusiones: Cláusula de Exclusión.
	 * @return Array de TrExplorador con los 'TR_EXPLORADOR' solicitados, cuyo perfil no está en la TpoClausulaExclusion dada.
	 */
	@Override
	@Deprecated
	public TrExplorador[]  explorarExpedientesPCT (TpoPK idSistema, String usuario, ClausulaWhere where, ClausulaOrderBy orderBy,
			ClausulaExclusion exclusiones) throws TrException
	{
		// Si la propiedad idStmaDefecto no tiene valor, hay que establecerlo
		if ( null == idStmaDefecto ) {
			determinarSistemaDefecto();
		}
		
		// Determinación del sistema establecido
		TpoPK idStmaEstablecido = null;
		TpoPK idStmaApi = obtenerSistemaEstablecido().getREFSTMA();
		
		// Same rule as in obtenerDefProcedimientosDefinidosPCT: the API system wins only when it
		// is set and is not the default.
		if ( null!=idStmaApi && null!=idStmaDefecto && !idStmaDefecto.equals(idStmaApi) ) {
			idStmaEstablecido = idStmaApi;
		} else {
			idStmaEstablecido = idSistema;
		}
		
		// Filtrar el sistema por defecto sobre la cláusula where
		ClausulaWhere whereFiltrado = filtrarSistema(where, TrExplorador.CAMPO_REFSTMA);

		// Recuperación de los expedientes
		return explorarExpedientes(idStmaEstablecido, usuario, whereFiltrado, orderBy, exclusiones);
	}

	
	/**
	 * Consulta los perfiles de un usuario válidos para un sistema
	 */
	@Override
	@Deprecated
	public TrUsuarioPerfilUsuario[] obtenerPerfilesUsuarioPCT(ClausulaWhere where, ClausulaOrderBy orderBy) throws TrException {
		// Si la propiedad idStmaDefecto no tiene valor, hay que establecerlo
		if ( null == idStmaDefecto ) {
			determinarSistemaDefecto();
		}
		
		// Filtrar el sistema por defecto sobre la cláusula where
		ClausulaWhere whereFiltrado = filtrarSistema(where, TrUsuarioPerfilUsuario.CAMPO_REFSTMA);

		// Recuperación de los perfiles filtrados
		return obtenerPerfilesUsuario(whereFiltrado, orderBy);
	}
	
	
	/**
	 * Actualiza un registro de firma electrónica informando del hash de la petición y de los datos necesarios para realizar una consulta al PFirma.
	 * @param hashPeticion
	 * @param idDocExp
	 * @param hashDocumento
	 * @throws TrException
	 */
	@Override
	public void actualizarDatosTrasEnvioPortaFirmaPCT(String hashPeticion, String idDocExp, String hashDocumento)
		throws TrException
	{
		// Fails before taking a connection when conexion is null.
		if (conexion==null) throw new TrException("Se ha perdido la conexión");
		try {
			Connection conn = obtenerConexion();
			
			// Actualización del hash de la petición del Portafirma.
			StringBuffer actualizaPeticion = new StringBuffer(
					"UPDATE TR_FIRMAS_DOCEXP SET C_HASH_PTF=? WHERE DOEX_X_DOEX=?");

			PreparedStatement pstmt = TrUtil.createPreparedStatement(conn, actualizaPeticion, log.isDebugEnabled());
			pstmt.setString(1, hashPeticion);
			pstmt.setString(2, idDocExp);
			// The cast is made only when debug logging is on, which is the same flag passed to
			// createPreparedStatement.
			if (log.isDebugEnabled()) log.debug(((LoggableStatement)pstmt).getQueryString());
			pstmt.executeUpdate();
			pstmt.close();
			log.info("Registrada petición en Trew@");
			
			// Actualización del hash del documento devuelto por el PFirma.
			StringBuffer actualizaDocumento = new StringBuffer("UPDATE TR_DOCUMENTOS_EXPEDIENTES SET ");
			actualizaDocumento.append("C_HASH=?,");
			// The document hash and state 'E' are written in the same statement.
			actualizaDocumento.append("V_ESTADO='E' WHERE X_DOEX=?");
			
			pstmt = TrUtil.createPreparedStatement(conn, actualizaDocumento, log.isDebugEnabled());
			pstmt.setString(1, hashDocumento);
			pstmt.setString(2, idDocExp);
			if (log.isDebugEnabled()) log.debug(((LoggableStatement)pstmt).getQueryString());
		    pstmt.executeUpdate();
		    pstmt.close();
		    
		    // Si el auto-commit esta activado, se realiza un commit inmediato.
			if (autoCommit) {
				// Both updates are committed together only under autoCommit. Otherwise they stay
				// pending on the connection.
				conexion.commit();
			}
		} catch (TrException ex) {
			if (log.isErrorEnabled()) {}
			throw ex;
		} catch (Exception e) {
			// Other exceptions are rethrown as TrException carrying only their message.
			throw new TrException(e.getMessage());
		} finally {
			// Runs on success and on failure.
			devolverConexion();
		}
    }
	
	/**
	 * Recupera los hashes de las peticiones al Portafirma asociadas al documento.
	 * @param idDocExp
	 * @param peticiones
	 * @throws TrException
	 */
	@Override
	public void consultarPeticionesPortaFirmaPCT(String idDocExp, ArrayList peticiones)
		throws TrException
	{
		if (conexion==null) throw new TrException("Se ha perdido la conexión");
		try {
			PreparedStatement pstmt = null;
			ResultSet rs = null;
			String hashPeticion = null;
			Connection conn = obtenerConexion();
			
			StringBuffer consultaPeticion = new StringBuffer(
					"SELECT DISTINCT TDE.C_HASH_PTF as PET_C_HASH FROM TR_FIRMAS_DOCEXP TDE ");
			// Cálculo de todas las peticiones de firmas relacionadas con el documento.
			consultaPeticion.append("WHERE TDE.DOEX_X_DOEX=? AND C_HASH_PTF IS NOT NULL");
			
			pstmt = TrUtil.createPreparedStatement(conn, consultaPeticion, log.isDebugEnabled());
			pstmt.setString(1, idDocExp);
			if (log.isDebugEnabled()) log.debug(((LoggableStatement)pstmt).getQueryString());
			rs = pstmt.executeQuery();
			while (rs.next()) {
				hashPeticion = rs.getString("PET_C_HASH");
				peticiones.add(hashPeticion);
			}
			rs.close();
			pstmt.close();
		} catch(Exception e) {
			throw new TrException(e.getMessage());
		} finally {
			devolverConexion();
		}
    }
			
			
	
	/**
	 * Actualiza el resto de datos relacionados con las firmas digitales
	 * @param entrega [in]: Objeto EntregaWS recuperado por un objeto RetrievalResponse.
	 * @param petHash [in]: Hash de la petición del documento asociado
	 * @param sListaDocs [in/out]: Hashes de los documentos cuya firma digital se ha actualizado.
	 * @param organismoEnvia [in]: organismo del usuario validado en Trew@.
	 * @param pkcs7 [in]: Firma resultante de la implantación del servicio EntregaWS.
	 * @param fecha [in]: Fecha de la firma digital dada por el servicio EntregaWS.
	 * @param ipComponentePFirma: IP del servidor de firma de la petición del documento asociado.
	 * @throws TrException
	 */
	@Override
	public void actualizarFirmaDigitalPCT(EntregaWS entrega, String petHash,
			StringBuffer sListaDocs, String organismoEnvia,
			byte[] pkcs7, Timestamp fecha, String ipComponentePFirma) throws TrException
	{
		if (conexion==null) throw new TrException("Se ha perdido la conexión");
		try {
			PreparedStatement pstmt = null;
			ResultSet rs = null;
			
			Connection conn = obtenerConexion();
			// Recuperar las firmas asociadas a la petición e información para el bloqueo posterior
			StringBuffer queryFirmas =  new StringBuffer("SELECT FDE.USUA_C_USU_DIGI, ");
			queryFirmas.append(	   "FDE.DOEX_X_DOEX,FDE.PUOR_X_PUTR,FDE.PUOR_X_UORG ");
			queryFirmas.append(     ",FDE.C_TRANSACCION, FDE.B_PKCS7, FDE.F_FIRMA_DIGI ");
			queryFirmas.append(     ",DE.V_ESTADO ");
			queryFirmas.append("FROM TR_DOCUMENTOS_EXPEDIENTES DE,TR_FIRMAS_DOCEXP FDE,GN_USUARIOS U ");
			queryFirmas.append("WHERE DE.X_DOEX=FDE.DOEX_X_DOEX AND ");
			// Firmantes con identificador coincidente con el dado por el servicio EntregaWS.
			queryFirmas.append("FDE.USUA_C_USU_DIGI=U.C_USUARIO AND ");
			// Consultando el campo específico T_IDENTIFICADOR de la tabla de usuarios de Trew@.
			queryFirmas.append("U.T_IDENTIFICADOR=? AND ");
			// Recuperar las firmas digitales de la petición indicada.
			queryFirmas.append("FDE.C_HASH_PTF=? AND ");
			// Documento asociado a la firma digital.
			queryFirmas.append("DE.C_HASH=?");
			
			pstmt = TrUtil.createPreparedStatement(conn, queryFirmas, log.isDebugEnabled());
			// Binds, in order, the signer identifier matched against U.T_IDENTIFICADOR, the
			// request hash and the document hash returned by the Portafirma.
			pstmt.setString(1, entrega.getDESTCDNI());
			pstmt.setString(2, petHash);
			pstmt.setString(3, entrega.getDOCCHASH());
			if (log.isDebugEnabled()) log.debug(((LoggableStatement)pstmt).getQueryString());
			rs = pstmt.executeQuery();
			
			while (rs.next()) {
				String sTransaccion = rs.getString("C_TRANSACCION");
				InputStream input = rs.getBinaryStream("B_PKCS7");
				byte[] bPKCS7 = null;
				// B_PKCS7 may be NULL, and then bPKCS7 stays null.
				if (input!=null) bPKCS7 = TrUtil.inputStreamToByte(input);
				Timestamp tFechaFirmaDig = rs.getTimestamp("F_FIRMA_DIGI");
				BigDecimal bdDocExp = rs.getBigDecimal("DOEX_X_DOEX");
				String sUsuDig = rs.getString("USUA_C_USU_DIGI");
				String sPtoTrab = rs.getString("PUOR_X_PUTR");
				BigDecimal bdUniOrg = rs.getBigDecimal("PUOR_X_UORG");
				String estadoTrw = rs.getString("V_ESTADO");
				
				if ((entrega.getCTRANSACTIONID()!=null && !entrega.getCTRANSACTIONID().equals(sTransaccion)) ||
						(pkcs7!=null && !pkcs7.equals(bPKCS7) || (fecha!=null && !fecha.equals(tFechaFirmaDig))) && !estadoTrw.equals("F")) {
				
					PreparedStatement pstmtAux = null;
					ResultSet rsAux = null;
					String vFirmaDigi = "";
					String vEstado = "";
					
					// Actualizar la información relativa a la firma digital
					// Para ello hay que informar del valor de los campos de la tabla TR_DOCUMENTOS_EXPEDIENTES
					// para validar que se respeten las reglas asociadas.
					
					// Recuperar la información de los bloques del documento indicado
					TpoDate fechaTpo = new TpoDate(fecha);
					// The update needs both a usable date and a transaction id from EntregaWS.
					// Without them error -20126 is raised through gestionError.
					if (fecha!=null && fechaTpo.getDateVal()!=null && entrega.getCTRANSACTIONID()!=null) {
					  
						Timestamp fechaAux = null;
						if (fecha!=null) fechaAux = fechaTpo.getDateVal();
						pstmtAux = conn.prepareStatement(
								"SELECT DE.L_FIRMA_DIGI, "+ 
				                " DE.V_ESTADO, "+
				                " TD.STMA_X_STMA "+
				                " FROM TR_DOCUMENTOS_EXPEDIENTES DE,"+
				                " TR_TIPOS_DOCUMENTOS TD "+
				                " WHERE DE.TIDO_X_TIDO = TD.X_TIDO AND DE.X_DOEX = ? ");
						pstmtAux.setBigDecimal(1, bdDocExp);
						rsAux = pstmtAux.executeQuery();
						
						// If the document row is not found, vFirmaDigi stays "". The check below
						// then fails and error -20026 is thrown.
						if (rsAux.next()) {
							vFirmaDigi = rsAux.getString("L_FIRMA_DIGI");
							vEstado = rsAux.getString("V_ESTADO");
						}
						rsAux.close();
						pstmtAux.close();
						
						// The signature is written only for documents with L_FIRMA_DIGI = 'S' that
						// are not already in state 'F'. Otherwise error -20026 is raised.
						if (vFirmaDigi.equals("S") && !vEstado.equals("F")) {
							// Example of the T_AUXILIAR value:
							// COMP:NULL##IP:<ip>##TICO:NULL##USU:<user>##CODW:NULL##UORG:<org>. A
							// null ip or organismoEnvia is appended as the text "null".
							StringBuffer comp = new StringBuffer("COMP:");
							comp.append("NULL");
							comp.append("##IP:"); comp.append(ipComponentePFirma);
							comp.append("##TICO:"); comp.append("NULL");
							comp.append("##USU:"); comp.append(sUsuDig);
							comp.append("##CODW:"); comp.append("NULL");
							comp.append("##UORG:"); comp.append(organismoEnvia);
							
							if (log.isDebugEnabled()) log.debug("Entrando en actualizarFirmaDigital...");
							
							StringBuffer update = new StringBuffer("UPDATE TR_FIRMAS_DOCEXP ");
							update.append(" SET F_FIRMA_DIGI = ?, ");
							update.append(" C_TRANSACCION = ?, ");
							update.append(" B_PKCS7 = ?, ");
							update.append(" T_AUXILIAR = ? ");
							// The row is located by the document, digital signer, unit and
							// workstation values read from the current result row.
							update.append(" WHERE DOEX_X_DOEX = ? AND ");
							update.append(" USUA_C_USU_DIGI = ? AND ");
							update.append(" PUOR_X_UORG = ? AND ");
							update.append(" PUOR_X_PUTR = ?");
							
							pstmtAux = TrUtil.createPreparedStatement(conn, update, log.isDebugEnabled());
							// indice follows the order of the placeholders in the UPDATE.
							// Reordering the SET or WHERE columns requires reordering these
							// setters.
							int indice = 1;
							pstmtAux.setTimestamp(indice++, fechaAux);
							pstmtAux.setString(indice++, entrega.getCTRANSACTIONID());
							pstmtAux.setBytes(indice++, pkcs7);
							pstmtAux.setString(indice++, comp.toString());
							pstmtAux.setBigDecimal(indice++, (bdDocExp!=null?bdDocExp:null));
							pstmtAux.setString(indice++, sUsuDig);
							pstmtAux.setBigDecimal(indice++, (new TpoPK(bdUniOrg)!=null?bdUniOrg:null));
							pstmtAux.setString(indice++, sPtoTrab);
							
							if (log.isDebugEnabled()) log.debug(((LoggableStatement)pstmtAux).getQueryString());
							pstmtAux.executeUpdate();
							
							pstmtAux.close();
							
							// Anotar el valor del hash del bloque devuelto por el Portafirma para su bloqueo.
							if (entrega.getDOCCHASH()!=null && !"".equals(entrega.getDOCCHASH())) {
								// A comma goes only between entries. append returns the same
								// buffer, so the caller's sListaDocs receives the text.
								if (sListaDocs.length()>0) {
									sListaDocs = sListaDocs.append(",");
								}
								// Writes the hash in the form separarHashes reads back, with each
								// quote doubled. Example: ab'c is written as 'ab''c'.
								sListaDocs.append("'"+entrega.getDOCCHASH().replace("'", "''")+"'");
							}
						} else {
							int nError = -20026;
							throw new TrException(nError);
						}
					} else {
						int nError = -20126;
						throw gestionError(nError);
					}
				}
			}
			rs.close();
			pstmt.close();

		} catch(Exception e) {
			// Every exception is wrapped, including the TrException raised for -20026 or -20126.
			throw new TrException(e);
		} finally {
			devolverConexion();
		}
    }
	
	/**
	 * Modifica el estado de los bloques a 'F' (documentos asociados a la firma digital de la petición dada.)
	 * @param sListaDocs
	 * @throws TrException
	 */
	@Override
	public void bloqueoDocumentoTrasFirmaEnPortaFirmaPCT(String sListaDocs) throws TrException
	{
		if (conexion==null) throw new TrException("Se ha perdido la conexión");
		try {
			PreparedStatement pstmt = null;
			ResultSet rs = null;
			Connection conn = obtenerConexion();
			
			int nDoc = 0;
			String id = "";
			ArrayList<String> idsDoc = new ArrayList<String>();
			
			// Recuperar el identificador de los documentos afectados en función del hash
			// que han proporcionado.
			List<String> hashes = (sListaDocs!=null) ? separarHashes(sListaDocs) : new ArrayList<String>();
			// With no hashes the query is skipped, because "IN ()" is not valid SQL. In that case
			// no document changes state.
			if (!hashes.isEmpty()) {
				StringBuffer strDocs = new StringBuffer("SELECT X_DOEX");
				strDocs.append(" FROM TR_DOCUMENTOS_EXPEDIENTES");
				strDocs.append(" WHERE C_HASH IN (");
				// Adds one placeholder per hash. Example: three hashes give "IN (?,?,?)", bound by
				// the loop below at indexes 1 to 3.
				for (int i = 0; i < hashes.size(); i++) {
					strDocs.append(i == 0 ? "?" : ",?");
				}
				strDocs.append(")");
				
				pstmt = TrUtil.createPreparedStatement(conn, strDocs, log.isDebugEnabled());
				for (int i = 0; i < hashes.size(); i++) {
					pstmt.setString(i + 1, hashes.get(i));
				}
				if (log.isDebugEnabled()) log.debug(((LoggableStatement)pstmt).getQueryString());
				rs = pstmt.executeQuery();
				while (rs.next()) {
					idsDoc.add(rs.getString("X_DOEX"));
				}
				rs.close();
				pstmt.close();
			}
	
			// Modificar el estado del documento
			for(nDoc=0;nDoc<idsDoc.size();nDoc++) {
				id = (String)idsDoc.get(nDoc);
				modificarEstadoDocumento(
						new TpoPK(id), "F", null);
			}
		} catch(Exception e) {
			throw new TrException(e.getMessage());
		} finally {
			devolverConexion();
		}
	}

	/**
	 * Obtiene los valores de una lista de literales entre comillas simples separados por comas.
	 */
	private static List<String> separarHashes(String lista) {
		List<String> valores = new ArrayList<String>();
		StringBuilder actual = null;
		for (int i = 0; i < lista.length(); i++) {
			char c = lista.charAt(i);
			if (actual == null) {
				if (c == '\'') actual = new StringBuilder();
			} else if (c == '\'') {
				if (i + 1 < lista.length() && lista.charAt(i + 1) == '\'') {
					actual.append('\'');
					i++;
				} else {
					valores.add(actual.toString());
					actual = null;
				}
			} else {
				actual.append(c);
			}
		}
		return valores;
	}

}
