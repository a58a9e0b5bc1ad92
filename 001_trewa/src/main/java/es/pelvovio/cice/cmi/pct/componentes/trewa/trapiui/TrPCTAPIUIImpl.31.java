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
import trewa.bd.trapi.trapiui.tpo.TrDefProcedimiento;
import trewa.bd.trapi.trapiui.tpo.TrFase;
import trewa.bd.trapi.trapiui.tpo.TrMetafase;
import trewa.bd.trapi.trapiui.tpo.TrSistema;
import trewa.bd.trapi.trapiui.tpo.TrTransicion;
import trewa.bd.trapi.trapiui.tpo.TrTransicionDefProcedimiento;
import trewa.bd.trapi.trapiui.tpo.TrVariableDocExp;
import trewa.exception.TrException;
import trewa.util.LoggableStatement;
import trewa.util.TrUtil;

/**
 * Adds PCT variants of two TrAPIUIImpl queries. Both use the inherited connection, role and
 * logging support, and return null instead of an empty array.
 */
public class TrPCTAPIUIImpl extends TrAPIUIImpl implements TrPCTAPIUI {

    /**
     * Returns the variables linked to document idDocExp, filtered by where and sorted by orderBy.
     * It returns null when the role or document check fails, when the document has no variables,
     * or when the filter leaves no rows.
     */
    @Override
    public TrVariableDocExp[] obtenerVariablesDocumentoExpPCT(TpoPK idDocExp, ClausulaWhere where, ClausulaOrderBy orderBy) throws TrException {
        TrVariableDocExp[] resultado = null;
        ArrayList<TrVariableDocExp> listaResultado = new ArrayList<TrVariableDocExp>();
        String methodName = "obtenerVariablesDocumentoExpPCT(TpoPK,ClausulaWhere,ClausulaOrderBy)";
        if (log.isDebugEnabled()) {
            log.debug("Dentro del método " + methodName, methodName);
            StringBuffer sb = new StringBuffer("Parámetros :: ");
            sb.append(" idDocExp:").append(idDocExp);
            sb.append(" where:").append(where);
            sb.append(" orderBy:").append(orderBy);
            log.debug(sb.toString(), methodName);
        }

        if (!hayConexion()) {
            throw new TrException("Se ha perdido la conexión");
        }

        // When either check fails, no query runs and the method falls through to return null.
        if (comprobarRoles("TR_R_USUARIO") && comprobarDocExp(idDocExp, null)) {
            PreparedStatement pstmtAux = null;
            ResultSet rsAux = null;

            PreparedStatement pstmt = null;
            ResultSet rs = null;

            try {
                Connection conn = obtenerConexion();

                ArrayList<BigDecimal> listaRefVariables = new ArrayList<BigDecimal>();

                String strWhere = "";
                String strOrderBy = "";

                ArrayList<Object> parametros = new ArrayList<Object>();

                // Obtenemos todos los IDs de las variables asociadas a este documento.
                StringBuffer queryAux = new StringBuffer("SELECT VARI_X_VARI FROM TR_VARIABLES_DOCEXP ");
                queryAux.append("WHERE DOEX_X_DOEX=?");

                pstmtAux = TrUtil.createPreparedStatement(conn, queryAux, log.isDebugEnabled());
                pstmtAux.setBigDecimal(1, idDocExp.getPkVal());
                if (log.isDebugEnabled()) {
                    log.debug("################### SQL para obtener IDs de variables ###################", methodName);
                    log.debug(((LoggableStatement) pstmtAux).getQueryString(), methodName);
                }

                rsAux = pstmtAux.executeQuery();

                while (rsAux.next()) {
                    BigDecimal refVar = rsAux.getBigDecimal("VARI_X_VARI");
                    // Removes duplicates so that each id appears only once in the OR list built
                    // below.
                    if (!listaRefVariables.contains(refVar)) {
                        listaRefVariables.add(refVar);
                    }
                }

                // Sin variables no hay nada que consultar
                if (listaRefVariables.isEmpty()) {
                    // This early return still runs the finally block, so both statements are
                    // closed and the connection is returned.
                    return null;
                }

                strWhere = GeneradorWhere.generarWhere(where, parametros);
                strOrderBy = GeneradorOrderBy.generarOrderBy(orderBy);

                // Creamos la subconsulta
                StringBuffer queryPpalAux = new StringBuffer("");
                Iterator<BigDecimal> itVar = listaRefVariables.iterator();
                while (itVar.hasNext()) {
                    // The ids are numbers read from the previous query, so they are written
                    // straight into the SQL. For ids 10 and 12 the text is " X_VARI=10 OR
                    // X_VARI=12". The condition grows by one term per variable.
                    queryPpalAux.append(" X_VARI=" + itVar.next());
                    if (itVar.hasNext()) {
                        queryPpalAux.append(" OR ");
                    }
                }

                // Creamos la consulta principal 
                StringBuffer query = new StringBuffer("SELECT X_VARI, C_NOMBRE, D_DESCRIPCION FROM TR_VARIABLES ");
                query.append(strWhere);
                // Starts the clause with WHERE when the caller's filter produced no clause.
                // Otherwise the id list is ANDed onto the filter.
                query.append(strWhere.equals("") ? " WHERE " : " AND ");
                query.append("( " + queryPpalAux + " )");
                query.append(strOrderBy);
                pstmt = TrUtil.createPreparedStatement(conn, query, log.isDebugEnabled());
                // Binding starts at index 1 because the only placeholders are those from the where
                // clause. The id list has none.
                GeneradorWhere.establecerParametrosWhere(pstmt, 1, parametros);
                if (log.isDebugEnabled()) {
                    log.debug("################### SQL principal ###################", methodName);
                    log.debug(((LoggableStatement) pstmt).getQueryString(), methodName);
                }

                rs = pstmt.executeQuery();
                while (rs.next()) {
                    TrVariableDocExp var = new TrVariableDocExp();
                    var.setREFVARIABLE(new TpoPK(rs.getBigDecimal("X_VARI")));
                    var.setNOMBRE(rs.getString("C_NOMBRE"));
                    var.setDESCRIPCION(rs.getString("D_DESCRIPCION"));

                    listaResultado.add(var);
                }
            } catch (TrException ex) {
                if (log.isErrorEnabled()) {
                    log.error(ex);
                }
                // A TrException is rethrown unchanged. Any other exception is wrapped in one that
                // keeps only its message, after the original has been logged.
                throw ex;
            } catch (Exception ex) {
                if (log.isErrorEnabled()) {
                    log.error(ex);
                }
                throw new TrException(ex.getMessage());
            } finally {
                // The auxiliary statement stays open until here, so both statement and result-set
                // pairs are released together.
                cerrarRecursos(pstmtAux, rsAux);
                cerrarRecursos(pstmt, rs);
                devolverConexion();
            }
        }

        // Si la lista resultado es 0 el item de respuesta será null
        if (listaResultado.size() == 0) {
            // An empty result is reported as null, never as a zero-length array.
            resultado = null;
        } else {
            // Convertimos la lista resultado en un array de TrVariableDocExp
            resultado = new TrVariableDocExp[listaResultado.size()];
            resultado = listaResultado.toArray(resultado);
        }
        return resultado;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TrTransicionDefProcedimiento[] obtenerTransicionesDefProcedimientoPCT(TpoPK idDefProc, ClausulaWhere where, ClausulaWhere whereTransiciones, ClausulaWhere whereFases, ClausulaWhere whereMetafases, ClausulaOrderBy orderBy, ClausulaOrderBy orderByTransiciones, ClausulaOrderBy orderByFases, ClausulaOrderBy orderByMetafases) throws TrException {
        // Método sobreescrito 
        String methodName = "obtenerTransicionesDefProcedimiento(TpoPK,ClausulaWhere,ClausulaWhere,ClausulaWhere,ClausulaWhere,ClausulaOrderBy,ClausulaOrderBy,ClausulaOrderBy,ClausulaOrderBy)";
        if (log.isDebugEnabled()) {
            log.debug("Dentro del método " + methodName, methodName);
            StringBuffer sb = new StringBuffer("Parámetros :: ");
            sb.append(" idDefProc:").append(idDefProc);
            sb.append(" where:").append(where);
            sb.append(" whereTransiciones:").append(whereTransiciones);
            sb.append(" whereFases:").append(whereFases);
            sb.append(" whereMetafases:").append(whereMetafases);
            sb.append(" orderBy:").append(orderBy);
            sb.append(" orderByTransiciones:").append(orderByTransiciones);
            sb.append(" orderByFases:").append(orderByFases);
            sb.append(" orderByMetafases:").append(orderByMetafases);
            log.debug(sb.toString(), methodName);
        }
        // Both filters are derived from the general where clause. The second one replaces
        // whereFases for the rest of the method.
        ClausulaWhere whereFiltradoGeneral = filtrarSistema(where, TrTransicionDefProcedimiento.CAMPO_REFSTMAFASE);
        ClausulaWhere whereFiltradoFases = filtrarSistema(where, TrFase.CAMPO_REFSTMA);
        where = whereFiltradoGeneral;
        whereFases = whereFiltradoFases;
        TrTransicionDefProcedimiento[] resultado = null;
        ArrayList<TrTransicionDefProcedimiento> lstFasesPosibles = new ArrayList<TrTransicionDefProcedimiento>();
        ArrayList<TrTransicionDefProcedimiento> listaResultado = new ArrayList<TrTransicionDefProcedimiento>();
        // Mapas para almacenar todas las transiciones, fases y metafases 
        HashMap<BigDecimal, TrTransicion> mapaTransiciones = new HashMap<BigDecimal, TrTransicion>();
        HashMap<BigDecimal, TrFase> mapaFases = new HashMap<BigDecimal, TrFase>();
        HashMap<BigDecimal, TrMetafase> mapaMetafases = new HashMap<BigDecimal, TrMetafase>();

        // Lista para almacenar las referencias de metafases
        ArrayList<BigDecimal[]> listaRefMetafases = new ArrayList<BigDecimal[]>();
        // The connection check comes before any role check, so a lost connection is reported even
        // to callers without the role.
        if (!hayConexion()) {
            throw new TrException("Se ha perdido la conexión");
        }
        PreparedStatement pstmtMetafases = null;
        ResultSet rsMetafases = null;
        try {
            Connection conn = obtenerConexion();

            String strWhereMetafases = "";
            String strOrderByMetafases = "";

            ArrayList<Object> parametrosMetafases = new ArrayList<Object>();

            // Comprobamos que tenemos el rol necesario sobre la definicion del procedimiento.			
            if (comprobarRoles("TR_R_USUARIO") && comprobarDefProcedimiento(idDefProc, true)) {
                // Lógica principal
                recorreFasesPosTipEvPCT(idDefProc, null, lstFasesPosibles, mapaTransiciones,
                        mapaFases, listaRefMetafases, where, whereTransiciones, whereFases,
                        whereMetafases, orderBy, orderByTransiciones, orderByFases, orderByMetafases);

                // Si la lista de fases posibles es distinta de 0 y el número de transiciones >0            
                if (lstFasesPosibles.size() != 0 && mapaTransiciones.size() != 0) {
                    //parte metafases 
                    strWhereMetafases = GeneradorWhere.generarWhere(whereMetafases, parametrosMetafases);
                    // Reached only when recorreFasesPosTipEvPCT has filled both the candidate list
                    // and the transition map. Otherwise the result is null.
                    strOrderByMetafases = GeneradorOrderBy.generarOrderBy(orderByMetafases);

                    StringBuffer queryMetafasesAux = new StringBuffer("");
                    Iterator<BigDecimal[]> itMetafases = listaRefMetafases.iterator();

                    while (itMetafases.hasNext()) {
                        BigDecimal[] arrayIds = itMetafases.next();
                        // Each entry pairs a metafase id with a system id, and both must match.
                        // For [5,2] and [7,3] the condition is "(X_META=5 AND STMA_X_STMA=2) OR
                        // (X_META=7 AND STMA_X_STMA=3)".
                        queryMetafasesAux.append("(X_META=" + arrayIds[0] + " AND STMA_X_STMA=" + arrayIds[1] + ")");
                        if (itMetafases.hasNext()) {
                            queryMetafasesAux.append(" OR ");
                        }
                    }

                    StringBuffer queryMetafases = new StringBuffer("SELECT ");
                    queryMetafases.append("TR_METAFASES.X_META as REFMETAFASE, ");
                    queryMetafases.append("TR_METAFASES.C_NOMBRE as NOMBMETAFASE, ");
                    queryMetafases.append("TR_METAFASES.STMA_X_STMA as STMAMETA, ");
                    queryMetafases.append("TR_METAFASES.D_DESCRIPCION as DESCMETA, ");
                    queryMetafases.append("TR_METAFASES.L_INFORMAR as INFMETA, ");
                    queryMetafases.append("TR_METAFASES.N_ORDEN as ORDENMETA ");
                    queryMetafases.append("FROM TR_METAFASES ");
                    queryMetafases.append(strWhereMetafases);
                    // Uses WHERE when no metafase filter clause was generated, and AND otherwise.
                    // strWhereMetafases is checked again later to decide whether the metafase map
                    // acts as a filter.
                    queryMetafases.append(strWhereMetafases.equals("") ? " WHERE " : " AND ");
                    queryMetafases.append("( " + queryMetafasesAux + " ) ");
                    queryMetafases.append(strOrderByMetafases);

                    pstmtMetafases = TrUtil.createPreparedStatement(conn, queryMetafases, log.isDebugEnabled());
                    // The only placeholders come from the metafase where clause. The id pairs are
                    // written into the text.
                    GeneradorWhere.establecerParametrosWhere(pstmtMetafases, 1, parametrosMetafases);
                    if (log.isDebugEnabled()) {
                        log.debug("################### SQL para Metafases ###################", methodName);
                        log.debug(((LoggableStatement) pstmtMetafases).getQueryString(), methodName);
                    }

                    rsMetafases = pstmtMetafases.executeQuery();

                    // Creamos el mapa de metafases a partir de la consulta
                    while (rsMetafases.next()) {
                        BigDecimal refMeta = rsMetafases.getBigDecimal("REFMETAFASE");
                        TrMetafase metaFase = new TrMetafase();
                        metaFase.setNOMBRE(rsMetafases.getString("NOMBMETAFASE"));
                        metaFase.setREFMETAFASE(new TpoPK(refMeta));

                        TrSistema stmaMetafase = new TrSistema();
                        stmaMetafase.setREFSTMA(new TpoPK(rsMetafases.getBigDecimal("STMAMETA")));
                        metaFase.setSTMA(stmaMetafase);
                        metaFase.setDESCRIPCION(rsMetafases.getString("DESCMETA"));
                        metaFase.setINFORMARBUS(rsMetafases.getString("INFMETA"));
                        metaFase.setORDEN(rsMetafases.getLong("ORDENMETA"));

                        // The map is keyed by metafase id alone, so a later row with the same id
                        // replaces an earlier one.
                        mapaMetafases.put(refMeta, metaFase);
                    }

                    // Con todos los mapas cargados, se recorren las transiciones obtenidas y se reconstruye
                    // la información conteniendo metafases, fases y transiciones.

                    for (TrTransicionDefProcedimiento t : lstFasesPosibles) {
                        // Entries with no transition are skipped, and so are entries whose
                        // transition was not loaded into the map.
                        TrTransicion miTransicion = t.getTRANSICION();

                        // Solo se tratan las transiciones que pertenecen al mapa de transiciones
                        if (miTransicion != null && mapaTransiciones.containsKey((miTransicion.getREFTRANSICION().getPkVal()))) {

                            // Obtenemos la referencia de la transición, y cargamos el objeto (con sus datos de plazo)
                            BigDecimal refTransicion = miTransicion.getREFTRANSICION().getPkVal();
                            TrTransicion tran = mapaTransiciones.get(refTransicion);

                            // A partir de la transición, obtenemos el id de la fase fin.
                            BigDecimal refFase = tran.getFASEFIN().getREFFASE().getPkVal();

                            // Si hay filtro de fases, la fase fin debe estar en el mapa de fases
                            if (whereFases == null || whereFases.obtenerNumExpresiones() <= 0 || mapaFases.containsKey(refFase)) {

                                // With a fase filter in force, only transitions whose end fase
                                // survived that filter reach this point.
                                TrFase faseFin = mapaFases.get(refFase);

                                // A partir de la fase fin, obtenemos el id de la metafase
                                BigDecimal refMetafase = faseFin.getMETAFASE().getREFMETAFASE().getPkVal();

                                // Si hay filtro de metafases, la metafase debe estar en el mapa de metafases
                                if (strWhereMetafases.equals("") || mapaMetafases.containsKey(refMetafase)) {
                                    TrMetafase metafase = mapaMetafases.get(refMetafase);

                                    // The full metafase from the query replaces the reference the
                                    // fase held, and the full fase replaces the transition's
                                    // end-fase reference.
                                    faseFin.setMETAFASE(metafase);
                                    tran.setFASEFIN(faseFin);
                                    // The plazo comes from this entry's own transition. Because
                                    // the mapped object is shared, entries with the same
                                    // transition id end up holding one object, carrying the plazo
                                    // set last.
                                    tran.setPLAZO(miTransicion.getPLAZO());
                                    t.setTRANSICION(tran);
                                    TrDefProcedimiento tipoEvol = new TrDefProcedimiento();
                                    // Each accepted entry gets a new definition object that
                                    // carries only the requested idDefProc.
                                    tipoEvol.setREFDEFPROC(idDefProc);
                                    t.setDEFPROC(tipoEvol);

                                    listaResultado.add(t);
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
            throw new TrException(ex.getMessage());
        } finally {
            // Runs on every exit, including the paths where the metafase statement was never
            // created.
            cerrarRecursos(pstmtMetafases, rsMetafases);
            devolverConexion();
        }

        // Si la lista resultado es 0 el item de respuesta será null
        if (listaResultado.size() == 0) {
            // As in the other method, no matching transition yields null, never an empty array.
            resultado = null;
        } else {
            // Convertimos la lista resultado en un array de TrTransicionDefProcedimiento
            resultado = new TrTransicionDefProcedimiento[listaResultado.size()];
            resultado = listaResultado.toArray(resultado);
        }
        return resultado;
    }

}
