package es.pelvovio.cice.cmi.pct.componentes.trewa.trapiui;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import trewa.bd.sql.ClausulaOrderBy;
import trewa.bd.sql.ClausulaWhere;
import trewa.bd.sql.GeneradorOrderBy;
import trewa.bd.sql.GeneradorWhere;
import trewa.bd.sql.OperadorOrderBy;
import trewa.bd.tpo.TpoPK;
import trewa.bd.trapi.trapiui.tpo.TrParrafo;
import trewa.bd.trapi.trapiui.tpo.TrParrafoTipoDocumento;
import trewa.bd.trapi.trapiui.tpo.TrRegistroDocumento;
import trewa.bd.trapi.trapiui.tpo.TrTipoParrafo;
import trewa.bd.trapi.trapiui.tpo.dao.TrDefProcedimientoDAOOra;
import trewa.bd.trapi.trapiui.tpo.dao.TrExpedienteDAOOra;
import trewa.bd.trapi.trapiui.tpo.dao.TrInteresadoDAOOra;
import trewa.bd.trapi.trapiui.tpo.dao.TrParrafoTipoDocumentoDAOOra;
import trewa.bd.trapi.trapiui.tpo.editor.TrTipoParrafoEditor;
import trewa.exception.TrException;
import trewa.util.TrUtil;

/**
 * <p>
 * Usando la implantación para oracle y la definición de TrPCTAPIUIImpl
 * fijamos el tipo de acceso a oracle y creamos las clases para establecer
 * los métodos.
 * </p>
 *
 */
public final class TrPCTAPIUIOraImpl extends TrPCTAPIUIImpl implements Serializable {

	/**
	 * Every operation here follows the same pattern. It throws at once while conexion is null,
	 * checks roles and the document, borrows a connection with obtenerConexion, and hands it back
	 * with devolverConexion in a finally block on every path. Oracle-specific SQL such as
	 * EMPTY_CLOB() and DUAL is used throughout.
	 */
	private static final long serialVersionUID = 5507533943218515543L;

	/**
	 * Constructor de la clase
	 */
	public TrPCTAPIUIOraImpl() {
		log.debug("Dentro del constructor TrPCTAPIUIOraImpl()");

		// conexion stays null until it is set elsewhere. Until then, every method below throws "Se
		// ha perdido la conexión".
		conexion = null;
	}

	/**
	 * Constructor de la clase, recibe como parámetro el perfil con el que se va a trabajar.
	 *
	 * @param perfil: El perfil del usuario que entra en la aplicación. Si es <i>null</i>, significa que
	 * la aplicación llamadora no necesita restringir los valores al perfil del usuario
	 */
	public TrPCTAPIUIOraImpl(String perfil) {
		conexion = null;
		// A null perfil means values are not restricted to the user's profile.
		strPerfil = perfil;
	}

	/**
	 * Obtiene el tipo de acceso escogido como implantación
	 * @return tipo->1 es Oracle
	 */
	protected int getTipoAcceso() {
		// The value 1 identifies Oracle as the access type.
		return 1;
	}

	/**
	 * Obtiene los párrafos clasificados de un documento de un expediente
	 *
	 * @param idDocExpte:Identificador del documento de un expediente para el cual se quieren obtener los datos
	 * @param where:Cláusula where para limitar la salida de datos
	 * @param orderBy:Cláusula order by para ordenar la salida de datos
	 * @return Array de párrafos del documento que cumplen con las restricciones where y que se han ordenado
	 * según el order by especificado, o null si no hay ninguno
	 * @throws TrException:Recibe una excepción de la capa de tratamiento de recursos, si se produce algún error
	 */
	@Override
	public TrParrafo[] obtenerParrafosDocumento(TpoPK idDocExpte, ClausulaWhere where, ClausulaOrderBy orderBy) throws TrException {
		if (conexion == null)
			throw new TrException("Se ha perdido la conexión");

		PreparedStatement pstmt = null;
		ResultSet rs = null;

		ArrayList<TrParrafo> lst = new ArrayList<TrParrafo>();

		String strWhere = "";
		String strOrderBy = "";
		
		TrParrafo[] datosParr = null;

		// If either check fails, no query runs, lst stays empty and the method returns null.
		if (comprobarRoles("TR_R_USUARIO") && comprobarDocExp(idDocExpte, null)) {
			try {
				Connection conn = obtenerConexion();

				// With no ordering, or one with zero expressions, paragraphs come back by
				// ascending order field.
				if ((orderBy == null) || (orderBy.obtenerNumExpresiones() == 0)) { // Creamos el orderBy por defecto
					orderBy = new ClausulaOrderBy();
					orderBy.addExpresion(TrParrafo.CAMPO_ORDEN, OperadorOrderBy.ASCENDENTE);					
				} // if
				// Montamos la sentencia
				ArrayList<TrParrafo> listaParametros = new ArrayList<TrParrafo>();
				// generarWhere fills listaParametros with the bind values. strWhere comes before
				// the document id placeholder in the SQL text, so those values must be bound first
				// and in the same order.
				strWhere=GeneradorWhere.generarWhere(where, listaParametros);				
				strOrderBy = GeneradorOrderBy.generarOrderBy(orderBy);
				
				String modoGenDoc = null;
				
				// If the document row is missing, or V_MODOGEN is not "P", modoGenDoc is not "P"
				// and the PDF configuration is skipped.
				String sqlModoGen = "SELECT V_MODOGEN FROM TR_DOCUMENTOS_EXPEDIENTES WHERE X_DOEX = ?";
				
				PreparedStatement pstmtAux=conn.prepareStatement(sqlModoGen);
				pstmtAux.setBigDecimal(1, idDocExpte.getPkVal());
				ResultSet rsAux= pstmtAux.executeQuery();
				
				if(rsAux.next()){					
					modoGenDoc=rsAux.getString("V_MODOGEN");
				}
				rsAux.close();
				pstmtAux.close();
				// Establecemos la configuración de generación de PDF en caso de que sea necesario					
				if(modoGenDoc!=null && modoGenDoc.equals("P")){
					// This must run before the paragraphs are read.
					establecerConfiguracionGeneracionPdf(idDocExpte);
				}
				
				// Recuperamos los datos de todos los párrafos del documento
				pstmt = conn.prepareStatement( 
						"SELECT PD.X_PADO, PD.T_ETIQUETA, PD.B_PARRAFO, PD.N_ORDEN, PD.V_ALINEACION, " 
						+ " PD.V_ESTILO, PD.V_ESTILO_ETIQ, PD.L_EDITABLE, PD.B_IMAGEN, PD.T_FORMATO, PD.T_NOMB_FICHERO, PD.TIPA_X_TIPA," 
						+ " TP.C_ABREVIATURA ," 
						+ " TP.D_DESCRIPCION "
						+ " FROM TR_PARRAFOS_DOCEXPS PD"
						+ " ,TR_TIPOS_PARRAFOS TP " 
						+ strWhere 
						+ (strWhere.equals("")?" WHERE ":" AND ") + "PD.DOEX_X_DOEX = ? "
						+ " AND PD.TIPA_X_TIPA = TP.X_TIPA "
						+ strOrderBy);
				
				// establecerParametrosWhere returns the next free index. For example, with two
				// WHERE parameters they take indexes 1 and 2, and the document id is bound at 3.
				// With no WHERE, the document id is bound at 1.
				int indice=1;
				indice=GeneradorWhere.establecerParametrosWhere(pstmt, indice, listaParametros);
				// establezco valores de los campos de  WHERE
				// Establezco en el WHERE el valor de idDocExpte
				pstmt.setBigDecimal(indice++, idDocExpte.getPkVal());
				
				rs = pstmt.executeQuery();

				// Se transforman los datos de los párrafos para devolverlos como un objeto TrParrafo
				while (rs.next()) {
					TrParrafo datParr = new TrParrafo();
					datParr.setREFPARRDOC(new TpoPK(rs.getBigDecimal("X_PADO")));
					datParr.setETIQUETA(rs.getString("T_ETIQUETA"));
					Clob clob = rs.getClob("B_PARRAFO");
					// The CLOB is converted through conexion rather than the borrowed conn.
					String auxParr = TrUtil.clobToString(conexion, clob);
					datParr.setPARRAFO(auxParr);
					datParr.setORDEN(rs.getLong("N_ORDEN"));
					datParr.setALINEACION(rs.getString("V_ALINEACION"));
					datParr.setESTILO(rs.getString("V_ESTILO"));
					datParr.setESTILOETIQ(rs.getString("V_ESTILO_ETIQ"));
					datParr.setEDITABLE(rs.getString("L_EDITABLE"));
					// Se transforman los datos de los tipos de párrafo para devolverlos como un objeto TrTipoParrafo
					TrTipoParrafo tipoParr = new TrTipoParrafo();
					tipoParr.setREFTIPOPARR(new TpoPK(rs.getBigDecimal("TIPA_X_TIPA")));
					tipoParr.setABREVIATURA(rs.getString("C_ABREVIATURA"));
					tipoParr.setDESCRIPCION(rs.getString("D_DESCRIPCION"));
					// Obtenemos el tipo de párrafo editor
					TrTipoParrafoEditor aux = null;
              TrTipoParrafoEditor tipoParrafoEditor = null;
					// The editor is looked up by abbreviation. If it is not found, the default
					// editor is used. If there is no default either, tipoParrafoEditor stays null
					// and the paragraph type carries no editor.
					aux = obtenerTipoParrafoEditor(tipoParr.getABREVIATURA());
					if (aux == null) {
						// Si la información no aparece en XML cargamos el tipoParrafoEditor por defecto.
						aux = obtenerTipoParrafoEditorPorDefecto();
						if (aux != null) {
							// A new editor is built and its fields are copied from aux. This keeps
							// the DefinidoXml flag set below off the object returned by the
							// lookup. Item editors are added as the same instances.
							tipoParrafoEditor = new TrTipoParrafoEditor();
							tipoParrafoEditor.setAbreviatura(aux.getAbreviatura());
							tipoParrafoEditor.setDescripcion(aux.getDescripcion());
							tipoParrafoEditor.setPorDefecto(aux.isPorDefecto());
							int size = aux.getSizeItems();
							for (int i=0; i<size; i++) {
								tipoParrafoEditor.addItemEditor(aux.getItemEditor(i));
							}
							// false marks an editor that came from the default, not from the XML
							// definition.
							tipoParrafoEditor.setDefinidoXml(false);
						}						
					} else {
						tipoParrafoEditor = new TrTipoParrafoEditor();
						tipoParrafoEditor.setAbreviatura(aux.getAbreviatura());
						tipoParrafoEditor.setDescripcion(aux.getDescripcion());
						tipoParrafoEditor.setPorDefecto(aux.isPorDefecto());
						for (int i = 0; i < aux.getSizeItems(); i++) {
							tipoParrafoEditor.addItemEditor(aux.getItemEditor(i));
						}
						// true marks an editor found for this abbreviation in the XML.
						tipoParrafoEditor.setDefinidoXml(true);
					}
					tipoParr.setTIPOPARRAFOEDITOR(tipoParrafoEditor);
					datParr.setTIPOPARRAFO(tipoParr);
					byte[] imagen = TrUtil.inputStreamToByte(rs.getBinaryStream("B_IMAGEN"));
					datParr.setIMAGEN(imagen);
					datParr.setFORMATO(rs.getString("T_FORMATO"));
					datParr.setNOMBREFICHERO(rs.getString("T_NOMB_FICHERO"));
					lst.add(datParr);
				} // while
				rs.close();
				pstmt.close();
			} // try
			catch (Exception ex) {
				if (log.isErrorEnabled()) {
				} // if
				// Every exception, SQLException included, is rewrapped as a TrException carrying
				// only the message.
				throw new TrException(ex.getMessage());
			} // catch
			finally {
				devolverConexion();
			} // finally
		} // if
		// No matching paragraphs gives null, not an empty array, so callers must check for null.
		if (lst.size() == 0) {
				return null;
			} // if
			datosParr = new TrParrafo[lst.size()];
			datosParr = lst.toArray(datosParr);
		return datosParr;
	} // obtenerParrafosDocumento

	/**
	 * Materialización del método de añadir parrafos de otro documento.
	 * <br>Se copian los párrafos de cabecera del documento origen al destino, sustituyendo sus variables.
	 * <br>Se comprueba que existan los documentos y que se tienen permisos sobre el destino.
	 *
	 * @param idDocExpteOrigen El identificador del documento del expediente del cual se quieren copiar los párrafos
	 * @param idDocExpteDestino El identificador del documento del expediente a donde se quieren copiar los párrafos
	 * @param ordenParrafoInicio El orden a partir del cual se quieren copiar los párrafos
	 * @throws TrException If there is an error 
	 * 
	 */
	@Override
	public void incluirDocumento(TpoPK idDocExpteOrigen, TpoPK idDocExpteDestino, long ordenParrafoInicio) throws TrException {

		if (conexion == null) {
			throw new TrException("Se ha perdido la conexión");
		} // if
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		BigDecimal idStma = null;

		// Both documents are checked with "N", but permissions are checked below only on the
		// destination.
		if (comprobarRoles("TR_R_USUARIO") && comprobarDocExp(idDocExpteOrigen, "N") && comprobarDocExp(idDocExpteDestino, "N")) {

			// When comprobarPermisos is "S", the full check with "E" runs. Otherwise the variant
			// without user permissions runs.
			if (comprobarPermisos.equals("S")) {
				comprobarPermisosDoc(idDocExpteDestino, "E", "I", "S");
			} // if
			else {
				comprobarNoPermisosDoc(idDocExpteDestino, "I", "S");
			} // else

			try {
				conn = obtenerConexion();
				// Establecemos un punto de guardado
				conn.setSavepoint();

				// Desplazamos los párrafos para hacer hueco a los nuevos
				desplazarParrafos(idDocExpteOrigen, idDocExpteDestino, ordenParrafoInicio);

				// The STMA id comes from the origin document's type. Variable substitution needs
				// it. When it is null, nothing is copied and nothing is committed.
				pstmt = conn.prepareStatement("SELECT  STMA_X_STMA FROM TR_DOCUMENTOS_EXPEDIENTES, TR_TIPOS_DOCUMENTOS "
						+ "WHERE X_TIDO = TIDO_X_TIDO AND X_DOEX = ?");

				pstmt.setBigDecimal(1, idDocExpteOrigen.getPkVal());
				rs = pstmt.executeQuery();
				if (rs.next()) {
					idStma = rs.getBigDecimal("STMA_X_STMA");
				} // if

				rs.close();
				pstmt.close();

				if (idStma != null) {

					// Only paragraphs whose type has V_UBICACION 'C' are copied, in N_ORDEN order,
					// so the relative order of the origin is kept.
					pstmt = conn
							.prepareStatement("SELECT PD.X_PADO, PD.N_ORDEN, PD.V_ALINEACION, PD.V_ESTILO, PD.DOEX_X_DOEX, PD.T_ETIQUETA, PD.V_ESTILO_ETIQ, PD.TIPA_X_TIPA, PD.L_EDITABLE "
									+ "FROM TR_PARRAFOS_DOCEXPS PD, TR_TIPOS_PARRAFOS TP "
									+ "WHERE DOEX_X_DOEX = ? AND TIPA_X_TIPA = X_TIPA AND V_UBICACION IN ('C'"
									+ ") ORDER BY N_ORDEN");

					pstmt.setBigDecimal(1, idDocExpteOrigen.getPkVal());

					rs = pstmt.executeQuery();

					int i = 1;

					while (rs.next()) {
						TpoPK xPado = new TpoPK(rs.getBigDecimal("X_PADO"));

						// A null result skips the insert, but i still advances at the end of the
						// loop. For example, starting at 5 with three paragraphs and a null second
						// one, the copies get orders 5 and 7, leaving a gap at 6.
						String strParrafo = sustituirVariablesParrafoDocumento(new TpoPK(idStma), xPado);

						if (strParrafo != null) {
							PreparedStatement pstmtUpd = conn
									.prepareStatement("INSERT INTO TR_PARRAFOS_DOCEXPS "
											+ "(X_PADO, B_PARRAFO, N_ORDEN, V_ALINEACION, V_ESTILO, DOEX_X_DOEX, T_ETIQUETA, V_ESTILO_ETIQ, TIPA_X_TIPA, L_EDITABLE) "
											+ "VALUES (?,EMPTY_CLOB(),?,?,?,?,?,?,?,?)");
							
							// The new key comes from the TR_S_PADO sequence, read through
							// conexion.
							BigDecimal idParr = conexion.obtenerValorSecuencia("TR_S_PADO");
							pstmtUpd.setBigDecimal(1, idParr);
							pstmtUpd.setLong(2, ordenParrafoInicio + i - 1);
							pstmtUpd.setString(3, rs.getString("V_ALINEACION"));
							pstmtUpd.setString(4, rs.getString("V_ESTILO"));
							pstmtUpd.setBigDecimal(5, idDocExpteDestino.getPkVal());
							pstmtUpd.setString(6, rs.getString("T_ETIQUETA"));
							pstmtUpd.setString(7, rs.getString("V_ESTILO_ETIQ"));
							pstmtUpd.setBigDecimal(8, rs.getBigDecimal("TIPA_X_TIPA"));
							pstmtUpd.setString(9, rs.getString("L_EDITABLE"));

							pstmtUpd.executeUpdate();

							pstmtUpd.close();

							// B_PARRAFO was inserted as EMPTY_CLOB(), so the row has a CLOB
							// locator. The locator is selected back and the text is written into
							// it. If the row is not found, the paragraph stays empty.
							PreparedStatement pstmtClob = conn.prepareStatement("SELECT B_PARRAFO FROM TR_PARRAFOS_DOCEXPS WHERE X_PADO = ?");
							pstmtClob.setBigDecimal(1, idParr);
							ResultSet rsClob = pstmtClob.executeQuery();

							if (rsClob.next()) {
								Clob clob = rsClob.getClob(1);
								TrUtil.stringToClob(clob, strParrafo);
							} // if

							rsClob.close();
							pstmtClob.close();

						} // if

						++i;

					} // while

					rs.close();

					pstmt.close();

					// With autoCommit off, the caller decides when to commit.
					if (autoCommit) {
						conn.commit();
					} // if
				} // if
			} // try
			catch (SQLException ex) {
				if (log.isErrorEnabled()) {
					log.error(ex);
				} // if
				throw new TrException(ex.getMessage());
			} // catch
			finally {
				devolverConexion();
			} // finally
		} // if
	} // incluirDocumento

	/**
	 * Agrega un conjunto de párrafos a un documento.
	 * <br>Cada párrafo se inserta como nuevo, con un identificador generado por secuencia que se
	 * asigna también al objeto recibido.
	 * 
	 * @param idDocExpte: identificador del documento del expediente al que se añaden los párrafos
	 * @param datosParrafo: Array de párrafos que se van a grabar en el documento con el identificador idDocExpte. 
	 * Cada objeto del array posee, entre otras cosas, el campo ORDEN, que dice en qué posición debe colocar el nuevo párrafo.
	 * @throws: TrException que se produzca desde la capa de recursos con cualquier error en el proceso
	 */
	@Override
	public void incorporarParrafosDocumento(TpoPK idDocExpte, TrParrafo[] datosParrafo) throws TrException {

		if (conexion == null) {
			throw new TrException("Se ha perdido la conexión");
		} // if

		Connection conn = null;
		PreparedStatement pstmt = null;

		if (comprobarRoles("TR_R_USUARIO") && comprobarDocExp(idDocExpte, "N")) {

			if (comprobarPermisos.equals("S")) {
				comprobarPermisosDoc(idDocExpte, "E", "I", "S");
			} // if
			else {
				comprobarNoPermisosDoc(idDocExpte, "I", "S");
			} // else

			// A null array returns only after the role and permission checks, without borrowing a
			// connection. An empty array runs the loop zero times.
			if (datosParrafo == null) {
				return;
			} // if

			try {
				conn = obtenerConexion();
				// Establecemos un punto de guardado
				conn.setSavepoint();

				for (int i = 0; i < datosParrafo.length; i++) {
					// Generamos la clave primaria como una secuencia.
					
					pstmt = conn.prepareStatement("INSERT INTO TR_PARRAFOS_DOCEXPS (X_PADO, T_ETIQUETA, B_PARRAFO ,N_ORDEN, " + "V_ALINEACION, V_ESTILO, V_ESTILO_ETIQ, L_EDITABLE, TIPA_X_TIPA, DOEX_X_DOEX, B_IMAGEN, T_FORMATO, T_NOMB_FICHERO) VALUES (?, ?,EMPTY_CLOB(),?,?,?,?,?,?,?,?,?,?)");

					// The sequence id is written into the caller's object before the INSERT runs.
					// If the INSERT fails, the object still holds the new id.
					BigDecimal idParr = conexion.obtenerValorSecuencia("TR_S_PADO");
					datosParrafo[i].setREFPARRDOC(new TpoPK(idParr));
					pstmt.setBigDecimal(1, idParr);
					pstmt.setString(2, datosParrafo[i].getETIQUETA());
					// ORDEN is stored as given. This method does not shift existing paragraphs, so
					// the caller must avoid clashing orders.
					pstmt.setLong(3, datosParrafo[i].getORDEN());
					pstmt.setString(4, datosParrafo[i].getALINEACION());
					pstmt.setString(5, datosParrafo[i].getESTILO());
					pstmt.setString(6, datosParrafo[i].getESTILOETIQ());
					pstmt.setString(7, datosParrafo[i].getEDITABLE());
					// Each paragraph needs a type with a key, since the key is read through both
					// getters.
					pstmt.setBigDecimal(8, datosParrafo[i].getTIPOPARRAFO().getREFTIPOPARR().getPkVal());
					pstmt.setBigDecimal(9, idDocExpte.getPkVal());
					pstmt.setBytes(10, datosParrafo[i].getIMAGEN());
					pstmt.setString(11, datosParrafo[i].getFORMATO());
					pstmt.setString(12, datosParrafo[i].getNOMBREFICHERO());
					pstmt.executeUpdate();
					pstmt.close();
					// The text goes into the EMPTY_CLOB() inserted above, through its selected
					// locator.
					PreparedStatement pstmtClob = conn.prepareStatement("SELECT B_PARRAFO FROM TR_PARRAFOS_DOCEXPS WHERE X_PADO = ?");
					pstmtClob.setBigDecimal(1, idParr);
					ResultSet rsClob = pstmtClob.executeQuery();
					if (rsClob.next()) {
						Clob clob = rsClob.getClob(1);
						TrUtil.stringToClob(clob, datosParrafo[i].getPARRAFO());
					}
					rsClob.close();
					pstmtClob.close();
				} // for

				if (autoCommit) {
					conn.commit();
				} // if
			} // try
			catch (SQLException ex) {
				if (log.isErrorEnabled()) {
					log.error(ex);
				} // if
				throw new TrException(ex.getMessage());
			} // catch
			finally {
				devolverConexion();
			} // finally
		} // if
	}

	/**
	 * Se usa este método para modificar los datos de un párrafo determinado.
	 * <br>En datosParrafo debe venir el identificador del párrafo (X_PADO).
	 * <br>Se comprueban roles y existencia del párrafo. Si el párrafo es no editable se produce error.
	 * 
	 * @param datosParrafo. Párrafo que se va a modificar en la base de datos.
	 * @throws TrException Si se produce algún error en el proceso.
	 * 
	 */
	@Override
	public void modificarParrafoDocumento(TrParrafo datosParrafo) throws TrException {

		if (conexion == null) {
			throw new TrException("Se ha perdido la conexión");
		} // if

		PreparedStatement pstmt = null;
		ResultSet rs = null;

		TpoPK docExp = new TpoPK();
		String edit = null;

		if (comprobarRoles("TR_R_USUARIO")) {

			if (datosParrafo == null) {
				datosParrafo = new TrParrafo();
			} // if

			try {
				Connection conn = obtenerConexion();

				// The owning document and the editable flag are read from the database, not taken
				// from the caller's object.
				pstmt = conn.prepareStatement("SELECT DOEX_X_DOEX as X_DOEX, L_EDITABLE FROM TR_PARRAFOS_DOCEXPS "
						+ "WHERE X_PADO = ?");
				pstmt.setBigDecimal(1, datosParrafo.getREFPARRDOC().getPkVal());

				rs = pstmt.executeQuery();

				if (rs.next()) {
					docExp.setPkVal(rs.getBigDecimal("X_DOEX"));
					edit = rs.getString("L_EDITABLE");
				} // if

				rs.close();
				pstmt.close();

				// If no paragraph has this id, error -20027 is raised.
				if (docExp.getPkVal() == null) {
					throw gestionError(-20027L);
				} // if

				// Permissions are checked against the document that owns the paragraph in the
				// database.
				if (comprobarPermisos.equals("S")) {
					comprobarPermisosDoc(docExp, "E", "I", "S");
				} // if
				else {
					comprobarNoPermisosDoc(docExp, "I", "S");
				} // else

				// A missing flag counts as not editable and raises -20026. This check comes after
				// the permission check.
				if (edit == null || edit.equals("N")) {
					throw gestionError(-20026L);
				} // if

				// Grabamos en UPDATE los datos de datosParrafo en la BD. 
				pstmt = conn.prepareStatement("UPDATE TR_PARRAFOS_DOCEXPS SET T_ETIQUETA = ?, B_PARRAFO = EMPTY_CLOB(), N_ORDEN = ?, "
						+ "V_ALINEACION = ?, V_ESTILO = ?, " + "V_ESTILO_ETIQ = ?, TIPA_X_TIPA = ?, B_IMAGEN = ?, " + "T_FORMATO = ?, T_NOMB_FICHERO = ? " + "WHERE X_PADO = ?");
				// The UPDATE sets neither DOEX_X_DOEX nor L_EDITABLE. A paragraph cannot change
				// document or editability here.
				pstmt.setString(1, datosParrafo.getETIQUETA());
				pstmt.setLong(2, datosParrafo.getORDEN());
				pstmt.setString(3, datosParrafo.getALINEACION());
				pstmt.setString(4, datosParrafo.getESTILO());
				pstmt.setString(5, datosParrafo.getESTILOETIQ());
				pstmt.setBigDecimal(6, datosParrafo.getTIPOPARRAFO().getREFTIPOPARR().getPkVal());
				pstmt.setBytes(7, datosParrafo.getIMAGEN());
				pstmt.setString(8, datosParrafo.getFORMATO());
				pstmt.setString(9, datosParrafo.getNOMBREFICHERO());
				pstmt.setBigDecimal(10, datosParrafo.getREFPARRDOC().getPkVal());

				pstmt.executeUpdate();

				pstmt.close();
				
				// B_PARRAFO was reset to EMPTY_CLOB() by the UPDATE, so the new text is written
				// through its locator.
				PreparedStatement pstmtClob = conn.prepareStatement("SELECT B_PARRAFO FROM TR_PARRAFOS_DOCEXPS WHERE X_PADO = ?");
				pstmtClob.setBigDecimal(1, datosParrafo.getREFPARRDOC().getPkVal());
				ResultSet rsClob = pstmtClob.executeQuery();
				if(rsClob.next()){
					Clob clob = rsClob.getClob(1);
					TrUtil.stringToClob(clob, datosParrafo.getPARRAFO());
				}
				rsClob.close();
				pstmtClob.close();

				if (autoCommit) {
					conn.commit();
				} // if
			} // try
			catch (TrException ex) {
				if (log.isErrorEnabled()) {
				} // if
				// A TrException is rethrown as is, so error codes such as -20026 and -20027 reach
				// the caller.
				throw ex;
			} // catch
			catch (Exception ex) {
				if (log.isErrorEnabled()) {
				} // if
				throw new TrException(ex.getMessage());
			} // catch
			finally {
				devolverConexion();
			} // finally
		} // if
	} // modificarParrafoDocumento

	/**
	 * Se usa para tramitar las caducidades relativas a un expediente. Recupera las caducidades vigentes definidas para una transición,
	 * calcula la fecha límite ayudándose de <i>calculaCaducidad</i> y la crea o reinicia en la tabla de
	 * caducidades de expedientes; desactiva las caducidades limitadas por la transición y
	 * envía los mensajes oportunos al sistema de avisos, incluidos los avisos programados pendientes.
	 * 
	 * @param idDefProc: El identificador de definición de procedimiento al que corresponde la transición
	 * @param idTrans: el identificador de la transición que se ejecuta
	 * @param idExp: El identificador del expediente que se está ejecutando.
	 * @param fecha: la fecha desde la cual se cuentan las caducidades; si es null se toma la actual.
	 * @throws TrException: Si se produce error durante el proceso
	 */
	protected void tramitarCaducidades(TpoPK idDefProc, TpoPK idTrans, TpoPK idExp, Timestamp fecha) throws TrException {

		if (conexion == null) {
			throw new TrException("Se ha perdido la conexión");
		} // if

		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		// The formatter is used only for the date shown in the messages.
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

		// With a null fecha, the count starts now.
		if (fecha == null) {
			fecha = new Timestamp(System.currentTimeMillis());
		} // if

		try {
			conn = obtenerConexion();
			// Establecemos un punto de guardado
			conn.setSavepoint();

			// Esta instrucción obtiene la lista de caducidades vigentes para una transición de procedimiento
			pstmt = conn.prepareStatement("SELECT C.X_CADU, C.V_UNIDAD, C.N_UNIDADES, " + "C.C_ABREVIATURA, C.D_DESCRIPCION " + "FROM TR_CADUCIDADES C "
					+ "WHERE C.TIEV_X_TIEV = ? AND C.TRAN_X_TRAN = ? AND C.L_VIGENTE = 'S'");

			// Current caducidades are those defined for this procedure definition (TIEV) and this
			// transition.
			pstmt.setBigDecimal(1, idDefProc.getPkVal());
			pstmt.setBigDecimal(2, idTrans.getPkVal());
			rs = pstmt.executeQuery();

			while (rs.next()) // Caducidades vigentes
			{
				String vUnidad = rs.getString("V_UNIDAD");
				int nUnidades = rs.getInt("N_UNIDADES");
				Timestamp fechaLimite = null; // se calcula, no se recupera.
				BigDecimal xCadu = rs.getBigDecimal("X_CADU");

				// aquí se calcula la fecha de caducidad de cada una.
				fechaLimite = super.calculaCaducidad("A", vUnidad, nUnidades, fecha, null, null);

				// Si no existe una caducidad activa para el expediente la insertamos, si no la modificamos.
				PreparedStatement pstmtCadExp = conn.prepareStatement("SELECT CE.X_CAEX FROM TR_CADUCIDADES_EXPS CE WHERE CE.CADU_X_CADU = ? AND CE.EXPE_X_EXPE = ? AND CE.L_ACTIVA ='S'");
				// Only an active row is considered. If several exist, the first one returned is
				// used.
				pstmtCadExp.setBigDecimal(1, xCadu);
				pstmtCadExp.setBigDecimal(2, idExp.getPkVal());

				ResultSet rsCadExp = pstmtCadExp.executeQuery();
				BigDecimal caduExp = null;
				if (rsCadExp.next()) {
					caduExp = rsCadExp.getBigDecimal("X_CAEX");
				} // if

				rsCadExp.close();
				pstmtCadExp.close();
				PreparedStatement pstmtUpd = null;

				// With no active row, a new count starts at fecha. Otherwise the existing row gets
				// new start and limit dates.
				if (caduExp == null) {
					pstmtUpd = conn.prepareStatement("INSERT INTO TR_CADUCIDADES_EXPS(CADU_X_CADU, EXPE_X_EXPE, " + "L_ACTIVA, X_CAEX, F_INICIO, F_LIMITE) " + "VALUES (?, ?,'S',?,?, ?)");
					pstmtUpd.setBigDecimal(1, xCadu);
					pstmtUpd.setBigDecimal(2, idExp.getPkVal());
					pstmtUpd.setBigDecimal(3, obtenerValorSecuencia("TR_S_CAEX"));
					pstmtUpd.setTimestamp(4, fecha);
					pstmtUpd.setTimestamp(5, fechaLimite);
					pstmtUpd.executeUpdate();
					pstmtUpd.close();
					enviarMensajeStma("CON FECHA \"" + sdf.format(fecha) + "\", EL SISTEMA "
							+ "HA EMPEZADO A CONTAR EL TIEMPO PARA LA CADUCIDAD \"" + rs
							.getString("C_ABREVIATURA") + "-" + rs.getString("D_DESCRIPCION") + "\" DE ESTE EXPEDIENTE.", "B", strUsuario, idExp);
				} // if
				else {
					pstmtUpd = conn.prepareStatement("UPDATE TR_CADUCIDADES_EXPS SET F_INICIO = ?, F_LIMITE = ? WHERE X_CAEX = ?");
					pstmtUpd.setTimestamp(1, fecha);
					pstmtUpd.setTimestamp(2, fechaLimite);
					pstmtUpd.setBigDecimal(3, caduExp);
					pstmtUpd.executeUpdate();
					pstmtUpd.close();

					// Borramos las modificaciones de la caducidad reiniciada
					pstmtUpd = conn.prepareStatement("DELETE FROM TR_MODIFICACIONES_CADUCIDADES WHERE CAEX_X_CAEX = ?");
					pstmtUpd.setBigDecimal(1, caduExp);
					pstmtUpd.executeUpdate();
					pstmtUpd.close();

					enviarMensajeStma("CON FECHA \"" + sdf.format(fecha) + "\", EL SISTEMA " + "HA REINICIADO LA CUENTA DEL TIEMPO PARA LA CADUCIDAD \"" + rs
							.getString("C_ABREVIATURA") + "-" + rs.getString("D_DESCRIPCION") + "\" DE ESTE EXPEDIENTE.", "B", strUsuario, idExp);
				} // else
			} // while

			rs.close();
			pstmt.close();

			// Caducidades del expediente limitadas por esta transición.
			
			String sqlDesCadMens = "SELECT DISTINCT C.X_CADU, C.C_ABREVIATURA, C.D_DESCRIPCION, LITERAL "
				+ "FROM TR_LIMITES_CADUCIDADES LC, "
				+ "TR_CADUCIDADES_EXPS CE, TR_CADUCIDADES C "
				+ "LEFT OUTER JOIN " 
				+ " (SELECT CADU_X_CADU, ', LA CUAL SE ENCONTRABA FUERA DE PLAZO' as LITERAL FROM TR_CADUCIDADES_EXPS WHERE F_LIMITE < ? AND EXPE_X_EXPE = ?) CEF "
				+ " on (CEF.CADU_X_CADU = C.X_CADU)"
				+ "WHERE C.X_CADU = LC.CADU_X_CADU AND C.TIEV_X_TIEV = ? AND LC.TRAN_X_TRAN = ? AND C.X_CADU = CE.CADU_X_CADU " 
				+ " AND CE.EXPE_X_EXPE = ? ";
			
			// LITERAL is non-null when any row of this expediente for the caducidad has F_LIMITE
			// before fecha. The subquery does not look at L_ACTIVA. DISTINCT keeps one row per
			// caducidad when the expediente has several rows for it.
			pstmt = conn.prepareStatement(sqlDesCadMens);
			// obtenemos una lista con las caducidades limitadas, que habrá que desactivar.
			// LITERAL es null si la caducidad no estaba vencida o el texto de fuera de plazo si ya lo estaba.
			pstmt.setTimestamp(1, fecha);
			// Bind order follows the placeholders in the text. The subquery comes first (fecha,
			// expediente), then the main WHERE (procedure, transition, expediente).
			pstmt.setBigDecimal(2, idExp.getPkVal());
			pstmt.setBigDecimal(3, idDefProc.getPkVal());
			pstmt.setBigDecimal(4, idTrans.getPkVal());
			pstmt.setBigDecimal(5, idExp.getPkVal());
			rs = pstmt.executeQuery();

			while (rs.next()) {
				// Paramos las caducidades que son limitadas y hay que parar.
				PreparedStatement pstmtUpd = conn
					.prepareStatement("UPDATE TR_CADUCIDADES_EXPS SET L_ACTIVA='N' WHERE EXPE_X_EXPE = ? AND L_ACTIVA = 'S' AND CADU_X_CADU = ?");
				pstmtUpd.setBigDecimal(1, idExp.getPkVal());
				pstmtUpd.setBigDecimal(2,rs.getBigDecimal("X_CADU"));
				pstmtUpd.executeUpdate();
				pstmtUpd.close();				
				String literal = rs.getString("LITERAL");

				enviarMensajeStma("CON FECHA \"" + sdf.format(fecha) + "\", EL SISTEMA " 
					+ "HA DEJADO DE CONTAR EL TIEMPO PARA LA CADUCIDAD \"" 
					+ rs.getString("C_ABREVIATURA") + "-" + rs.getString("D_DESCRIPCION") + "\" DE ESTE EXPEDIENTE"
					+ (literal == null ? "" : literal), 
					"B", strUsuario, idExp);
			} // while

			rs.close();
			pstmt.close();

			// These are pending notices programmed for this transition on active caducidades.
			// Caducidades just deactivated above are no longer included.
			pstmt = conn.prepareStatement("SELECT DISTINCT AC.X_AVCA, AC.USUA_C_USU_CRE, T.T_ETIQUETA, T.D_TRANSICION, "
					+ "C.C_ABREVIATURA, C.D_DESCRIPCION, AC.USUA_C_USU_AVI " + "FROM TR_CADUCIDADES C, TR_CADUCIDADES_EXPS CE, "
					+ "TR_AVISOS_CADUCIDADES AC, TR_TRANSICIONES T " + "WHERE C.X_CADU = CE.CADU_X_CADU AND "
					+ "CE.X_CAEX = AC.CAEX_X_CAEX " + "AND AC.TRAN_X_TRAN = ? AND CE.EXPE_X_EXPE = ? AND CE.L_ACTIVA = 'S' " // Me aseguro de que son para la caducidad activa
					+ "AND AC.L_REALIZADO = 'N'"); // Aún no se ha realizado

			pstmt.setBigDecimal(1, idTrans.getPkVal());
			pstmt.setBigDecimal(2, idExp.getPkVal());

			rs = pstmt.executeQuery();

			while (rs.next()) {
				// A continuación, se establecen los mensajes para el sistema de avisos
				enviarMensajeStma("EL USUARIO \"" + rs.getString("USUA_C_USU_CRE") + "\" "
						+ "PROGRAMÓ ESTE AVISO PARA USTED EN EL TRÁMITE \"" + rs.getString("T_ETIQUETA") + "-" + rs.getString("D_TRANSICION") + "\" "
						+ "EN RELACIÓN CON LA CADUCIDAD \"" + rs.getString("C_ABREVIATURA") + "-" + rs.getString("D_DESCRIPCION") + "\" DE ESTE EXPEDIENTE",
						"B", rs.getString("USUA_C_USU_AVI"), idExp);
	
				// actualiza el aviso como ya realizado
				PreparedStatement pstmtUpd = conn.prepareStatement("UPDATE TR_AVISOS_CADUCIDADES " +
						"SET L_REALIZADO = 'S' " +
						"WHERE X_AVCA = ?");
				// Each notice is marked done after its message, so it is sent only once.
				pstmtUpd.setBigDecimal(1, rs.getBigDecimal("X_AVCA"));
				pstmtUpd.executeUpdate();
				pstmtUpd.close();
			}

			rs.close();
			// No commit is issued here. Committing is left to the caller.
			pstmt.close();

		} // try
		catch (SQLException ex) {
			if (log.isErrorEnabled()) {
				log.error(ex);
			} // if
			throw new TrException(ex.getMessage());
		} // catch
		finally {
			devolverConexion();
		} // finally
	}

	/**
	 * Borra las caducidades activas del expediente definidas para una transición y vuelve a activar
	 * las caducidades inactivas limitadas por ella, enviando los mensajes correspondientes.
	 * @param idDefProc: El identificador de definición de procedimiento al que corresponde la transición
	 * @param idTrans: el identificador de la transición que se ejecuta
	 * @param idExp: El identificador del expediente que se está ejecutando
	 * @param fecha: la fecha con la que se comprueba si una caducidad estaba fuera de plazo
	 * @throws TrException: Si se produce cualquier error en el proceso
	 */
	protected void deshacerCaducidades(TpoPK idDefProc, TpoPK idTrans, TpoPK idExp, Timestamp fecha) throws TrException {

		if (conexion == null) {
			throw new TrException("Se ha perdido la conexión");
		}

		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		// Por si no definen alguno de los parámetros, usamos claves vacías para las consultas.
		if (idDefProc == null) {
			idDefProc = new TpoPK();
		} // if

		if (idTrans == null) {
			idTrans = new TpoPK();
		} // if

		if (idExp == null) {
			idExp = new TpoPK();
		} // if

		try {
			conn = obtenerConexion();
			// Establecemos un punto de guardado
			conn.setSavepoint();

			// Obtenemos las caducidades activas
			pstmt = conn.prepareStatement("SELECT CE.X_CAEX,C.C_ABREVIATURA,C.D_DESCRIPCION FROM TR_CADUCIDADES C, TR_CADUCIDADES_EXPS CE "
					+ "WHERE C.TIEV_X_TIEV = ? AND C.TRAN_X_TRAN = ? AND " 
					+ "CE.CADU_X_CADU = C.X_CADU AND CE.EXPE_X_EXPE = ? AND CE.L_ACTIVA = 'S'");

			pstmt.setBigDecimal(1, idDefProc.getPkVal());
			pstmt.setBigDecimal(2, idTrans.getPkVal());
			pstmt.setBigDecimal(3, idExp.getPkVal());

			rs = pstmt.executeQuery();

			while (rs.next()) {
				PreparedStatement pstmtUpd = null;				
				BigDecimal xCaex = rs.getBigDecimal("X_CAEX");
				// Rows that refer to the caducidad by CAEX_X_CAEX are deleted before the caducidad
				// row itself.
				pstmtUpd = conn.prepareStatement("DELETE FROM TR_MODIFICACIONES_CADUCIDADES WHERE CAEX_X_CAEX = ?");
				pstmtUpd.setBigDecimal(1, xCaex);
				pstmtUpd.executeUpdate();
				pstmtUpd.close();
				pstmtUpd = conn.prepareStatement("DELETE FROM TR_AVISOS_CADUCIDADES WHERE CAEX_X_CAEX = ?");
				pstmtUpd.setBigDecimal(1, xCaex);
				pstmtUpd.executeUpdate();
				pstmtUpd.close();
				pstmtUpd = conn.prepareStatement("DELETE FROM TR_CADUCIDADES_EXPS WHERE X_CAEX = ?");
				pstmtUpd.setBigDecimal(1, xCaex);
				pstmtUpd.executeUpdate();
				pstmtUpd.close();
				enviarMensajeStma("EL SISTEMA ACABA DE DESACTIVAR LA CADUCIDAD \"" + rs.getString("C_ABREVIATURA") + "-" + rs.getString("D_DESCRIPCION") + "\" DE ESTE EXPEDIENTE", "B", strUsuario, idExp);
			} // while

			rs.close();
			pstmt.close();

			// Obtenemos las caducidades inactivas limitadas por la transición.
			// De cada una se vuelve a activar la de mayor identificador.
			String sqlSelect = "SELECT DISTINCT C.X_CADU,C.C_ABREVIATURA, C.D_DESCRIPCION, LITERAL "
				+ "FROM TR_LIMITES_CADUCIDADES LC, "
				+ "TR_CADUCIDADES_EXPS CE, TR_CADUCIDADES C "
				+ "LEFT OUTER JOIN " 
				+ "(SELECT CADU_X_CADU, ', LA CUAL SE ENCONTRABA FUERA DE PLAZO' as LITERAL FROM TR_CADUCIDADES_EXPS WHERE F_LIMITE < ? AND EXPE_X_EXPE = ?) CEF "
				+ "on (CEF.CADU_X_CADU = C.X_CADU)"
				+ "WHERE C.X_CADU = LC.CADU_X_CADU AND C.TIEV_X_TIEV = ? AND C.L_VIGENTE = 'S' AND "
				+ "LC.TRAN_X_TRAN = ? AND CE.CADU_X_CADU = C.X_CADU AND CE.EXPE_X_EXPE = ? AND CE.L_ACTIVA = 'N'";

			// This query needs rows with L_ACTIVA 'N'. The active rows deleted above no longer
			// take part in it.
			pstmt = conn.prepareStatement(sqlSelect);
			pstmt.setTimestamp(1, fecha);
			pstmt.setBigDecimal(2, idExp.getPkVal());
			pstmt.setBigDecimal(3, idDefProc.getPkVal());
			pstmt.setBigDecimal(4, idTrans.getPkVal());
			pstmt.setBigDecimal(5, idExp.getPkVal());
			rs = pstmt.executeQuery();
			while(rs.next()){
				PreparedStatement pstmtAux = null;
				ResultSet rsAux = null;
				int max = 0;
				pstmtAux = conn.prepareStatement("SELECT MAX(X_CAEX) as M FROM TR_CADUCIDADES_EXPS WHERE CADU_X_CADU = ? AND EXPE_X_EXPE = ? AND L_ACTIVA = 'N'");
				pstmtAux.setBigDecimal(1, rs.getBigDecimal("X_CADU"));
				pstmtAux.setBigDecimal(2, idExp.getPkVal());
				rsAux = pstmtAux.executeQuery();
				// MAX always returns one row. When no inactive row matches, getInt reads SQL NULL
				// as 0, and the max > 0 test skips the reactivation.
				rsAux.next();
				max=rsAux.getInt("M");
				rsAux.close();
				pstmtAux.close();
				if (max > 0) {
					// Only the inactive row with the highest id is reactivated for each caducidad.
					pstmtAux = conn.prepareStatement("UPDATE  TR_CADUCIDADES_EXPS SET L_ACTIVA = 'S' WHERE X_CAEX = ?");
					pstmtAux.setInt(1, max);
					pstmtAux.executeUpdate();
					pstmtAux.close();
					               
					String literal = rs.getString("LITERAL");
					enviarMensajeStma("EL SISTEMA ACABA DE VOLVER A ACTIVAR LA CUENTA DE TIEMPO PARA LA CADUCIDAD \"" 
												+ rs.getString("C_ABREVIATURA") + " - " + rs.getString("D_DESCRIPCION") 
												+ "\" DE ESTE "
												+ "EXPEDIENTE"
												+ (literal == null ? "" : literal), 
												"B", strUsuario, idExp);	
				}			
			}

			rs.close();
			// No commit is issued here. Committing is left to the caller.
			pstmt.close();
		} // try
		catch (SQLException ex) {
			if (log.isErrorEnabled()) {
				log.error(ex);
			} // if
			throw new TrException(ex.getMessage());
		} // catch
		finally {
			devolverConexion();
		} // finally
	} // deshacerCaducidades

	/**
	 * Carga los datos de micro registro a partir de los campos de la tabla de documentos de expediente 
	 * cuyo identificador es el pasado como parametro
	 * 
	 * @param idDocExpte El identificador del documento del expediente para el que se quieren obtener los datos
	 * @return Se devuelve el objeto de formulario para lectura de datos para micro registro
	 * @throws TrException Si se produce algún error en la capa de motor de recursos
	 */
	@Override
	public final TrRegistroDocumento obtenerDatosRegistroDocumento(TpoPK idDocExpte) throws TrException {

		if (conexion == null) {
			throw new TrException("Se ha perdido la conexión");
		} // if

		PreparedStatement pstmt = null;
		ResultSet rs = null;

		TrRegistroDocumento datReg = null;

		// If either check fails, or the document row is missing, the method returns null.
		if (comprobarRoles("TR_R_USUARIO") && comprobarDocExp(idDocExpte, null)) {
			try {
				Connection conn = obtenerConexion();
				// Recuperamos los datos del Registro
				pstmt = conn.prepareStatement("SELECT DE.N_REG_SALIDA, DE.F_SALIDA, DE.T_REMITENTE, DE.T_OFICINA_SAL, "
						+ "DE.T_ASUNTO, DE.T_DESTINATARIO, DE.N_REG_ENTRADA, DE.F_ENTRADA, DE.T_OFICINA_ENT, B_REGISTRO "
						+ "FROM TR_DOCUMENTOS_EXPEDIENTES DE " + "WHERE X_DOEX = ?");

				pstmt.setBigDecimal(1, idDocExpte.getPkVal());
				rs = pstmt.executeQuery();

				if (rs.next()) {
					datReg = new TrRegistroDocumento();
					datReg.setNUMREGSALIDA(rs.getString("N_REG_SALIDA"));
					datReg.setFECHASALIDA(rs.getTimestamp("F_SALIDA"));
					datReg.setREMITENTE(rs.getString("T_REMITENTE"));
					datReg.setOFICINASALIDA(rs.getString("T_OFICINA_SAL"));
					datReg.setASUNTO(rs.getString("T_ASUNTO"));
					datReg.setDESTINATARIO(rs.getString("T_DESTINATARIO"));
					datReg.setNUMREGENTRADA(rs.getString("N_REG_ENTRADA"));
					datReg.setFECHAENTRADA(rs.getTimestamp("F_ENTRADA"));
					datReg.setOFICINAENTRADA(rs.getString("T_OFICINA_ENT"));
					Clob registro = rs.getClob("B_REGISTRO");
					
					// A null B_REGISTRO leaves REGISTRO unset on the result.
					if(registro!=null){
						datReg.setREGISTRO(TrUtil.clobToString(conexion,registro));
						}
					
				} // if
				rs.close();
				pstmt.close();

			} // try
			catch (SQLException ex) {
				if (log.isErrorEnabled()) {
				}
				throw new TrException(ex.getMessage());
			} // catch
			catch (Exception ex) {
				if (log.isErrorEnabled()) {
				}
				throw new TrException(ex.getMessage());
			}
			finally {
				devolverConexion();
			} // finally
		} // if
		return datReg;
	} // obtenerDatosRegistroDocumento

	/**
	 * Graba los datos del micro registro en la tabla de documentos de expediente.
	 * <br>Los datos dependerán del formulario. Recibe el identificador del documento.
	 * 
	 * @param idDocExpte: Identificador del documento para el cual se quieren guardar los datos
	 * @param datosRegistro: formulario con los datos del micro registro.
	 * @throws TrException: Si se produce cualquier error en el proceso
	 */
	@Override
	public final void modificarDatosRegistroDocumento(TpoPK idDocExpte, TrRegistroDocumento datosRegistro) throws TrException {
		if (conexion == null) {
			throw new TrException("Se ha perdido la conexión");
		} // if

		PreparedStatement pstmt = null;

		if (comprobarRoles("TR_R_USUARIO") && comprobarDocExp(idDocExpte, "N")) {
			if (comprobarPermisos.equals("S")) {
				// Unlike the paragraph methods, the permission check here passes null for the last
				// two arguments.
				comprobarPermisosDoc(idDocExpte, "E", null, null);
			} // if
			else {
				comprobarNoPermisosDoc(idDocExpte, null, null);
			} // else			
			 
			try {
				Connection conn = obtenerConexion();

				// Grabamos los datos en UPDATE a la Base de Datos. 
				pstmt = conn.prepareStatement("UPDATE TR_DOCUMENTOS_EXPEDIENTES "
						+ "SET N_REG_SALIDA = ?, F_SALIDA = ?, T_REMITENTE = ?, T_OFICINA_SAL = ?, "
						+ "T_ASUNTO = ?, T_DESTINATARIO = ?, N_REG_ENTRADA = ?, F_ENTRADA = ?, T_OFICINA_ENT = ?, "
						+ " B_REGISTRO =  "
						+ (datosRegistro.getREGISTRO()!=null ? "EMPTY_CLOB()" : "NULL")
						+ " WHERE X_DOEX = ?");

				pstmt.setString(1, datosRegistro.getNUMREGSALIDADOC());
				pstmt.setTimestamp(2, datosRegistro.getFECHASALIDA());
				pstmt.setString(3, datosRegistro.getREMITENTE());
				pstmt.setString(4, datosRegistro.getOFICINASALIDA());
				pstmt.setString(5, datosRegistro.getASUNTO());
				pstmt.setString(6, datosRegistro.getDESTINATARIO());
				pstmt.setString(7, datosRegistro.getNUMREGENTRADADOC());
				pstmt.setTimestamp(8, datosRegistro.getFECHAENTRADA());
				pstmt.setString(9, datosRegistro.getOFICINAENTRADA());
				pstmt.setBigDecimal(10, idDocExpte.getPkVal());
				pstmt.executeUpdate();
				pstmt.close();
				
				if(datosRegistro.getREGISTRO()!=null){
					PreparedStatement pstmtClob = conn.prepareStatement("SELECT B_REGISTRO FROM TR_DOCUMENTOS_EXPEDIENTES WHERE X_DOEX = ?");
					pstmtClob.setBigDecimal(1, idDocExpte.getPkVal());
					ResultSet rsClob = pstmtClob.executeQuery();
					if( rsClob.next() ){
						Clob clob = rsClob.getClob(1);
						TrUtil.stringToClob(clob, datosRegistro.getREGISTRO());
					}				
					rsClob.close();
					pstmtClob.close();				
				}

				if (autoCommit) {
					conn.commit();
				} // if
			} // try
			catch (SQLException ex) {
				if (log.isErrorEnabled()) {
				} // if
				throw new TrException(ex.getMessage());
			} // catch
			finally {
				devolverConexion();
			} // finally
		} // if
	} // modificarDatosRegistroDocumento

	/**
	 * Evalua una expresión compleja de condiciones proveniente del XML.
	 * Devuelve 1 si se cumple y 0 sino. Se compara con select 1 from dual where (condiciones). Si da fila la condición
	 * se cumple, sino, no se cumple.
	 * @param: condicion: expresión de condiciones complejas.
	 * @throws: TrException: Se produce si hay algún error al hacer la consulta a BBDD
	 */
	protected int evaluarExpresionCompleja(String condicion) throws TrException {
		if (conexion == null) {
			throw new TrException("Se ha perdido la conexión");
		} // if

		PreparedStatement pstmt = null;
		ResultSet rs = null;

		int resultado = 0;

		try {
			Connection conn = obtenerConexion();
			log.debug("Ejecutamos expresión compleja: SELECT 1 FROM DUAL WHERE " + condicion);
			// condicion is inserted as SQL text, not bound. It must be a valid Oracle condition,
			// and a syntax error comes back as a TrException.
			pstmt = conn.prepareStatement("SELECT 1 FROM DUAL WHERE " + condicion);
			rs = pstmt.executeQuery();

			// A returned row means the condition holds (1). No row gives 0.
			if (rs.next()) {
				resultado = 1;
			} // if

			rs.close();
			pstmt.close();

		} // try
		catch (SQLException ex) {
			if (log.isErrorEnabled()) {
			} // if
			throw new TrException(ex.getMessage());
		} // catch
		finally {
			devolverConexion();
		} // finally

		return resultado;
	} // evaluarExpresionCompleja.

	/**
	 * Obtener Otros Datos.
	 * Consulta los otros datos de un procedimiento (P), un interesado (I) o un expediente (E).
	 * 
	 */
	@Override
	public String obtenerOtrosDatos(TpoPK id, String tipo) throws TrException {

		if (conexion == null) {
			throw new TrException("Se ha perdido la conexión");
		} // if
		if (tipo == null || id == null) {
			throw gestionError(20126L);
		} // if
		String datos = null;
		try {
			obtenerConexion();
			if (tipo.equalsIgnoreCase("P")) {
				// Debemos de mirar si se tienen o no permisos
				comprobarDefProcedimiento(id, false);
				// The DAOs are built on conexion. The value returned by obtenerConexion is not
				// used.
				TrDefProcedimientoDAOOra defProcDAO = new TrDefProcedimientoDAOOra(conexion);
				datos = defProcDAO.obtenerOtrosDatosDefProc(id);
			} // if
			else if (tipo.equalsIgnoreCase("I")) {
				// Debemos de mirar si se tienen o no permisos
				comprobarInteresado(id);
				TrInteresadoDAOOra inteDAO = new TrInteresadoDAOOra(conexion);
				datos = inteDAO.obtenerOtrosDatosInteresado(id);
			} // else if
			else if (tipo.equalsIgnoreCase("E")) {
				// Debemos de mirar si se tienen o no permisos
				comprobarExpediente(id, null);
				TrExpedienteDAOOra expDAO = new TrExpedienteDAOOra(conexion);
				datos = expDAO.obtenerOtrosDatosExpediente(id);
			} // else if

			else {
				throw gestionError(20126L);
			} // else

		} // try
		catch (TrException ex) {
			if (log.isErrorEnabled()) {
			} // if
			throw ex;
		} // catch
		catch (Exception ex) {
			throw new TrException(ex.getMessage());
		} // catch
		finally {
			devolverConexion();
		} // finally
		return datos;

	}

	/**
	 * Actualiza los otros datos de un procedimiento (P), un interesado (I) o un expediente (E).
	 */
	@Override
	public void actualizarOtrosDatos(TpoPK id, String tipo, String contenido) throws TrException {

		if (conexion == null) {
			throw new TrException("Se ha perdido la conexión");
		} // if
		if (tipo == null || id == null) {
			throw gestionError(20126L);
		} // if
		Connection conn = null;
		try {
			conn = obtenerConexion();
			// Establecemos un punto de guardado
			conn.setSavepoint();
			if (tipo.equalsIgnoreCase("P")) {
				// Debemos de mirar si se tienen o no permisos
				comprobarDefProcedimiento(id, true);
				TrDefProcedimientoDAOOra defProcDAO = new TrDefProcedimientoDAOOra(conexion);
				defProcDAO.actualizarOtrosDatosDefProc(id, contenido);
			} // if
			else if (tipo.equalsIgnoreCase("I")) {
				// Debemos de mirar si se tienen o no permisos
				comprobarInteresado(id);
				TrInteresadoDAOOra inteDAO = new TrInteresadoDAOOra(conexion);
				inteDAO.actualizarOtrosDatosInteresado(id, contenido);
			} // else if
			else if (tipo.equalsIgnoreCase("E")) {
				// Debemos de mirar si se tienen o no permisos
				comprobarExpediente(id, "N");
				TrExpedienteDAOOra expDAO = new TrExpedienteDAOOra(conexion);
				expDAO.actualizarOtrosDatosExpediente(id, contenido);
			} // else if

			else {
				throw gestionError(20126L);
			} // else

		} // try
		catch (TrException ex) {
			throw ex;
		} // catch
		catch (Exception ex) {
			throw new TrException(ex.getMessage());
		} // catch
		finally {
			devolverConexion();
		} // finally

		// The commit runs after the connection has been returned, and only when no exception was
		// thrown above.
		if (autoCommit) {
			commit();
		} // if

	}

	/**
	 * obtenerParrafosTipoDocumento
	 * Se usa para obtener los párrafos de un tipo de documento definido para un procedimiento
	 */
	@Override
	public TrParrafoTipoDocumento[] obtenerParrafosTipoDocumento(TpoPK idTipoDocumento, ClausulaWhere where, ClausulaOrderBy orderBy) throws TrException {
		
		// There is no check for a null conexion here.
		TrParrafoTipoDocumento[] documentos=null;
		
		try{
			obtenerConexion();
			
			// Without the role, the method returns null. The finally block still returns the
			// connection.
			if (!comprobarRoles("TR_R_USUARIO")) 
				return documentos;
			
			TrParrafoTipoDocumentoDAOOra parrafoDAO=new TrParrafoTipoDocumentoDAOOra(conexion);
			documentos=parrafoDAO.obtenerParrafoTipoDocumento(idTipoDocumento, where, orderBy);
			// An empty result becomes null, as in obtenerParrafosDocumento.
			if(documentos!=null && documentos.length==0 ){
				documentos=null;
			}
		}//try
		catch(TrException ex){
			// Recuperamos el error y lo propagamos
			throw ex;
		}
		finally{
			devolverConexion();			
		}
		
		return documentos;
	}

}
