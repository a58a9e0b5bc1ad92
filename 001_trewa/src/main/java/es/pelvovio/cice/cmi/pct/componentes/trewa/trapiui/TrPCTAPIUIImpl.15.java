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
import trewa.bd.trapi.trapiui.tpo.TrDatosContacto;
import trewa.bd.trapi.trapiui.tpo.TrMunicipio;
import trewa.bd.trapi.trapiui.tpo.TrPais;
import trewa.bd.trapi.trapiui.tpo.TrProvincia;
import trewa.exception.TrException;
import trewa.util.LoggableStatement;
import trewa.util.TrUtil;

/**
 * Extends the base UI API with a contact-data lookup for one interested party that can be filtered
 * by contact, municipality/province and country clauses.
 */
public class TrPCTAPIUIImpl extends TrAPIUIImpl implements TrPCTAPIUI {

    @Override
    public TrDatosContacto[] obtenerDatosContactoInteresadoPCT(
            TpoPK idInteresado, ClausulaWhere whereDatosContacto,
            ClausulaWhere whereMuniProv, ClausulaWhere wherePaises,
            ClausulaOrderBy orderByDatosContacto,
            ClausulaOrderBy orderByMuniProv, ClausulaOrderBy orderByPaises)
            throws TrException {
        TrDatosContacto[] resultado = null;
        ArrayList<TrDatosContacto> listaAuxiliar = new ArrayList<TrDatosContacto>();
        ArrayList<TrDatosContacto> listaResultado = new ArrayList<TrDatosContacto>();
        String methodName = "obtenerDatosContactoInteresadoPCT(TpoPK,ClausulaWhere,ClausulaWhere,ClausulaWhere,ClausulaOrderBy,ClausulaOrderBy,ClausulaOrderBy)";
        // Parameters are only concatenated when debug logging is on, to avoid building the string
        // otherwise.
        if (log.isDebugEnabled()) {
            log.debug("Dentro del método " + methodName, methodName);
            StringBuffer sb = new StringBuffer("Parámetros :: ");
            sb.append(" idInteresado:").append(idInteresado);
            sb.append(" whereDatosContacto:").append(whereDatosContacto);
            sb.append(" whereMuniProv:").append(whereMuniProv);
            sb.append(" wherePaises:").append(wherePaises);
            sb.append(" orderByDatosContacto:").append(orderByDatosContacto);
            sb.append(" orderByMuniProv:").append(orderByMuniProv);
            sb.append(" orderByPaises:").append(orderByPaises);
            log.debug(sb.toString(), methodName);
        }
        // Fails at once if the connection is gone, before role checks or queries.
        if (!hayConexion()) {
            throw new TrException("Se ha perdido la conexión");
        }
        // Without the TR_R_USUARIO role no query runs, and the method returns an empty array
        // rather than null.
        if (comprobarRoles("TR_R_USUARIO")) {
            // The interested party is checked before any connection is taken from the pool.
            comprobarInteresado(idInteresado);
            PreparedStatement pstmt = null;
            ResultSet rs = null;
            PreparedStatement pstmtDaCo = null;
            ResultSet rsDaCo = null;
            PreparedStatement pstmtMunicipios = null;
            ResultSet rsMunicipios = null;
            PreparedStatement pstmtPaises = null;
            ResultSet rsPaises = null;
            ArrayList<BigDecimal> listaRefDaCo = new ArrayList<BigDecimal>();
            ArrayList<String> listaCodProvincias = new ArrayList<String>();
            ArrayList<String> listaCodMunicipios = new ArrayList<String>();
            ArrayList<String> listaCodPaises = new ArrayList<String>();
            HashMap<BigDecimal, TrDatosContacto> mapaDaCo = new HashMap<BigDecimal, TrDatosContacto>();
            HashMap<String, TrMunicipio> mapaMunicipios = new HashMap<String, TrMunicipio>();
            HashMap<String, TrPais> mapaPaises = new HashMap<String, TrPais>();
            String strWhereDatosContacto = "";
            String strOrderByDatosContacto = "";
            ArrayList<Object> parametrosDatosContacto = new ArrayList<Object>();
            String strWhereMuniProv = "";
            String strOrderByMuniProv = "";
            ArrayList<Object> parametrosMuniProv = new ArrayList<Object>();
            String strWherePaises = "";
            String strOrderByPaises = "";
            ArrayList<Object> parametrosPaises = new ArrayList<Object>();
            try {
                Connection conn = obtenerConexion();

                /******************************************************************************
                 * OBTENEMOS LOS X_DACO DE LOS DATOS DE CONTACTO DEL INTERESADO
                 ******************************************************************************/
                StringBuffer query = new StringBuffer("SELECT INT.DACO_X_DACO ");
                query.append("FROM TR_INTERESADOS_EXPEDIENTE INT ");
                query.append("WHERE INT.INTE_X_INTE = " + idInteresado.getPkVal());
                pstmt = TrUtil.createPreparedStatement(conn, query,
                        log.isDebugEnabled());
                // The statement was created with the same debug flag, and the cast to
                // LoggableStatement depends on that.
                if (log.isDebugEnabled()) {
                    log.debug(
                            "################### SQL PARA OBTENER X_DACO de TR_INTERESADOS_EXPEDIENTE ###################",
                            methodName);
                    log.debug(((LoggableStatement) pstmt).getQueryString(),
                            methodName);
                }
                rs = pstmt.executeQuery();
                while (rs.next()) {
                    BigDecimal refDACO = rs
                            .getBigDecimal("DACO_X_DACO");
                    // listaRefDaCo keeps one TrDatosContacto per X_DACO. Whichever pass sees a
                    // reference first creates its object.
                    if (!listaRefDaCo.contains(refDACO)) {
                        listaRefDaCo.add(refDACO);
                        TrDatosContacto dc = new TrDatosContacto();
                        dc.setREFDATOCONT(new TpoPK(refDACO));
                        mapaDaCo.put(refDACO, dc);
                    }
                }
                /******************************************************************************
                 * OBTENEMOS LOS X_DACO DE LOS DATOS DE CONTACTO DE TR_INTERESADOS
                 ******************************************************************************/
                query = new StringBuffer("SELECT INT.DACO_X_DACO ");
                query.append("FROM  TR_INTERESADOS INT ");
                query.append("WHERE INT.X_INTE = " + idInteresado.getPkVal());
                pstmt = TrUtil.createPreparedStatement(conn, query,
                        log.isDebugEnabled());
                if (log.isDebugEnabled()) {
                    log.debug(
                            "################### SQL PARA OBTENER X_DACO de TR_INTERESADOS ###################",
                            methodName);
                    log.debug(((LoggableStatement) pstmt).getQueryString(),
                            methodName);
                }
                rs = pstmt.executeQuery();
                if (whereDatosContacto
                        .contieneCampo(TrDatosContacto.CAMPO_PORDEFECTO)) {

                }
                while (rs.next()) {
                    BigDecimal refDACO = rs
                            .getBigDecimal("DACO_X_DACO");
                    // The interested party may have no default contact. A null reference is
                    // skipped so it never reaches the OR list.
                    if (refDACO != null) {
                        if (!listaRefDaCo.contains(refDACO)) {
                            listaRefDaCo.add(refDACO);
                            TrDatosContacto dc = new TrDatosContacto();
                            dc.setREFDATOCONT(new TpoPK(refDACO));
                            // The contact referenced from TR_INTERESADOS is the party's default,
                            // so it is flagged before the detail query runs.
                            dc.setPORDEFECTO("S");
                            mapaDaCo.put(refDACO, dc);
                        }
                    }
                }
                /******************************************************************************
                 * REALIZAMOS LA QUERY PARA OBTENER LOS DATOS DE CONTACTO, PARA
                 * PODER FILTRAR SE HACE ASI
                 ******************************************************************************/

                // Obtenemos las clausula where y orderby para los datos de
                // contacto
                strWhereDatosContacto = GeneradorWhere.generarWhere(
                        whereDatosContacto, parametrosDatosContacto);
                strOrderByDatosContacto = GeneradorOrderBy
                        .generarOrderBy(orderByDatosContacto);

                StringBuffer queryDaCoAux = new StringBuffer("");
                Iterator<BigDecimal> itRefDaCo = listaRefDaCo.iterator();

                // For references 10 and 12 this gives " DC.X_DACO=10 OR  DC.X_DACO=12".
                while (itRefDaCo.hasNext()) {
                    queryDaCoAux.append(" DC.X_DACO=" + itRefDaCo.next());
                    if (itRefDaCo.hasNext()) {
                        queryDaCoAux.append(" OR ");
                    }
                }
                // The collected X_DACO values are selected in an inner query, which also computes
                // PORDEFECTO. It is wrapped under the alias DATOS_CONTACTO so the generated WHERE
                // and ORDER BY can use its output columns, PORDEFECTO included.
                StringBuffer queryDaCo = new StringBuffer(
                        "SELECT * FROM (SELECT ");
                // tabla datos contacto
                queryDaCo.append("DC.X_DACO, ");
                queryDaCo.append("DC.MUNI_C_MUNICIPIO ,");
                queryDaCo.append("DC.MUNI_C_PROVINCIA , ");
                queryDaCo.append("DC.PAIS_C_PAIS , ");
                queryDaCo.append("DC.TIVA_C_TIPO_VIA , ");
                queryDaCo.append("DC.T_NOMBRE_VIA , ");
                queryDaCo.append("DC.N_NUMERO , ");
                queryDaCo.append("DC.T_LETRA , ");
                queryDaCo.append("DC.T_ESCALERA , ");
                queryDaCo.append("DC.N_PISO , ");
                queryDaCo.append("DC.T_PUERTA , ");
                queryDaCo.append("DC.C_POSTAL , ");
                queryDaCo.append("DC.T_TELEFONO , ");
                queryDaCo.append("DC.T_TLFMOVIL , ");
                queryDaCo.append("DC.T_FAX , ");
                queryDaCo.append("DC.T_EMAIL ,");
                // Yields 'S' only for the row whose X_DACO equals the interested party's own
                // DACO_X_DACO, and 'N' for every other row.
                queryDaCo.append("CASE  WHEN (SELECT DACO_X_DACO FROM TR_INTERESADOS WHERE X_INTE = "
                        + idInteresado.getPkVal() + ") = X_DACO THEN 'S' ELSE 'N' END as PORDEFECTO ");
                queryDaCo.append("FROM TR_DATOS_CONTACTO DC ");
                queryDaCo.append("WHERE ");
                queryDaCo.append(queryDaCoAux + " ORDER BY X_DACO ASC)"
                		+ " DATOS_CONTACTO ");
                // WHERE GENERADO
                queryDaCo.append(strWhereDatosContacto);
                // ORDER BY GENERADO
                queryDaCo.append(strOrderByDatosContacto);

                pstmtDaCo = TrUtil.createPreparedStatement(conn, queryDaCo,
                        log.isDebugEnabled());
                // The generated WHERE holds the only placeholders, because the rest of the query
                // is literal. Binding therefore starts at index 1.
                GeneradorWhere.establecerParametrosWhere(pstmtDaCo, 1,
                        parametrosDatosContacto);
                if (log.isDebugEnabled()) {
                    log.debug(
                            "################### SQL PARA DATOS DE CONTACTO ###################",
                            methodName);
                    log.debug(((LoggableStatement) pstmtDaCo).getQueryString(),
                            methodName);
                }
                rsDaCo = pstmtDaCo.executeQuery();

                while (rsDaCo.next()) {
                    BigDecimal refDaCo = rsDaCo
                            .getBigDecimal("X_DACO");
                    // Never null here, because the query only selects X_DACO values that were put
                    // into mapaDaCo.
                    TrDatosContacto datContacto = mapaDaCo.get(refDaCo);

                    String codProvincia = rsDaCo
                            .getString("MUNI_C_PROVINCIA");
                    String codMunicipio = rsDaCo
                            .getString("MUNI_C_MUNICIPIO");
                    String codPais = rsDaCo
                            .getString("PAIS_C_PAIS");

                    // Municipality and province codes are appended in step, without removing
                    // duplicates, so the two iterators below stay paired: the i-th municipality
                    // goes with the i-th province. Countries are de-duplicated and nulls skipped.
                    listaCodMunicipios.add(codMunicipio);
                    listaCodProvincias.add(codProvincia);
                    if (codPais != null && !listaCodPaises.contains(codPais)) {
                        listaCodPaises.add(codPais);
                    }

                    TrProvincia provincia = new TrProvincia();
                    provincia.setCODPROVINCIA(codProvincia);

                    TrMunicipio municipio = new TrMunicipio();
                    municipio.setPROVINCIA(provincia);
                    municipio.setCODMUNICIPIO(codMunicipio);

                    datContacto.setMUNICIPIO(municipio);

                    TrPais pais = new TrPais();
                    pais.setCODPAIS(codPais);
                    datContacto.setPAIS(pais);

                    datContacto.setCODTIPOVIA(rsDaCo
                            .getString("TIVA_C_TIPO_VIA"));
                    datContacto.setNOMBREVIA(rsDaCo
                            .getString("T_NOMBRE_VIA"));

                    BigDecimal num = rsDaCo
                            .getBigDecimal("N_NUMERO");
                    if (num != null) {
                        // BigDecimal.intValue drops any fraction, so 12.7 becomes 12. A null
                        // column leaves the field unset.
                        datContacto.setNUMERO(new Integer(num.intValue()));
                    }
                    datContacto.setLETRA(rsDaCo
                            .getString("T_LETRA"));
                    datContacto.setESCALERA(rsDaCo
                            .getString("T_ESCALERA"));

                    BigDecimal piso = rsDaCo
                            .getBigDecimal("N_PISO");
                    if (piso != null) {
                        datContacto.setPISO(new Integer(piso.intValue()));
                    }
                    datContacto.setPUERTA(rsDaCo
                            .getString("T_PUERTA"));

                    BigDecimal cod = rsDaCo
                            .getBigDecimal("C_POSTAL");
                    if (cod != null) {
                        datContacto.setCODPOSTAL(new Integer(cod.intValue()));
                    }

                    datContacto.setTELEFONO(rsDaCo
                            .getString("T_TELEFONO"));
                    datContacto.setTLFMOVIL(rsDaCo
                            .getString("T_TLFMOVIL"));
                    datContacto.setFAX(rsDaCo
                            .getString("T_FAX"));
                    datContacto.setEMAIL(rsDaCo
                            .getString("T_EMAIL"));

                    // Contacts from the TR_INTERESADOS pass already carry "S". The rest take the
                    // computed PORDEFECTO column. A contact found in both passes is created by the
                    // first one, but the column still yields 'S' for it.
                    if(datContacto.getPORDEFECTO() == null)
                    {
                    	datContacto.setPORDEFECTO(rsDaCo
                                .getString("PORDEFECTO"));
                    }

                    listaAuxiliar.add(datContacto);
                }
                /******************************************************************************
                 * REALIZAMOS LA QUERY PARA OBTENER LOS DATOS DE LOS
                 * MUNICIPIOS, PARA PODER FILTRAR SE HACE ASI
                 ******************************************************************************/

                // Obtenemos las clausula where y orderby para los
                // municipios-provincias
                strWhereMuniProv = GeneradorWhere.generarWhere(whereMuniProv,
                        parametrosMuniProv);
                strOrderByMuniProv = GeneradorOrderBy
                        .generarOrderBy(orderByMuniProv);

                StringBuffer queryMunicipiosAux = new StringBuffer("");
                Iterator<String> itCodMunicipios = listaCodMunicipios.iterator();
                Iterator<String> itCProvincias = listaCodProvincias.iterator();
                // Builds one pair per contact. For municipality "A1" in province "B2" this gives "
                // (M.C_MUNICIPIO='A1' AND PROV.C_PROVINCIA='B2')", with pairs joined by " OR ".
                while (itCodMunicipios.hasNext()) {
                    queryMunicipiosAux.append(" (M.C_MUNICIPIO='"
                            + itCodMunicipios.next() + "'");
                    queryMunicipiosAux.append(" AND PROV.C_PROVINCIA='"
                            + itCProvincias.next() + "')");
                    if (itCodMunicipios.hasNext()) {
                        queryMunicipiosAux.append(" OR ");
                    }
                }

                StringBuffer queryMunicipios = new StringBuffer(
                        "SELECT * FROM ( SELECT ");
                queryMunicipios.append("M.C_MUNICIPIO, ");
                queryMunicipios.append("M.S_MUNICIPIO, ");
                queryMunicipios.append("M.D_MUNICIPIO, ");
                queryMunicipios.append("PROV.C_PROVINCIA, ");
                queryMunicipios.append("PROV.S_PROVINCIA, ");
                queryMunicipios.append("PROV.D_PROVINCIA ");
                queryMunicipios
                        .append("FROM GN_MUNICIPIOS M, GN_PROVINCIAS PROV ");
                queryMunicipios.append("WHERE ");
                queryMunicipios.append("( " + queryMunicipiosAux + " )");
                // The municipality-to-province join sits inside the subquery, so the generated
                // clauses see one flat row per municipality.
                queryMunicipios
                        .append(" AND M.PROV_C_PROVINCIA = PROV.C_PROVINCIA ) DATOS_CONTACTO");
                // WHERE GENERADO
                queryMunicipios.append(strWhereMuniProv);
                // ORDER BY GENERADO
                queryMunicipios.append(strOrderByMuniProv);

                pstmtMunicipios = TrUtil.createPreparedStatement(conn,
                        queryMunicipios, log.isDebugEnabled());
                GeneradorWhere.establecerParametrosWhere(pstmtMunicipios, 1,
                        parametrosMuniProv);

                if (log.isDebugEnabled()) {
                    log.debug(
                            "################### SQL PARA MUNICIPIOS Y PROVINCIAS ###################",
                            methodName);
                    log.debug(
                            ((LoggableStatement) pstmtMunicipios)
                                    .getQueryString(), methodName);
                }
                rsMunicipios = pstmtMunicipios.executeQuery();

                while (rsMunicipios.next()) {

                    String codMunicipio = rsMunicipios
                            .getString("C_MUNICIPIO");

                    String codProvincia = rsMunicipios
                            .getString("C_PROVINCIA");

                    TrProvincia provincia = new TrProvincia();
                    provincia.setCODPROVINCIA(codProvincia);
                    provincia.setDESCRIPCION(rsMunicipios
                            .getString("D_PROVINCIA"));
                    provincia.setNOMBRE(rsMunicipios
                            .getString("S_PROVINCIA"));



                    TrMunicipio municipio = new TrMunicipio();
                    municipio.setPROVINCIA(provincia);
                    municipio.setCODMUNICIPIO(codMunicipio);
                    municipio.setDESCRIPCION(rsMunicipios
                            .getString("D_MUNICIPIO"));
                    municipio.setNOMBRE(rsMunicipios
                            .getString("S_MUNICIPIO"));

                    // Keyed by municipality code, which is the key looked up when contacts are
                    // filtered below.
                    mapaMunicipios.put(codMunicipio, municipio);

                }
                /******************************************************************************
                 * REALIZAMOS LA QUERY PARA OBTENER LOS DATOS DE LOS PAISES,
                 * PARA PODER FILTRAR SE HACE ASI
                 ******************************************************************************/
                // Comprobamos que hayan paises
                if (!listaCodPaises.isEmpty()) {
                    // Obtenemos las clausula where y orderby para los paises
                    strWherePaises = GeneradorWhere.generarWhere(wherePaises,
                            parametrosPaises);
                    strOrderByPaises = GeneradorOrderBy
                            .generarOrderBy(orderByPaises);

                    StringBuffer queryPaisesAux = new StringBuffer("");
                    Iterator<String> itCodPaises = listaCodPaises.iterator();
                    while (itCodPaises.hasNext()) {
                        queryPaisesAux.append(" P.C_PAIS='"
                                + itCodPaises.next() + "'");
                        if (itCodPaises.hasNext()) {
                            queryPaisesAux.append(" OR ");
                        }
                    }
                    StringBuffer queryPaises = new StringBuffer(
                            "SELECT * FROM ( SELECT ");
                    queryPaises.append("P.C_PAIS, ");
                    queryPaises.append("P.S_PAIS, ");
                    queryPaises.append("P.D_PAIS ");
                    queryPaises.append("FROM GN_PAISES P ");
                    queryPaises.append("WHERE ");
                    // The inner query is aliased DATOS_CONTACTO, like the other two, and the
                    // generated WHERE and ORDER BY apply outside it.
                    queryPaises.append("(" + queryPaisesAux + ") ) DATOS_CONTACTO ");
                    // WHERE GENERADO
                    queryPaises.append(strWherePaises);
                    // ORDER BY GENERADO
                    queryPaises.append(strOrderByPaises);

                    pstmtPaises = TrUtil.createPreparedStatement(conn,
                            queryPaises, log.isDebugEnabled());
                    GeneradorWhere.establecerParametrosWhere(pstmtPaises, 1,
                            parametrosPaises);

                    if (log.isDebugEnabled()) {
                        log.debug(
                                "################### SQL PARA PAISES ###################",
                                methodName);
                        log.debug(
                                ((LoggableStatement) pstmtPaises)
                                        .getQueryString(), methodName);
                    }
                    rsPaises = pstmtPaises.executeQuery();

                    while (rsPaises.next()) {
                        String codPais = rsPaises
                                .getString("C_PAIS");

                        TrPais pais = new TrPais();
                        pais.setCODPAIS(codPais);
                        pais.setDESCRIPCION(rsPaises
                                .getString("D_PAIS"));
                        pais.setNOMBRE(rsPaises
                                .getString("S_PAIS"));

                        // Keyed by country code, which is the key looked up when contacts are
                        // filtered below.
                        mapaPaises.put(codPais, pais);
                    }
                }
                /******************************************************************************
                 * FINALMENTE SE RECORREN TODOS LOS DATOS Y SE DESCARTAN LOS
                 * QUE NO CUMPLEN LAS CLAUSULAS DE LOS MUNICIPIOS Y, SI HAY
                 * CLAUSULA DE PAISES, LOS QUE NO TIENEN UN PAIS ENCONTRADO
                 ******************************************************************************/

                Iterator<TrDatosContacto> itDaCo = listaAuxiliar.iterator();
                while (itDaCo.hasNext()) {

                    TrDatosContacto dc = itDaCo.next();
                    String codMunicipio = dc.getMUNICIPIO().getCODMUNICIPIO();
                    String codPais = dc.getPAIS().getCODPAIS();

                    // Only contacts whose municipality came back from the municipality query are
                    // kept, so whereMuniProv filters contacts indirectly. The resolved
                    // municipality, with names and province, replaces the code-only placeholder.
                    if (mapaMunicipios.containsKey(codMunicipio)) {
                        TrMunicipio municipio = mapaMunicipios
                                .get(codMunicipio);
                        dc.setMUNICIPIO(municipio);

                        // The country is required only when a country filter was generated. With
                        // no filter, the contact is kept with the found country or an empty
                        // TrPais. strWherePaises stays "" when no contact has a country, so no
                        // country filtering happens then.
                        if (mapaPaises.containsKey(codPais)
                                || strWherePaises.equals("")) {
                            TrPais pais = mapaPaises.get(codPais);
                            if (pais != null) {
                                dc.setPAIS(pais);
                            } else {
                                dc.setPAIS(new TrPais());
                            }

                            listaResultado.add(dc);
                        }
                    }
                }
            } catch (TrException trEx) {
                // TrException passes through unchanged. Any other exception is logged and
                // rewrapped keeping only its message.
                if (log.isErrorEnabled()) {
                    log.error(trEx);
                }
                throw trEx;
            } catch (Exception e) {
                if (log.isErrorEnabled()) {
                    log.error(e);
                }
                throw new TrException(e.getMessage());
            } finally {
                // Runs on success and failure alike. Each statement/result pair is closed and the
                // connection handed back.
                cerrarRecursos(pstmt, rs);
                cerrarRecursos(pstmtDaCo, rsDaCo);
                cerrarRecursos(pstmtMunicipios, rsMunicipios);
                cerrarRecursos(pstmtPaises, rsPaises);
                devolverConexion();
            }
        }
        // A presized array lets toArray fill it in place. An empty result list gives a zero-length
        // array.
        resultado = new TrDatosContacto[listaResultado.size()];
        resultado = (TrDatosContacto[]) listaResultado.toArray(resultado);
        return resultado;
    }

}
