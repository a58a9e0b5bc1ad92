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
import trewa.bd.trapi.trapiui.tpo.TrFirmante;
import trewa.bd.trapi.trapiui.tpo.TrMensaje;
import trewa.bd.trapi.trapiui.tpo.TrTextoDisposicion;
import trewa.exception.TrException;
import trewa.util.LoggableStatement;
import trewa.util.TrUtil;

/**
 * Implementation of TrPCTAPIUI on top of TrAPIUIImpl. Every query here runs on the connection from
 * obtenerConexion() and gives it back with devolverConexion() when it finishes, whether it
 * succeeds or fails.
 */
public class TrPCTAPIUIImpl
    extends TrAPIUIImpl
    implements TrPCTAPIUI {

  /**
   * Obtiene los firmantes definidos, completando puesto de trabajo, organismo y texto de disposición.
   * @param where trewa.bd.sql.ClausulaWhere
   * @param wherePtosTrabajo trewa.bd.sql.ClausulaWhere
   * @param whereOrganizaciones trewa.bd.sql.ClausulaWhere
   * @param whereTextos trewa.bd.sql.ClausulaWhere
   * @param orderBy trewa.bd.sql.ClausulaOrderBy
   * @param orderByPtosTrabajo trewa.bd.sql.ClausulaOrderBy
   * @param orderByOrganizaciones trewa.bd.sql.ClausulaOrderBy
   * @param orderByTextos trewa.bd.sql.ClausulaOrderBy
   * @return trewa.bd.trapi.trapiui.tpo.TrFirmante[]
   * @throws trewa.exception.TrException
   */
  @Override
  public TrFirmante[] obtenerFirmantesDefinidosPCT(ClausulaWhere where,
                                                   ClausulaWhere wherePtosTrabajo,
                                                   ClausulaWhere whereOrganizaciones,
                                                   ClausulaWhere whereTextos,
                                                   ClausulaOrderBy orderBy,
                                                   ClausulaOrderBy orderByPtosTrabajo,
                                                   ClausulaOrderBy orderByOrganizaciones,
                                                   ClausulaOrderBy orderByTextos) throws TrException {
    TrFirmante[] resultado = null;

    ArrayList<TrFirmante> listaAuxiliar = new ArrayList<>();

    ArrayList<TrFirmante> listaResultado = new ArrayList<>();

    PreparedStatement pstmt = null;
    ResultSet rs = null;

    PreparedStatement pstmtPtosTrabajo = null;
    ResultSet rsPtosTrabajo = null;

    PreparedStatement pstmtOrganizaciones = null;
    ResultSet rsOrganizaciones = null;

    PreparedStatement pstmtTextos = null;
    ResultSet rsTextos = null;

    String methodName = "obtenerFirmantesDefinidosPCT(ClausulaWhere,ClausulaWhere,ClausulaWhere,ClausulaWhere,ClausulaOrderBy,ClausulaOrderBy,ClausulaOrderBy,ClausulaOrderBy)";
    if (log.isDebugEnabled()) {
      log.debug("Dentro del método " + methodName, methodName);

      StringBuffer sb = new StringBuffer("Parámetros :: ");

      sb.append(" where:").append(where);
      sb.append(" wherePtosTrabajo:").append(wherePtosTrabajo);
      sb.append(" whereOrganizaciones:").append(whereOrganizaciones);
      sb.append(" whereTextos:").append(whereTextos);

      sb.append(" orderBy:").append(orderBy);
      sb.append(" orderByPtosTrabajo:").append(orderByPtosTrabajo);
      sb.append(" orderByOrganizaciones:").append(orderByOrganizaciones);
      sb.append(" orderByTextos:").append(orderByTextos);

      log.debug(sb.toString(), methodName);
    }

    // A lost connection throws instead of returning null, and this check runs before the role
    // check.
    if (!hayConexion()) {
      throw new TrException("Se ha perdido la conexión");
    }

    // If the user does not have TR_R_USUARIO, no query runs and the method returns null without
    // throwing.
    if (comprobarRoles("TR_R_USUARIO")) {

      try {
        Connection conn = obtenerConexion();

        String strWhere = "";
        String strOrderBy = "";
        ArrayList<Object> parametros = new ArrayList<>();

        ArrayList<String> listaCodPtosTrabajo = new ArrayList<>();
        ArrayList<BigDecimal> listaRefOrganizaciones = new ArrayList<>();
        ArrayList<BigDecimal> listaRefTextos = new ArrayList<>();

        String strWherePtosTrabajo = "";
        String strOrderByPtosTrabajo = "";
        ArrayList<Object> parametrosPtosTrabajo = new ArrayList<>();

        HashMap<String, String> mapaPtosTrabajo = new HashMap<>();

        String strWhereOrganizaciones = "";
        String strOrderByOrganizaciones = "";
        ArrayList<Object> parametrosOrganizaciones = new ArrayList<>();

        HashMap<BigDecimal, String> mapaOrganizaciones = new HashMap<>();

        String strWhereTextos = "";
        String strOrderByTextos = "";
        ArrayList<Object> parametrosTextos = new ArrayList<>();

        HashMap<BigDecimal, TrTextoDisposicion> mapaTextos = new HashMap<>();

        strWhere = GeneradorWhere.generarWhere(where, parametros);
        strOrderBy = GeneradorOrderBy.generarOrderBy(orderBy);

        StringBuffer query = new StringBuffer("SELECT ");

        query.append("FD.X_FIDE, ");
        query.append("FD.PTUO_X_PUTR, ");
        query.append("FD.PTUO_X_UORG, ");
        query.append("FD.V_TIPO, ");
        query.append("FD.F_INI_VIG, ");
        query.append("FD.F_FIN_VIG, ");
        query.append("FD.TEDI_X_TEDI, ");
        query.append("FD.FIDE_X_FIDE ");
        query.append("FROM TR_FIRMANTES_DEFINIDOS FD ");
        query.append(strWhere);
        query.append(strOrderBy);

        // Crear PreparedStatement
        pstmt = TrUtil.createPreparedStatement(conn, query, log.isDebugEnabled());

        // Establecer los parámetros
        GeneradorWhere.establecerParametrosWhere(pstmt, 1, parametros);

        if (log.isDebugEnabled()) {
          log.debug("################### SQL PRINCIPAL ###################", methodName);
          // The cast is done only when debug logging is on. The same flag was passed to
          // createPreparedStatement when the statement was built.
          log.debug(((LoggableStatement) pstmt).getQueryString(), methodName);
        }

        // Ejecutar la consulta
        rs = pstmt.executeQuery();

        // Every firmante is read first and its keys are collected. Each related table is then
        // queried once for all of them instead of once per row.
        while (rs.next()) {
          String codPtoTrab = rs.getString("PTUO_X_PUTR");
          BigDecimal refOrg = rs.getBigDecimal("PTUO_X_UORG");
          BigDecimal refTexto = rs.getBigDecimal("TEDI_X_TEDI");

          // These checks keep each key only once, so the OR lists below have no repeated terms.
          // Because contains is a linear search, the cost grows with the square of the number of
          // distinct keys.
          if (!listaCodPtosTrabajo.contains(codPtoTrab)) {
            listaCodPtosTrabajo.add(codPtoTrab);
          }
          if (!listaRefOrganizaciones.contains(refOrg)) {
            listaRefOrganizaciones.add(refOrg);
          }
          if (!listaRefTextos.contains(refTexto)) {
            listaRefTextos.add(refTexto);
          }

          TrFirmante firm = new TrFirmante();

          firm.setREFFIRMANTE(new TpoPK(rs.getBigDecimal("X_FIDE")));
          firm.setPTOTRABAJO(codPtoTrab);
          firm.setUNIORGANICA(new TpoPK(refOrg));
          firm.setTIPO(rs.getString("V_TIPO"));
          firm.setFECHAINIVIG(rs.getTimestamp("F_INI_VIG"));
          firm.setFECHAFINVIG(rs.getTimestamp("F_FIN_VIG"));

          TrTextoDisposicion textoDisp = new TrTextoDisposicion();
          // For now this text holds only its reference. The full text from mapaTextos replaces it
          // later, but only for firmantes that are returned.
          textoDisp.setREFDISPOSICION(new TpoPK(refTexto));
          firm.setTEXTODISPOSICION(textoDisp);

          firm.setREFDELEGSUST(new TpoPK(rs.getBigDecimal("FIDE_X_FIDE")));

          listaAuxiliar.add(firm);
        }

        if (listaAuxiliar.size() != 0) {
          // Puestos trabajo
          strWherePtosTrabajo = GeneradorWhere.generarWhere(wherePtosTrabajo, parametrosPtosTrabajo);
          strOrderByPtosTrabajo = GeneradorOrderBy.generarOrderBy(orderByPtosTrabajo);

          StringBuffer queryPtosTrabajoAux = new StringBuffer("");

          Iterator<String> itPtosTrabajo = listaCodPtosTrabajo.iterator();

          while (itPtosTrabajo.hasNext()) {
            // Se escapan las comillas simples del código para no romper el literal SQL
            queryPtosTrabajoAux.append(" PTO.C_PUESTO_TRAB='" + String.valueOf(itPtosTrabajo.next()).replace("'", "''") + "'");

            if (itPtosTrabajo.hasNext()) {
              queryPtosTrabajoAux.append(" OR ");
            }
          }

          StringBuffer queryPtosTrabajo = new StringBuffer("SELECT ");

          queryPtosTrabajo.append("PTO.C_PUESTO_TRAB, ");
          queryPtosTrabajo.append("PTO.S_PUESTO_TRAB ");
          queryPtosTrabajo.append("FROM GN_PUESTO_TRAB PTO ");
          queryPtosTrabajo.append(strWherePtosTrabajo);
          // This uses WHERE when the caller passed no clause and AND otherwise. It depends on
          // generarWhere returning "" when there is nothing to filter on. The ORDER BY must stay
          // after this block.
          queryPtosTrabajo.append(strWherePtosTrabajo.equals("") ? " WHERE " : " AND ");
          // The parentheses keep the OR list from mixing with the caller's conditions. For
          // example, "A AND B" plus codes 01 and 02 gives "A AND B AND ( PTO.C_PUESTO_TRAB='01' OR
          // PTO.C_PUESTO_TRAB='02' )".
          queryPtosTrabajo.append("( " + queryPtosTrabajoAux + " )");
          queryPtosTrabajo.append(strOrderByPtosTrabajo);

          // Crear PreparedStatement
          pstmtPtosTrabajo = TrUtil.createPreparedStatement(conn, queryPtosTrabajo, log.isDebugEnabled());

          // Establecer los parámetros
          GeneradorWhere.establecerParametrosWhere(pstmtPtosTrabajo, 1, parametrosPtosTrabajo);

          if (log.isDebugEnabled()) {
            log.debug("################### SQL PUESTOS DE TRABAJO ###################", methodName);
            log.debug(((LoggableStatement) pstmtPtosTrabajo).getQueryString(), methodName);
          }

          // Ejecutar la consulta
          rsPtosTrabajo = pstmtPtosTrabajo.executeQuery();

          while (rsPtosTrabajo.next()) {
            String codPtoTrabajo = rsPtosTrabajo.getString("C_PUESTO_TRAB");
            String nombrePtoTrabajo = rsPtosTrabajo.getString("S_PUESTO_TRAB");

            mapaPtosTrabajo.put(codPtoTrabajo, nombrePtoTrabajo);
          }

          // If any stage returns no rows, the later stages are skipped and listaResultado stays
          // empty, so the method returns null rather than partly filled firmantes.
          if (mapaPtosTrabajo.size() != 0) {
            // Organizaciones
            strWhereOrganizaciones = GeneradorWhere.generarWhere(whereOrganizaciones, parametrosOrganizaciones);
            strOrderByOrganizaciones = GeneradorOrderBy.generarOrderBy(orderByOrganizaciones);

            StringBuffer queryOrgAux = new StringBuffer("");

            Iterator<BigDecimal> itOrganizaciones = listaRefOrganizaciones.iterator();

            while (itOrganizaciones.hasNext()) {
              // Each reference is written with BigDecimal's string form, so a reference of 12
              // becomes " UO.X_UORG=12". The list holds each reference only once.
              queryOrgAux.append(" UO.X_UORG=" + itOrganizaciones.next());

              if (itOrganizaciones.hasNext()) {
                queryOrgAux.append(" OR ");
              }
            }

            StringBuffer queryOrganizaciones = new StringBuffer("SELECT ");

            queryOrganizaciones.append("UO.X_UORG, ");
            queryOrganizaciones.append("UO.S_UNI_ORG ");
            queryOrganizaciones.append("FROM  GN_UNI_ORG UO ");
            queryOrganizaciones.append(strWhereOrganizaciones);
            queryOrganizaciones.append(strWhereOrganizaciones.equals("") ? " WHERE " : " AND ");
            queryOrganizaciones.append("( " + queryOrgAux + " )");
            queryOrganizaciones.append(strOrderByOrganizaciones);

            // Crear PreparedStatement
            pstmtOrganizaciones = TrUtil.createPreparedStatement(conn, queryOrganizaciones, log.isDebugEnabled());

            // Establecer los parámetros
            GeneradorWhere.establecerParametrosWhere(pstmtOrganizaciones, 1, parametrosOrganizaciones);

            if (log.isDebugEnabled()) {
              log.debug("################### SQL ORGANIZACIONES ###################", methodName);
              log.debug(((LoggableStatement) pstmtOrganizaciones).getQueryString(), methodName);
            }

            // Ejecutar la consulta
            rsOrganizaciones = pstmtOrganizaciones.executeQuery();

            while (rsOrganizaciones.next()) {
              BigDecimal refOrg = rsOrganizaciones.getBigDecimal("X_UORG");
              String nombreOrg = rsOrganizaciones.getString("S_UNI_ORG");

              mapaOrganizaciones.put(refOrg, nombreOrg);
            }

            if (mapaOrganizaciones.size() != 0) {
              // Textos
              strWhereTextos = GeneradorWhere.generarWhere(whereTextos, parametrosTextos);
              strOrderByTextos = GeneradorOrderBy.generarOrderBy(orderByTextos);

              StringBuffer queryTextosAux = new StringBuffer("");

              Iterator<BigDecimal> itTextos = listaRefTextos.iterator();

              while (itTextos.hasNext()) {
                queryTextosAux.append(" TXT.X_TEDI=" + itTextos.next());

                if (itTextos.hasNext()) {
                  queryTextosAux.append(" OR ");
                }
              }

              StringBuffer queryTextos = new StringBuffer("SELECT ");

              queryTextos.append("TXT.X_TEDI, ");
              queryTextos.append("TXT.T_TEXTO, ");
              queryTextos.append("TXT.V_TIPO ");
              queryTextos.append("FROM TR_TEXTOS_DISPOSICIONES TXT ");
              queryTextos.append(strWhereTextos);
              queryTextos.append(strWhereTextos.equals("") ? " WHERE " : " AND ");
              queryTextos.append("( " + queryTextosAux + " )");
              queryTextos.append(strOrderByTextos);

              // Crear PreparedStatement
              pstmtTextos = TrUtil.createPreparedStatement(conn, queryTextos, log.isDebugEnabled());

              // Establecer los parámetros
              GeneradorWhere.establecerParametrosWhere(pstmtTextos, 1, parametrosTextos);

              if (log.isDebugEnabled()) {
                log.debug("################### SQL TEXTOS DISPOSICIONES ###################", methodName);
                log.debug(((LoggableStatement) pstmtTextos).getQueryString(), methodName);
              }

              // Ejecutar la consulta
              rsTextos = pstmtTextos.executeQuery();

              while (rsTextos.next()) {
                BigDecimal refTexto = rsTextos.getBigDecimal("X_TEDI");

                TrTextoDisposicion textoDisp = new TrTextoDisposicion();

                textoDisp.setREFDISPOSICION(new TpoPK(refTexto));
                textoDisp.setDESCRIPCION(rsTextos.getString("T_TEXTO"));
                textoDisp.setTIPO(rsTextos.getString("V_TIPO"));

                mapaTextos.put(refTexto, textoDisp);
              }

              if (mapaTextos.size() != 0) {
                for (TrFirmante firm : listaAuxiliar) {
                  String codPtoTrab = firm.getPTOTRABAJO();
                  BigDecimal refOrg = firm.getUNIORGANICA().getPkVal();
                  BigDecimal refTexto = firm.getTEXTODISPOSICION().getREFDISPOSICION().getPkVal();

                  // A firmante is returned only if its puesto, its organización and its texto were
                  // all found by the secondary queries. This means wherePtosTrabajo,
                  // whereOrganizaciones and whereTextos also act as filters on the firmantes, not
                  // just on the extra data.
                  if ((mapaPtosTrabajo.containsKey(codPtoTrab)) && (mapaOrganizaciones.containsKey(refOrg)) &&
                      (mapaTextos.containsKey(refTexto))) {
                    TrTextoDisposicion texto = mapaTextos.get(refTexto);
                    texto.setTIPO(firm.getTIPO());
                    firm.setTEXTODISPOSICION(texto);

                    String nombrePtoTrabajo = mapaPtosTrabajo.get(codPtoTrab);
                    firm.setPUESTO(nombrePtoTrabajo);

                    String nombreOrg = mapaOrganizaciones.get(refOrg);
                    firm.setORGANISMO(nombreOrg);

                    listaResultado.add(firm);
                  }
                }
              }
            }
          }
        }

      } catch (TrException ex) {
        // TrException is logged and rethrown unchanged.
        if (log.isErrorEnabled())
          log.error(ex);

        throw ex;
      } catch (Exception ex) {
        // Any other exception is logged and wrapped in a TrException that keeps only its message.
        if (log.isErrorEnabled())
          log.error(ex);

        throw new TrException(ex.getMessage());
      } finally {
        cerrarRecursos(pstmt, rs);
        cerrarRecursos(pstmtPtosTrabajo, rsPtosTrabajo);
        cerrarRecursos(pstmtOrganizaciones, rsOrganizaciones);
        cerrarRecursos(pstmtTextos, rsTextos);

        devolverConexion();
      }
    }

    // An empty result is returned as null, never as an empty array.
    if (listaResultado.size() == 0) {
      resultado = null;
    } else {
      resultado = new TrFirmante[listaResultado.size()];

      // The array is presized to the list size, so toArray fills it and returns that same array.
      resultado = listaResultado.toArray(resultado);
    }

    return resultado;
  }

  /**
   * @param where trewa.bd.sql.ClausulaWhere
   * @param whereUsuarios trewa.bd.sql.ClausulaWhere
   * @param whereExpedientes trewa.bd.sql.ClausulaWhere
   * @param orderBy trewa.bd.sql.ClausulaOrderBy
   * @param orderByUsuarios trewa.bd.sql.ClausulaOrderBy
   * @param orderByExpedientes trewa.bd.sql.ClausulaOrderBy
   * @return trewa.bd.trapi.trapiui.tpo.TrMensaje[]
   * @throws trewa.exception.TrException
   */
  @Override
  public TrMensaje[] obtenerMensajesUsuarioPCT(ClausulaWhere where,
                                               ClausulaWhere whereUsuarios,
                                               ClausulaWhere whereExpedientes,
                                               ClausulaOrderBy orderBy,
                                               ClausulaOrderBy orderByUsuarios,
                                               ClausulaOrderBy orderByExpedientes) throws TrException {
    // Gets the messages received by the current user (strUsuario) by delegating to
    // obtenerMensajesUsuarioAux in RECIBIDOS mode. The six clauses are passed through unchanged.
    String methodName = "obtenerMensajesUsuarioPCT(ClausulaWhere,ClausulaWhere,ClausulaWhere,ClausulaOrderBy,ClausulaOrderBy,ClausulaOrderBy)";
    if (log.isDebugEnabled()) {
      log.debug("Dentro del método " + methodName, methodName);

      StringBuffer sb = new StringBuffer("Parámetros :: ");

      sb.append(" where:").append(where);
      sb.append(" whereUsuarios:").append(whereUsuarios);
      sb.append(" whereExpedientes:").append(whereExpedientes);

      sb.append(" orderBy:").append(orderBy);
      sb.append(" orderByUsuarios:").append(orderByUsuarios);
      sb.append(" orderByExpedientes:").append(orderByExpedientes);

      log.debug(sb.toString(), methodName);
    }

    // Here the result of comprobarRoles does not decide whether the query runs. The role is
    // checked before the connection.
    comprobarRoles("TR_R_USUARIO");

    if (!hayConexion()) {
      throw new TrException("Se ha perdido la conexión");
    }

    return obtenerMensajesUsuarioAux(strUsuario, "RECIBIDOS", where, whereUsuarios,
                                     whereExpedientes, orderBy, orderByUsuarios, orderByExpedientes);
  }

  // Interfaz TrPCTAPIUI - Métodos de obtención de los mensajes enviados por el usuario

  /**
   * @param where trewa.bd.sql.ClausulaWhere
   * @param whereUsuarios trewa.bd.sql.ClausulaWhere
   * @param whereExpedientes trewa.bd.sql.ClausulaWhere
   * @param orderBy trewa.bd.sql.ClausulaOrderBy
   * @param orderByUsuarios trewa.bd.sql.ClausulaOrderBy
   * @param orderByExpedientes trewa.bd.sql.ClausulaOrderBy
   * @return trewa.bd.trapi.trapiui.tpo.TrMensaje[]
   * @throws trewa.exception.TrException
   */
  @Override
  public TrMensaje[] obtenerMensajesEnviadosPCT(ClausulaWhere where,
                                                ClausulaWhere whereUsuarios,
                                                ClausulaWhere whereExpedientes,
                                                ClausulaOrderBy orderBy,
                                                ClausulaOrderBy orderByUsuarios,
                                                ClausulaOrderBy orderByExpedientes) throws TrException {
    // Gets the messages sent by the current user (strUsuario) by delegating to
    // obtenerMensajesUsuarioAux in ENVIADOS mode. The six clauses are passed through unchanged.
    String methodName = "obtenerMensajesEnviadosPCT(ClausulaWhere,ClausulaWhere,ClausulaWhere,ClausulaOrderBy,ClausulaOrderBy,ClausulaOrderBy)";
    if (log.isDebugEnabled()) {
      log.debug("Dentro del método " + methodName, methodName);

      StringBuffer sb = new StringBuffer("Parámetros :: ");

      sb.append(" where:").append(where);
      sb.append(" whereUsuarios:").append(whereUsuarios);
      sb.append(" whereExpedientes:").append(whereExpedientes);

      sb.append(" orderBy:").append(orderBy);
      sb.append(" orderByUsuarios:").append(orderByUsuarios);
      sb.append(" orderByExpedientes:").append(orderByExpedientes);

      log.debug(sb.toString(), methodName);
    }

    // As in obtenerMensajesUsuarioPCT, the role is checked before the connection, and the result
    // does not stop the query.
    comprobarRoles("TR_R_USUARIO");

    if (!hayConexion()) {
      throw new TrException("Se ha perdido la conexión");
    }

    return obtenerMensajesUsuarioAux(strUsuario, "ENVIADOS", where, whereUsuarios,
                                     whereExpedientes, orderBy, orderByUsuarios, orderByExpedientes);
  }

}
