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
import trewa.bd.trapi.trapiui.tpo.TrFase;
import trewa.bd.trapi.trapiui.tpo.TrFaseExpediente;
import trewa.bd.trapi.trapiui.tpo.TrMetafase;
import trewa.bd.trapi.trapiui.tpo.TrTipoActo;
import trewa.bd.trapi.trapiui.tpo.TrTransicion;
import trewa.exception.TrException;
import trewa.util.LoggableStatement;
import trewa.util.TrUtil;

/**
 * Extends TrAPIUIImpl with a phase-history query that loads the related data in separate queries
 * and joins it in memory.
 */
public class TrPCTAPIUIImpl extends TrAPIUIImpl implements TrPCTAPIUI {

    /**
	 * Obtiene la información de las distintas fases de un expediente. Se considera fase a los hitos de dentro de
	 * cada trámite por el que ha pasado un expediente enmarcados en los sistemas del que dependa. <br/><br/>
	 *
	 * @param idExpediente Identificador del expediente.
	 * @param where Cláusula WHERE para aplicar a la consulta principal.
	 * @param whereExpedientes Cláusula WHERE para aplicar a la subconsulta del Expediente.
	 * @param whereTransiciones Cláusula WHERE para aplicar a la subconsulta de las Transiciones.
	 * @param whereUsuarios Cláusula WHERE para aplicar a la subconsulta de los Usuarios.
	 * @param whereFases Cláusula WHERE para aplicar a la subconsulta de Fases.
	 * @param wherePadre Cláusula WHERE para aplicar a la subconsulta de Fase Padre.
	 * @param orderBy Cláusula ORDER BY para aplicar a la consulta principal.
	 * @param orderByExpedientes Cláusula ORDER BY para aplicar a la consulta de Expedientes.
	 * @param orderByTransiciones Cláusula ORDER BY para aplicar a la consulta de Transiciones.
	 * @param orderByUsuarios Cláusula ORDER BY para aplicar a la consulta de Usuarios.
	 * @param orderByFases Cláusula ORDER BY para aplicar a la consulta de Fases.
	 * @param orderByPadre Cláusula ORDER BY para aplicar a la consulta de Fase Padre.
	 * @exception TrException Excepción general.
	 * @return Devuelve información adicional sobre las distintas fases de un expediente.
	 **/
	@Override
	public TrFaseExpediente[] obtenerFasesExpedientePCT(TpoPK idExpediente, ClausulaWhere where, ClausulaWhere whereExpedientes, ClausulaWhere whereTransiciones, ClausulaWhere whereUsuarios, ClausulaWhere whereFases, ClausulaWhere wherePadre, ClausulaOrderBy orderBy, ClausulaOrderBy orderByExpedientes, ClausulaOrderBy orderByTransiciones, ClausulaOrderBy orderByUsuarios, ClausulaOrderBy orderByFases, ClausulaOrderBy orderByPadre) throws TrException {

		//Variables para el resultado.
		TrFaseExpediente [] resultado = null;
		TrFaseExpediente fe;

		// Array auxiliar del resultado.
		ArrayList<TrFaseExpediente> listaAuxiliar = new ArrayList<TrFaseExpediente>();

		// Array del resultado.
		ArrayList<TrFaseExpediente> listaResultado = new ArrayList<TrFaseExpediente>();

		// Mensaje debug.
		String methodName = "obtenerFasesExpedientePCT(TpoPK,ClausulaWhere,ClausulaOrderBy)" ;

		// Obtenemos el whereFases con el filtro del campoSistema
		ClausulaWhere whereFiltradFase = this.filtrarSistema (whereFases, TrFase.CAMPO_REFSTMA);
		// Only the phase lookup gets the system filter on TrFase.CAMPO_REFSTMA; the other clauses
		// are used as given.
		whereFases = whereFiltradFase;

		// Comprobación y volcado de variables.
		if (log.isDebugEnabled()) {
			log.debug("Dentro del método " + methodName, methodName) ;
			StringBuffer sb = new StringBuffer ("Parámetros :: ") ;
			sb.append(" idExpediente:").append(idExpediente);
			sb.append(" where:").append(where);
			sb.append(" orderBy:").append(orderBy);
			log.debug(sb.toString(), methodName);
		}

        // se comprueba si existe conexión
        if (!hayConexion())throw new TrException ("Se ha perdido la conexión");

        // se comprueba los roles
        comprobarRoles("TR_R_USUARIO");

        // Se comprueba que el identificador del expediente sea de un expediente
        // existente en la BD.
        if (idExpediente!=null && idExpediente.getPkVal()!=null)
            comprobarExpediente(idExpediente, null);
		// variables JDBC
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        PreparedStatement pstmtExpedientes = null;
        ResultSet rsExpedientes = null;
        PreparedStatement pstmtUsuarios = null;
        ResultSet rsUsuarios = null;
        PreparedStatement pstmtTransiciones = null;
        ResultSet rsTransiciones = null;
        PreparedStatement pstmtFases = null;
        ResultSet rsFases = null;
        PreparedStatement pstmtPadre = null;
        ResultSet rsPadre = null;
		// variables datos
        String strWhere = "";
        String strOrderBy = "";
        ArrayList<Object> parametros = new ArrayList<Object>();
        ArrayList<String> listaRefUsuarios = new ArrayList<String>();
        ArrayList<BigDecimal> listaRefTransiciones = new ArrayList<BigDecimal>();
        ArrayList<BigDecimal> listaRefFases = new ArrayList<BigDecimal>();
        ArrayList<BigDecimal> listaRefEFpadres = new ArrayList<BigDecimal>();

        String strWhereExpedientes = "";
        String strOrderByExpedientes = "";
        ArrayList<Object> parametrosExpedientes = new ArrayList<Object>();
        // These maps are keyed by id and read back only by key. The order by clauses for the
        // lookup queries therefore do not change the order of the result; only orderBy on the main
        // query does.
        HashMap<BigDecimal, TrFaseExpediente> mapaExpedientes = new HashMap<BigDecimal, TrFaseExpediente>();

        String strWhereUsuarios = "";
        String strOrderByUsuarios = "";
        ArrayList<Object> parametrosUsuarios = new ArrayList<Object>();
        HashMap<String, String> mapaUsuarios = new HashMap<String, String>();

        String strWhereTransiciones = "";
        String strOrderByTransiciones = "";
        ArrayList<Object> parametrosTransiciones = new ArrayList<Object>();
        HashMap<BigDecimal, TrTransicion> mapaTransiciones = new HashMap<BigDecimal, TrTransicion>();

        String strWhereFases = "";
        String strOrderByFases = "";
        ArrayList<Object> parametrosFases = new ArrayList<Object>();
        HashMap<BigDecimal, TrFase> mapaFases = new HashMap<BigDecimal, TrFase>();

        String strWherePadre = "";
        String strOrderByPadre = "";
        ArrayList<Object> parametrosPadre = new ArrayList<Object>();
        HashMap<BigDecimal, BigDecimal> mapaFasesPadre = new HashMap<BigDecimal, BigDecimal>();

        try {

            // The connection is obtained inside the try so the finally block returns it on every
            // path.
            Connection conn = obtenerConexion();

            // Construir consulta.
            strWhere = GeneradorWhere.generarWhere(where, parametros);
            strOrderBy = GeneradorOrderBy.generarOrderBy(orderBy);

            // The inner select is wrapped as FA so the caller's where and order by clauses can use
            // the aliases X_EXPE and X_FASE.
            StringBuffer query = new StringBuffer("SELECT  * FROM ( SELECT ");
            query.append("EF.X_EXEF, ");
            query.append("EF.F_ENTRADA, ");
            query.append("EF.F_SALIDA, ");
            query.append("EF.F_LIMITE, ");
            query.append("EF.T_OBSERVACIONES, ");
            query.append("EF.TIEV_X_TIEV, ");
            query.append("EF.L_ABIERTA_EVENTO, ");
            query.append("EF.L_INFORMADO, ");
            query.append("EF.L_INFORMADO_FIN, ");
            query.append("EF.EXEF_X_EXEF, ");
            query.append("EF.USUA_C_USUA_BLQ, ");
            query.append("EF.USUA_C_USUARIO, ");
            query.append("EF.EXPE_X_EXPE as X_EXPE, ");
            query.append("EF.TRAN_X_TRAN, ");
            query.append("EF.FASE_X_FASE as X_FASE ");
            query.append("FROM TR_EXPEDIENTES_EN_FASE EF ");
            // Without a usable id, every row of TR_EXPEDIENTES_EN_FASE is read, limited only by
            // the caller's where clause.
            if (idExpediente!=null && idExpediente.getPkVal()!=null)
                query.append("WHERE  EF.EXPE_X_EXPE = ? ");
            query.append(") FA ");
            query.append(strWhere);
            query.append(strOrderBy);

            //Creamos procedimiento.
            pstmt = TrUtil.createPreparedStatement(conn, query, log.isDebugEnabled());

            //Establecemos parametros.
            int indice=1;
            if (idExpediente!=null && idExpediente.getPkVal()!=null)
                pstmt.setBigDecimal(indice++, idExpediente!=null?idExpediente.getPkVal():null);
            // When an expediente id was bound at index 1, the caller's where parameters start at
            // 2; otherwise they start at 1. This condition must match the one that added the
            // placeholder.
            GeneradorWhere.establecerParametrosWhere(pstmt, indice, parametros);

            //Obtener datos.
            if (log.isDebugEnabled()) {
                log.debug("################### SQL PRINCIPAL ###################", methodName) ;
                // The cast is made only under the same debug flag that was passed to
                // createPreparedStatement.
                log.debug(((LoggableStatement)pstmt).getQueryString(), methodName);
            }
            rs = pstmt.executeQuery();

            // Each main row builds a TrFaseExpediente whose phase and transition hold only their
            // ids until the join step fills them in.
            while (rs.next()) {
                String codUsuario = rs.getString("USUA_C_USUARIO");
                String codUsuarioBlq = rs.getString("USUA_C_USUA_BLQ");
                BigDecimal refTransicion = rs.getBigDecimal("TRAN_X_TRAN");
                BigDecimal refFase = rs.getBigDecimal("X_FASE");
                BigDecimal refEFpadre = rs.getBigDecimal("EXEF_X_EXEF");
                BigDecimal exef = rs.getBigDecimal("X_EXEF");
                //Guardamos referencias para posteriores consultas.
                if (!listaRefUsuarios.contains(codUsuario))
                    listaRefUsuarios.add(codUsuario);
                // A null code is still collected and later bound. C_USUARIO = NULL is never true
                // in SQL, so it only lengthens the OR list.
                if (!listaRefUsuarios.contains(codUsuarioBlq))
                    listaRefUsuarios.add(codUsuarioBlq);
                if (!listaRefTransiciones.contains(refTransicion))
                    listaRefTransiciones.add(refTransicion);
                if (!listaRefFases.contains(refFase))
                    listaRefFases.add(refFase);
                // Rows without a parent add nothing here. If no row has a parent, the parent
                // lookup is skipped entirely.
                if (refEFpadre!=null && !listaRefEFpadres.contains(refEFpadre))
                    listaRefEFpadres.add(refEFpadre);

                // Construir información.
                TrFaseExpediente datosEvol = new TrFaseExpediente();
                datosEvol.setREFEXPXFAS(new TpoPK(exef));
                TrFase fase = new TrFase();
                fase.setREFFASE(new TpoPK(rs.getBigDecimal("X_FASE")));
                datosEvol.setFASE(fase);
                datosEvol.setFECHAENTRADA(rs.getTimestamp("F_ENTRADA"));
                datosEvol.setFECHASALIDA(rs.getTimestamp("F_SALIDA"));
                datosEvol.setFECHALIMITE(rs.getTimestamp("F_LIMITE"));
                datosEvol.setUSUARIO(rs.getString("USUA_C_USUARIO"));
                datosEvol.setUSUARIOBLQ(rs.getString("USUA_C_USUA_BLQ"));
                datosEvol.setOBSERVACIONES(rs.getString("T_OBSERVACIONES"));
                TrTransicion trans = new TrTransicion();
                trans.setREFTRANSICION(new TpoPK(rs.getBigDecimal("TRAN_X_TRAN")));
                datosEvol.setTRANSICION(trans);
                // The parent reference is wrapped even when refEFpadre is null; the join step
                // reads the value back through getPkVal.
                datosEvol.setREFEXPXFASPADRE(new TpoPK(refEFpadre));
                datosEvol.setREFDEFPROC(new TpoPK(rs.getBigDecimal("TIEV_X_TIEV")));
                datosEvol.setABIERTAEVENTO(rs.getString("L_ABIERTA_EVENTO"));
                datosEvol.setINFORMADABUS(rs.getString("L_INFORMADO"));
                datosEvol.setINFORMADAFINBUS(rs.getString("L_INFORMADO_FIN"));
                datosEvol.setREFEXPEDIENTE(new TpoPK(rs.getBigDecimal("X_EXPE")));
                //Añadir información al array.
                listaAuxiliar.add(datosEvol);
            }

            // Each later lookup runs only when the one before it returned rows. If the expediente,
            // user, transition or phase lookup is empty, no row is kept and the method returns
            // null.
            if (listaAuxiliar.size()!=0){
                // Segunda query de expediente
                strWhereExpedientes = GeneradorWhere.generarWhere(whereExpedientes, parametrosExpedientes);
                strOrderByExpedientes = GeneradorOrderBy.generarOrderBy(orderByExpedientes);

                StringBuffer queryExpedientes = new StringBuffer("SELECT  * FROM ( SELECT ");
                queryExpedientes.append("E.X_EXPE, ");
                queryExpedientes.append("E.T_NUM_EXP, ");
                queryExpedientes.append("E.T_TITULO_EXP, ");
                queryExpedientes.append("E.T_OBSERVACIONES as OBSERV_EXP, ");
                queryExpedientes.append("E.UORG_X_UORG, E.UORG_X_UORG_ENVIA, ");
                queryExpedientes.append("E.USUA_C_USUARIO as USUPROPEXP ");
                queryExpedientes.append("FROM TR_EXPEDIENTES E ");
                // Without an id, all expedientes are read, limited only by whereExpedientes. Each
                // main row is later matched by X_EXPE.
                if (idExpediente!=null && idExpediente.getPkVal()!=null)
                    queryExpedientes.append("WHERE  E.X_EXPE = ? ");
                queryExpedientes.append(") FA ");
                queryExpedientes.append(strWhereExpedientes);
                queryExpedientes.append(strOrderByExpedientes);

                //Creamos procedimiento.
                pstmtExpedientes = TrUtil.createPreparedStatement(conn, queryExpedientes, log.isDebugEnabled());

                //Establecemos parametros.
                indice=1;
                if (idExpediente!=null && idExpediente.getPkVal()!=null)
                    pstmtExpedientes.setBigDecimal(indice++, idExpediente!=null?idExpediente.getPkVal():null);
                GeneradorWhere.establecerParametrosWhere(pstmtExpedientes, indice, parametrosExpedientes);

                //Obtener datos.
                if (log.isDebugEnabled()) {
                    log.debug("################### SQL PARA EXPEDIENTES ###################", methodName) ;
                    log.debug(((LoggableStatement)pstmtExpedientes).getQueryString(), methodName);
                }
                rsExpedientes = pstmtExpedientes.executeQuery();

                while (rsExpedientes.next()) {
                    BigDecimal refExpediente = rsExpedientes.getBigDecimal("X_EXPE");
                    // Construir información.
                    TrFaseExpediente datosEvol = new TrFaseExpediente();
                    datosEvol.setREFEXPEDIENTE(new TpoPK(refExpediente));
                    datosEvol.setNUMEXP(rsExpedientes.getString("T_NUM_EXP"));
                    datosEvol.setTITULOEXP(rsExpedientes.getString("T_TITULO_EXP"));
                    datosEvol.setOBSERVACIONESEXP(rsExpedientes.getString("OBSERV_EXP"));
                    datosEvol.setPROPIETARIOEXP(rsExpedientes.getString("USUPROPEXP"));
                    BigDecimal idOrgExp = rsExpedientes.getBigDecimal("UORG_X_UORG");
                    if (idOrgExp!=null)
                        datosEvol.setREFORGEXP(new TpoPK(idOrgExp));
                    BigDecimal idOrgEnvExp = rsExpedientes.getBigDecimal("UORG_X_UORG_ENVIA");
                    if (idOrgEnvExp!=null)
                        datosEvol.setREFORGENVEXP(new TpoPK(idOrgEnvExp));
                    // añadir información al mapa auxiliar de expedientes
                    mapaExpedientes.put(refExpediente, datosEvol);
                }
                if (mapaExpedientes.size()!=0){
                    //Tercera query de obtención de los usuarios.
                    strWhereUsuarios = GeneradorWhere.generarWhere(whereUsuarios, parametrosUsuarios);
                    strOrderByUsuarios = GeneradorOrderBy.generarOrderBy(orderByUsuarios);

                    // One placeholder is added per collected code, in list order, and the binding
                    // loop below walks the same list, so both must stay in step. The list is never
                    // empty here because every main row adds its user code, so the OR group always
                    // has at least one term.
                    StringBuffer queryUsuariosAux = new StringBuffer("");
                    Iterator<String> itComponentes = listaRefUsuarios.iterator();
                    while (itComponentes.hasNext()){
                        // Los códigos de usuario se pasan como parámetros enlazados.
                        itComponentes.next();
                        queryUsuariosAux.append(" U.C_USUARIO=?");
                        if (itComponentes.hasNext())
                            queryUsuariosAux.append(" OR ");
                    }

                    StringBuffer queryUsuarios = new StringBuffer("SELECT * FROM ( SELECT ");
                    queryUsuarios.append("U.C_USUARIO, ");
                    // Name parts are joined with single spaces, so N, A1 and A2 give "N A1 A2".
                    // NOMBRE_USU_BLQ repeats the same expression and is not read below.
                    queryUsuarios.append("U.T_NOMBRE || ' '  || U.T_APELLIDO1 || ' '  || U.T_APELLIDO2 as NOMBRE_USU, ");
                    queryUsuarios.append("U.T_NOMBRE || ' '  || U.T_APELLIDO1 || ' '  || U.T_APELLIDO2 as NOMBRE_USU_BLQ ");
                    queryUsuarios.append("FROM GN_USUARIOS U ");
                    queryUsuarios.append("WHERE ");
                    queryUsuarios.append(" ( " + queryUsuariosAux + " ) ");
                    queryUsuarios.append(" ) FA ");
                    queryUsuarios.append(strWhereUsuarios);
                    queryUsuarios.append(strOrderByUsuarios);

                    //Creamos procedimiento.
                    pstmtUsuarios = TrUtil.createPreparedStatement(conn, queryUsuarios, log.isDebugEnabled());

                    //Establecemos parametros.
                    int indiceUsuarios = 1;
                    for (String refUsuario : listaRefUsuarios)
                        pstmtUsuarios.setString(indiceUsuarios++, refUsuario);
                    // The caller's parameters follow the user codes. With three codes, they start
                    // at index 4.
                    GeneradorWhere.establecerParametrosWhere(pstmtUsuarios, indiceUsuarios, parametrosUsuarios);

                    //Obtener datos.
                    if (log.isDebugEnabled()) {
                        log.debug("################### SQL PARA USUARIOS ###################", methodName) ;
                        log.debug(((LoggableStatement)pstmtUsuarios).getQueryString(), methodName);
                    }
                    rsUsuarios = pstmtUsuarios.executeQuery();

                    while (rsUsuarios.next()) {
                        String codUsuario = rsUsuarios.getString("C_USUARIO");
                        String nombreUsuario = rsUsuarios.getString("NOMBRE_USU");
                        mapaUsuarios.put(codUsuario, nombreUsuario);
                    }
                    if (mapaUsuarios.size()!=0){
                        //Cuarta query de obtención de las transiciones.
                        strWhereTransiciones = GeneradorWhere.generarWhere(whereTransiciones, parametrosTransiciones);
                        strOrderByTransiciones = GeneradorOrderBy.generarOrderBy(orderByTransiciones);

                        StringBuffer queryTransicionesAux = new StringBuffer("");
                        Iterator<BigDecimal> itTransiciones = listaRefTransiciones.iterator();
                        while (itTransiciones.hasNext()){
                            // Transition ids are written into the SQL as literal text, not bound.
                            // The caller's parameters for this query therefore start at index 1.
                            queryTransicionesAux.append(" T.X_TRAN="+(BigDecimal)itTransiciones.next());
                            if (itTransiciones.hasNext())
                                queryTransicionesAux.append(" OR ");
                        }

                        StringBuffer queryTransiciones = new StringBuffer("SELECT * FROM ( SELECT ");
                        queryTransiciones.append("T.X_TRAN, ");
                        queryTransiciones.append("T.D_TRANSICION, ");
                        queryTransiciones.append("T.TIAC_X_TIAC, ");
                        queryTransiciones.append("T.V_TIPO ");
                        queryTransiciones.append("FROM TR_TRANSICIONES T WHERE");
                        queryTransiciones.append(" ( " + queryTransicionesAux + " ) ");
                        queryTransiciones.append(" ) FA ");
                        queryTransiciones.append(strWhereTransiciones);
                        queryTransiciones.append(strOrderByTransiciones);

                        //Creamos procedimiento.
                        pstmtTransiciones = TrUtil.createPreparedStatement(conn, queryTransiciones, log.isDebugEnabled());

                        //Establecemos parametros.
                        GeneradorWhere.establecerParametrosWhere(pstmtTransiciones, 1, parametrosTransiciones);

                        //Obtener datos.
                        if (log.isDebugEnabled()) {
                            log.debug("################### SQL PARA TRANSICIONES ###################", methodName) ;
                            log.debug(((LoggableStatement)pstmtTransiciones).getQueryString(), methodName);
                        }
                        rsTransiciones = pstmtTransiciones.executeQuery();

                        while (rsTransiciones.next()) {
                            TrTransicion trans = new TrTransicion();
                            BigDecimal refTran = rsTransiciones.getBigDecimal("X_TRAN");
                            trans.setREFTRANSICION(new TpoPK(refTran));
                            trans.setDESCRIPCION(rsTransiciones.getString("D_TRANSICION"));
                            trans.setTIPO(rsTransiciones.getString("V_TIPO"));
                            TrTipoActo tipoActo = new TrTipoActo();
                            tipoActo.setREFTIPOACTO(new TpoPK(rsTransiciones.getBigDecimal("TIAC_X_TIAC")));
                            trans.setTIPOACTO(tipoActo);
                            mapaTransiciones.put(refTran, trans);
                        }

                        if (mapaTransiciones.size()!=0){
                            //Quinta query de obtención de las fases.
                            strWhereFases = GeneradorWhere.generarWhere(whereFases, parametrosFases);
                            strOrderByFases = GeneradorOrderBy.generarOrderBy(orderByFases);

                            StringBuffer queryFasesAux = new StringBuffer("");
                            Iterator<BigDecimal> itFases = listaRefFases.iterator();
                            while (itFases.hasNext()){
                                // Phase ids are also written as literals. The join further
                                // requires the phase and its metaphase to share STMA_X_STMA.
                                queryFasesAux.append(" F.X_FASE="+(BigDecimal)itFases.next());
                                if (itFases.hasNext())
                                    queryFasesAux.append(" OR ");
                            }

                            StringBuffer queryFases = new StringBuffer("SELECT * FROM ( SELECT ");
                            queryFases.append(" F.X_FASE,");
                            queryFases.append(" F.C_NOMBRE as FASE,");
                            queryFases.append(" F.D_DESCRIPCION,");
                            queryFases.append(" M.X_META,");
                            queryFases.append(" M.C_NOMBRE as METAFASE,");
                            queryFases.append(" F.T_AUXILIAR");
                            queryFases.append(" FROM TR_FASES F,");
                            queryFases.append(" TR_METAFASES M");
                            queryFases.append(" WHERE");
                            queryFases.append(" ( " + queryFasesAux + " ) ");
                            queryFases.append(" AND F.META_X_META=M.X_META");
                            queryFases.append(" AND F.STMA_X_STMA = M.STMA_X_STMA");
                            queryFases.append(" ) FA ");
                            queryFases.append(strWhereFases);
                            queryFases.append(strOrderByFases);

                            //Creamos procedimiento.
                            pstmtFases = TrUtil.createPreparedStatement(conn, queryFases, log.isDebugEnabled());

                            //Establecemos parametros.
                            GeneradorWhere.establecerParametrosWhere(pstmtFases, 1, parametrosFases);

                            //Obtener datos.
                            if (log.isDebugEnabled()) {
                                log.debug("################### SQL PARA FASES ###################", methodName) ;
                                log.debug(((LoggableStatement)pstmtFases).getQueryString(), methodName);
                            }
                            rsFases = pstmtFases.executeQuery();

                            while (rsFases.next()) {
                                BigDecimal refFase = rsFases.getBigDecimal("X_FASE");
                                TrFase fase = new TrFase();
                                fase.setREFFASE(new TpoPK(refFase));
                                fase.setNOMBRE(rsFases.getString("FASE"));
                                fase.setTEXTOAUXILIAR(rsFases.getString("T_AUXILIAR"));
                                fase.setDESCRIPCION(rsFases.getString("D_DESCRIPCION"));
                                TrMetafase metafase = new TrMetafase();
                                metafase.setREFMETAFASE(new TpoPK(rsFases.getBigDecimal("X_META")));
                                metafase.setNOMBRE(rsFases.getString("METAFASE"));
                                fase.setMETAFASE(metafase);

                                mapaFases.put(refFase, fase);
                            }

                            if (mapaFases.size()!=0){
                                //Sexta query con los padres.
                                if (listaRefEFpadres.size()>0){
                                    strWherePadre = GeneradorWhere.generarWhere(wherePadre, parametrosPadre);
                                    strOrderByPadre = GeneradorOrderBy.generarOrderBy(orderByPadre);

                                    StringBuffer queryPadreAux = new StringBuffer("");
                                    Iterator<BigDecimal> itPadre = listaRefEFpadres.iterator();
                                    while (itPadre.hasNext()){
                                        queryPadreAux.append(" EF2.X_EXEF="+(BigDecimal)itPadre.next());
                                        if (itPadre.hasNext())
                                            queryPadreAux.append(" OR ");
                                    }

                                    StringBuffer queryPadre = new StringBuffer("SELECT * FROM ( SELECT ");
                                    queryPadre.append(" EF2.X_EXEF,");
                                    queryPadre.append(" EF2.FASE_X_FASE as REF_FASE_PADRE");
                                    queryPadre.append(" FROM TR_EXPEDIENTES_EN_FASE EF2");
                                    queryPadre.append(" WHERE");
                                    queryPadre.append(" ( " + queryPadreAux + " ) ");
                                    queryPadre.append(" ) FA ");
                                    queryPadre.append(strWherePadre);
                                    queryPadre.append(strOrderByPadre);

                                    //Creamos procedimiento.
                                    pstmtPadre = TrUtil.createPreparedStatement(conn, queryPadre, log.isDebugEnabled());

                                    //Establecemos parametros.
                                    GeneradorWhere.establecerParametrosWhere(pstmtPadre, 1, parametrosPadre);

                                    //Obtener datos.
                                    if (log.isDebugEnabled()) {
                                        log.debug("################### SQL PARA EF PADRE ###################", methodName) ;
                                        log.debug(((LoggableStatement)pstmtPadre).getQueryString(), methodName);
                                    }
                                    rsPadre = pstmtPadre.executeQuery();

                                    while (rsPadre.next()) {
                                        BigDecimal refEF2 = rsPadre.getBigDecimal("X_EXEF");
                                        BigDecimal refFasePadre = rsPadre.getBigDecimal("REF_FASE_PADRE");

                                        // Maps each parent phase-entry id to that entry's phase
                                        // id.
                                        mapaFasesPadre.put(refEF2, refFasePadre);
                                    }
                                }
                                //Comprobar que cumple con todas las condiciones y añadir al array.
                                Iterator<TrFaseExpediente> itListaAuxiliar = listaAuxiliar.iterator();
                                while (itListaAuxiliar.hasNext()){
                                    fe = itListaAuxiliar.next();

                                    //Recoger referencias para comprobaciones.
                                    String codUsuario = fe.getUSUARIO();
                                    String codUsuBlq = fe.getUSUARIOBLQ();
                                    BigDecimal refTran = fe.getTRANSICION().getREFTRANSICION().getPkVal();
                                    BigDecimal refFase = fe.getFASE().getREFFASE().getPkVal();
                                    BigDecimal refEF2 = fe.getREFEXPXFASPADRE().getPkVal();
                                    BigDecimal refExpediente = fe.getREFEXPEDIENTE().getPkVal();

                                    //Comprobar que existen los datos relacionados.
                                    if (mapaUsuarios.containsKey(codUsuario) && mapaTransiciones.containsKey(refTran)
                                            && mapaFases.containsKey(refFase) && mapaExpedientes.containsKey(refExpediente)
                                            && (refEF2==null || strWherePadre.equals("") || mapaFasesPadre.containsKey(refEF2))
                                            && (whereUsuarios==null || !whereUsuarios.contieneCampo(TrFaseExpediente.CAMPO_NOMBREUSUBLQ)
                                                    || mapaUsuarios.containsKey(codUsuBlq))){
                                        //Establecer nombre de usuario.
                                        fe.setNOMBREUSU(mapaUsuarios.get(codUsuario));
                                        //Establecer nombre de usuario bloqueante
                                        if (mapaUsuarios.containsKey(codUsuBlq))
                                            fe.setNOMBREUSUBLQ(mapaUsuarios.get(codUsuBlq));
                                        else
                                            fe.setNOMBREUSUBLQ("  ");

                                        // establecer información del expediente al que pertenece
                                        TrFaseExpediente expediente = mapaExpedientes.get(refExpediente);
                                        fe.setNUMEXP(expediente.getNUMEXP());
                                        fe.setTITULOEXP(expediente.getTITULOEXP());
                                        // Order matters here. The phase-entry observations are
                                        // copied into OBSERVACIONESEXP before the next line
                                        // overwrites OBSERVACIONES with the expediente's text.
                                        // OBSERVACIONESEXP ends up holding the phase-entry text
                                        // and OBSERVACIONES the expediente's text.
                                        fe.setOBSERVACIONESEXP(fe.getOBSERVACIONES());
                                        fe.setOBSERVACIONES(expediente.getOBSERVACIONESEXP());
                                        fe.setPROPIETARIOEXP(expediente.getPROPIETARIOEXP());
                                        fe.setREFORGEXP(expediente.getREFORGEXP());
                                        fe.setREFORGENVEXP(expediente.getREFORGENVEXP());
                                        // establecer datos de la transición
                                        fe.setTRANSICION(mapaTransiciones.get(refTran));
                                        //Establecer datos fase.
                                        fe.setFASE(mapaFases.get(refFase));
                                        //Establecer datos padre.
                                        fe.setREFFASEPADRE(new TpoPK(mapaFasesPadre.get(refEF2)));
                                        //Añadir al array resultado.
                                        listaResultado.add(fe);
                                    }
                                }//FIN del WHILE sobre todos los expedientes por fase.
                            }
                        }
                    }
                }
            }
        }
        catch (TrException ex){
			if (log.isErrorEnabled()) log.error(ex);
			throw ex;
        }
        catch (Exception ex){
			if (log.isErrorEnabled()) log.error(ex);
			throw new TrException(ex.getMessage());
        }
        finally{
            //Liberar recursos.
            cerrarRecursos(pstmt, rs);
            cerrarRecursos(pstmtExpedientes, rsExpedientes);
            cerrarRecursos(pstmtUsuarios, rsUsuarios);
            cerrarRecursos(pstmtTransiciones, rsTransiciones);
            cerrarRecursos(pstmtFases, rsFases);
            cerrarRecursos(pstmtPadre, rsPadre);
            devolverConexion();
        }

        //Monta array resultado.
		if (listaResultado.size()==0)
			resultado = null;
        else {
			resultado = new TrFaseExpediente [listaResultado.size()];
			// The presized array is filled in the main query's order.
			resultado = (TrFaseExpediente [])listaResultado.toArray(resultado);
        }

        return resultado;
	}

}
