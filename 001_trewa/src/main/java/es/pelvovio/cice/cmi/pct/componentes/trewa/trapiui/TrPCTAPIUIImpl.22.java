package es.pelvovio.cice.cmi.pct.componentes.trewa.trapiui;
import java.math.BigDecimal;
import java.sql.Clob;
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
import trewa.bd.sql.OperadorOrderBy;
import trewa.bd.tpo.TpoPK;
import trewa.bd.trapi.trapiui.TrAPIUIImpl;
import trewa.bd.trapi.trapiui.tpo.TrParrafo;
import trewa.bd.trapi.trapiui.tpo.TrTipoParrafo;
import trewa.bd.trapi.trapiui.tpo.editor.TrTipoParrafoEditor;
import trewa.exception.TrException;
import trewa.util.LoggableStatement;
import trewa.util.TrUtil;

public class TrPCTAPIUIImpl extends TrAPIUIImpl implements TrPCTAPIUI {
    @Override
    public TrParrafo[] obtenerParrafosDocumentoPCT(TpoPK idDocExpte,
                                                   ClausulaWhere whereParrafos,
                                                   ClausulaWhere whereTipos,
                                                   ClausulaOrderBy orderByParrafos,
                                                   ClausulaOrderBy orderByTipos)
        throws TrException {

        String methodName =
                "obtenerParrafosDocumentoPCT(TpoPK,ClausulaWhere,ClausulaWhere,ClausulaOrderBy,ClausulaOrderBy)";
        if (log.isDebugEnabled()) {
            log.debug("Dentro del método " + methodName, methodName);
            StringBuffer sb = new StringBuffer("Parámetros :: ");
            sb.append(" idDocExpte:").append(idDocExpte);
            sb.append(" whereParrafos:").append(whereParrafos);
            sb.append(" whereTipos:").append(whereTipos);
            sb.append(" orderByParrafos:").append(orderByParrafos);
            sb.append(" orderByTipos:").append(orderByTipos);
            log.debug(sb.toString(), methodName);
        }
        // The connection check comes before the role and document checks.
        if (!hayConexion())
            throw new TrException("Se ha perdido la conexión");

        PreparedStatement pstmtParrafo = null;
        ResultSet rsParrafo = null;
        PreparedStatement pstmtTipo = null;
        ResultSet rsTipo = null;
        ArrayList<TrParrafo> listaAuxiliar = new ArrayList<TrParrafo>();
        ArrayList<TrParrafo> listaResultado = new ArrayList<TrParrafo>();
        TrParrafo[] resultado = null;

        String strWhereParrafos = "";
        String strOrderByParrafos = "";
        ArrayList<TrParrafo> listaParametrosParrafo =
            new ArrayList<TrParrafo>();

        String strWhereTipos = "";
        String strOrderByTipos = "";
        ArrayList<TrParrafo> listaParametrosTipos = new ArrayList<TrParrafo>();

        ArrayList<BigDecimal> listaRefTiposParrafos =
            new ArrayList<BigDecimal>();
        HashMap<BigDecimal, TrTipoParrafo> mapaTipos =
            new HashMap<BigDecimal, TrTipoParrafo>();


        // If the role check or the document check fails, nothing is queried and the method returns
        // null without throwing.
        if (comprobarRoles("TR_R_USUARIO") &&
            comprobarDocExp(idDocExpte, null)) {
            try {

                Connection conn = obtenerConexion();

                // When no ordering is given, paragraphs are sorted by their order field,
                // ascending.
                if ((orderByParrafos == null) ||
                    (orderByParrafos.obtenerNumExpresiones() == 0)) {
                    orderByParrafos = new ClausulaOrderBy();
                    orderByParrafos.addExpresion(TrParrafo.CAMPO_ORDEN,
                                                 OperadorOrderBy.ASCENDENTE);
                }

                // Obtiene el modo de generación del documento y establece la configuración PDF si corresponde
                String modoGenDoc = null;
                String str =
                    "SELECT V_MODOGEN FROM TR_DOCUMENTOS_EXPEDIENTES WHERE X_DOEX = ?";
                PreparedStatement pstmtAux = conn.prepareStatement(str);

                pstmtAux.setBigDecimal(1, idDocExpte.getPkVal());
                ResultSet rsAux = pstmtAux.executeQuery();
                if (rsAux.next())
                    modoGenDoc = rsAux.getString("V_MODOGEN");

                rsAux.close();
                pstmtAux.close();

                // The PDF configuration is set only for mode "P". If the document row is missing,
                // modoGenDoc stays null and this step is skipped.
                if ((modoGenDoc != null) && modoGenDoc.equals("P"))
                    establecerConfiguracionGeneracionPdf(idDocExpte);


                // Ejecutar Query_Parrafo

                strWhereParrafos =
                        GeneradorWhere.generarWhere(whereParrafos, listaParametrosParrafo);
                strOrderByParrafos =
                        GeneradorOrderBy.generarOrderBy(orderByParrafos);

                StringBuffer query = new StringBuffer("SELECT ");
                query.append("PD.X_PADO, ");
                query.append("PD.T_ETIQUETA, ");
                query.append("PD.B_PARRAFO, ");
                query.append("PD.N_ORDEN, ");
                query.append("PD.V_ALINEACION, ");
                query.append("PD.V_ESTILO, ");
                query.append("PD.V_ESTILO_ETIQ, ");
                query.append("PD.L_EDITABLE, ");
                query.append("PD.B_IMAGEN, ");
                query.append("PD.T_FORMATO, ");
                query.append("PD.T_NOMB_FICHERO, ");
                query.append("PD.TIPA_X_TIPA ");
                query.append("FROM TR_PARRAFOS_DOCEXPS PD ");

                query.append(strWhereParrafos);
                // An empty generated clause is started with WHERE, and a non-empty one is
                // continued with AND before the document filter.
                query.append((strWhereParrafos.equals("") ? " WHERE " :
                              " AND "));

                query.append("PD.DOEX_X_DOEX = ? ");

                query.append(strOrderByParrafos);

                pstmtParrafo =
                        TrUtil.createPreparedStatement(conn, query, log.isDebugEnabled());
                int indice = 1;
                // The returned index is the next free placeholder. The document key is bound after
                // the where parameters because its "?" comes after the generated where text. With
                // two where parameters, it goes to index 3.
                indice =
                        GeneradorWhere.establecerParametrosWhere(pstmtParrafo, indice,
                                                                 listaParametrosParrafo);
                pstmtParrafo.setBigDecimal(indice++, idDocExpte.getPkVal());

                if (log.isDebugEnabled()) {
                    log.debug("################### SQL PARRAFOS ###################",
                              methodName);
                    // The cast is made only under the same debug flag that was passed when the
                    // statement was created.
                    log.debug(((LoggableStatement) pstmtParrafo).getQueryString(),
                              methodName);
                }

                rsParrafo = pstmtParrafo.executeQuery();
                while (rsParrafo.next()) {
                    BigDecimal refTipoParrafo =
                    rsParrafo.getBigDecimal("TIPA_X_TIPA");
                    // Each type key is listed only once, so the OR list below has no repeated
                    // terms.
                    if (!listaRefTiposParrafos.contains(refTipoParrafo))
                        listaRefTiposParrafos.add(refTipoParrafo);

                    TrParrafo datParr = new TrParrafo();
                    datParr.setREFPARRDOC(new TpoPK(rsParrafo.getBigDecimal("X_PADO")));
                    datParr.setETIQUETA(rsParrafo.getString("T_ETIQUETA"));
                    Clob clob = rsParrafo.getClob("B_PARRAFO");
                    String auxParr = TrUtil.clobToString(conexion, clob);
                    datParr.setPARRAFO(auxParr);
                    datParr.setORDEN(rsParrafo.getLong("N_ORDEN"));
                    datParr.setALINEACION(rsParrafo.getString("V_ALINEACION"));
                    datParr.setESTILO(rsParrafo.getString("V_ESTILO"));
                    datParr.setESTILOETIQ(rsParrafo.getString("V_ESTILO_ETIQ"));
                    datParr.setEDITABLE(rsParrafo.getString("L_EDITABLE"));
                    // This is a placeholder type holding only its key. The key is read back below
                    // to find the full type built from TR_TIPOS_PARRAFOS, and the placeholder is
                    // then replaced.
                    TrTipoParrafo tipoParr = new TrTipoParrafo();
                    tipoParr.setREFTIPOPARR(new TpoPK(refTipoParrafo));
                    datParr.setTIPOPARRAFO(tipoParr);
                    byte[] imagen =
                            TrUtil.inputStreamToByte(rsParrafo.getBinaryStream("B_IMAGEN"));
                    datParr.setIMAGEN(imagen);
                    datParr.setFORMATO(rsParrafo.getString("T_FORMATO"));
                    datParr.setNOMBREFICHERO(rsParrafo.getString("T_NOMB_FICHERO"));

                    listaAuxiliar.add(datParr);
                }

                // The type query runs only when the document has paragraphs. Otherwise
                // listaResultado stays empty and the method returns null.
                if (listaAuxiliar.size() != 0) {

                    // Ejecutar Query_Tipo_Parrafo

                    strWhereTipos =
                            GeneradorWhere.generarWhere(whereTipos, listaParametrosTipos);
                    strOrderByTipos =
                            GeneradorOrderBy.generarOrderBy(orderByTipos);

                    StringBuffer queryTiposAux = new StringBuffer("");
                    Iterator<BigDecimal> itTipos = listaRefTiposParrafos.iterator();
                    while (itTipos.hasNext()) {
                        // Type keys are written into the SQL as literals rather than placeholders,
                        // so the only parameters bound on this statement are those of whereTipos.
                        // Two keys, 3 and 7, give " TP.X_TIPA=3 OR  TP.X_TIPA=7".
                        queryTiposAux.append(" TP.X_TIPA=" + itTipos.next());
                        if (itTipos.hasNext())
                            queryTiposAux.append(" OR ");
                    }

                    StringBuffer queryTipos = new StringBuffer("SELECT ");
                    queryTipos.append("TP.X_TIPA, ");
                    queryTipos.append("TP.C_ABREVIATURA, ");
                    queryTipos.append("TP.D_DESCRIPCION ");
                    queryTipos.append("FROM TR_TIPOS_PARRAFOS TP ");

                    queryTipos.append(strWhereTipos);
                    queryTipos.append((strWhereTipos.equals("") ? " WHERE " :
                                       " AND "));
                    // The parentheses keep the OR list as one condition, so it is ANDed as a whole
                    // with the whereTipos conditions.
                    queryTipos.append(" ( " + queryTiposAux + " ) ");

                    queryTipos.append(strOrderByTipos);

                    pstmtTipo =
                            TrUtil.createPreparedStatement(conn, queryTipos, log.isDebugEnabled());
                    GeneradorWhere.establecerParametrosWhere(pstmtTipo, 1,
                                                             listaParametrosTipos);

                    if (log.isDebugEnabled()) {
                        log.debug("################### SQL TIPOS PARRAFO ###################",
                                  methodName);
                        log.debug(((LoggableStatement) pstmtTipo).getQueryString(),
                                  methodName);
                    }

                    rsTipo = pstmtTipo.executeQuery();
                    while (rsTipo.next()) {
                        BigDecimal refTipoParrafo =
                        rsTipo.getBigDecimal("X_TIPA");

                        TrTipoParrafo tipoParr = new TrTipoParrafo();
                        tipoParr.setREFTIPOPARR(new TpoPK(refTipoParrafo));
                        tipoParr.setABREVIATURA(rsTipo.getString("C_ABREVIATURA"));
                        tipoParr.setDESCRIPCION(rsTipo.getString("D_DESCRIPCION"));

                        // Datos de Editor
                        // ===============

                        // Obtener la clave de Configuración Editor
                        // .......................................................

                        TrTipoParrafoEditor aux = null;
                        TrTipoParrafoEditor tipoParrafoEditor = null;

                        aux = obtenerTipoParrafoEditor(tipoParr.getABREVIATURA());

                        // If no editor is configured for the abbreviation, the default editor is
                        // used and marked as not defined in XML. If there is no default either,
                        // the type is stored with a null editor.
                        if (aux == null) {
                            // Sino esta definido, se coge el por Defecto
                            // ..........................................
                            aux = obtenerTipoParrafoEditorPorDefecto();

                            if (aux != null) {
                                // Se genera un objeto con los datos por defecto que hay guardado,
                                // se cambia lo que sea preciso
                                tipoParrafoEditor = new TrTipoParrafoEditor();
                                tipoParrafoEditor.setAbreviatura(aux.getAbreviatura());
                                tipoParrafoEditor.setDescripcion(aux.getDescripcion());
                                tipoParrafoEditor.setPorDefecto(aux.isPorDefecto());
                                int i, size;
                                size = aux.getSizeItems();
                                for (i = 0; i < size; i++) {
                                    tipoParrafoEditor.addItemEditor(aux.getItemEditor(i));
                                }
                                tipoParrafoEditor.setDefinidoXml(false);

                            }

                        } else {
                            // Se genera un objeto con los datos que hay guardados, se cambia lo que sea preciso
                            tipoParrafoEditor = new TrTipoParrafoEditor();
                            tipoParrafoEditor.setAbreviatura(aux.getAbreviatura());
                            tipoParrafoEditor.setDescripcion(aux.getDescripcion());
                            tipoParrafoEditor.setPorDefecto(aux.isPorDefecto());
                            for (int i = 0; i < aux.getSizeItems(); i++) {
                                tipoParrafoEditor.addItemEditor(aux.getItemEditor(i));
                            }
                            tipoParrafoEditor.setDefinidoXml(true);
                        }

                        tipoParr.setTIPOPARRAFOEDITOR(tipoParrafoEditor);
                        mapaTipos.put(refTipoParrafo, tipoParr);
                    }

                    // If no type row came back, every paragraph is dropped and null is returned.
                    if (mapaTipos.size() != 0) {
                        TrTipoParrafo tipo;
                        BigDecimal refTipo;
                        // The result keeps the order of listaAuxiliar, so paragraphs follow
                        // orderByParrafos. orderByTipos only orders the type query, whose rows go
                        // into a HashMap. A paragraph whose type was not returned, for example
                        // because whereTipos filtered it out, is left out of the result.
                        for (TrParrafo p : listaAuxiliar) {
                            refTipo = p.getTIPOPARRAFO().getREFTIPOPARR().getPkVal();
                            if (mapaTipos.containsKey(refTipo)) {
                                tipo = mapaTipos.get(refTipo);
                                p.setTIPOPARRAFO(tipo);
                                listaResultado.add(p);
                            }
                        }
                    }
                }

            } catch (TrException ex) {
                if (log.isErrorEnabled())
                    log.error(ex);
                throw ex;
            } catch (Exception ex) {
                if (log.isErrorEnabled())
                    log.error(ex);
                throw new TrException(ex.getMessage());
            } finally {
                // The type statement and result set are still null when no paragraph was found.
                // The connection is returned in every case.
                cerrarRecursos(pstmtTipo, rsTipo);
                cerrarRecursos(pstmtParrafo, rsParrafo);
                devolverConexion();
            }
        }

        // An empty result is reported as null, not as an empty array.
        if (listaResultado.size() == 0)
            resultado = null;
        // convertir a TrParrafo[] y devolver
        else {
            resultado = new TrParrafo[listaResultado.size()];
            resultado = listaResultado.toArray(resultado);
        }

        return resultado;
    }

}
