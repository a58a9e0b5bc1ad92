package es.pelvovio.cice.cmi.pct.componentes.trewa.trapiui;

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
import trewa.bd.trapi.trapiui.tpo.TrFirma;
import trewa.bd.trapi.trapiui.tpo.TrUsuario;
import trewa.exception.TrException;
import trewa.util.LoggableStatement;
import trewa.util.TrUtil;

/**
 * Extends the base user API with a lookup that returns users together with their signatures, using
 * one query for users and a second query for their signatures.
 */
public class TrPCTAPIUIImpl extends TrAPIUIImpl implements TrPCTAPIUI
{
    
    /**
     * Obtiene los usuarios junto con sus firmas.
     *
     * @param codUsuario
     * @param whereUsuarios
     * @param whereFirmas
     * @param orderByUsuarios
     * @param orderByFirmas
     * @throws TrException
     * @return usuarios obtenidos
     */
    @Override
    public TrUsuario[] obtenerUsuariosPCT(String codUsuario, ClausulaWhere whereUsuarios, ClausulaWhere whereFirmas,
        ClausulaOrderBy orderByUsuarios, ClausulaOrderBy orderByFirmas) throws TrException
    {
        // Variable para almacenar el resultado de la consulta
        TrUsuario[] resultado = null;
        ArrayList<TrUsuario> listaResultado = new ArrayList<TrUsuario>();
        ArrayList<TrUsuario> listaAuxiliar = new ArrayList<TrUsuario>();
        // Obtention del nombre del metodo para las trazas
        String methodName = "obtenerUsuariosPCT(codUsuario, ClausulaWhere, ClausulaWhere, ClausulaOrderBy, ClausulaOrderBy)";
        if (log.isDebugEnabled())
        {
            log.debug("Dentro del método " + methodName, methodName);
            StringBuffer sb = new StringBuffer("Parámetros :: ");
            sb.append(" codUsuario:").append(codUsuario);
            sb.append(" whereUsuarios:").append(whereUsuarios);
            sb.append(" whereFirmas:").append(whereFirmas);
            sb.append(" orderByUsuarios:").append(orderByUsuarios);
            sb.append(" orderByFirmas:").append(orderByFirmas);
            log.debug(sb.toString(), methodName);
        }
        // Fails before any connection is taken from the pool.
        if (!hayConexion())
        {    
            throw new TrException("Se ha perdido la conexión");
        }
        // Without the role no query runs, and the method returns an empty array rather than
        // throwing.
        if (comprobarRoles("TR_R_USUARIO"))
        {    
            // Comprueba que el usuario exista
            if (codUsuario != null)
            {
                comprobarUsuario(codUsuario);
                // Si se busca por el codigo del usuario, se quita de las cláusulas where si la hubiese
                if (whereUsuarios != null)
                {    
                    // The caller's clause is changed in place, so the user code filter comes only
                    // from the condition appended below.
                    whereUsuarios.eliminaCampo(TrUsuario.CAMPO_CODUSUARIO);
                }
            }
            PreparedStatement pstmtUsuarios = null;
            PreparedStatement pstmtFirmas = null;
            ResultSet rsUsuarios = null;
            ResultSet rsFirmas = null;
            String strWhereUsuarios = "";
            String strWhereFirmas = "";
            String strOrderByUsuarios = "";
            String strOrderByFirmas = "";
            // Inicializacion del contador de parametros que se indica en las preparedStatement
            int indiceUsuarios = 1;
            // Array List donde se añaden los parametros de la sentencia SQL
            ArrayList<Object> listaParametrosUsuarios = new ArrayList<Object>();
            ArrayList<Object> listaParametrosFirmas = new ArrayList<Object>();
            // Array List donde se quardan las referencias de los usuarios
            ArrayList<String> listaReferenciasUsuario = new ArrayList<String>();
            // Almacen de firmas
            HashMap<String, TrFirma> mapaFirmas = new HashMap<String, TrFirma>();
            try
            {
                // Obtiene la conexión para obtener los datos de los usuarios
                Connection conn = obtenerConexion();
                // Obtiene los parametros de la cláusula where
                strWhereUsuarios = GeneradorWhere.generarWhere(whereUsuarios, listaParametrosUsuarios);
                // Obtiene los parametros de la cláusula Order By 
                strOrderByUsuarios = GeneradorOrderBy.generarOrderBy(orderByUsuarios);
                // Sentencia SQL para obtener los datos de los User
                StringBuffer queryUsuarios = new StringBuffer("SELECT C_USUARIO, ");
                queryUsuarios.append("V_TIPO_IDENT, ");
                queryUsuarios.append("T_IDENTIFICADOR, ");
                queryUsuarios.append("T_NOMBRE, ");
                queryUsuarios.append("T_APELLIDO1, ");
                queryUsuarios.append("T_APELLIDO2, ");
                queryUsuarios.append("V_SEXO, ");
                queryUsuarios.append("F_ALTA, ");
                queryUsuarios.append("F_BAJA, ");
                queryUsuarios.append("T_EMAIL, ");
                queryUsuarios.append("T_CLAVE, ");
                queryUsuarios.append("C_ANAGRAMA_FISCAL ");
                queryUsuarios.append("FROM GN_USUARIOS ");
                queryUsuarios.append(strWhereUsuarios);
                // Relies on generarWhere returning an empty string when there are no conditions;
                // otherwise the code condition is joined with AND.
                queryUsuarios.append(strWhereUsuarios.equals("") ? " WHERE " : " AND ");
                // Solo se filtra por usuario si se ha indicado su codigo
                queryUsuarios.append("(C_USUARIO = ? OR ? IS NULL) ");
                queryUsuarios.append(strOrderByUsuarios);
                pstmtUsuarios = TrUtil.createPreparedStatement(conn, queryUsuarios, log.isDebugEnabled());
                // Establece los parametros para la query de datos de los user
                indiceUsuarios = GeneradorWhere.establecerParametrosWhere(pstmtUsuarios, indiceUsuarios, 
                    listaParametrosUsuarios);
                // The WHERE parameters are bound first, so these two indexes follow them in the
                // order the placeholders appear in the SQL text.
                pstmtUsuarios.setString(indiceUsuarios++, codUsuario);
                pstmtUsuarios.setString(indiceUsuarios++, codUsuario);
                // Log con la sentencia SQL
                if (log.isDebugEnabled())
                {
                    log.debug("################### SQL USUARIOS ###################", methodName);
                    // The cast only works because createPreparedStatement was given the same debug
                    // flag and returns a LoggableStatement in that case.
                    log.debug(((LoggableStatement) pstmtUsuarios).getQueryString(), methodName);
                }
                // Realiza la query de obtener los datos de los usuarios
                rsUsuarios = pstmtUsuarios.executeQuery();
                while (rsUsuarios.next())
                {
                    String refUsuario = rsUsuarios.getString("C_USUARIO");
                    // Keeps each code once, so the signature query gets one placeholder per
                    // distinct user even if the user query returns repeated rows.
                    if(!listaReferenciasUsuario.contains(refUsuario))
                    {
                        listaReferenciasUsuario.add(refUsuario);
                    }
                    // Creación del objeto TrUsuario
                    TrUsuario usuario = new TrUsuario();
                    // Asignación de los campos obtenidos en la query al TPO
                    usuario.setCODUSUARIO(rsUsuarios.getString("C_USUARIO"));
                    usuario.setTIPOIDENT(rsUsuarios.getString("V_TIPO_IDENT"));
                    usuario.setIDENTIFICADOR(rsUsuarios.getString("T_IDENTIFICADOR"));
                    usuario.setNOMBRE(rsUsuarios.getString("T_NOMBRE"));
                    usuario.setAPELLIDO1(rsUsuarios.getString("T_APELLIDO1"));
                    usuario.setAPELLIDO2(rsUsuarios.getString("T_APELLIDO2"));
                    usuario.setSEXO(rsUsuarios.getString("V_SEXO"));                   
                    usuario.setFECHAALTA(rsUsuarios.getTimestamp("F_ALTA")); 
                    usuario.setFECHABAJA(rsUsuarios.getTimestamp("F_BAJA")); 
                    usuario.setEMAIL(rsUsuarios.getString("T_EMAIL"));
                    usuario.setCLAVE(rsUsuarios.getString("T_CLAVE"));
                    usuario.setANAGRAMAFISCAL(rsUsuarios.getString("C_ANAGRAMA_FISCAL"));
                    
                    listaAuxiliar.add(usuario);
                }
                // With no users, the signature query is skipped and an empty array is returned.
                if (listaAuxiliar.size() != 0)
                {    
                    // Obtiene la query de busqueda de firmas teniendo en cuenta las referencias de usuario
                    StringBuffer queryFirmasAux = new StringBuffer("");
                    // Builds one placeholder per user code. For example, with three codes it gives
                    // "USUA_C_USUARIO=? OR  USUARIO=? OR  USUA_C_USUARIO=?". The list is never
                    // empty here because at least one user row was read.
                    Iterator<String> itUsuarios = listaReferenciasUsuario.iterator();
                    while(itUsuarios.hasNext())
                    {
                        itUsuarios.next();
                        queryFirmasAux.append(" USUA_C_USUARIO=?");
                        if(itUsuarios.hasNext())
                        {
                            queryFirmasAux.append(" OR ");
                        }
                    }
            
                    strWhereFirmas = GeneradorWhere.generarWhere(whereFirmas, listaParametrosFirmas);
                    strOrderByFirmas = GeneradorOrderBy.generarOrderBy(orderByFirmas);
                    StringBuffer queryFirmas = new StringBuffer("SELECT USUA_C_USUARIO, ");
                    queryFirmas.append("X_FIRM, ");
                    queryFirmas.append("B_FIRMA, ");
                    queryFirmas.append("T_FORMATO, ");    
                    queryFirmas.append("T_NOMB_FICHERO ");
                    queryFirmas.append("FROM TR_FIRMAS ");
                    queryFirmas.append(strWhereFirmas);
                    queryFirmas.append(strWhereFirmas.equals("") ? " WHERE " : " AND ");
                    queryFirmas.append("( " + queryFirmasAux + " )");
                    queryFirmas.append(strOrderByFirmas);
                    pstmtFirmas = TrUtil.createPreparedStatement(conn, queryFirmas, log.isDebugEnabled());
                    // Establece los parametros para la query de firma de usuario
                    int indiceFirmas = GeneradorWhere.establecerParametrosWhere(pstmtFirmas, 1, listaParametrosFirmas);
                    for (String refUsuario : listaReferenciasUsuario)
                    {
                        pstmtFirmas.setString(indiceFirmas++, refUsuario);
                    }
                    // Log con la sentencia SQL
                    if (log.isDebugEnabled())
                    {
                        log.debug("################### SQL FIRMAS ###################", methodName);
                        log.debug(((LoggableStatement) pstmtFirmas).getQueryString(), methodName);
                    }            
                    // Realiza la query de obtener las firmas de los usuarios
                    rsFirmas = pstmtFirmas.executeQuery();
                    while (rsFirmas.next())
                    {   
                        String refUsuario = rsFirmas.getString("USUA_C_USUARIO");
                        
                        TrFirma firma = new TrFirma();         
                        firma.setREFFIRMA(new TpoPK(rsFirmas.getBigDecimal("X_FIRM")));
                        // Reads the whole binary column into memory for each row.
                        byte[] imagen = TrUtil.inputStreamToByte(rsFirmas.getBinaryStream("B_FIRMA"));
                        firma.setFIRMA(imagen);
                        firma.setUSUARIO(refUsuario);
                        firma.setNOMBREFICHERO(rsFirmas.getString("T_NOMB_FICHERO"));
                        firma.setFORMATO(rsFirmas.getString("T_FORMATO"));
                        // Keyed by user code, so if a user has several signatures, the last row
                        // read wins and orderByFirmas decides which one that is.
                        mapaFirmas.put(refUsuario, firma);
                    }
                    
                    // Asigna las firmas a los usuarios obtenidos en la query anterior
                    Iterator<TrUsuario> itUsuarios2 = listaAuxiliar.iterator();
                    while(itUsuarios2.hasNext())
                    {
                        TrUsuario u = itUsuarios2.next();
                        String codUsu = u.getCODUSUARIO();
                        
                        // Sólo se añaden los usuarios que tengan firma o bien se solicitan todos
                        if((strWhereFirmas.equals("") || mapaFirmas.containsKey(codUsu)))
                        {
                            // String que se utiliza para el nombre de usuario asociado a la firma en las trazas de firma
                            if(mapaFirmas.containsKey(codUsu))
                            {
                                // Obtiene la firma del usuario
                                TrFirma firma = mapaFirmas.get(codUsu);
                                // Java string concatenation writes a null surname as the text
                                // "null".
                                firma.setNOMBREUSUDIGI(u.getNOMBRE() + " " + u.getAPELLIDO1() + " " + u.getAPELLIDO2());
                                u.setFIRMA(firma);
                            }
                            listaResultado.add(u);
                        }
                    }
                }   
            }
            catch (TrException ex)
            {
                // Traza log de error
                if (log.isErrorEnabled()) log.error(ex);
                // TrException is rethrown unchanged so that its own message is kept.
                throw ex;
            }
            catch (Exception ex)
            {
                // Traza log de error
                if (log.isErrorEnabled()) log.error(ex);
                // Other exceptions are wrapped, and only their message is kept.
                throw new TrException(ex.getMessage());
            }
            finally
            {
                // Runs on success and on error, closing the signature resources before the user
                // resources and then returning the connection to the pool.
                cerrarRecursos(pstmtFirmas, rsFirmas);
                cerrarRecursos(pstmtUsuarios, rsUsuarios);
                // Devuelve la conexion al pool.
                devolverConexion();
            }
        }
        // Always returns an array and never null. The array is empty when nothing matched or the
        // role check failed.
        resultado = new TrUsuario[listaResultado.size()];
        resultado = (TrUsuario[])listaResultado.toArray(resultado);
        // Devuelve el resultado obtenido
        return resultado;
    }

}
