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
import trewa.bd.sql.OperadorWhere;
import trewa.bd.tpo.TpoPK;
import trewa.bd.trapi.trapiui.TrAPIUIImpl;
import trewa.bd.trapi.trapiui.tpo.TrSistema;
import trewa.bd.trapi.trapiui.tpo.TrTipoActo;
import trewa.bd.trapi.trapiui.tpo.TrVariable;
import trewa.exception.TrException;
import trewa.util.LoggableStatement;
import trewa.util.TrUtil;

/**
 * Adds a system-aware variable lookup to TrAPIUIImpl, loading type-act data with a second query.
 */
public class TrPCTAPIUIImpl
extends TrAPIUIImpl implements TrPCTAPIUI {

    /** Identificador del sistema por defecto establecido */
    private TpoPK idStmaDefecto = null;

    /*-------------------------------------------------------------
                            Variables
     -------------------------------------------------------------*/

    @Override
    public final TrVariable[] obtenerVariablesSistemaPCT(TpoPK idStma,
                                                     ClausulaWhere where,
                                                     ClausulaWhere whereTipoActo,
                                                     ClausulaOrderBy orderBy,
                                                     ClausulaOrderBy orderByTipoActo)
    throws TrException {

        TrVariable[] resultado = null;
        ArrayList<TrVariable> listaAuxiliar =  new ArrayList<TrVariable>();
        ArrayList<TrVariable> listaResultado =  new ArrayList<TrVariable>();

        final String methodName = "obtenerVariablesSistemaPCT(TpoPK,ClausulaWhere,ClausulaWhere,ClausulaOrderBy,ClausulaOrderBy)";

                        //Filtro del sistema establecido
                        log.debug("Filtramos por el sistema establecido", methodName);
                        // The default system is looked up once and kept in idStmaDefecto for later
                        // calls.
                        if (null == idStmaDefecto) {
                            //Recuperar el sistema por defecto
                            determinarSistemaDefecto();
                        }

                        //Sistema que hace la peticion
                        TpoPK idStmaEstablecido = null;
                        TpoPK idStmaApi = this.obtenerSistemaEstablecido().getREFSTMA();
                        // When the API has a system established that differs from the default one,
                        // it replaces the idStma argument; otherwise, or when either value is
                        // null, the caller's idStma is kept.
                        if (null != idStmaApi && null != idStmaDefecto && !idStmaDefecto.equals(idStmaApi)) {
                            //Esta establecido un sistema distinto al de defecto
                            idStmaEstablecido = idStmaApi;
                        }else {
                            //Esta establecido el sistema por defecto
                            idStmaEstablecido = idStma;
                        }
                        //Se filtran por sistema las clausulas where de variables y tipos de actos
                        ClausulaWhere whereFiltrado = filtrarSistema(where,TrVariable.CAMPO_REFSTMA);
                        ClausulaWhere whereFiltradoTipoActo = filtrarSistema(whereTipoActo,TrTipoActo.CAMPO_REFSTMA);

                        // From here on the parameters hold the system-filtered clauses and the
                        // chosen system, and the debug log shows these values.
                        idStma = idStmaEstablecido;
                        where = whereFiltrado;
                        whereTipoActo =  whereFiltradoTipoActo;

        if (log.isDebugEnabled()) {
            log.debug("Dentro del método "+methodName, methodName);
            StringBuffer sb = new StringBuffer("Parámetros :: ");
            sb.append(" idStma:").append(idStma);
            sb.append(" where:").append(where);
            sb.append(" whereTipoActo:").append(whereTipoActo);
            sb.append(" orderBy:").append(orderBy);
            sb.append(" orderByTipoActo:").append(orderByTipoActo);
            log.debug(sb.toString(), methodName);
        }

        //Comprobar que hay conexion con Trewa
        if (!hayConexion()) {
            throw new TrException("Se ha perdido la conexión");
        }

        // Without this role no query runs and the method returns null.
        if (comprobarRoles("TR_R_USUARIO")){

            //Condicion para las variables
            ClausulaWhere whereVar = new ClausulaWhere();

            //Controles sobre el id. de sistema y clausula where
            if (idStma != null && idStma.getPkVal() != null) {
                comprobarSistema(idStma);
                //Si en la condicion se ha filtrado por sistema se elimina
                if (where == null) {
                    where = new ClausulaWhere();
                }
                where.eliminaCampo(TrVariable.CAMPO_REFSTMA);
                // Any system condition in where was removed above, so only idStma limits the
                // system.
                whereVar.addExpresion(TrVariable.CAMPO_REFSTMA,OperadorWhere.OP_IGUAL,idStma.toString());
            }
            //AÑADIR CONDICION A ClausulaWhere

            if (where != null && where.obtenerNumExpresiones() > 0) {
                whereVar.addExpresion(where);
            }


            //Statements
            PreparedStatement pstmt = null;
            ResultSet rs = null;
            PreparedStatement pstmtTIAC = null;
            ResultSet rsTIAC = null;

            try{
                Connection conn = obtenerConexion();
                String strWhere = "";
                String strOrderBy = "";
                ArrayList<Object> parametros = new ArrayList();

                //Auxiliar para luego recuperar los tipos de actos con sus descripciones
                ArrayList<BigDecimal> listaRefTIAC = new ArrayList();

                //Condiciones de filtrado : Where y OrderBy para Tipo Actos
                String strWhereTIAC = "";
                String strOrderByTIAC = "";
                ArrayList<Object> parametrosTIAC = new ArrayList();
                HashMap<BigDecimal, TrTipoActo> mapaTIAC = new HashMap<BigDecimal, TrTipoActo>();

                //Crear where y orderBy de las variables
                strWhere = GeneradorWhere.generarWhere(whereVar, parametros);
                strOrderBy = GeneradorOrderBy.generarOrderBy(orderBy);;

                //Se recuperan las variables Trewa
                StringBuffer query = new StringBuffer("SELECT V.X_VARI, ");
                                        query.append(" V.C_NOMBRE,");
                                        query.append(" V.D_DESCRIPCION,");
                                        query.append(" V.T_NOMB_FUNCION,");
                                        query.append(" V.STMA_X_STMA,");
                                        query.append(" V.TIAC_X_TIAC,");
                                        query.append(" V.T_PAQUETE,");
                                        query.append(" V.V_IMPLEMENTACION");
                                        query.append(" FROM TR_VARIABLES V ");
                                        query.append(strWhere);
                                        query.append(strOrderBy);

                pstmt = TrUtil.createPreparedStatement(conn, query, log.isDebugEnabled());
                // JDBC parameters are 1-based, so binding starts at index 1.
                GeneradorWhere.establecerParametrosWhere(pstmt, 1, parametros);
                if (log.isDebugEnabled()) {
                    log.debug("################### SQL principal ###################", methodName);
                    // The cast is done only under the same debug check whose flag was passed to
                    // createPreparedStatement.
                    log.debug(((LoggableStatement) pstmt).getQueryString(), methodName);
                }

                rs = pstmt.executeQuery();
                while (rs.next()) {
                    // Se guarda el dato de la REFTIAC para posteriormente recuperar los datos completos de los tipos de actos de cada una
                    BigDecimal refTIAC = rs.getBigDecimal("TIAC_X_TIAC");
                    // Duplicate ids are kept out so that each type act is queried only once.
                    if (refTIAC != null &&
                        !listaRefTIAC.contains(refTIAC)) {
                        listaRefTIAC.add(refTIAC);
                    }
                    //Generar las variables sin el dato del Tipo de Acto de momento (se pone unicamente el REFTIAC) y lo guardamos en un Arraylist.
                    TrVariable var = new TrVariable();
                                var.setREFVARIABLE(new TpoPK(rs.getBigDecimal("X_VARI")));
                                var.setNOMBRE(rs.getString("C_NOMBRE"));
                                var.setDESCRIPCION(rs.getString("D_DESCRIPCION"));
                                var.setFUNCION(rs.getString("T_NOMB_FUNCION"));
                    TrSistema stma = new TrSistema();
                                stma.setREFSTMA(new TpoPK(rs.getBigDecimal("STMA_X_STMA")));
                                var.setSTMA(stma);
                    TrTipoActo tipoActo = new TrTipoActo();
                                tipoActo.setREFTIPOACTO(new TpoPK(refTIAC));
                                var.setTIPOACTO(tipoActo);
                                var.setIMPLEMENTACION(rs.getString("V_IMPLEMENTACION"));
                                var.setPAQUETE(rs.getString("T_PAQUETE"));
                    listaAuxiliar.add(var);
                }//fin while
                //Se recuperan las descripciones de los tipos de actos de esta lista para poder formar las variables
                if (listaAuxiliar.size() != 0) {
                    //Recupero el where/orderBy del Tipo de acto
                    strWhereTIAC = GeneradorWhere.generarWhere(whereTipoActo, parametrosTIAC);
                    strOrderByTIAC = GeneradorOrderBy.generarOrderBy(orderByTipoActo);
                    // When no variable has a type-act reference, the second query is skipped and
                    // mapaTIAC stays empty. If a type-act filter was also given, the loop below
                    // then discards every variable.
                    if (listaRefTIAC.size() > 0) {
                        StringBuffer queryTIACAux = new StringBuffer("");
                        for (Iterator<BigDecimal> itTIAC = listaRefTIAC.iterator(); itTIAC.hasNext();) {
                            // The ids are written as literals, not bind parameters, so
                            // parametrosTIAC only holds the filter's own values. For refs 3 and 7
                            // this builds " X_TIAC=3 OR  X_TIAC=7".
                            queryTIACAux.append(" X_TIAC="+itTIAC.next());
                            if (itTIAC.hasNext()) {
                                queryTIACAux.append(" OR ");
                            }
                        }
                        StringBuffer queryTIAC = new StringBuffer("SELECT ");
                                                queryTIAC.append(" TA.X_TIAC,");
                                                queryTIAC.append(" TA.C_ABREVIATURA,");
                                                queryTIAC.append(" TA.D_DESCRIPCION");
                                                queryTIAC.append(" FROM TR_TIPOS_ACTOS TA");
                                                queryTIAC.append(strWhereTIAC);
                                                // WHERE is added only when the type-act filter
                                                // produced no text; otherwise the id list is ANDed
                                                // onto it.
                                                queryTIAC.append((strWhereTIAC.equals("")?" WHERE ":" AND "));
                                                queryTIAC.append(" ( "+queryTIACAux+" ) ");
                                                queryTIAC.append(strOrderByTIAC);
                        pstmtTIAC = TrUtil.createPreparedStatement(conn, queryTIAC, log.isDebugEnabled());
                        GeneradorWhere.establecerParametrosWhere(pstmtTIAC, 1, parametrosTIAC);
                        if (log.isDebugEnabled()) {
                            log.debug("################### SQL para TIPOS DE ACTOS ###################", methodName);
                            log.debug(((LoggableStatement) pstmtTIAC).getQueryString(), methodName);
                        }
                        rsTIAC = pstmtTIAC.executeQuery();
                        while (rsTIAC.next()) {
                            BigDecimal refTIAC = rsTIAC.getBigDecimal("X_TIAC");
                            TrTipoActo tipoActo = new TrTipoActo();
                            tipoActo.setREFTIPOACTO(new TpoPK(refTIAC));
                            tipoActo.setABREVIATURA(rsTIAC.getString("C_ABREVIATURA"));
                            tipoActo.setDESCRIPCION(rsTIAC.getString("D_DESCRIPCION"));

                            //guarda el tipo de acto con su id
                            mapaTIAC.put(refTIAC,tipoActo);
                        }//fin while
                    }
                    //Se forman los tiposActos con las Descripciones
                    //Formamos el objeto y lo añadimos el arraylist resultado
                    for (TrVariable var : listaAuxiliar) {
                        BigDecimal refTIAC = var.getTIPOACTO().getREFTIPOACTO().getPkVal();
                        //Segun filtro la descarto porque el where para el Tipo de Acto no es vacio y no esta entre los recuperados con la query de TIACs
                        if (!strWhereTIAC.equals("") && !mapaTIAC.containsKey(refTIAC)){
                            continue;
                        } else {
                            //no filtro por tipo de acto
                            //o el where para el tipo de acto no es vacio y esta entre los recuperados con la query de TIACs
                            TrTipoActo tipoActo = mapaTIAC.get(refTIAC);
                            if (tipoActo == null) {
                                // The placeholder has no REFTIPOACTO, so the reference set in the
                                // first loop is lost for type acts that were not found.
                                tipoActo = new TrTipoActo();
                            }
                            // Se establece la descripcion de la variable en el tipo de acto
                            tipoActo.setDESCRIPCION(var.getDESCRIPCION());
                            var.setTIPOACTO(tipoActo);
                            //AÑADO LA VARIABLE
                            listaResultado.add(var);
                        }
                    }//fin for todas las var recuperadas
                }
                //Si no se encuentran variables se cancela el resto de la busqueda
            }catch(TrException ex){
                if (log.isErrorEnabled()) {
                    log.error(ex);
                }
                throw ex;
            }catch(Exception ex){
                if (log.isErrorEnabled()) {
                    log.error(ex);
                }
                // Only the message is kept; the original exception is not attached as a cause.
                throw new TrException(ex.getMessage());
            }finally{
                //cerrar recursos
                cerrarRecursos(pstmt, rs);
                // pstmtTIAC and rsTIAC are still null when the type-act query did not run.
                cerrarRecursos(pstmtTIAC, rsTIAC);
                // The connection is returned even when a query fails.
                devolverConexion();
            }
        }//Fin si existen roles

        //Formar array con las variables recuperadas
        if (listaResultado.size()==0) {
            // An empty search gives null, not an empty array, so callers must check for null.
            resultado = null;
        } else {
            resultado = new TrVariable[listaResultado.size()];
            resultado = listaResultado.toArray(resultado);
        }
        return resultado;
    }

   
}
