/*
 * Implements the document-paragraph, expiry (caducidad), document-registry and extra-data
 * operations inherited from TrPCTAPIUIImpl, using JDBC and PostgreSQL SQL. Most methods follow the
 * same shape. They fail if the inherited conexion field is null, run comprobarRoles and the
 * document or permission checks, and take a connection with obtenerConexion. They then run
 * prepared statements, commit when the inherited autoCommit flag is set, and call devolverConexion
 * in finally. SQL errors raised in these methods are rethrown as TrException carrying only the
 * message text. tramitarCaducidades and deshacerCaducidades change expiry rows and post notices
 * through enviarMensajeStma without committing themselves.
 */
package es.pelvovio.cice.cmi.pct.componentes.trewa.trapiui;

import java.io.InputStream;
import java.io.Serializable;
import java.math.BigDecimal;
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
import trewa.bd.trapi.trapiui.tpo.dao.TrDefProcedimientoDAOPost;
import trewa.bd.trapi.trapiui.tpo.dao.TrExpedienteDAOPost;
import trewa.bd.trapi.trapiui.tpo.dao.TrInteresadoDAOPost;
import trewa.bd.trapi.trapiui.tpo.dao.TrParrafoTipoDocumentoDAOPost;
import trewa.bd.trapi.trapiui.tpo.editor.TrTipoParrafoEditor;
import trewa.exception.TrException;
import trewa.util.Log;
import trewa.util.LoggableStatement;
import trewa.util.TrUtil;

/**
 * La clase TrPCTAPIUIPostgreSQLImpl
 */
public final class TrPCTAPIUIPostgreSQLImpl extends TrPCTAPIUIImpl implements Serializable {

    /**
     * Fixed serialization version identifier; changing it stops previously serialized instances
     * from deserializing into this class.
     */
    private static final long serialVersionUID = -2992789224496185902L;

    /**
     *  Constructor por defecto
     */
    public TrPCTAPIUIPostgreSQLImpl() {
        // Leaves strPerfil unset, unlike the profile constructor below.
        super();
        // super.getClass() still returns the runtime class, so the logger is named after this
        // class and not after the parent.
        log = new Log(super.getClass().getName());
        // While conexion is null, each method below that tests it throws TrException("Se ha
        // perdido la conexión") before doing any work.
        conexion = null;
    }


    /**
     * Constructor de la clase
     * @param perfil Valor del parámetro
     */
    public TrPCTAPIUIPostgreSQLImpl(String perfil) {
        super();

        // The logger is created first because the info and debug calls below need it.
        log = new Log(super.getClass().getName());
        final String methodName = "TrAPIUIPostgreSQLImpl(String)";
        if (log.isInfoEnabled()) {
            log.info("into " + methodName, methodName);
        }
        this.conexion = null;
        // The profile is kept in the inherited strPerfil field, while the connection stays null.
        this.strPerfil = perfil;
        if (log.isDebugEnabled()) {
            log.debug("conexion : " + conexion, methodName);
            log.debug("perfil : " + perfil, methodName);
        }
    }

    /**
     * getTipoAcceso
     */
    protected int getTipoAcceso() {
        // Constant access-type code for this implementation; it depends on no instance state.
        return 3;
    }

    /**
     * obtenerParrafosDocumento
     *
     */
    @Override
    public TrParrafo[] obtenerParrafosDocumento(TpoPK idDocExpte, ClausulaWhere where, ClausulaOrderBy orderBy)
            throws TrException {
        // Returns the paragraphs stored for one expedient document, each joined with its paragraph
        // type and carrying its own editor definition. Caller filters come in through where and
        // orderBy, and the document id is always appended as the last condition. Returns null, not
        // an empty array, when the role or document check fails or when no row matches.
        final String methodName = "obtenerParrafosDocumento(TpoPK, ClausulaWhere, ClausulaOrderBy)";
        if (log.isInfoEnabled()) {
            log.info("into " + methodName, methodName);
        }
        // Tested before the role and document checks, so a missing connection is an error while a
        // failed check is only a null result.
        if (conexion == null) {
            throw new TrException("Se ha perdido la conexión");
        }
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        final ArrayList<TrParrafo> lst = new ArrayList<>();
        TrParrafo datParr;
        TrTipoParrafo tipoParr;
        TrTipoParrafoEditor tipoParrafoEditor;
        String strWhere = "";
        String strOrderBy = "";
        TrParrafo[] datosParr = null;

        if (!comprobarRoles("TR_R_USUARIO")) {
            return datosParr;
        }

        // Like the role check, a failed document check returns null quietly; no connection has
        // been taken yet, so nothing needs returning.
        if (!comprobarDocExp(idDocExpte, null)) {
            return datosParr;
        }

        try {
            // Obtenemos una conexión
            conn = obtenerConexion();

            // Tratamiento de la ordenación
            if (orderBy == null || orderBy.obtenerNumExpresiones() == 0) {
                // When no ordering expression is given, a fresh clause sorts by
                // TrParrafo.CAMPO_ORDEN ascending. The parameter is only rebound, so a caller's
                // empty clause object is left untouched. Example: orderBy null or with zero
                // expressions gets the default, while one expression keeps the caller's ordering
                // alone.
                orderBy = new ClausulaOrderBy();
                orderBy.addExpresion(TrParrafo.CAMPO_ORDEN, OperadorOrderBy.ASCENDENTE);
            }

            // generarWhere fills listaParametros with the bind values for the placeholders it
            // writes, in order; the list is replayed into the statement by
            // establecerParametrosWhere.
            final ArrayList<Object> listaParametros = new ArrayList<>();
            strWhere = GeneradorWhere.generarWhere(where, listaParametros);
            strOrderBy = GeneradorOrderBy.generarOrderBy(orderBy);
            // Comprobamos el modo de generación del documento.
            String modoGenDoc = null;
            // A separate lookup of the document's V_MODOGEN decides whether PDF generation
            // settings are applied before the paragraphs are read.
            final String sqlModoGen = "SELECT V_MODOGEN FROM TR_DOCUMENTOS_EXPEDIENTES WHERE X_DOEX = ?";
            PreparedStatement pstmtAux = conn.prepareStatement(sqlModoGen);
            pstmtAux.setBigDecimal(1, idDocExpte.getPkVal());
            ResultSet rsAux = pstmtAux.executeQuery();

            // With no row, modoGenDoc stays null, which is handled like any value other than "P".
            if (rsAux.next()) {
                modoGenDoc = rsAux.getString("V_MODOGEN");
            }

            // These auxiliary objects are closed here because the finally block below only calls
            // devolverConexion.
            rsAux.close();
            pstmtAux.close();
            // Si el documento se genera en formato PDF, establecemos la configuración
            // de generación correspondiente.
            if (modoGenDoc != null && modoGenDoc.equals("P")) {
                establecerConfiguracionGeneracionPdf(idDocExpte);
            }

            // Creamos la sentencia SQL para obtener los datos
            pstmt = conn.prepareStatement(
                "SELECT PD.X_PADO, PD.T_ETIQUETA, PD.B_PARRAFO, PD.N_ORDEN, PD.V_ALINEACION, PD.V_ESTILO, PD.V_ESTILO_ETIQ, PD.L_EDITABLE, PD.B_IMAGEN, PD.T_FORMATO, PD.T_NOMB_FICHERO, PD.TIPA_X_TIPA ,TP.C_ABREVIATURA ,TP.D_DESCRIPCION "
                    + "FROM TR_PARRAFOS_DOCEXPS PD ," + "TR_TIPOS_PARRAFOS TP " + strWhere + (strWhere.equals("") ? " WHERE " : " AND ") + "PD.DOEX_X_DOEX = ? " + " AND PD.TIPA_X_TIPA = TP.X_TIPA "
                    + strOrderBy);
            // Sustituimos el valor de las variables en la query
            int indice = 1;
            // The SQL places the caller's WHERE first and the document condition after it. It
            // joins them with " WHERE " when generarWhere produced nothing and with " AND "
            // otherwise, so a non-empty generated clause must begin with its own WHERE. Binding
            // follows the same order: the where values start at index 1, and the returned index is
            // the next free slot, which takes the document id. Example: with no where, the text
            // ends "... WHERE PD.DOEX_X_DOEX = ?" and the id goes to index 1.
            indice = GeneradorWhere.establecerParametrosWhere(pstmt, indice, listaParametros);
            pstmt.setBigDecimal(indice++, idDocExpte.getPkVal());
            rs = pstmt.executeQuery();
            // Each row becomes one TrParrafo, in the order set by strOrderBy.
            while (rs.next()) {
                // Información del párrafo
                datParr = new TrParrafo();
                datParr.setREFPARRDOC(new TpoPK(rs.getBigDecimal("X_PADO")));
                datParr.setETIQUETA(rs.getString("T_ETIQUETA"));
                // The stored bytes become text with the platform default charset, matching the
                // getBytes() calls used when paragraphs are written below.
                datParr.setPARRAFO(new String(TrUtil.inputStreamToByte(rs.getBinaryStream("B_PARRAFO"))));
                datParr.setORDEN(rs.getLong("N_ORDEN"));
                datParr.setALINEACION(rs.getString("V_ALINEACION"));
                datParr.setESTILO(rs.getString("V_ESTILO"));
                datParr.setESTILOETIQ(rs.getString("V_ESTILO_ETIQ"));
                datParr.setEDITABLE(rs.getString("L_EDITABLE"));
                // Información del tipo de párrafo
                tipoParr = new TrTipoParrafo();
                // The type key is read from the paragraph row's TIPA_X_TIPA, which the query joins
                // to TP.X_TIPA, so it equals the key of the joined type row.
                tipoParr.setREFTIPOPARR(new TpoPK(rs.getBigDecimal("TIPA_X_TIPA")));
                tipoParr.setABREVIATURA(rs.getString("C_ABREVIATURA"));
                tipoParr.setDESCRIPCION(rs.getString("D_DESCRIPCION"));
                // Obtenemos el TrTipoParrafoEditor que corresponda
                TrTipoParrafoEditor aux = null;
                tipoParrafoEditor = null;

                // Recuperamos el TrTipoParrafoEditor del tipo.
                aux = obtenerTipoParrafoEditor(tipoParr.getABREVIATURA());
                // Y comprobamos si es el mismo.
                if (aux == null) {
                    // Fallback path: the abbreviation has no editor of its own, so the default
                    // editor is used and the copy is marked definidoXml false. If there is no
                    // default either, tipoParrafoEditor stays null and the type receives a null
                    // editor.
                    aux = obtenerTipoParrafoEditorPorDefecto();
                    // Se copia el editor por defecto
                    if (aux != null) {
                        // A new TrTipoParrafoEditor is built for each paragraph, so setting
                        // definidoXml on it does not touch the editor returned by the lookup; its
                        // items are added one at a time from that editor.
                        tipoParrafoEditor = new TrTipoParrafoEditor();
                        tipoParrafoEditor.setAbreviatura(aux.getAbreviatura());
                        tipoParrafoEditor.setDescripcion(aux.getDescripcion());
                        tipoParrafoEditor.setPorDefecto(aux.isPorDefecto());
                        final int size = aux.getSizeItems();
                        for (int i = 0; i < size; i++) {
                            tipoParrafoEditor.addItemEditor(aux.getItemEditor(i));
                        }
                        tipoParrafoEditor.setDefinidoXml(false);
                    }
                } else {
                    // Se copia el que recuperamos de la definición
                    tipoParrafoEditor = new TrTipoParrafoEditor();
                    // Found path: the same field-by-field copy, but flagged definidoXml true, so
                    // the flag distinguishes a type-specific editor from the fallback.
                    tipoParrafoEditor.setAbreviatura(aux.getAbreviatura());
                    tipoParrafoEditor.setDescripcion(aux.getDescripcion());
                    tipoParrafoEditor.setPorDefecto(aux.isPorDefecto());
                    for (int i = 0; i < aux.getSizeItems(); i++) {
                        tipoParrafoEditor.addItemEditor(aux.getItemEditor(i));
                    }
                    tipoParrafoEditor.setDefinidoXml(true);
                }
                // Se establece el TrTipoParrafoEditor en el tipo de párrafo
                tipoParr.setTIPOPARRAFOEDITOR(tipoParrafoEditor);

                // Se establece el tipo de párrafo en el párrafo
                datParr.setTIPOPARRAFO(tipoParr);
                // Imagen
                final byte[] imagen = TrUtil.inputStreamToByte(rs.getBinaryStream("B_IMAGEN"));
                datParr.setIMAGEN(imagen);
                datParr.setFORMATO(rs.getString("T_FORMATO"));
                datParr.setNOMBREFICHERO(rs.getString("T_NOMB_FICHERO"));
                lst.add(datParr);
            }
            // Cerramos los recursos
            rs.close();
            pstmt.close();
        }
        // Gestión de las excepciones
        catch (final Exception ex) {
            // Any exception, including runtime ones from the row readers above, reaches the caller
            // as a TrException carrying only the original message.
            if (log.isErrorEnabled()) {
            }
            throw new TrException(ex.getMessage());
        } finally {
            // Devolvemos la conexión
            devolverConexion();
        }
        // Por último, convertimos la lista en un array de párrafos de documento
        if (lst.size() == 0) {
            // An empty result is reported as null, the same value returned for failed checks, so
            // the return value alone does not tell the two cases apart.
            return null;
        }
        // toArray fills the pre-sized array in list order, so the ORDER BY sequence is kept.
        datosParr = new TrParrafo[lst.size()];
        datosParr = lst.toArray(datosParr);
        return datosParr;
    }

    /**
     * incluirDocumento
     *
     */
    @Override
    public void incluirDocumento(TpoPK idDocExpteOrigen, TpoPK idDocExpteDestino, long ordenParrafoInicio)
            throws TrException {
        // Copies paragraphs of one expedient document into another, placing them from a given
        // order position. Each copy's text comes from sustituirVariablesParrafoDocumento, not from
        // the stored B_PARRAFO. Only alignment, styles, label, type and the editable flag are
        // carried over with the text; image, format and file name are not copied.
        final String methodName = "incluirDocumento(TpoPK, TpoPK, long)";
        if (log.isInfoEnabled()) {
            log.info("into " + methodName, methodName);
        }
        if (conexion == null) {
            throw new TrException("Se ha perdido la conexión");
        }
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        BigDecimal idStma = null;
        String strParrafo = null;

        // The role check and both document checks end the call without error when they fail; the
        // permission check below applies only to the destination.
        if (!comprobarRoles("TR_R_USUARIO")) {
            return;
        }

        if (!comprobarDocExp(idDocExpteOrigen, "N")) {
            return;
        }

        if (!comprobarDocExp(idDocExpteDestino, "N")) {
            return;
        }

        // Comprobamos si el usuario tiene permisos sobre el documento destino
        if (comprobarPermisos.equals("S")) {
            // With comprobarPermisos equal to "S", the full permission check runs on the
            // destination; any other value takes comprobarNoPermisosDoc instead. Both run before a
            // connection is taken.
            comprobarPermisosDoc(idDocExpteDestino, "E", "I", "S");
        } else {
            comprobarNoPermisosDoc(idDocExpteDestino, "I", "S");
        }

        // The connection is opened, a savepoint is set and desplazarParrafos shifts the
        // destination from ordenParrafoInicio before anything is read from the source, so the
        // inserts below can take the orders from ordenParrafoInicio onward.
        try {
            // Obtenemos una conexión
            conn = obtenerConexion();

            // Marcamos el momento actual
            conn.setSavepoint();

            // En primer lugar desplazamos a partir de ordenParrafo los párrafos del destino
            desplazarParrafos(idDocExpteOrigen, idDocExpteDestino, ordenParrafoInicio);

            // B1.- Obtenemos el STMA_X_STMA asociado al tipo de documento
            final StringBuffer query = new StringBuffer("SELECT  STMA_X_STMA ");
            query.append("FROM TR_DOCUMENTOS_EXPEDIENTES, ");
            query.append("TR_TIPOS_DOCUMENTOS ");
            query.append("WHERE X_TIDO = TIDO_X_TIDO ");
            query.append("AND X_DOEX = ?");

            // createPreparedStatement receives the info flag, and the statement is cast to
            // LoggableStatement only when that same flag is on; both uses must stay in step.
            pstmt = TrUtil.createPreparedStatement(conn, query, log.isInfoEnabled());
            pstmt.setBigDecimal(1, idDocExpteOrigen.getPkVal());
            if (log.isInfoEnabled()) {
                log.info(((LoggableStatement) pstmt).getQueryString(), methodName);
            }
            rs = pstmt.executeQuery();
            // Only the first row is read; with no row, idStma stays null.
            if (rs.next()) {
                idStma = rs.getBigDecimal("STMA_X_STMA");
            }

            // Cerramos los recursos
            rs.close();
            pstmt.close();

            // With no STMA_X_STMA, nothing is copied and no commit is issued, even though
            // desplazarParrafos has already run on this connection.
            if (idStma != null) {
                // B2.- Obtenemos los párrafos continuos del documento origen
                final StringBuffer query2 = new StringBuffer("SELECT PD.X_PADO, ");
                query2.append("PD.N_ORDEN, PD.V_ALINEACION, ");
                query2.append("PD.V_ESTILO, ");
                query2.append("PD.DOEX_X_DOEX, PD.T_ETIQUETA, ");
                query2.append("PD.V_ESTILO_ETIQ, PD.TIPA_X_TIPA, ");
                query2.append("PD.L_EDITABLE ");
                query2.append("FROM TR_PARRAFOS_DOCEXPS PD, ");
                query2.append("TR_TIPOS_PARRAFOS TP ");
                query2.append("WHERE DOEX_X_DOEX = ? ");
                query2.append("AND TIPA_X_TIPA = X_TIPA ");
                // Only rows with V_UBICACION 'C' are copied, and they are taken in source N_ORDEN
                // order so the copies keep their relative sequence.
                query2.append("AND V_UBICACION IN ('C') ");
                query2.append("ORDER BY N_ORDEN");

                pstmt = TrUtil.createPreparedStatement(conn, query2, log.isInfoEnabled());
                pstmt.setBigDecimal(1, idDocExpteOrigen.getPkVal());
                if (log.isInfoEnabled()) {
                    log.info(((LoggableStatement) pstmt).getQueryString(), methodName);
                }
                rs = pstmt.executeQuery();
                // Contador para la ordenación de los párrafos
                int i = 1;
                // i counts source rows from 1, so row i is stored at ordenParrafoInicio + i - 1.
                // Example: a start of 5 with three source paragraphs gives orders 5, 6 and 7. i
                // also advances for a row whose substituted text is null and whose insert is
                // skipped, so skipping the second row gives 5 and 7.
                while (rs.next()) {
                    // B3.- Sustituimos las variables del bloque por su contenido
                    final TpoPK xPado = new TpoPK(rs.getBigDecimal("X_PADO"));
                    // Variables are resolved against the source document type's STMA and the
                    // source paragraph id; a null result means the row is not inserted.
                    strParrafo = sustituirVariablesParrafoDocumento(new TpoPK(idStma), xPado);
                    // Obtenemos un id de la secuencia de párrafos
                    final BigDecimal valorSecuencia = conexion.obtenerValorSecuencia("TR_S_PADO");
                    if (strParrafo != null) {
                        // B4.- Copiamos los bloques en la tabla de párrafos del documento destino
                        final StringBuffer queryInsert = new StringBuffer("INSERT ");
                        queryInsert.append("INTO TR_PARRAFOS_DOCEXPS (X_PADO, B_PARRAFO, N_ORDEN, ");
                        queryInsert.append("V_ALINEACION, V_ESTILO, DOEX_X_DOEX, T_ETIQUETA, ");
                        queryInsert.append("V_ESTILO_ETIQ, TIPA_X_TIPA, L_EDITABLE) ");
                        queryInsert.append("VALUES (" + valorSecuencia + ",?,?,?,?,?,?,?,?,?)");
                        final PreparedStatement pstmtUpd = TrUtil.createPreparedStatement(conn, queryInsert, log.isInfoEnabled());
                        // The text is stored as bytes in the platform default charset, the reverse
                        // of the read in obtenerParrafosDocumento.
                        pstmtUpd.setBytes(1, strParrafo.getBytes());
                        pstmtUpd.setLong(2, ordenParrafoInicio + i - 1);
                        pstmtUpd.setString(3, rs.getString("V_ALINEACION"));
                        pstmtUpd.setString(4, rs.getString("V_ESTILO"));
                        // Only the document id is switched to the destination; every other bound
                        // column comes from the current source row.
                        pstmtUpd.setBigDecimal(5, idDocExpteDestino.getPkVal());
                        pstmtUpd.setString(6, rs.getString("T_ETIQUETA"));
                        pstmtUpd.setString(7, rs.getString("V_ESTILO_ETIQ"));
                        pstmtUpd.setBigDecimal(8, rs.getBigDecimal("TIPA_X_TIPA"));
                        pstmtUpd.setString(9, rs.getString("L_EDITABLE"));
                        if (log.isInfoEnabled()) {
                            log.info(((LoggableStatement) pstmtUpd).getQueryString(), methodName);
                        }
                        pstmtUpd.executeUpdate();
                        // Cerramos los recursos
                        pstmtUpd.close();
                    }
                    ++i;
                }

                // Cerramos los recursos
                rs.close();
                pstmt.close();

                // Si está activo el autocommit
                if (autoCommit) {
                    // Confirmamos la operación
                    conn.commit();
                }
            }
        }
        // Gestión de las excepciones
        catch (final SQLException ex) {
            // Only SQLException is converted here; a TrException from the helper calls above
            // passes through unchanged.
            if (log.isErrorEnabled()) {
                log.error(ex);
            }
            throw new TrException(ex.getMessage());
        } finally {
            // Devolvemos la conexión
            devolverConexion();
        }
    }

    /**
     * incorporarParrafosDocumento
     *
     */
    @Override
    public void incorporarParrafosDocumento(TpoPK idDocExpte, TrParrafo[] datosParrafo) throws TrException {
        // Inserts caller-built paragraphs into one expedient document under new ids. Orders are
        // written exactly as given, with no shifting of existing paragraphs, and each array
        // element receives the id it was stored under.
        final String methodName = "incorporarParrafosDocumento(TpoPK, TrParrafo[])";
        if (log.isInfoEnabled()) {
            log.info("into " + methodName, methodName);
        }
        if (conexion == null) {
            throw new TrException("Se ha perdido la conexión");
        }
        Connection conn = null;
        PreparedStatement pstmt = null;
        if (!comprobarRoles("TR_R_USUARIO")) {
            return;
        }
        if (!comprobarDocExp(idDocExpte, "N")) {
            return;
        }

        // Comprobamos si el usuario tiene permisos sobre el documento destino
        if (comprobarPermisos.equals("S")) {
            comprobarPermisosDoc(idDocExpte, "E", "I", "S");
        } else {
            comprobarNoPermisosDoc(idDocExpte, "I", "S");
        }

        // Si el array de párrafos de documento es nulo
        if (datosParrafo == null) {
            // A null array returns after the checks without taking a connection. An empty array
            // does take one, inserts nothing, and still commits when autoCommit is on.
            return;
        }
        try {
            // Obtenemos una conexión
            conn = obtenerConexion();

            // Marcamos el momento actual
            conn.setSavepoint();

            // Incorporamos todos los párrafos recibidos
            for (int i = 0; i < datosParrafo.length; i++) {
                // The INSERT text is rebuilt and prepared for every element. All thirteen columns
                // are bound by position, so the column list and the set calls must change
                // together.
                final StringBuffer queryInsert = new StringBuffer("INSERT INTO TR_PARRAFOS_DOCEXPS (X_PADO, ");
                queryInsert.append("T_ETIQUETA, B_PARRAFO, N_ORDEN, V_ALINEACION, ");
                queryInsert.append("V_ESTILO, V_ESTILO_ETIQ, L_EDITABLE, TIPA_X_TIPA, ");
                queryInsert.append("DOEX_X_DOEX, B_IMAGEN, T_FORMATO, T_NOMB_FICHERO) VALUES ");
                queryInsert.append("(?,?,?,?,?,?,?,?,?,?,?,?,?)");

                pstmt = TrUtil.createPreparedStatement(conn, queryInsert, log.isInfoEnabled());
                final BigDecimal idParr = conexion.obtenerValorSecuencia("TR_S_PADO");
                // The new id is written into the caller's element before its insert runs, so after
                // a later failure that element may hold an id that was never stored.
                datosParrafo[i].setREFPARRDOC(new TpoPK(idParr));
                pstmt.setBigDecimal(1, idParr);
                pstmt.setString(2, datosParrafo[i].getETIQUETA());
                // Each element needs non-null paragraph text and a paragraph type with its
                // reference, because both are dereferenced while binding.
                pstmt.setBytes(3, datosParrafo[i].getPARRAFO().getBytes());
                pstmt.setLong(4, datosParrafo[i].getORDEN());
                pstmt.setString(5, datosParrafo[i].getALINEACION());
                pstmt.setString(6, datosParrafo[i].getESTILO());
                pstmt.setString(7, datosParrafo[i].getESTILOETIQ());
                pstmt.setString(8, datosParrafo[i].getEDITABLE());
                pstmt.setBigDecimal(9, datosParrafo[i].getTIPOPARRAFO().getREFTIPOPARR().getPkVal());
                pstmt.setBigDecimal(10, idDocExpte.getPkVal());
                pstmt.setBytes(11, datosParrafo[i].getIMAGEN());
                pstmt.setString(12, datosParrafo[i].getFORMATO());
                pstmt.setString(13, datosParrafo[i].getNOMBREFICHERO());
                if (log.isInfoEnabled()) {
                    log.info(((LoggableStatement) pstmt).getQueryString(), methodName);
                }
                // If one element fails, the earlier inserts stay executed on the connection and
                // the commit below is never reached.
                pstmt.executeUpdate();

                // Cerramos los recursos
                pstmt.close();
            }

            // Si está activo el autocommit
            if (autoCommit) {
                // Confirmamos la operación
                conn.commit();
            }
        }
        // Gestión de las excepciones
        catch (final SQLException ex) {
            if (log.isErrorEnabled()) {
                log.error(ex);
            }
            throw new TrException(ex.getMessage());
        } finally {
            // Devolvemos la conexión
            devolverConexion();
        }
    }

    /**
     * modificarParrafoDocumento
     *
     */
    @Override
    public void modificarParrafoDocumento(TrParrafo datosParrafo) throws TrException {
        // Overwrites one stored paragraph identified by its REFPARRDOC. The owning document and
        // the editable flag are read from the stored row, not from the argument. They are checked
        // in order: the paragraph must exist, the user must pass the permission check on its
        // document, and the row must be editable.
        final String methodName = "modificarParrafoDocumento(TrParrafo)";
        if (log.isInfoEnabled()) {
            log.info("into " + methodName, methodName);
        }
        if (conexion == null) {
            throw new TrException("Se ha perdido la conexión");
        }
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        TpoPK docExp = new TpoPK();
        String edit = null;

        if (!comprobarRoles("TR_R_USUARIO")) {
            return;
        }

        if (datosParrafo == null) {
            // A null argument becomes an empty TrParrafo, so the method goes on to the lookup
            // instead of returning early.
            datosParrafo = new TrParrafo();
        }
        try {
            // Obtenemos una conexión
            conn = obtenerConexion();

            // Primero hay que sacar el REFDOCEXP y el L_EDITABLE
            final StringBuffer query = new StringBuffer("SELECT DOEX_X_DOEX as X_DOEX, ");
            query.append("L_EDITABLE ");
            query.append("FROM TR_PARRAFOS_DOCEXPS ");
            query.append("WHERE X_PADO = ?");

            pstmt = TrUtil.createPreparedStatement(conn, query, log.isInfoEnabled());
            pstmt.setBigDecimal(1, datosParrafo.getREFPARRDOC().getPkVal());
            if (log.isInfoEnabled()) {
                log.info(((LoggableStatement) pstmt).getQueryString(), methodName);
            }
            rs = pstmt.executeQuery();
            // When no row matches, docExp keeps a null key and edit stays null.
            if (rs.next()) {
                docExp.setPkVal(rs.getBigDecimal("X_DOEX"));
                edit = rs.getString("L_EDITABLE");
            }
            // Cerramos los recursos
            rs.close();
            pstmt.close();

            if (docExp.getPkVal() == null) {
                // Raised before the permission check, so a missing paragraph is reported with this
                // code regardless of the user's permissions.
                throw gestionError(-20027);
            }

            // Comprobamos si el usuario tiene permisos sobre el documento
            if (comprobarPermisos.equals("S")) {
                comprobarPermisosDoc(docExp, "E", "I", "S");
            } else {
                comprobarNoPermisosDoc(docExp, "I", "S");
            }

            // A null flag is treated as not editable, just like "N"; any other value allows the
            // update.
            if (edit == null || edit.equals("N")) {
                throw gestionError(-20026);
            }

            // Every listed column is replaced, so a field left null in the argument becomes null
            // in the row; DOEX_X_DOEX and L_EDITABLE are never changed here.
            final StringBuffer queryUpdate = new StringBuffer("UPDATE TR_PARRAFOS_DOCEXPS ");
            queryUpdate.append("SET T_ETIQUETA = ?, ");
            queryUpdate.append("B_PARRAFO = ?, N_ORDEN = ?, ");
            queryUpdate.append("V_ALINEACION = ?, V_ESTILO = ?, ");
            queryUpdate.append("V_ESTILO_ETIQ = ?, TIPA_X_TIPA = ?, ");
            queryUpdate.append("B_IMAGEN = ?, T_FORMATO = ?, T_NOMB_FICHERO = ? ");
            queryUpdate.append("WHERE X_PADO = ?");

            pstmt = TrUtil.createPreparedStatement(conn, queryUpdate, log.isInfoEnabled());
            pstmt.setString(1, datosParrafo.getETIQUETA());
            pstmt.setBytes(2, datosParrafo.getPARRAFO().getBytes());
            pstmt.setLong(3, datosParrafo.getORDEN());
            pstmt.setString(4, datosParrafo.getALINEACION());
            pstmt.setString(5, datosParrafo.getESTILO());
            pstmt.setString(6, datosParrafo.getESTILOETIQ());
            pstmt.setBigDecimal(7, datosParrafo.getTIPOPARRAFO().getREFTIPOPARR().getPkVal());
            pstmt.setBytes(8, datosParrafo.getIMAGEN());
            pstmt.setString(9, datosParrafo.getFORMATO());
            pstmt.setString(10, datosParrafo.getNOMBREFICHERO());
            // The WHERE uses the same key that located the row in the lookup above.
            pstmt.setBigDecimal(11, datosParrafo.getREFPARRDOC().getPkVal());
            if (log.isInfoEnabled()) {
                log.info(((LoggableStatement) pstmt).getQueryString(), methodName);
            }
            pstmt.executeUpdate();

            // Cerramos los recursos
            pstmt.close();

            // Si está activo el autocommit
            if (autoCommit) {
                // Confirmamos la operación
                conn.commit();
            }
        }
        // Gestión de las excepciones
        catch (final TrException ex) {
            // TrException, including the gestionError results above, is rethrown as is so its
            // content survives; this catch must stay before the general one.
            if (log.isErrorEnabled()) {
            }
            throw ex;
        } catch (final Exception ex) {
            // Any other exception is wrapped with only its message.
            if (log.isErrorEnabled()) {
            }
            throw new TrException(ex.getMessage());
        } finally {
            // Devolvemos la conexión
            devolverConexion();
        }
    }

    /**
     * tramitarCaducidades
     *
     */
    protected void tramitarCaducidades(TpoPK idDefProc, TpoPK idTrans, TpoPK idExp, Timestamp fecha)
            throws TrException {
        // Starts or restarts the expiry counts tied to a transition for one expedient, stops the
        // counts that the transition limits, and sends the pending notices attached to it. Each
        // change is announced through enviarMensajeStma. The three phases run in that order on one
        // connection, and no commit is issued here.
        final String methodName = "tramitarCaducidades(TpoPK, TpoPK, TpoPK, Timestamp)";
        if (log.isInfoEnabled()) {
            log.info("into " + methodName, methodName);
            // The parameter summary is built only when info logging is on.
            final StringBuffer string = new StringBuffer("Parameter :: ");
            string.append("idDefProc : ").append(idDefProc);
            string.append(", idTrans : ").append(idTrans);
            string.append(", idExp : ").append(idExp);
            string.append(", fecha : ").append(fecha);
            log.info(string.toString(), methodName);
        }

        if (conexion == null) {
            throw new TrException("Se ha perdido la conexión");
        }

        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        // Used only to put the reference date into the notice texts as day/month/four-digit year.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

        // Si la fecha es nula, fijamos la fecha actual del sistema
        if (fecha == null) {
            // A null date means the current instant. That one value then serves as the start date,
            // the base of every computed limit and the cut-off for the overdue checks.
            fecha = new Timestamp(System.currentTimeMillis());
        }

        try {
            // Obtenemos una conexión
            conn = obtenerConexion();

            // Marcamos el momento actual
            conn.setSavepoint();

            // Las caducidades asociadas al tipo de documento
            final StringBuffer query = new StringBuffer("SELECT C.X_CADU, C.V_UNIDAD, C.N_UNIDADES, ");
            query.append("C.C_ABREVIATURA, C.D_DESCRIPCION ");
            query.append("FROM TR_CADUCIDADES C ");
            query.append("WHERE C.TIEV_X_TIEV = ? ");
            query.append("AND C.TRAN_X_TRAN = ? ");
            query.append("AND C.L_VIGENTE = 'S'");

            // Phase one binds idDefProc to TIEV_X_TIEV and idTrans to TRAN_X_TRAN, and keeps only
            // expiries with L_VIGENTE 'S'.
            pstmt = TrUtil.createPreparedStatement(conn, query, log.isInfoEnabled());
            pstmt.setBigDecimal(1, idDefProc.getPkVal());
            pstmt.setBigDecimal(2, idTrans.getPkVal());
            if (log.isInfoEnabled()) {
                log.info(((LoggableStatement) pstmt).getQueryString(), methodName);
            }
            rs = pstmt.executeQuery();
            String vUnidad;
            int nUnidades;
            Timestamp fechaLimite;
            BigDecimal xCadu;
            // The inner statements run on the same connection while this result set stays open:
            // for each expiry, one lookup and then one or two writes.
            while (rs.next()) {
                // Calculamos la fecha límite
                vUnidad = rs.getString("V_UNIDAD");
                nUnidades = rs.getInt("N_UNIDADES");
                fechaLimite = null;
                xCadu = rs.getBigDecimal("X_CADU");

                // The inherited calculaCaducidad derives the limit from the row's unit and count,
                // counting from fecha; the first argument and the two null ones are the same for
                // every expiry.
                fechaLimite = super.calculaCaducidad("A", vUnidad, nUnidades, fecha, null, null);

                // Comprobamos si ya estaba la caducidad creada
                final StringBuffer query2 = new StringBuffer("SELECT CE.X_CAEX ");
                query2.append("FROM TR_CADUCIDADES_EXPS CE ");
                query2.append("WHERE CE.CADU_X_CADU = ? ");
                query2.append("AND CE.EXPE_X_EXPE = ? ");
                query2.append("AND CE.L_ACTIVA ='S'");

                // Only an active row (L_ACTIVA 'S') for this expiry and expedient counts as
                // existing; if several match, only the first one returned is used.
                final PreparedStatement pstmtCadExp = TrUtil.createPreparedStatement(conn, query2, log.isInfoEnabled());
                pstmtCadExp.setBigDecimal(1, xCadu);
                pstmtCadExp.setBigDecimal(2, idExp.getPkVal());
                if (log.isInfoEnabled()) {
                    log.info(((LoggableStatement) pstmtCadExp).getQueryString(), methodName);
                }
                final ResultSet rsCadExp = pstmtCadExp.executeQuery();
                BigDecimal caduExp = null;
                if (rsCadExp.next()) {
                    caduExp = rsCadExp.getBigDecimal("X_CAEX");
                }

                rsCadExp.close();
                pstmtCadExp.close();

                // Si no lo había antes, creamos un nuevo registro
                PreparedStatement pstmtUpd = null;
                // No active row: a new one is inserted active, with an id from TR_S_CAEX, start
                // fecha and the computed limit, and a notice that the count has started goes to
                // strUsuario.
                if (caduExp == null) {
                    final StringBuffer queryInsert = new StringBuffer("INSERT INTO TR_CADUCIDADES_EXPS(CADU_X_CADU, ");
                    queryInsert.append("EXPE_X_EXPE, L_ACTIVA, X_CAEX, F_INICIO, F_LIMITE) ");
                    queryInsert.append("VALUES (?, ?,'S',?,?, ?)");
                    pstmtUpd = TrUtil.createPreparedStatement(conn, queryInsert, log.isInfoEnabled());
                    pstmtUpd.setBigDecimal(1, xCadu);
                    pstmtUpd.setBigDecimal(2, idExp.getPkVal());
                    pstmtUpd.setBigDecimal(3, obtenerValorSecuencia("TR_S_CAEX"));
                    pstmtUpd.setTimestamp(4, fecha);
                    pstmtUpd.setTimestamp(5, fechaLimite);
                    if (log.isInfoEnabled()) {
                        log.info(((LoggableStatement) pstmtUpd).getQueryString(), methodName);
                    }
                    pstmtUpd.executeUpdate();
                    pstmtUpd.close();

                    // Enviamos el mensaje al Buzón de Avisos y Notificaciones
                    enviarMensajeStma("CON FECHA \"" + sdf.format(fecha) + "\", EL SISTEMA " + "HA EMPEZADO A CONTAR "
                            + "EL TIEMPO PARA LA CADUCIDAD \"" + rs.getString("C_ABREVIATURA") + "-" + rs.getString("D_DESCRIPCION")
                            + "\" DE ESTE EXPEDIENTE.", "B", strUsuario, idExp);
                }
                // En caso contrario, modificamos el registro existente con los nuevos datos
                else {
                    // Existing active row: its start and limit are reset in place, so it keeps its
                    // X_CAEX.
                    final StringBuffer queryUpdate = new StringBuffer("UPDATE TR_CADUCIDADES_EXPS ");
                    queryUpdate.append("SET F_INICIO = ?, F_LIMITE = ? ");
                    queryUpdate.append("WHERE X_CAEX = ?");

                    pstmtUpd = TrUtil.createPreparedStatement(conn, queryUpdate, log.isInfoEnabled());
                    pstmtUpd.setTimestamp(1, fecha);
                    pstmtUpd.setTimestamp(2, fechaLimite);
                    pstmtUpd.setBigDecimal(3, caduExp);
                    if (log.isInfoEnabled()) {
                        log.info(((LoggableStatement) pstmtUpd).getQueryString(), methodName);
                    }
                    pstmtUpd.executeUpdate();
                    pstmtUpd.close();

                    // Ahora hay que borrar las modificaciones de caducidad registradas acerca
                    // de esta caducidad
                    final StringBuffer queryDelete = new StringBuffer("DELETE FROM TR_MODIFICACIONES_CADUCIDADES ");
                    // The modifications recorded against that X_CAEX are deleted, so the restarted
                    // count carries none of them.
                    queryDelete.append("WHERE CAEX_X_CAEX = ?");

                    pstmtUpd = TrUtil.createPreparedStatement(conn, queryDelete, log.isInfoEnabled());
                    pstmtUpd.setBigDecimal(1, caduExp);
                    if (log.isInfoEnabled()) {
                        log.info(((LoggableStatement) pstmtUpd).getQueryString(), methodName);
                    }
                    pstmtUpd.executeUpdate();
                    pstmtUpd.close();

                    // Enviamos el mensaje al Buzón de Avisos y Notificaciones
                    enviarMensajeStma("CON FECHA \"" + sdf.format(fecha) + "\", EL SISTEMA " + "HA REINICIADO "
                            + "LA CUENTA DEL TIEMPO PARA LA CADUCIDAD \"" + rs.getString("C_ABREVIATURA") + "-"
                            + rs.getString("D_DESCRIPCION") + "\" DE ESTE EXPEDIENTE.", "B", strUsuario, idExp);
                }
            }

            // Cerramos los recursos
            rs.close();
            pstmt.close();

            // Buscamos las caducidades del expediente limitadas por este trámite
            final StringBuffer query2 = new StringBuffer("SELECT DISTINCT C.X_CADU, C.C_ABREVIATURA, ");
            // Phase two selects expiries of this definition that the transition limits through
            // TR_LIMITES_CADUCIDADES and that have a row for this expedient. The outer join
            // supplies LITERAL, the overdue suffix for the notice, when some row of the same
            // expiry in this expedient has F_LIMITE before fecha; otherwise LITERAL is NULL. The
            // ::text cast is PostgreSQL syntax. DISTINCT leaves one row per expiry.
            query2.append("C.D_DESCRIPCION, LITERAL ");
            query2.append("FROM TR_LIMITES_CADUCIDADES LC, ");
            query2.append("TR_CADUCIDADES_EXPS CE, ");
            query2.append("TR_CADUCIDADES C ");
            query2.append("LEFT OUTER JOIN  ");
            query2.append("(SELECT CADU_X_CADU, ', LA CUAL SE ENCONTRABA FUERA DE PLAZO'::text as LITERAL ");
            query2.append("FROM TR_CADUCIDADES_EXPS ");
            query2.append("WHERE F_LIMITE < ? ");
            query2.append("AND EXPE_X_EXPE = ?");
            query2.append(") CEF ");
            query2.append("on (CEF.CADU_X_CADU = C.X_CADU)");
            query2.append("WHERE C.X_CADU = LC.CADU_X_CADU ");
            query2.append("AND C.TIEV_X_TIEV = ? ");
            query2.append("AND LC.TRAN_X_TRAN = ? ");
            query2.append("AND C.X_CADU = CE.CADU_X_CADU ");
            query2.append("AND CE.EXPE_X_EXPE = ? ");
            pstmt = TrUtil.createPreparedStatement(conn, query2, log.isInfoEnabled());
            // Binding follows the text: fecha and the expedient for the subquery first, then the
            // definition, the transition and the expedient for the outer conditions.
            pstmt.setTimestamp(1, fecha);
            pstmt.setBigDecimal(2, idExp.getPkVal());
            pstmt.setBigDecimal(3, idDefProc.getPkVal());
            pstmt.setBigDecimal(4, idTrans.getPkVal());
            pstmt.setBigDecimal(5, idExp.getPkVal());
            if (log.isInfoEnabled()) {
                log.info(((LoggableStatement) pstmt).getQueryString(), methodName);
            }

            rs = pstmt.executeQuery();
            // Each selected expiry has its active rows in this expedient set to L_ACTIVA 'N'. The
            // notice is sent even when no row was active, because the query does not filter on
            // L_ACTIVA.
            while (rs.next()) {
                // Desactivamos la caducidad activa del expediente
                final StringBuffer queryUpdate = new StringBuffer("UPDATE TR_CADUCIDADES_EXPS ");
                queryUpdate.append("SET L_ACTIVA='N' WHERE EXPE_X_EXPE = ? ");
                queryUpdate.append("AND L_ACTIVA = 'S' AND CADU_X_CADU = ?");

                // An expiry that this transition both starts and limits is switched off here right
                // after phase one started or restarted it.
                PreparedStatement pstmtUpd = TrUtil.createPreparedStatement(conn, queryUpdate, log.isInfoEnabled());
                pstmtUpd.setBigDecimal(1, idExp.getPkVal());
                pstmtUpd.setBigDecimal(2, rs.getBigDecimal("X_CADU"));
                if (log.isInfoEnabled()) {
                    log.info(((LoggableStatement) pstmtUpd).getQueryString(), methodName);
                }
                pstmtUpd.executeUpdate();
                pstmtUpd.close();

                // LITERAL is null unless the outer join matched, so the suffix is added only for
                // overdue expiries.
                final String literal = rs.getString("LITERAL");

                // Enviamos el mensaje al Buzón de Avisos y Notificaciones
                enviarMensajeStma("CON FECHA \"" + sdf.format(fecha) + "\", EL SISTEMA HA DEJADO DE CONTAR " + "EL TIEMPO PARA LA CADUCIDAD " + "\"" + rs.getString("C_ABREVIATURA")
                        + "-" + rs.getString("D_DESCRIPCION") + "\" DE ESTE EXPEDIENTE" + (literal == null ? "" : literal), "B", strUsuario, idExp);
            }

            // Cerramos los recursos
            rs.close();
            pstmt.close();

            // Ahora enviamos los avisos de caducidad programados para este trámite
            final StringBuffer query3 = new StringBuffer("SELECT DISTINCT AC.X_AVCA, AC.USUA_C_USU_CRE, ");
            query3.append("T.T_ETIQUETA, T.D_TRANSICION, C.C_ABREVIATURA, ");
            query3.append("C.D_DESCRIPCION, AC.USUA_C_USU_AVI ");
            query3.append("FROM TR_CADUCIDADES C, TR_CADUCIDADES_EXPS CE, ");
            query3.append("TR_AVISOS_CADUCIDADES AC, TR_TRANSICIONES T ");
            query3.append("WHERE C.X_CADU = CE.CADU_X_CADU ");
            query3.append("AND CE.X_CAEX = AC.CAEX_X_CAEX ");
            query3.append("AND AC.TRAN_X_TRAN = ? ");
            query3.append("AND CE.EXPE_X_EXPE = ? ");
            query3.append("AND CE.L_ACTIVA = 'S' AND AC.L_REALIZADO = 'N'");

            // Phase three takes notices programmed for this transition on active expiry rows of
            // the expedient that are not yet done. Because phase two has already run, expiries it
            // just switched off are excluded.
            pstmt = TrUtil.createPreparedStatement(conn, query3, log.isInfoEnabled());
            pstmt.setBigDecimal(1, idTrans.getPkVal());
            pstmt.setBigDecimal(2, idExp.getPkVal());
            if (log.isInfoEnabled()) {
                log.info(((LoggableStatement) pstmt).getQueryString(), methodName);
            }
            rs = pstmt.executeQuery();

            // Each notice goes to its USUA_C_USU_AVI user, names its creator, and is then marked
            // L_REALIZADO 'S' so a later run does not send it again. If sending throws, the mark
            // is not written.
            while (rs.next()) {
                // Enviamos el mensaje al Buzón de Avisos y Notificaciones
                enviarMensajeStma("EL USUARIO \"" + rs.getString("USUA_C_USU_CRE") + "\" " + "PROGRAM\u00d3 ESTE AVISO PARA USTED EN " + "EL TR\u00c1MITE \"" + rs.getString("T_ETIQUETA")
                        + "-" + rs.getString("D_TRANSICION") + "\" EN " + "RELACI\u00d3N CON LA CADUCIDAD \"" + rs.getString("C_ABREVIATURA") + "-" + rs.getString("D_DESCRIPCION")
                        + "\" DE ESTE " + "EXPEDIENTE", "B", rs.getString("USUA_C_USU_AVI"), idExp);

                // A continuación, lo marcamos como "realizado"
                final StringBuffer queryUpdate = new StringBuffer("UPDATE TR_AVISOS_CADUCIDADES ");
                queryUpdate.append("SET L_REALIZADO = 'S' WHERE X_AVCA = ?");

                final PreparedStatement pstmtUpd = TrUtil.createPreparedStatement(conn, queryUpdate, log.isInfoEnabled());
                pstmtUpd.setBigDecimal(1, rs.getBigDecimal("X_AVCA"));
                if (log.isInfoEnabled()) {
                    log.info(((LoggableStatement) pstmtUpd).getQueryString(), methodName);
                }
                pstmtUpd.executeUpdate();

                // Cerramos los recursos
                pstmtUpd.close();
            }

            // Cerramos los recursos
            rs.close();
            pstmt.close();
        }
        // Gestión de las excepciones
        catch (final SQLException ex) {
            if (log.isErrorEnabled()) {
                log.error(ex);
            }
            throw new TrException(ex.getMessage());
        } finally {
            // Devolvemos la conexión
            devolverConexion();
        }
    }

    /**
     * deshacerCaducidades
     *
     */
    protected void deshacerCaducidades(TpoPK idDefProc, TpoPK idTrans, TpoPK idExp, Timestamp fecha)
            throws TrException {

        // Undoes tramitarCaducidades for a transition. Expiries the transition started are removed
        // from the expedient together with their modifications and notices. For expiries it
        // limits, the most recent inactive row is made active again. Each change is announced
        // through enviarMensajeStma, and no commit is issued here.
        final String methodName = "deshacerCaducidades(TpoPK, TpoPK, TpoPK, Timestamp)";
        if (log.isInfoEnabled()) {
            log.info("into " + methodName, methodName);
        }

        if (conexion == null) {
            throw new TrException("Se ha perdido la conexión");
        }

        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        // Comprobación de que el idDefProc no sea null
        if (idDefProc == null) {
            // Null keys are replaced by empty TpoPK objects so that the getPkVal() calls below
            // always have an object to call.
            idDefProc = new TpoPK();
        }

        // Comprobación de que el idTrans no sea null
        if (idTrans == null) {
            idTrans = new TpoPK();
        }

        // Comprobación de que el idExp no sea null
        if (idExp == null) {
            idExp = new TpoPK();
        }

        try {
            // Obtenemos una conexión
            conn = obtenerConexion();

            // Marcamos el momento actual
            conn.setSavepoint();

            // En primer lugar, las caducidades asociadas al tipo de documento a incluir
            // Hay que desactivar las que estaban
            final StringBuffer query = new StringBuffer("SELECT CE.X_CAEX,C.C_ABREVIATURA,C.D_DESCRIPCION ");
            query.append("FROM TR_CADUCIDADES C, TR_CADUCIDADES_EXPS CE ");
            query.append("WHERE C.TIEV_X_TIEV = ? ");
            query.append("AND C.TRAN_X_TRAN = ? ");
            query.append("AND CE.CADU_X_CADU = C.X_CADU ");
            query.append("AND CE.EXPE_X_EXPE = ? AND CE.L_ACTIVA = 'S'");
            // Phase one finds the active expiry rows of this expedient whose expiry is started by
            // this transition under this definition.
            pstmt = TrUtil.createPreparedStatement(conn, query, log.isInfoEnabled());
            pstmt.setBigDecimal(1, idDefProc.getPkVal());
            pstmt.setBigDecimal(2, idTrans.getPkVal());
            pstmt.setBigDecimal(3, idExp.getPkVal());
            if (log.isInfoEnabled()) {
                log.info(((LoggableStatement) pstmt).getQueryString(), methodName);
            }
            // Ejecutamos la query
            rs = pstmt.executeQuery();
            log.debug("Query executed correctly.", methodName);
            BigDecimal xCaex;
            // For each row, the dependent rows go first (modifications, then notices, both matched
            // on CAEX_X_CAEX) and the expiry row itself last, all keyed by the same X_CAEX.
            while (rs.next()) {
                PreparedStatement pstmtUpd = null;
                xCaex = rs.getBigDecimal("X_CAEX");

                // Ahora hay que borrar las modificaciones de caducidad registradas acerca
                // de esta caducidad
                log.debug("We are going to deleting from TR_MODIFICACIONES_CADUCIDADES table", methodName);
                final StringBuffer queryDelete = new StringBuffer("DELETE FROM TR_MODIFICACIONES_CADUCIDADES ");
                queryDelete.append("WHERE CAEX_X_CAEX = ?");

                pstmtUpd = TrUtil.createPreparedStatement(conn, queryDelete, log.isInfoEnabled());
                pstmtUpd.setBigDecimal(1, xCaex);
                if (log.isInfoEnabled()) {
                    log.info(((LoggableStatement) pstmtUpd).getQueryString(), methodName);
                }
                pstmtUpd.executeUpdate();
                log.debug("Delete finalized correctly.", methodName);
                pstmtUpd.close();

                // Borrado de registros en TR_AVISOS_CADUCIDADES
                log.debug("We are going to deleting from TR_AVISOS_CADUCIDADES table", methodName);

                final StringBuffer queryDelete2 = new StringBuffer("DELETE FROM TR_AVISOS_CADUCIDADES ");
                queryDelete2.append("WHERE CAEX_X_CAEX = ?");

                pstmtUpd = TrUtil.createPreparedStatement(conn, queryDelete2, log.isInfoEnabled());
                pstmtUpd.setBigDecimal(1, xCaex);
                if (log.isInfoEnabled()) {
                    log.info(((LoggableStatement) pstmtUpd).getQueryString(), methodName);
                }
                pstmtUpd.executeUpdate();
                log.debug("Delete finalized correctly.", methodName);
                pstmtUpd.close();

                // Y al final, la caducidad en el expediente
                log.debug("We are going to deleting from TR_CADUCIDADES_EXPS", methodName);
                final StringBuffer queryDelete3 = new StringBuffer("DELETE FROM TR_CADUCIDADES_EXPS ");
                queryDelete3.append("WHERE X_CAEX = ?");

                pstmtUpd = TrUtil.createPreparedStatement(conn, queryDelete3, log.isInfoEnabled());
                pstmtUpd.setBigDecimal(1, xCaex);
                if (log.isInfoEnabled()) {
                    log.info(((LoggableStatement) pstmtUpd).getQueryString(), methodName);
                }

                // Ejecutamos la query
                pstmtUpd.executeUpdate();
                log.debug("Delete finalized correctly.", methodName);
                pstmtUpd.close();

                // Enviamos el mensaje al Buzón de Avisos y Notificaciones
                enviarMensajeStma("EL SISTEMA ACABA DE DESACTIVAR " + "LA CADUCIDAD \"" + rs.getString("C_ABREVIATURA") + "-" + rs.getString("D_DESCRIPCION") + "\" DE ESTE EXPEDIENTE",
                        "B", strUsuario, idExp);
            }

            // Cerramos los recursos
            rs.close();
            pstmt.close();

            // Después, las caducidades del expediente que se desactivaron
            final StringBuffer query2 = new StringBuffer("SELECT DISTINCT C.X_CADU,C.C_ABREVIATURA, ");
            // Phase two selects expiries of this definition with L_VIGENTE 'S' that the transition
            // limits and that have an inactive row in this expedient; LITERAL is derived as in
            // tramitarCaducidades.
            query2.append("C.D_DESCRIPCION, LITERAL ");
            query2.append("FROM TR_LIMITES_CADUCIDADES LC, ");
            query2.append("TR_CADUCIDADES_EXPS CE, ");
            query2.append("TR_CADUCIDADES C ");
            query2.append("LEFT OUTER JOIN ");
            query2.append("(SELECT CADU_X_CADU, ");
            query2.append("', LA CUAL SE ENCONTRABA FUERA DE PLAZO'::text as LITERAL ");
            query2.append("FROM TR_CADUCIDADES_EXPS WHERE F_LIMITE < ? ");
            query2.append("AND EXPE_X_EXPE = ?");
            query2.append(") CEF on (CEF.CADU_X_CADU = C.X_CADU)");
            query2.append("WHERE C.X_CADU = LC.CADU_X_CADU ");
            query2.append("AND C.TIEV_X_TIEV = ? ");
            query2.append("AND C.L_VIGENTE = 'S' ");
            query2.append("AND LC.TRAN_X_TRAN = ? ");
            query2.append("AND CE.CADU_X_CADU = C.X_CADU ");
            query2.append("AND CE.EXPE_X_EXPE = ? ");
            query2.append("AND CE.L_ACTIVA = 'N'");
            pstmt = TrUtil.createPreparedStatement(conn, query2, log.isInfoEnabled());
            // fecha is not defaulted here. If it is null, F_LIMITE < NULL is never true in SQL, so
            // LITERAL stays null and no overdue suffix is added.
            pstmt.setTimestamp(1, fecha);
            pstmt.setBigDecimal(2, idExp.getPkVal());
            pstmt.setBigDecimal(3, idDefProc.getPkVal());
            pstmt.setBigDecimal(4, idTrans.getPkVal());
            pstmt.setBigDecimal(5, idExp.getPkVal());
            if (log.isInfoEnabled()) {
                log.info(((LoggableStatement) pstmt).getQueryString(), methodName);
            }

            rs = pstmt.executeQuery();
            log.debug("Query finalized correctly.", methodName);
            // DISTINCT yields one row per expiry, so each expiry is reactivated at most once per
            // call.
            while (rs.next()) {
                PreparedStatement pstmtAux = null;
                ResultSet rsAux = null;
                // Hay que comprobar si hay alguna caducidad del mismo tipo
                // que estuviera previamente desactivada y activarla en este momento. Sólo
                // hay que activar la última
                int max = 0;
                // MAX over no rows still returns one row holding NULL, so the next() call below
                // always finds a row and getInt turns NULL into 0. Example: inactive rows 12 and
                // 40 give 40, while no inactive row gives 0 and nothing is reactivated.
                final StringBuffer query3 = new StringBuffer("SELECT MAX(X_CAEX) as M ");
                query3.append("FROM TR_CADUCIDADES_EXPS ");
                query3.append("WHERE CADU_X_CADU = ? ");
                query3.append("AND EXPE_X_EXPE = ? ");
                query3.append("AND L_ACTIVA = 'N'");

                pstmtAux = TrUtil.createPreparedStatement(conn, query3, log.isInfoEnabled());
                pstmtAux.setBigDecimal(1, rs.getBigDecimal("X_CADU"));
                pstmtAux.setBigDecimal(2, idExp.getPkVal());
                if (log.isInfoEnabled()) {
                    log.info(((LoggableStatement) pstmtAux).getQueryString(), methodName);
                }
                rsAux = pstmtAux.executeQuery();
                rsAux.next();
                max = rsAux.getInt("M");
                // Cerramos los recursos
                rsAux.close();
                pstmtAux.close();
                // The highest X_CAEX is taken as the latest inactive row and made active again;
                // the notice is sent only in this case.
                if (max > 0) {
                    final StringBuffer queryUpdate = new StringBuffer("UPDATE  TR_CADUCIDADES_EXPS ");
                    queryUpdate.append("SET L_ACTIVA = 'S' ");
                    queryUpdate.append("WHERE X_CAEX = ?");

                    pstmtAux = TrUtil.createPreparedStatement(conn, queryUpdate, log.isInfoEnabled());
                    pstmtAux.setInt(1, max);
                    if (log.isInfoEnabled()) {
                        log.info(((LoggableStatement) pstmtAux).getQueryString(), methodName);
                    }
                    pstmtAux.executeUpdate();
                    // Cerramos los recursos
                    pstmtAux.close();
                    final String literal = rs.getString("LITERAL");
                    // Enviamos el mensaje al Buzón de Avisos y Notificaciones
                    enviarMensajeStma("EL SISTEMA ACABA DE VOLVER A ACTIVAR LA " + "CUENTA DE TIEMPO PARA LA CADUCIDAD " + "\"" + rs.getString("C_ABREVIATURA") + " - " + rs.getString("D_DESCRIPCION")
                            + "\"" + " DE ESTE EXPEDIENTE" + (literal == null ? "" : literal), "B", strUsuario, idExp);
                }
            }
            // Cerramos los recursos
            rs.close();
            pstmt.close();
        }
        // Gestión de las excepciones
        catch (final SQLException ex) {
            if (log.isErrorEnabled()) {
                log.error(ex);
            }
            throw new TrException(ex.getMessage());
        } finally {
            // Devolvemos la conexión
            devolverConexion();
        }
    }

    /**
     * obtenerDatosRegistroDocumento
     *
     */
    @Override
    public final TrRegistroDocumento obtenerDatosRegistroDocumento(TpoPK idDocExpte) throws TrException {
        // Reads the registry data stored on an expedient document row: outgoing and incoming
        // numbers, dates and offices, sender, subject, addressee, and B_REGISTRO as text. Returns
        // null when the role or document check fails or when the row does not exist.
        if (conexion == null) {
            throw new TrException("Se ha perdido la conexión");
        }
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        TrRegistroDocumento datReg = null;
        if (!comprobarRoles("TR_R_USUARIO")) {
            return datReg;
        }
        if (!comprobarDocExp(idDocExpte, null)) {
            return datReg;
        }
        try {
            // Obtenemos una conexión
            conn = obtenerConexion();

            // Prepared directly on the Connection rather than through
            // TrUtil.createPreparedStatement, so its text is not logged; only the first row is
            // read.
            pstmt = conn.prepareStatement("SELECT DE.N_REG_SALIDA, DE.F_SALIDA, DE.T_REMITENTE, DE.T_OFICINA_SAL, DE.T_ASUNTO, DE.T_DESTINATARIO, DE.N_REG_ENTRADA, DE.F_ENTRADA, DE.T_OFICINA_ENT, B_REGISTRO FROM TR_DOCUMENTOS_EXPEDIENTES DE WHERE X_DOEX = ?");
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

                String registro = null;
                // For SQL NULL the stream is null, so setREGISTRO is skipped and the object keeps
                // whatever its constructor set.
                final InputStream inputRegistro = rs.getBinaryStream("B_REGISTRO");
                if (inputRegistro != null) {
                    // The bytes become text with the platform default charset.
                    registro = new String(TrUtil.inputStreamToByte(inputRegistro));
                }
                if (registro != null) {
                    datReg.setREGISTRO(registro);
                }
            }
            // Cerramos los recursos
            rs.close();
            pstmt.close();
        }
        // Gestión de las excepciones
        catch (final SQLException ex) {
            // Both catches wrap the exception with only its message.
            if (log.isErrorEnabled()) {
            }
            throw new TrException(ex.getMessage());
        } catch (final Exception ex) {
            if (log.isErrorEnabled()) {
            }
            throw new TrException(ex.getMessage());
        } finally {
            // Devolvemos la conexión
            devolverConexion();
        }
        return datReg;
    }

    /**
     * modificarDatosRegistroDocumento
     *
     */
    @Override
    public final void modificarDatosRegistroDocumento(TpoPK idDocExpte, TrRegistroDocumento datosRegistro)
            throws TrException {

        // Overwrites every registry column of an expedient document from datosRegistro. The
        // permission checks receive null for the two extra arguments that the paragraph writers
        // pass as "I" and "S".
        if (conexion == null) {
            throw new TrException("Se ha perdido la conexión");
        }
        Connection conn = null;
        PreparedStatement pstmt = null;
        if (!comprobarRoles("TR_R_USUARIO")) {
            return;
        }

        if (!comprobarDocExp(idDocExpte, "N")) {
            return;
        }

        // Comprobamos si el usuario tiene permisos sobre el documento
        if (comprobarPermisos.equals("S")) {
            comprobarPermisosDoc(idDocExpte, "E", null, null);
        } else {
            comprobarNoPermisosDoc(idDocExpte, null, null);
        }

        try {
            // Obtenemos una conexión
            conn = obtenerConexion();

            // All ten registry columns are set in one UPDATE, so a field left null in
            // datosRegistro clears its column.
            pstmt = conn.prepareStatement("UPDATE TR_DOCUMENTOS_EXPEDIENTES SET N_REG_SALIDA = ?, F_SALIDA = ?, T_REMITENTE = ?, T_OFICINA_SAL = ?, T_ASUNTO = ?, T_DESTINATARIO = ?, N_REG_ENTRADA = ?, F_ENTRADA = ?, T_OFICINA_ENT = ?, B_REGISTRO = ? WHERE X_DOEX = ?");
            pstmt.setString(1, datosRegistro.getNUMREGSALIDADOC());
            pstmt.setTimestamp(2, datosRegistro.getFECHASALIDA());
            pstmt.setString(3, datosRegistro.getREMITENTE());
            pstmt.setString(4, datosRegistro.getOFICINASALIDA());
            pstmt.setString(5, datosRegistro.getASUNTO());
            pstmt.setString(6, datosRegistro.getDESTINATARIO());
            pstmt.setString(7, datosRegistro.getNUMREGENTRADADOC());
            pstmt.setTimestamp(8, datosRegistro.getFECHAENTRADA());
            pstmt.setString(9, datosRegistro.getOFICINAENTRADA());
            final String registro = datosRegistro.getREGISTRO();
            // A null registry text binds null for B_REGISTRO; any other text is stored as bytes in
            // the platform default charset.
            if (registro != null) {
                pstmt.setBytes(10, registro.getBytes());
            } else {
                pstmt.setBytes(10, null);
            }
            pstmt.setBigDecimal(11, idDocExpte.getPkVal());

            // If no row has this X_DOEX, nothing is written and no error is raised.
            pstmt.executeUpdate();

            // Cerramos los recursos
            pstmt.close();

            // Si está activo el autocommit
            if (autoCommit) {
                // Confirmamos la operación
                conn.commit();
            }
        }
        // Gestión de las excepciones
        catch (final SQLException ex) {
            if (log.isErrorEnabled()) {
            }
            throw new TrException(ex.getMessage());
        } finally {
            // Devolvemos la conexión
            devolverConexion();
        }
    }

    /**
     * evaluarExpresionCompleja
     *
     */
    protected int evaluarExpresionCompleja(String expresion) throws TrException {

        // Evaluates a SQL boolean condition by running "SELECT 1 WHERE " followed by the
        // expression, which PostgreSQL accepts without a FROM clause. Returns 1 when a row comes
        // back and 0 otherwise. Example: "1 = 1" gives 1 and "1 = 2" gives 0. An expression the
        // database rejects raises SQLException, which reaches the caller as TrException.
        if (conexion == null) {
            throw new TrException("Se ha perdido la conexión");
        }
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        int resultado = 0;

        try {
            // Obtenemos una conexión
            conn = obtenerConexion();

            // Preparamos la sentencia SQL con la expresión que tenemos que evaluar
            log.debug("Ejecutamos expresión compleja: " + "SELECT 1 WHERE " + expresion);
            pstmt = conn.prepareStatement("SELECT 1 WHERE " + expresion);
            rs = pstmt.executeQuery();

            // Si devolvemos algo, la expresión se evalúa a cierto
            if (rs.next()) {
                // Only the presence of a row matters, not the value it holds.
                resultado = 1;
            }

            // Cerramos los recursos
            rs.close();
            pstmt.close();
        }
        // Gestión de las excepciones
        catch (final SQLException ex) {
            if (log.isErrorEnabled()) {
            }
            throw new TrException(ex.getMessage());
        } finally {
            // Devolvemos la conexión
            devolverConexion();
        }

        // Devolvemos el resultado
        return resultado;
    }

    /**
     * obtenerOtrosDatos
     *
     */
    @Override
    public String obtenerOtrosDatos(TpoPK id, String tipo) throws TrException {

        // Returns the extra-data text of a procedure definition, an interested party or an
        // expedient, chosen by tipo "P", "I" or "E" in any letter case. The target is checked
        // first and then read through a PostgreSQL DAO built on the shared conexion field.
        if (conexion == null) {
            throw new TrException("Se ha perdido la conexión");
        }
        // A null tipo or id raises the same error as an unknown tipo, before any connection is
        // taken.
        if ((tipo == null) || (id == null)) {
            throw gestionError(20126);

        }

        String datos = null;
        try {
            // Obtenemos una conexión
            obtenerConexion();

            // The Connection returned by obtenerConexion is not kept; the DAOs receive the
            // conexion field, and devolverConexion in finally pairs with that call.
            if (tipo.equalsIgnoreCase("P")) {

                // Each branch calls its check method before building its DAO, so an exception from
                // the check ends the call before any read.
                comprobarDefProcedimiento(id, false);

                final TrDefProcedimientoDAOPost defProcDAO = new TrDefProcedimientoDAOPost(conexion);
                datos = defProcDAO.obtenerOtrosDatosDefProc(id);

            } else if (tipo.equalsIgnoreCase("I")) {

                comprobarInteresado(id);

                final TrInteresadoDAOPost inteDAO = new TrInteresadoDAOPost(conexion);
                datos = inteDAO.obtenerOtrosDatosInteresado(id);

            } else if (tipo.equalsIgnoreCase("E")) {

                comprobarExpediente(id, null);

                final TrExpedienteDAOPost expDAO = new TrExpedienteDAOPost(conexion);
                datos = expDAO.obtenerOtrosDatosExpediente(id);

            } else {
                // Unknown tipo; it is thrown inside the try, so the TrException catch rethrows it
                // unchanged and the connection is still returned.
                throw gestionError(20126);
            }
        }
        // Gestión de las excepciones
        catch (final TrException ex) {
            if (log.isErrorEnabled()) {
            }
            throw ex;
        } catch (final Exception e) {
            // Any other exception, including runtime ones from the DAOs, is wrapped with only its
            // message.
            throw new TrException(e.getMessage());
        } finally {

            // Devolvemos la conexión
            devolverConexion();
        }
        return datos;
    }

    /**
     * actualizarOtrosDatos
     *
     */
    @Override
    public void actualizarOtrosDatos(TpoPK id, String tipo, String contenido) throws TrException {

        // Writes the extra-data text for the target chosen by tipo, with the same "P", "I" or "E"
        // dispatch as obtenerOtrosDatos; contenido is passed to the DAO as given. The check
        // methods receive different second arguments than in the read: true for the definition and
        // "N" for the expedient.
        if (conexion == null) {
            throw new TrException("Se ha perdido la conexión");
        }
        if ((tipo == null) || (id == null)) {
            throw gestionError(20126);

        }

        try {

            if (tipo.equalsIgnoreCase("P")) {

                comprobarDefProcedimiento(id, true);

                final TrDefProcedimientoDAOPost defProcDAO = new TrDefProcedimientoDAOPost(conexion);
                defProcDAO.actualizarOtrosDatosDefProc(id, contenido);

            } else if (tipo.equalsIgnoreCase("I")) {

                comprobarInteresado(id);

                final TrInteresadoDAOPost inteDAO = new TrInteresadoDAOPost(conexion);
                inteDAO.actualizarOtrosDatosInteresado(id, contenido);

            } else if (tipo.equalsIgnoreCase("E")) {

                comprobarExpediente(id, "N");

                final TrExpedienteDAOPost expDAO = new TrExpedienteDAOPost(conexion);
                expDAO.actualizarOtrosDatosExpediente(id, contenido);

            } else {
                throw gestionError(20126);
            }
        }
        // Gestión de las excepciones
        catch (final TrException ex) {
            throw ex;
        } catch (final Exception ex) {
            // Wrapped with only its message. Because every failure path throws, the commit after
            // the finally block runs only after a successful write.
            throw new TrException(ex.getMessage());
        } finally {

            // Devolvemos la conexión
            devolverConexion();
        }
        // Si está activo el autocommit
        if (autoCommit) {
            // Confirmamos la operación
            this.commit();
        }
    }

    /**
     * obtenerParrafosTipoDocumento
     *
     */
    @Override
    public TrParrafoTipoDocumento[] obtenerParrafosTipoDocumento(TpoPK idTipoDocumento, ClausulaWhere where,
            ClausulaOrderBy orderBy) throws TrException {

        // Returns the paragraphs defined for a document type, read through
        // TrParrafoTipoDocumentoDAOPost with the caller's where and orderBy. The connection is
        // taken inside the try, before the role check, so devolverConexion runs on every exit,
        // including the early null return.
        TrParrafoTipoDocumento[] arrayParr = null;
        try {
            // Obtenemos una conexión
            obtenerConexion();
            // Comprobación de acceso a APIUI
            if (!comprobarRoles("TR_R_USUARIO")) {
                return arrayParr;
            }

            // Instanciamos el DAO de párrafos de tipo de documento
            final TrParrafoTipoDocumentoDAOPost parrafoDAO = new TrParrafoTipoDocumentoDAOPost(conexion);

            arrayParr = parrafoDAO.obtenerParrafoTipoDocumento(idTipoDocumento, where, orderBy);

            // Null passes through, and a non-empty array is returned as is; only an empty array
            // falls through to the null below. Example: an array of length 3 is returned, while
            // length 0 becomes null, as in obtenerParrafosDocumento.
            if ((arrayParr == null) || (arrayParr.length != 0)) {
                return arrayParr;
            }
            return null;
        }
        // Gestión de las excepciones
        catch (final TrException ex) {
            // Only TrException is caught and rethrown; unchecked exceptions pass up unwrapped, and
            // finally still returns the connection.
            throw ex;
        }
        // Devolvemos la conexión
        finally {
            devolverConexion();
        }
    }
}
