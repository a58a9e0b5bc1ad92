package es.pelvovio.cice.cmi.pct.componentes.trewa.trapiui;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import trewa.bd.sql.ClausulaExclusion;
import trewa.bd.sql.ClausulaOrderBy;
import trewa.bd.sql.ClausulaWhere;
import trewa.bd.sql.GeneradorOrderBy;
import trewa.bd.sql.GeneradorWhere;
import trewa.bd.tpo.TpoPK;
import trewa.bd.trapi.trapiui.TrAPIUIImpl;
import trewa.bd.trapi.trapiui.tpo.TrDocumentoExpediente;
import trewa.bd.trapi.trapiui.tpo.TrRegistroDocumento;
import trewa.bd.trapi.trapiui.tpo.TrSistema;
import trewa.bd.trapi.trapiui.tpo.TrTareaExpediente;
import trewa.bd.trapi.trapiui.tpo.TrTipoDocumento;
import trewa.exception.TrException;
import trewa.util.LoggableStatement;
import trewa.util.TrUtil;

/**
 * Variant of TrAPIUIImpl whose PCT queries first restrict the caller's clauses to the default
 * system, worked out once and kept in idStmaDefecto.
 */
public class TrPCTAPIUIImpl extends TrAPIUIImpl implements TrPCTAPIUI {

    /**
     * Null until determinarSistemaDefecto runs on the first PCT call. After that it is reused for
     * every later call on this instance.
     */
    private TpoPK idStmaDefecto = null;

    /**
     * Lists the documents of an expediente, or of all expedientes when idExpediente or its value
     * is null. The caller's where is first narrowed to the default system. Signature dates and
     * user names come from two further queries and are merged into each document. Exclusions drop
     * column groups and their joins.
     */
    @Override
    public TrDocumentoExpediente[] obtenerDocumentosExpedientePCT(TpoPK idExpediente, boolean soloUsuario, ClausulaWhere where, ClausulaWhere whereUsuario, ClausulaWhere whereFirmas, ClausulaOrderBy orderBy, ClausulaOrderBy orderByUsuarios, ClausulaOrderBy orderByFirmas, ClausulaExclusion exclusiones) throws TrException {
        String methodName = "obtenerDocumentosExpedientePCT(TpoPK,boolean,ClausulaWhere,ClausulaWhere,ClausulaWhere,ClausulaOrderBy,ClausulaOrderBy,ClausulaOrderBy,ClausulaExclusion)";
        log.debug("Filtramos por el sistema establecido",methodName);
        // filtrarSistema uses idStmaDefecto, so the default system has to be known before the
        // where is filtered.
        if (null == idStmaDefecto){
            /* Determina el sistema por defecto si aún no se conoce */
            determinarSistemaDefecto();
        }
        // The filtered clause replaces where for the rest of the method, including the debug
        // output and the SQL.
        ClausulaWhere whereFiltrado = filtrarSistema(where, TrDocumentoExpediente.CAMPO_REFSISTEMA);
        where = whereFiltrado;
        if (log.isDebugEnabled()) {
            log.debug("Dentro del método " + methodName,methodName);
            StringBuffer sb = new StringBuffer("Parámetros :: ");
            sb.append(" idExpediente:").append(idExpediente);
            sb.append(" soloUsuario:").append(soloUsuario);
            sb.append(" where:").append(where);
            sb.append(" whereUsuario:").append(whereUsuario);
            sb.append(" whereFirmas:").append(whereFirmas);
            sb.append(" orderBy:").append(orderBy);
            sb.append(" orderByUsuarios:").append(orderByUsuarios);
            sb.append(" orderByFirmas:").append(orderByFirmas);
            sb.append(" exclusiones:").append(exclusiones);
            log.debug(sb.toString(),methodName);
        }
        if (!hayConexion())
            throw new TrException("Se ha perdido la conexión");

        //Validación de parámetros de entrada
        if (idExpediente != null && idExpediente.getPkVal() != null) {
            comprobarExpediente(idExpediente, null);
        }
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        PreparedStatement pstmtUsuarios = null;
        ResultSet rsUsuarios = null;
        ArrayList<TrDocumentoExpediente> lst = new ArrayList<TrDocumentoExpediente>();
        TrDocumentoExpediente datDocExp = null;
        TrSistema stma = null;
        String strWhere = "";
        String strOrderBy = "";
        TrDocumentoExpediente[] datosDocExp = null;
        ArrayList<TrDocumentoExpediente> resultadoFinal = new ArrayList<TrDocumentoExpediente>();

        try {
            long horaEntrada = System.currentTimeMillis();
            Connection conn = this.obtenerConexion();
            //Generación de sql con el where y orderBy recibidos
            ArrayList listaParametros = new ArrayList();
            strWhere = GeneradorWhere.generarWhere(where, listaParametros);
            strOrderBy = GeneradorOrderBy.generarOrderBy(orderBy);
            //Obtener los campos que se desean excluir de la consulta
            boolean exclFechaFirma = false;
            boolean exclExpFase = false;
            boolean exclNombreUsu = false;
            boolean exclSistema = false;
            boolean exclExpediente = false;

            if ((exclusiones != null) && (exclusiones.getExclusiones() != null)) {
                List lstExcl = exclusiones.getExclusiones();
                exclFechaFirma = lstExcl.contains(TrDocumentoExpediente.EXCL_FECHAFIRMA);
                exclExpFase = lstExcl.contains(TrDocumentoExpediente.EXCL_EXPFASE);
                exclNombreUsu = lstExcl.contains(TrDocumentoExpediente.EXCL_NOMBREUSU);
                exclSistema = lstExcl.contains(TrDocumentoExpediente.EXCL_SISTEMA);
                exclExpediente = lstExcl.contains(TrDocumentoExpediente.EXCL_EXPEDIENTE);
            }

            StringBuffer query = new StringBuffer("SELECT * ");
            query.append(" FROM ( ");
            // With soloUsuario the profile tables are joined, and one document can match several
            // of the user's profiles. DISTINCT keeps a single row per document. That join is only
            // added when phases are not excluded, so the same condition is repeated here and
            // below.
            if ((soloUsuario) && (!exclExpFase)) {
                query.append("SELECT DISTINCT");
            } else {
                query.append("SELECT");
            }
            query.append(" DE.EXPE_X_EXPE, DE.X_DOEX,");
            query.append(" TD.T_ETIQUETA,");
            query.append(" TD.C_NOMBRE,");
            query.append(" TD.D_DESCRIPCION,");
            query.append(" DE.F_ALTA,");
            query.append(" DE.L_PRESENTADO,");
            query.append(" DE.L_CORRECTO,");
            query.append(" DE.F_LIMITE,");
            query.append(" DE.V_ESTADO,");
            query.append(" DE.T_NOMB_FICHERO,");
            query.append(" DE.T_FORMATO,");
            query.append(" DE.T_OBSERVACIONES,");
            query.append(" TD.V_ENT_SAL,");
            query.append(" TD.V_INC_GEN,");
            query.append(" DE.EXEF_X_EXEF,");
            query.append(" DE.USUA_C_USUARIO,");

            // When signature dates are not excluded, no F_FIRMA columns are selected here; the
            // dates are filled in later from TR_FIRMAS_DOCEXP.
            if (exclFechaFirma) {
                query.append(" NULL as F_FIRMA,");
                query.append(" NULL as F_FIRMA_DIGI,");
            }
            query.append(" DE.F_FINALIZACION,");
            query.append(" DE.F_CADUCIDAD,");
            query.append(" DE.F_ARCHIVO,");

            if (!exclExpFase) {
                query.append(" EF.FASE_X_FASE,");
                query.append(" F.C_NOMBRE as FASE,");
                query.append(" EF.TIEV_X_TIEV,");
            } else {
                query.append(" NULL as FASE_X_FASE,");
                query.append(" NULL as FASE,");
                query.append(" NULL as TIEV_X_TIEV,");
            }

            // NOMBRE_USU exists in the inner select only when names are excluded; otherwise names
            // come from GN_USUARIOS after the main query.
            if (exclNombreUsu) {
                query.append(" NULL as NOMBRE_USU,");	
            }
            query.append(" TD.L_MULTIPLE,");
            query.append(" TD.T_AUXILIAR,");
            query.append(" DE.V_MODOGEN,");
            query.append(" TD.L_VERSIONABLE,");
            query.append(" TD.L_REGISTRABLE,");
            query.append(" TD.L_NOTIFICABLE,");
            query.append(" DE.L_REUTILIZABLE,");
            query.append(" DE.L_FIRMA_DIGI,");
            query.append(" TD.V_TIPO_FIRMA,");
            query.append(" DE.C_HASH,");
            query.append(" DE.T_VERSION,");
            query.append(" DE.DOEX_X_DOEX,");
            query.append(" TD.X_TIDO,");
            query.append(" DE.N_REG_SALIDA,");
            query.append(" DE.F_SALIDA,");
            query.append(" DE.N_REG_ENTRADA,");
            query.append(" DE.F_ENTRADA,");
            query.append(" DE.T_REMITENTE,");
            query.append(" DE.T_OFICINA_SAL,");
            query.append(" DE.T_ASUNTO,");
            query.append(" DE.T_DESTINATARIO,");
            query.append(" DE.T_OFICINA_ENT,"); 
            query.append(" DE.L_INFORMADO ");

            // Read on every row as the system reference of the document type, whatever the
            // exclusions.
            query.append(" ,TD.STMA_X_STMA");

            //Para obtener documentos
            query.append(" ,DE.REF_WARDA");
            query.append(" ,DE.REF_WARDA_ANX");
            query.append(" ,DE.COMP_X_COMP as COMPDOC");

            if (!exclSistema) {
                query.append(" ,S.C_SISTEMA,");
                query.append(" S.D_SISTEMA,");
                query.append(" S.V_CONEX_BUS,");
                query.append(" S.COMP_X_COMP_INF,");
                query.append(" S.COMP_X_COMP_AVI,");
                query.append(" S.COMP_X_COMP_GUAR,");
                query.append(" S.COMP_X_COMP_ARCH,");
                query.append(" S.COMP_X_COMP_REG,");
                query.append(" S.COMP_X_COMP_FIRMA,");
                query.append(" S.COMP_X_COMP_NOTI");
            } else {
                // Excluded groups still yield their column names as NULL aliases. The row loop
                // below reads C_SISTEMA, FASE_X_FASE, T_NUM_EXP and the rest on every row, and a
                // missing column name would make those reads fail.
                query.append(" ,NULL as C_SISTEMA,");
                query.append(" NULL as D_SISTEMA,");
                query.append(" NULL as V_CONEX_BUS,");
                query.append(" NULL as COMP_X_COMP_INF,");
                query.append(" NULL as COMP_X_COMP_AVI,");
                query.append(" NULL as COMP_X_COMP_GUAR,");
                query.append(" NULL as COMP_X_COMP_ARCH,");
                query.append(" NULL as COMP_X_COMP_REG,");
                query.append(" NULL as COMP_X_COMP_FIRMA,");
                query.append(" NULL as COMP_X_COMP_NOTI");
            }

            if (!exclExpediente) {	
                query.append(" ,E.T_NUM_EXP,");
                query.append(" E.T_TITULO_EXP,");    	  //-- Título Expediente
                query.append(" E.T_OBSERVACIONES as OBSERVEXP,");   //-- Observaciones de Expediente
                query.append(" E.UORG_X_UORG,");      //-- Unidad de origen
                query.append(" E.UORG_X_UORG_ENVIA,"); //-- Unidad actual
                query.append(" E.USUA_C_USUARIO as USUPROPEXP");  //-- Usuario que tiene en propiedad de tarea al expediente
            } else {
                query.append(" ,NULL as T_NUM_EXP,");
                query.append(" NULL as T_TITULO_EXP,");    	  //-- Título Expediente
                query.append(" NULL as OBSERVEXP,");   //-- Observaciones de Expediente
                query.append(" NULL as UORG_X_UORG,");      //-- Unidad de origen
                query.append(" NULL as UORG_X_UORG_ENVIA,"); //-- Unidad actual
                query.append(" NULL as USUPROPEXP");  //-- Usuario que tiene en propiedad de tarea al expediente
            }

            query.append(" FROM TR_DOCUMENTOS_EXPEDIENTES DE ");

            //Se incluyen las tablas necesarias en la from
            if (!exclExpFase) {
                query.append(" ,TR_EXPEDIENTES_EN_FASE EF,");
                query.append(" TR_FASES F");
            }

            if (!exclSistema) {
                query.append(" ,GN_SISTEMAS S");
            }

            if (!exclExpediente) {
                query.append(" ,TR_EXPEDIENTES E");	
            }

            query.append(" ,TR_TIPOS_DOCUMENTOS TD");

            if ((soloUsuario) && (!exclExpFase)) {
                query.append(",TR_DOCPEREVOL_X_PERFILES DXP,TR_USUARIOS_X_PERFILES_USUARIO UPU");
            }

            //Se incluyen las relaciones necesarias en la where

            query.append(" WHERE ");
            if (idExpediente != null
                    && idExpediente.getPkVal() != null) {
                query.append(" DE.EXPE_X_EXPE = ? AND ");
            }

            query.append(" DE.TIDO_X_TIDO = TD.X_TIDO");

            if (!exclExpFase) {
                query.append(" AND DE.EXEF_X_EXEF = EF.X_EXEF");
                query.append(" AND EF.FASE_X_FASE = F.X_FASE");
                // Ties the phase to the same system as the document type, so documents whose phase
                // belongs to another system are left out.
                query.append(" AND F.STMA_X_STMA = TD.STMA_X_STMA");
            }

            if (!exclExpediente) {	
                query.append(" AND DE.EXPE_X_EXPE = E.X_EXPE");
            }

            if ((soloUsuario) && (!exclExpFase)) {
                // These conditions link the document to the user's profiles through its
                // definition, phase and document type. The only user bound is strUsuario, the user
                // of this API instance.
                query.append(" AND DXP.DXTE_X_TIEV = EF.TIEV_X_TIEV ");
                query.append(" AND DXP.DXTE_X_FASE = EF.FASE_X_FASE ");
                query.append(" AND DXP.DXTE_X_TIDO = TD.X_TIDO ");
                query.append(" AND DXP.PEUS_X_PEUS = UPU.PEUS_X_PEUS ");
                query.append(" AND UPU.USUA_C_USUARIO = ? ");
            }

            if (!exclSistema) {
                query.append(" AND TD.STMA_X_STMA = S.X_STMA");
            }

            // The inner select is wrapped as "SELECT * FROM (...) DE", so the caller's where and
            // orderBy act on the inner column aliases (FASE, OBSERVEXP, USUPROPEXP, COMPDOC...),
            // not on table columns. Renaming an alias changes what callers can filter on.
            query.append(" ) DE ");

            query.append(strWhere);
            query.append(strOrderBy);

            // The same debug flag is passed here and tested before the LoggableStatement cast
            // below. The cast is only reached when the statement was created with debug on.
            pstmt = TrUtil.createPreparedStatement(conn, query, log.isDebugEnabled());
            int indice = 1;
            // Binding order must follow the placeholder order in the text: expediente id, then
            // user code, then the caller's where parameters. The where comes last because strWhere
            // is appended after the inner query. For example, with an id and soloUsuario set, the
            // where parameters start at index 3.
            if (idExpediente != null && idExpediente.getPkVal() != null)
                pstmt.setBigDecimal(indice++, idExpediente.getPkVal());
            if ((soloUsuario) && (!exclExpFase)) {
                pstmt.setString(indice++, strUsuario);
            }
            GeneradorWhere.establecerParametrosWhere(pstmt, indice, listaParametros);

            if (log.isDebugEnabled()) {
                log.debug("################### SQL principal ###################",methodName);
                log.debug(((LoggableStatement) pstmt).getQueryString(),methodName);
            }

            // Times spent before and during executeQuery are logged separately; horaEntrada is
            // reset after each one.
            log.debug(System.currentTimeMillis() - horaEntrada + " milisegundos antes de executeQuery");
            horaEntrada = System.currentTimeMillis();
            rs = pstmt.executeQuery();
            log.debug(System.currentTimeMillis() - horaEntrada + " milisegundos despues de executeQuery");
            horaEntrada = System.currentTimeMillis();

            ArrayList<TpoPK> listaIds = new ArrayList<TpoPK>();
            ArrayList<String> listaUsuarios = new ArrayList<String>();
            ArrayList<TpoPK> listaExpedientes = new ArrayList<TpoPK>();

            TrTipoDocumento tipDoc2 = null;
            while (rs.next()) {
                datDocExp = new TrDocumentoExpediente();
                datDocExp.setREFEXPEDIENTE(new TpoPK(rs.getBigDecimal("EXPE_X_EXPE")));


                tipDoc2 = new TrTipoDocumento();
                tipDoc2.setREFTIPODOC(new TpoPK(rs.getBigDecimal("X_TIDO")));
                tipDoc2.setETIQUETA(rs.getString("T_ETIQUETA"));
                tipDoc2.setNOMBRE(rs.getString("C_NOMBRE"));
                tipDoc2.setDESCRIPCION(rs.getString("D_DESCRIPCION"));
                tipDoc2.setENTRADASALIDA(rs.getString("V_ENT_SAL"));
                tipDoc2.setINCGEN(rs.getString("V_INC_GEN"));



                stma = new TrSistema();
                stma.setREFSTMA(new TpoPK(rs.getBigDecimal("STMA_X_STMA")));

                stma.setCODSTMA(rs.getString("C_SISTEMA"));
                stma.setDESCRIPCION(rs.getString("D_SISTEMA"));
                stma.setCONEXIONBUS(rs.getString("V_CONEX_BUS"));

                // Component references are wrapped only when present, so a missing component
                // leaves the reference unset instead of holding a null TpoPK.
                BigDecimal inf = rs.getBigDecimal("COMP_X_COMP_INF");
                if (inf != null) {
                    stma.setREFCOMPINF(new TpoPK(inf));
                }
                BigDecimal avi = rs.getBigDecimal("COMP_X_COMP_AVI");
                if (avi != null) {
                    stma.setREFCOMPAVI(new TpoPK(avi));
                }
                BigDecimal guar = rs.getBigDecimal("COMP_X_COMP_GUAR");
                if (guar != null) {
                    stma.setREFCOMPGUAR(new TpoPK(guar));
                }
                BigDecimal arch = rs.getBigDecimal("COMP_X_COMP_ARCH");
                if (arch != null) {
                    stma.setREFCOMPARCH(new TpoPK(arch));
                }
                BigDecimal reg = rs.getBigDecimal("COMP_X_COMP_REG");
                if (reg != null) {
                    stma.setREFCOMPREG(new TpoPK(reg));
                }
                BigDecimal firma = rs.getBigDecimal("COMP_X_COMP_FIRMA");
                if (firma != null) {
                    stma.setREFCOMPFIRMA(new TpoPK(firma));
                }
                BigDecimal noti = rs.getBigDecimal("COMP_X_COMP_NOTI");
                if (noti != null) {
                    stma.setREFCOMPNOTI(new TpoPK(noti));
                }
                tipDoc2.setSTMA(stma);


                tipDoc2.setMULTIPLE(rs.getString("L_MULTIPLE"));
                tipDoc2.setTEXTOAUXILIAR(rs.getString("T_AUXILIAR"));
                tipDoc2.setVERSIONABLE(rs.getString("L_VERSIONABLE"));
                tipDoc2.setREGISTRABLE(rs.getString("L_REGISTRABLE"));
                tipDoc2.setNOTIFICABLE(rs.getString("L_NOTIFICABLE"));
                tipDoc2.setTIPOFIRMA(rs.getString("V_TIPO_FIRMA"));

                datDocExp.setREFDOCEXP(new TpoPK(rs.getBigDecimal("X_DOEX")));
                datDocExp.setFECHA(rs.getTimestamp("F_ALTA"));
                datDocExp.setPRESENTADO(rs.getString("L_PRESENTADO"));
                datDocExp.setCORRECTO(rs.getString("L_CORRECTO"));
                datDocExp.setFECHALIMITE(rs.getTimestamp("F_LIMITE"));
                datDocExp.setESTADO(rs.getString("V_ESTADO"));
                datDocExp.setOBSERVACIONES(rs.getString("T_OBSERVACIONES"));
                datDocExp.setREFEXPXFAS(new TpoPK(rs.getBigDecimal("EXEF_X_EXEF")));
                datDocExp.setUSUARIO(rs.getString("USUA_C_USUARIO"));
                datDocExp.setFECHAFIN(rs.getTimestamp("F_FINALIZACION"));
                datDocExp.setFECHAARCHIVO(rs.getTimestamp("F_ARCHIVO"));
                datDocExp.setFECHACADUCIDAD(rs.getTimestamp("F_CADUCIDAD"));

                // Unlike the component references, these are always wrapped, even when phase
                // columns were excluded and come back NULL.
                datDocExp.setREFFASE(new TpoPK(rs.getBigDecimal("FASE_X_FASE")));
                datDocExp.setNOMBREFASE(rs.getString("FASE"));
                datDocExp.setREFDEFPROC(new TpoPK(rs.getBigDecimal("TIEV_X_TIEV")));
                datDocExp.setMODOGEN(rs.getString("V_MODOGEN"));
                datDocExp.setREUTILIZABLE(rs.getString("L_REUTILIZABLE"));
                datDocExp.setFIRMADIG(rs.getString("L_FIRMA_DIGI"));
                datDocExp.setCODHASH(rs.getString("C_HASH"));
                datDocExp.setINFORMADO(rs.getString("L_INFORMADO"));
                datDocExp.setVERSION(rs.getString("T_VERSION"));
                datDocExp.setNOMBREFICHERO(rs.getString("T_NOMB_FICHERO"));
                datDocExp.setFORMATO(rs.getString("T_FORMATO"));
                BigDecimal versDoc = rs.getBigDecimal("DOEX_X_DOEX");
                if (versDoc != null)
                    datDocExp.setREFDOCEXPVERS(new TpoPK(versDoc));
                   
                datDocExp.setTIPODOC(tipDoc2);
                //    Objeto conteniendo los datos de documentos de expediente y datos de docurepositorio
                datDocExp.setREFWARDA(rs.getString("REF_WARDA"));
                datDocExp.setREFWARDAANX(rs.getString("REF_WARDA_ANX"));

                BigDecimal idComp = rs.getBigDecimal("COMPDOC");
                if (idComp != null)
                    datDocExp.setREFCOMPONENTE(new TpoPK(idComp));
                   

                datDocExp.setNUMEXP(rs.getString("T_NUM_EXP"));
                datDocExp.setTITULOEXP(rs.getString("T_TITULO_EXP"));
                datDocExp.setOBSERVACIONESEXP(rs.getString("OBSERVEXP"));
                datDocExp.setPROPIETARIOEXP(rs.getString("USUPROPEXP"));

                BigDecimal orgExp = rs.getBigDecimal("UORG_X_UORG");
                if (orgExp != null) {
                    datDocExp.setREFORGEXP(new TpoPK(orgExp));
                }
                BigDecimal orgEnvExp = rs.getBigDecimal("UORG_X_UORG_ENVIA");
                if (orgEnvExp != null) {
                    datDocExp.setREFORGENVEXP(new TpoPK(orgEnvExp));
                }

                TrRegistroDocumento datosRegistro = new TrRegistroDocumento();
                datosRegistro.setFECHAENTRADA(rs.getTimestamp("F_ENTRADA"));
                datosRegistro.setFECHASALIDA(rs.getTimestamp("F_SALIDA"));
                datosRegistro.setNUMREGENTRADA(rs.getString("N_REG_ENTRADA"));
                datosRegistro.setNUMREGSALIDA(rs.getString("N_REG_SALIDA"));
                datosRegistro.setREMITENTE(rs.getString("T_REMITENTE"));
                datosRegistro.setOFICINASALIDA(rs.getString("T_OFICINA_SAL"));
                datosRegistro.setASUNTO(rs.getString("T_ASUNTO"));
                datosRegistro.setDESTINATARIO(rs.getString("T_DESTINATARIO"));
                datosRegistro.setOFICINAENTRADA(rs.getString("T_OFICINA_ENT"));
                datDocExp.setREGISTRODOC(datosRegistro);
                				
                lst.add(datDocExp);
                
                // Each document id, user code and expediente is kept once, whatever the number of
                // rows. A null user code is kept too, and is then bound as one of the user
                // parameters.
                TpoPK ref = new TpoPK(rs.getBigDecimal("X_DOEX"));
                if (!listaIds.contains(ref))
                    listaIds.add(ref);
                String codUsuario = rs.getString("USUA_C_USUARIO");
                if (!listaUsuarios.contains(codUsuario))
                    listaUsuarios.add(codUsuario);
                  
                TpoPK refExpediente = new TpoPK(rs.getBigDecimal("EXPE_X_EXPE"));
                if (!listaExpedientes.contains(refExpediente))
                    listaExpedientes.add(refExpediente);
                
            }

            // listaExpedientes gets one entry per row read, so it is empty only when the main
            // query returned nothing. In that case no signature or user query runs and
            // resultadoFinal stays empty.
            if (listaExpedientes.size() != 0) {
                //Se obtienen las fecha de firma para cada documento
                HashMap<TpoPK, Timestamp> mapaFechaFirma = new HashMap<TpoPK, Timestamp>();
                HashMap<TpoPK, Timestamp> mapaFechaFirmaDigital = new HashMap<TpoPK, Timestamp>();

                if (!exclFechaFirma) {
                ArrayList listaParametrosFirmas = new ArrayList() ;
                String strWhereFirmas = GeneradorWhere.generarWhere(whereFirmas, listaParametrosFirmas);
                String strOrderByFirmas = GeneradorOrderBy.generarOrderBy(orderByFirmas);
                StringBuffer queryFechasFirmasAUX = null;
                // The signature query is limited to the documents just read only when an
                // expediente was given. For example, ids 10 and 12 give " DOEX_X_DOEX=10 OR
                // DOEX_X_DOEX=12". With no expediente, every document in TR_FIRMAS_DOCEXP is
                // grouped and only whereFirmas narrows it.
                if (idExpediente != null && idExpediente.getPkVal() != null) {
                    queryFechasFirmasAUX = new StringBuffer("");
                    Iterator<TpoPK> itIds = listaIds.iterator();
                    while (itIds.hasNext()) {
                        queryFechasFirmasAUX.append(" DOEX_X_DOEX=" + itIds.next().getPkVal());
                        if (itIds.hasNext())
                            queryFechasFirmasAUX.append(" OR " );
                    }
                }
                StringBuffer queryFechasFirmas = new StringBuffer();
                // MAX keeps the latest plain and digital signature date per document, one row per
                // DOEX_X_DOEX. The id is aliased F_X_DOEX so the outer whereFirmas and
                // orderByFirmas can refer to it.
                queryFechasFirmas.append(" SELECT * FROM ( SELECT MAX(F_FIRMA) as F_FIRMA, MAX(F_FIRMA_DIGI) as F_FIRMA_DIGI, DOEX_X_DOEX as F_X_DOEX");
                queryFechasFirmas.append(" FROM TR_FIRMAS_DOCEXP ");
                if (queryFechasFirmasAUX != null)
                    queryFechasFirmas.append(" WHERE " + queryFechasFirmasAUX);
                queryFechasFirmas.append(" GROUP BY DOEX_X_DOEX ) DE");
                queryFechasFirmas.append(strWhereFirmas);
                queryFechasFirmas.append(strOrderByFirmas);
                PreparedStatement pstmtFechasFirmas =
                    TrUtil.createPreparedStatement(conn, queryFechasFirmas, log.isDebugEnabled());

                // Only the whereFirmas parameters are bound, starting at 1. Document ids are
                // written into the text, not as placeholders.
                GeneradorWhere.establecerParametrosWhere(pstmtFechasFirmas, 1, listaParametrosFirmas);                                
                    
                if (log.isDebugEnabled()) {
                    log.debug("################### SQL para FIRMAS ###################",methodName);
                    log.debug(((LoggableStatement) pstmtFechasFirmas).getQueryString(),methodName);
                }
                ResultSet rsFechasFirmas = pstmtFechasFirmas.executeQuery();
                
                while (rsFechasFirmas.next()) {
                    TpoPK refDocExp = new TpoPK(rsFechasFirmas.getBigDecimal("F_X_DOEX"));
                    mapaFechaFirma.put(refDocExp, rsFechasFirmas.getTimestamp("F_FIRMA"));
                    mapaFechaFirmaDigital.put(refDocExp, rsFechasFirmas.getTimestamp("F_FIRMA_DIGI"));
                }
                // This statement is closed here; the finally block only closes the main and user
                // statements.
                cerrarRecursos(pstmtFechasFirmas, rsFechasFirmas);
            }
        
                //Se obtienen los nombres de los usuarios implicados
                HashMap<String, String> mapaUsuarios = new HashMap<String, String>();

                if (!exclNombreUsu) {
                    ArrayList listaParametrosUsuarios = new ArrayList() ;
                    String strWhereUsuarios = GeneradorWhere.generarWhere(whereUsuario, listaParametrosUsuarios);
                    String strOrderByUsuarios = GeneradorOrderBy.generarOrderBy(orderByUsuarios);

                    // One "C_USUARIO=?" is added per distinct user code, joined with OR. For
                    // example, three users give three placeholders bound at 1 to 3, and the
                    // whereUsuario parameters start at 4. This block only runs when rows were
                    // read, so the list has at least one entry and the WHERE is never empty.
                    StringBuffer queryUsuariosAUX = new StringBuffer();
                    Iterator<String> itUsuarios = listaUsuarios.iterator();
                    while (itUsuarios.hasNext()) {
                        itUsuarios.next();
                        queryUsuariosAUX.append(" C_USUARIO=?" );
                        if (itUsuarios.hasNext())
                            queryUsuariosAUX.append(" OR " );
                    }
                    StringBuffer queryUsuarios = new StringBuffer();
                    queryUsuarios.append(" SELECT * FROM (SELECT USU.C_USUARIO as USUA_C_USUARIO, USU.T_NOMBRE || ' ' || USU.T_APELLIDO1 || ' ' || USU.T_APELLIDO2 as NOMBRE_USU");
                    queryUsuarios.append(" FROM GN_USUARIOS USU");
                    queryUsuarios.append(" WHERE " + queryUsuariosAUX + ") DE ");
                    queryUsuarios.append(strWhereUsuarios);
                    queryUsuarios.append(strOrderByUsuarios);
                    pstmtUsuarios =
                        TrUtil.createPreparedStatement(conn, queryUsuarios, log.isDebugEnabled());

                    // Los códigos de usuario van como parámetros antes de los del where recibido
                    int indiceUsuarios = 1;
                    for (String usuario : listaUsuarios) {
                        pstmtUsuarios.setString(indiceUsuarios++, usuario);
                    }
                    GeneradorWhere.establecerParametrosWhere(pstmtUsuarios, indiceUsuarios,
                                                                      listaParametrosUsuarios);
                
                    if (log.isDebugEnabled()) {
                        log.debug("################### SQL para USUARIOS ###################",methodName);
                        log.debug(((LoggableStatement) pstmtUsuarios).getQueryString(),methodName);
                    }

                    rsUsuarios = pstmtUsuarios.executeQuery();
                
                    while (rsUsuarios.next()) {
                        String codUsuario = rsUsuarios.getString("USUA_C_USUARIO");
                        String nombreUsuario = rsUsuarios.getString("NOMBRE_USU");
                        mapaUsuarios.put(codUsuario, nombreUsuario);
                    }
                }


                for (TrDocumentoExpediente de: lst) {
                    TpoPK refDE = de.getREFDOCEXP();
                    String codUsuario = de.getUSUARIO();
                
                    // Dates and name are copied only when the document's user has a name in
                    // mapaUsuarios or the document has no user. Otherwise the document is still
                    // returned, just without them. When names are excluded, mapaUsuarios stays
                    // empty, so only documents with no user receive signature dates.
                    if( (mapaUsuarios.containsKey(codUsuario)) ||
                            (codUsuario == null)                  ) {
                        if (!exclFechaFirma) {
                            de.setFECHAFIRMA(mapaFechaFirma.get(refDE));
                            de.setFECHAFIRMADIGITAL((Timestamp)mapaFechaFirmaDigital.get(refDE));
                        }
                        if (!exclNombreUsu) {
                            de.setNOMBREUSU(mapaUsuarios.get(codUsuario));
                        }
        
                    }
                    resultadoFinal.add(de);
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
            // Runs on success and on failure: both statements are closed and the connection
            // obtained at the start is given back.
            cerrarRecursos(pstmt, rs);
            cerrarRecursos(pstmtUsuarios, rsUsuarios);
            devolverConexion();
        }

        // No rows gives null rather than an empty array, so callers must check for null.
        if (lst.size() == 0) {
            datosDocExp = null;
        } else {
            datosDocExp = new TrDocumentoExpediente[resultadoFinal.size()];
            datosDocExp = resultadoFinal.toArray(datosDocExp);

        }
        return datosDocExp;
    }

    /**
     * @see TrPCTAPIUI#obtenerTareasExpedientePCT(TpoPK,boolean,ClausulaWhere,ClausulaWhere,ClausulaWhere,ClausulaWhere,ClausulaWhere,ClausulaWhere,ClausulaWhere,ClausulaOrderBy,ClausulaOrderBy,ClausulaOrderBy,ClausulaOrderBy,ClausulaOrderBy,ClausulaOrderBy,ClausulaOrderBy)
     */
    @Override
    public TrTareaExpediente[] obtenerTareasExpedientePCT(TpoPK idExp, boolean soloUsuario, ClausulaWhere where, ClausulaWhere whereTareas, ClausulaWhere whereExpedientes, ClausulaWhere whereFases, ClausulaWhere whereSistemas, ClausulaWhere whereUsuarios, ClausulaWhere whereDefProc, ClausulaOrderBy orderBy, ClausulaOrderBy orderByTareas, ClausulaOrderBy orderByExpedientes, ClausulaOrderBy orderByFases, ClausulaOrderBy orderBySistemas, ClausulaOrderBy orderByUsuarios, ClausulaOrderBy orderByDefProc) throws TrException {
        log.debug("Filtramos por el sistema establecido","obtenerTareasExpedientePCT");
        if (null == idStmaDefecto){
          /* Determina el sistema por defecto si aún no se conoce */
          determinarSistemaDefecto();
        }
        // Tasks and systems are both filtered on CAMPO_REFSTMA, so each clause is narrowed to the
        // default system.
        ClausulaWhere whereFiltradoTareas = filtrarSistema(whereTareas, TrTareaExpediente.CAMPO_REFSTMA);
        ClausulaWhere whereFiltradoSistema = filtrarSistema(whereSistemas, TrTareaExpediente.CAMPO_REFSTMA);
        whereTareas = whereFiltradoTareas;
        whereSistemas = whereFiltradoSistema;
        
        TrTareaExpediente[] resultado = null;
        if (!hayConexion())
            throw new TrException("Se ha perdido la conexión");
        // Without the TR_R_USUARIO role nothing is queried and null is returned. The same happens
        // when the chosen variant finds nothing.
        if (comprobarRoles("TR_R_USUARIO")) {
            if (idExp != null && idExp.getPkVal() != null) {
                comprobarExpediente(idExp, null);
            }
            // soloUsuario only selects which variant runs; both receive the same filtered clauses
            // and order clauses.
            if (soloUsuario) {
                resultado = obtenerTareasExpedientePCT_soloUsuarioTrue(idExp, where, whereTareas, whereExpedientes, whereFases, whereSistemas, whereUsuarios, whereDefProc, orderBy, orderByTareas, orderByExpedientes, orderByFases, orderBySistemas, orderByUsuarios, orderByDefProc);
            } else {
                resultado = obtenerTareasExpedientePCT_soloUsuarioFalse(idExp, where, whereTareas, whereExpedientes, whereFases, whereSistemas, whereUsuarios, whereDefProc, orderBy, orderByTareas, orderByExpedientes, orderByFases, orderBySistemas, orderByUsuarios, orderByDefProc);
            }
        }
        return resultado;
    }

}
