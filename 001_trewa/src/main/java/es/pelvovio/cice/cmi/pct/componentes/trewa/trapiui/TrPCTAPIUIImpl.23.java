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
import trewa.bd.tpo.TpoDate;
import trewa.bd.tpo.TpoPK;
import trewa.bd.trapi.trapiui.TrAPIUIImpl;
import trewa.bd.trapi.trapiui.tpo.TrCaducidadExpediente;
import trewa.bd.trapi.trapiui.tpo.TrDefProcedimiento;
import trewa.bd.trapi.trapiui.tpo.TrExpediente;
import trewa.bd.trapi.trapiui.tpo.TrExpedienteCaducado;
import trewa.bd.trapi.trapiui.tpo.TrFase;
import trewa.bd.trapi.trapiui.tpo.TrOrganismo;
import trewa.bd.trapi.trapiui.tpo.TrSistema;
import trewa.bd.trapi.trapiui.tpo.dao.TrDefProcedimientoDAO;
import trewa.exception.TrException;
import trewa.util.LoggableStatement;
import trewa.util.TrUtil;

/**
 * Variant of TrAPIUIImpl whose query for expired files takes the system set in the API into
 * account. The default system is looked up once and kept in idStmaDefecto.
 */
public class TrPCTAPIUIImpl extends TrAPIUIImpl implements TrPCTAPIUI
{

  /**
   * Identificador del sistema marcado por defecto en la APP
   */
  private TpoPK idStmaDefecto = null;

  /**
   * Returns expired files: phases past their limit date (F), active expiries (C) or both (A).
   * Types other than "C" are handed to the inherited obtenerExpedientesCaducados. Returns null
   * when nothing matches or the user lacks TR_R_USUARIO.
   */
  @Override
  public TrExpedienteCaducado[] obtenerExpedientesCaducadosPCT(TpoPK idStma, TpoDate fechaDesde, TpoDate fechaHasta, String tipo, ClausulaWhere where, ClausulaWhere whereExpedientes, ClausulaWhere whereProcs, ClausulaOrderBy orderBy, ClausulaOrderBy orderByExpedientes, ClausulaOrderBy orderByProcs) throws TrException
  {

    // Sobreescritura del método para PCT: se filtra por el sistema establecido en la APP

    String methodName = "obtenerExpedientesCaducadosPCT(TpoPK,TpoDate,String,ClausulaWhere,ClausulaOrderBy)";
    log.debug("Filtramos por el sistema establecido", methodName);

    // Determinar el sistema por defecto si aún no se conoce
    if (null == idStmaDefecto)
    {
      determinarSistemaDefecto();

    }

    // Si hay un sistema establecido distinto del sistema por defecto, se filtra por él
    TpoPK idStmaEstablecido = null;
    TpoPK idStmaApi = obtenerSistemaEstablecido().getREFSTMA();
    // The API system replaces idStma only when it is set and differs from the default system. When
    // it equals the default, or either value is unknown, the caller's idStma stands.
    if (null != idStmaApi && null != idStmaDefecto && !idStmaDefecto.equals(idStmaApi))
            idStmaEstablecido = idStmaApi;
    else
    {
      // En otro caso se respeta el sistema recibido
      idStmaEstablecido = idStma;
    }
    // Both branches below use this value, so the API system takes effect even for types the
    // inherited method handles.
    idStma = idStmaEstablecido;



    TrExpedienteCaducado[] resultado = null;

    ArrayList<TrExpedienteCaducado> listaAuxiliar = new ArrayList<TrExpedienteCaducado>();
    ArrayList<TrExpedienteCaducado> listaResultado = new ArrayList<TrExpedienteCaducado>();

    // The inherited method takes a single where and a single order by. The three of each are
    // merged into one.
    if (!tipo.equals("C"))
    {
      log.debug("###################### Llamada a original ######################");
      ClausulaWhere whereOriginal = new ClausulaWhere();
      ClausulaOrderBy orderByOriginal = new ClausulaOrderBy();

      // Paso los where al original
      if (where != null && where.obtenerNumExpresiones() != 0)
        whereOriginal.addExpresion(where);

      if (whereExpedientes != null && whereExpedientes.obtenerNumExpresiones() != 0)
        whereOriginal.addExpresion(whereExpedientes);

      if (whereProcs != null && whereProcs.obtenerNumExpresiones() != 0)
        whereOriginal.addExpresion(whereProcs);

      // Agrego los orderBy
      if (orderBy != null)
        for (int i = 0; i < orderBy.obtenerNumExpresiones(); i++)
          orderByOriginal.addExpresion(orderBy.obtenerExpresion(i));

      // Sort keys are appended in this order: general, then files, then procedures. Earlier keys
      // take precedence.
      if (orderByExpedientes != null)
        for (int i = 0; i < orderByExpedientes.obtenerNumExpresiones(); i++)
          orderByOriginal.addExpresion(orderByExpedientes.obtenerExpresion(i));

      if (orderByProcs != null)
        for (int i = 0; i < orderByProcs.obtenerNumExpresiones(); i++)
          orderByOriginal.addExpresion(orderByProcs.obtenerExpresion(i));

      resultado = obtenerExpedientesCaducados(idStma, fechaDesde, fechaHasta, tipo, whereOriginal, orderByOriginal);
    }
    else
    {
      if (log.isDebugEnabled())
      {
        log.debug("Dentro del método " + methodName, methodName);
        StringBuffer sb = new StringBuffer("Parámetros :: ");
        sb.append(" idStma:").append(idStma);
        sb.append(" fechaDesde:").append(fechaDesde);
        sb.append(" fechaHasta:").append(fechaHasta);
        sb.append(" tipo:").append(tipo);
        log.debug(sb.toString(), methodName);
      }

      // A missing role yields null rather than an exception.
      if (!comprobarRoles("TR_R_USUARIO"))
      {
        return null;
      }

      Timestamp fDesde = null;
      Timestamp fHasta = null;

      if (idStma != null && idStma.getPkVal() != null)
      {
        comprobarSistema(idStma);
      }

      if (fechaDesde != null && fechaDesde.getDateVal() != null)
      {
        fDesde = fechaDesde.getDateVal();
      }

      if (fechaHasta != null && fechaHasta.getDateVal() != null)
      {
        fHasta = fechaHasta.getDateVal();
      }
      else
      {
        // With no upper date, the limit is now, so only deadlines already past are returned.
        fHasta = new Timestamp(System.currentTimeMillis());
      }

      // Comprobamos que nos hayan indicado que buscar
      if (tipo == null
              || !(tipo.equals("A") || tipo.equals("C") || tipo.equals("F")))
      {
        throw gestionError(-20012L);
      }

      if (!hayConexion())
      {
        throw new TrException("Se ha perdido la conexión");
      }

      PreparedStatement pstmtF = null;
      ResultSet rsF = null;

      PreparedStatement pstmtC = null;
      ResultSet rsC = null;

      PreparedStatement pstmtExpedientes = null;
      ResultSet rsExpedientes = null;

      PreparedStatement pstmtProcs = null;
      ResultSet rsProcs = null;

      try
      {
        Connection conn = obtenerConexion();
        ArrayList<Object> parametros = new ArrayList<Object>();
        String strWhere = "";
        String strOrderBy = "";

        String strWhereExpedientes = "";
        String strOrderByExpedientes = "";
        ArrayList<Object> parametrosExpedientes = new ArrayList<Object>();
        HashMap<BigDecimal, TrExpediente> mapaExpedientes = new HashMap<BigDecimal, TrExpediente>();

        String strWhereProcs = "";
        String strOrderByProcs = "";
        ArrayList<Object> parametrosProcs = new ArrayList<Object>();
        HashMap<BigDecimal, TrDefProcedimiento> mapaDefProcedimientos = new HashMap<BigDecimal, TrDefProcedimiento>();
        HashMap<BigDecimal, TrSistema> mapaSistemas = new HashMap<BigDecimal, TrSistema>();

        ArrayList<BigDecimal> listaRefExpedientes = new ArrayList<BigDecimal>();

        strWhere = GeneradorWhere.generarWhere(where, parametros);
        strOrderBy = GeneradorOrderBy.generarOrderBy(orderBy);

        // Dependiendo del tipo de parametro nos cargamos las que no necesitemos
        if (tipo == null || tipo.equals("F") || tipo.equals("A"))
        {
          StringBuffer queryF = new StringBuffer("SELECT * FROM ( SELECT ");
          queryF.append("EF.EXPE_X_EXPE as EXPE, ");
          queryF.append("EF.FASE_X_FASE as FASE, ");
          // Both the phase and expiry queries return the same four columns: EXPE, FASE, CADU and
          // F_LIMITE. Phase rows always carry a null CADU, and expiry rows a null FASE.
          queryF.append("TO_NUMBER(NULL, '') as CADU, ");
          queryF.append("EF.F_LIMITE ");
          queryF.append("FROM  TR_EXPEDIENTES_EN_FASE EF ");
          queryF.append("WHERE ");
          queryF.append("EF.F_LIMITE IS NOT NULL AND ");
          // Only phases still open, with no exit date, can be past their limit.
          queryF.append("EF.F_SALIDA IS NULL AND ");
          queryF.append("EF.F_LIMITE < ? ");
          if (fDesde != null)
            queryF.append("AND EF.F_LIMITE >= ?");

          // cerramos la subconsulta y añadimos where y order by
          queryF.append(" ) ALIAS ");
          queryF.append(strWhere);
          queryF.append(strOrderBy);

          pstmtF = TrUtil.createPreparedStatement(conn, queryF, log.isDebugEnabled());

          // Establecemos los Valores del preparedStatement
          int indice = 1;
          // Bind order must follow the placeholders: upper date first, then the optional lower
          // date, then the values of the generated where.
          pstmtF.setTimestamp(indice++, fHasta);
          if (fDesde != null)
          {
            pstmtF.setTimestamp(indice++, fDesde);
          }
          GeneradorWhere.establecerParametrosWhere(pstmtF, indice, parametros);

          if (log.isDebugEnabled())
          {
            log.debug("################### SQL EXPEDIENTE EN FASE ###################", methodName);
            log.debug(((LoggableStatement) pstmtF).getQueryString(), methodName);
          }

          rsF = pstmtF.executeQuery();

          while (rsF.next())
          {

            BigDecimal refExpe = rsF.getBigDecimal("EXPE");
            // Each file reference is kept once, even when it has several overdue phases or
            // expiries. That keeps the OR lists below free of repeats.
            if (!listaRefExpedientes.contains(refExpe))
            {
              listaRefExpedientes.add(refExpe);
            }

            TrExpedienteCaducado expCad = new TrExpedienteCaducado();
            TrCaducidadExpediente caduExp = new TrCaducidadExpediente();
            caduExp.setREFCADEXP(new TpoPK(rsF.getBigDecimal("CADU")));
            caduExp.setFECHALIMITE(rsF.getTimestamp("F_LIMITE"));
            TrExpediente exp = new TrExpediente();
            exp.setREFEXP(new TpoPK(refExpe));
            TrFase fase = new TrFase();
            fase.setREFFASE(new TpoPK(rsF.getBigDecimal("FASE")));
            expCad.setCADUCIDADEXP(caduExp);
            expCad.setEXPEDIENTE(exp);
            expCad.setFASE(fase);

            listaAuxiliar.add(expCad);

          }

        }

        // A fresh list, so this query binds only the values its own where adds, not those left
        // from the phase query.
        parametros = new ArrayList<Object>();
        strWhere = GeneradorWhere.generarWhere(where, parametros);

        if (tipo == null || tipo.equals("C") || tipo.equals("A"))
        {
          StringBuffer queryC = new StringBuffer("SELECT * FROM ( SELECT ");
          queryC.append("CE.EXPE_X_EXPE as EXPE, ");
          queryC.append("TO_NUMBER(NULL, '') as FASE, ");
          queryC.append("CE.X_CAEX as CADU, ");
          queryC.append("CE.F_LIMITE ");
          queryC.append("FROM TR_CADUCIDADES_EXPS CE ");
          queryC.append("WHERE ");
          queryC.append("CE.F_LIMITE IS NOT NULL AND ");
          queryC.append("CE.F_LIMITE < ? AND ");
          if (fDesde != null)
            queryC.append("CE.F_LIMITE >= ? AND ");
          // Only active expiries count.
          queryC.append("CE.L_ACTIVA = 'S'");

          // cerramos la subconsulta y añadimos where y order by
          queryC.append(" ) ALIAS ");
          queryC.append(strWhere);
          queryC.append(strOrderBy);

          pstmtC = TrUtil.createPreparedStatement(conn, queryC, log.isDebugEnabled());

          // Establecemos los Valores del preparedStatement
          int indice = 1;
          pstmtC.setTimestamp(indice++, fHasta);
          if (fDesde != null)
          {
            pstmtC.setTimestamp(indice++, fDesde);
          }
          GeneradorWhere.establecerParametrosWhere(pstmtC, indice, parametros);

          if (log.isDebugEnabled())
          {
            log.debug("################### SQL CADUCIDAD DE EXPEDIENTES ###################", methodName);
            log.debug(((LoggableStatement) pstmtC).getQueryString(), methodName);
          }

          rsC = pstmtC.executeQuery();

          while (rsC.next())
          {

            BigDecimal refExpe = rsC.getBigDecimal("EXPE");
            if (!listaRefExpedientes.contains(refExpe))
            {
              listaRefExpedientes.add(refExpe);
            }
            TrExpedienteCaducado expCad = new TrExpedienteCaducado();
            TrCaducidadExpediente caduExp = new TrCaducidadExpediente();
            caduExp.setREFCADEXP(new TpoPK(rsC.getBigDecimal("CADU")));
            caduExp.setFECHALIMITE(rsC.getTimestamp("F_LIMITE"));
            TrExpediente exp = new TrExpediente();
            exp.setREFEXP(new TpoPK(refExpe));

            TrFase fase = new TrFase();
            fase.setREFFASE(new TpoPK(rsC.getBigDecimal("FASE")));
            expCad.setCADUCIDADEXP(caduExp);
            expCad.setEXPEDIENTE(exp);
            expCad.setFASE(fase);

            listaAuxiliar.add(expCad);

          }

        }

        // Stop here when nothing expired. An empty reference list would leave WHERE with nothing
        // after it.
        if (listaAuxiliar.size() != 0)
        {

          // Si hay algo en la lista seguimos con la consulta
          strWhereExpedientes = GeneradorWhere.generarWhere(whereExpedientes, parametrosExpedientes);
          strOrderByExpedientes = GeneradorOrderBy.generarOrderBy(orderByExpedientes);

          StringBuffer queryExpedientesAux = new StringBuffer("");

          Iterator<BigDecimal> itExpedientes = listaRefExpedientes.iterator();
          while (itExpedientes.hasNext())
          {
            // References are written into the SQL as numeric literals, not bound. For example,
            // refs 10 and 11 give " E.X_EXPE=10 OR  E.X_EXPE=11".
            queryExpedientesAux.append(" E.X_EXPE=" + itExpedientes.next());
            if (itExpedientes.hasNext())
            {
              queryExpedientesAux.append(" OR ");
            }
          }

          StringBuffer queryExpedientes = new StringBuffer("SELECT * FROM (SELECT ");
          queryExpedientes.append("E.X_EXPE, ");
          queryExpedientes.append("E.T_NUM_EXP, ");
          queryExpedientes.append("E.T_TITULO_EXP, ");
          queryExpedientes.append("E.T_OBSERVACIONES, ");
          queryExpedientes.append("E.UORG_X_UORG, ");
          queryExpedientes.append("E.UORG_X_UORG_ENVIA, ");
          queryExpedientes.append("E.USUA_C_USUARIO as USUPROPEXP ");
          queryExpedientes.append("FROM TR_EXPEDIENTES E ");
          queryExpedientes.append("WHERE ");
          queryExpedientes.append(queryExpedientesAux);
          queryExpedientes.append(" ) ALIAS ");
          queryExpedientes.append(strWhereExpedientes);
          queryExpedientes.append(strOrderByExpedientes);

          pstmtExpedientes = TrUtil.createPreparedStatement(conn, queryExpedientes, log.isDebugEnabled());

          // Establecemos los Valores del preparedStatement
          GeneradorWhere.establecerParametrosWhere(pstmtExpedientes, 1, parametrosExpedientes);

          if (log.isDebugEnabled())
          {
            log.debug("################### SQL para EXPEDIENTES ###################", methodName);
            log.debug(((LoggableStatement) pstmtExpedientes).getQueryString(), methodName);
          }

          rsExpedientes = pstmtExpedientes.executeQuery();

          while (rsExpedientes.next())
          {
            BigDecimal refExpe = rsExpedientes.getBigDecimal("X_EXPE");
            TrExpediente exp = new TrExpediente();
            exp.setREFEXP(new TpoPK(refExpe));
            exp.setNUMEXP(rsExpedientes.getString("T_NUM_EXP"));
            exp.setTITULOEXP(rsExpedientes.getString("T_TITULO_EXP"));
            exp.setOBSERVACIONES(rsExpedientes.getString("T_OBSERVACIONES"));
            exp.setPROPIETARIO(rsExpedientes.getString("USUPROPEXP"));
            BigDecimal orgExp = rsExpedientes.getBigDecimal("UORG_X_UORG");
            if (orgExp != null)
            {
              TrOrganismo organismo = new TrOrganismo();
              organismo.setREFORGANISMO(new TpoPK(orgExp));
              exp.setORGANISMO(organismo);
            }
            BigDecimal orgEnvExp = rsExpedientes.getBigDecimal("UORG_X_UORG_ENVIA");
            if (orgEnvExp != null)
            {
              TrOrganismo organismoEnv = new TrOrganismo();
              organismoEnv.setREFORGANISMO(new TpoPK(orgEnvExp));
              exp.setORGENVIA(organismoEnv);
            }

            // Files excluded by whereExpedientes are absent from this map. Their expired rows are
            // dropped when the result is built.
            mapaExpedientes.put(refExpe, exp);
          }

          if (mapaExpedientes.size() != 0)
          {

            strWhereProcs = GeneradorWhere.generarWhere(whereProcs, parametrosProcs);
            strOrderByProcs = GeneradorOrderBy.generarOrderBy(orderByProcs);

            StringBuffer queryProcsAux = new StringBuffer("");

            itExpedientes = listaRefExpedientes.iterator();
            while (itExpedientes.hasNext())
            {
              queryProcsAux.append(" CEV.EXPE_X_EXPE=" + itExpedientes.next());
              if (itExpedientes.hasNext())
              {
                queryProcsAux.append(" OR ");
              }
            }

            StringBuffer queryProcs = new StringBuffer("SELECT * FROM (SELECT CEV.EXPE_X_EXPE, ");
            queryProcs.append("TE.STMA_X_STMA as STMA, ");
            queryProcs.append("CEV.VEFL_X_TIEV AS PROC, ");
            queryProcs.append("TEV.C_ABREVIATURA, ");
            // OTROS only reports whether B_OTROS_DATOS has content, as 'S' or 'N'.
            queryProcs.append("CASE WHEN TEV.B_OTROS_DATOS IS NULL THEN 'N' ELSE 'S' END AS OTROS, ");
            queryProcs.append("TEV.V_CATEGORIA, ");
            queryProcs.append("TEV.C_NIWA, ");
            queryProcs.append("TEV.T_COMENTARIOS, ");
            queryProcs.append("TEV.D_DESCRIPCION, ");
            queryProcs.append("TEV.T_DESCRIPCION_AMP, ");
            queryProcs.append("TEV.L_INFORMAR, ");
            queryProcs.append("TEV.TIEV_X_TIEV, ");
            queryProcs.append("TEV.UORG_X_UORG AS ORGPROC,  ");
            queryProcs.append("TEV.UORG_X_UORG_COMP,  ");
            queryProcs.append("TEV.UORG_X_UORG_RES, ");
            queryProcs.append("TEV.UORG_X_UORG_TRAM, ");
            queryProcs.append("TEV.USUA_C_USUA_BLQ, ");
            queryProcs.append("TEV.L_VIGENTE ");
            queryProcs.append("FROM TR_CAMBIOS_EVOLEXPS CEV, ");
            queryProcs.append("TR_TIPOS_EXPEDIENTES TE, ");
            queryProcs.append("TR_TIPOS_EVOLUCIONES TEV ");
            queryProcs.append("WHERE ");
            queryProcs.append("( " + queryProcsAux + " ) AND ");
            queryProcs.append("CEV.VEFL_X_TIEX = TE.X_TIEX AND ");
            // Only the active evolution of each file is joined.
            queryProcs.append("CEV.L_ACTIVO = 'S' AND ");
            queryProcs.append("TEV.X_TIEV = CEV.VEFL_X_TIEV ");
            queryProcs.append(") ALIAS ");
            queryProcs.append(strWhereProcs);
            // The system filter goes after any generated condition. It opens the WHERE only when
            // the generated string is empty.
            queryProcs.append(strWhereProcs.equals("") ? " WHERE " : " AND ");
            // When idStma is null both placeholders are null, so the condition is true and no
            // system filter applies.
            queryProcs.append(" (? IS NULL OR ?=STMA) ");
            queryProcs.append(strOrderByProcs);

            pstmtProcs = TrUtil.createPreparedStatement(conn, queryProcs, log.isDebugEnabled());

            // Establecemos los Valores del preparedStatement
            int indice = 1;
            // The generated where values take the first positions. The returned index is where the
            // two system placeholders start.
            indice = GeneradorWhere.establecerParametrosWhere(pstmtProcs, indice, parametrosProcs);
            pstmtProcs.setBigDecimal(indice++, idStma != null ? idStma.getPkVal() : null);
            // The same value is bound twice, once for each placeholder of the system filter.
            pstmtProcs.setBigDecimal(indice++, idStma != null ? idStma.getPkVal() : null);


            if (log.isDebugEnabled())
            {
              log.debug("################### SQL para PROCEDIMIENTOS ###################", methodName);
              log.debug(((LoggableStatement) pstmtProcs).getQueryString(), methodName);
            }

            rsProcs = pstmtProcs.executeQuery();

            while (rsProcs.next())
            {
              BigDecimal refExpe = rsProcs.getBigDecimal("EXPE_X_EXPE");
              TrDefProcedimiento proc = new TrDefProcedimiento();
              proc.setREFDEFPROC(new TpoPK(rsProcs.getBigDecimal("PROC")));
              proc.setABREVIATURA(rsProcs.getString("C_ABREVIATURA"));
              proc.setCATEGORIA(rsProcs.getString("V_CATEGORIA"));
              proc.setCODWANDA(rsProcs.getString("C_NIWA"));
              proc.setCOMENTARIOS(rsProcs.getString("T_COMENTARIOS"));
              proc.setDESCRIPCION(rsProcs.getString("D_DESCRIPCION"));
              proc.setDESCRIPCIONAMP(rsProcs.getString("T_DESCRIPCION_AMP"));
              proc.setINFORMAR(rsProcs.getString("L_INFORMAR"));
              BigDecimal tievXtiev = rsProcs.getBigDecimal("TIEV_X_TIEV");
              if (tievXtiev != null)
              {
                // Anyadir FAMILIA y SUBFAMILIA
                TrDefProcedimientoDAO procDAO = new TrDefProcedimientoDAO(conexion);
                // Family and subfamily are looked up against getSistemaPorDefecto(null), not
                // idStma. A new DAO is built for every row.
                proc.setFAMILIA(procDAO.obtenerFamiliaSubfamilia(tievXtiev, "F", getSistemaPorDefecto(null)));
                proc.setSUBFAMILIA(procDAO.obtenerFamiliaSubfamilia(tievXtiev, "S", getSistemaPorDefecto(null)));
              }
              proc.setOTROSDATOS(rsProcs.getString("OTROS"));
              proc.setREFORGANISMO(new TpoPK(rsProcs.getBigDecimal("ORGPROC")));
              proc.setREFORGCOMP(new TpoPK(rsProcs.getBigDecimal("UORG_X_UORG_COMP")));
              proc.setREFORGRES(new TpoPK(rsProcs.getBigDecimal("UORG_X_UORG_RES")));
              proc.setREFORGTRAM(new TpoPK(rsProcs.getBigDecimal("UORG_X_UORG_TRAM")));
              proc.setREFSTMA(new TpoPK(rsProcs.getBigDecimal("STMA")));
              proc.setUSUARIOBLQ(rsProcs.getString("USUA_C_USUA_BLQ"));
              proc.setVIGENTE(rsProcs.getString("L_VIGENTE"));

              TrSistema stma = new TrSistema();
              stma.setREFSTMA(new TpoPK(rsProcs.getBigDecimal("STMA")));

              // One procedure and one system per file. If a file returns more than one row, the
              // last row read replaces the earlier ones.
              mapaDefProcedimientos.put(refExpe, proc);
              mapaSistemas.put(refExpe, stma);
            }

            if (mapaDefProcedimientos.size() != 0 && mapaSistemas.size() != 0)
            {

              // Montar el resultado final.
              Iterator<TrExpedienteCaducado> it = listaAuxiliar.iterator();
              while (it.hasNext())
              {
                TrExpedienteCaducado expCad = (TrExpedienteCaducado) it.next();
                BigDecimal refExpe = expCad.getEXPEDIENTE().getREFEXP().getPkVal();

                // An expired row is returned only if its file survived the file filter and a
                // procedure in the requested system was found for it.
                if (mapaExpedientes.containsKey(refExpe) && mapaDefProcedimientos.containsKey(refExpe) && mapaSistemas.containsKey(refExpe))
                {

                  TrExpediente expe = (TrExpediente) mapaExpedientes.get(refExpe);
                  TrDefProcedimiento proc = (TrDefProcedimiento) mapaDefProcedimientos.get(refExpe);
                  TrSistema stma = (TrSistema) mapaSistemas.get(refExpe);

                  // Every expired row of the same file shares this TrExpediente instance.
                  expe.setDEFPROC(proc);
                  expe.setSTMA(stma);

                  expCad.setEXPEDIENTE(expe);

                  listaResultado.add(expCad);
                }
              }
            }
          }

        }
      }
      catch (TrException ex)
      {
        if (log.isErrorEnabled())
        {
          log.error(ex);
        }
        throw ex;
      }
      catch (Exception ex)
      {
        if (log.isErrorEnabled())
        {
          log.error(ex);
        }
        // Other exceptions are rethrown as TrException, which keeps only the message.
        throw new TrException(ex.getMessage());
      }
      finally
      {
        // Cerramos los recursos y devolvemos la conexión
        cerrarRecursos(pstmtC, rsC);
        cerrarRecursos(pstmtF, rsF);
        cerrarRecursos(pstmtProcs, rsProcs);
        cerrarRecursos(pstmtExpedientes, rsExpedientes);
        devolverConexion();
      }

      // An empty result is reported as null, not as an empty array.
      if (listaResultado.size() == 0)
      {
        resultado = null;
      }
      else
      {
        resultado = new TrExpedienteCaducado[listaResultado.size()];
        resultado = (TrExpedienteCaducado[]) listaResultado.toArray(resultado);
      }
    }
    return resultado;
  }

}
