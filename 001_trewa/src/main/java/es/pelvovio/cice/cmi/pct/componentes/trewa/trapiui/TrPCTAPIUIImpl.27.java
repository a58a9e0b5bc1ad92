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
import trewa.bd.trapi.trapiui.tpo.TrOrganismo;
import trewa.bd.trapi.trapiui.tpo.TrSistema;
import trewa.bd.trapi.trapiui.tpo.dao.TrDefProcedimientoDAO;
import trewa.exception.TrException;
import trewa.util.LoggableStatement;
import trewa.util.TrUtil;

/**
 * PCT variant of the UI API. It adds a lookup of the procedures a user can act on through their
 * profiles.
 */
public class TrPCTAPIUIImpl extends TrAPIUIImpl implements TrPCTAPIUI {

  /**
   * Returns the procedures reachable through the user's profiles by a valid transition, a valid
   * allowed document or a valid allowed block. The where and orderBy apply to procedure columns;
   * whereOrg and orderByOrg apply to organism columns. Organism names are then filled in from
   * GN_UNI_ORG. Returns null when there is no data.
   */
  @Override
public TrDefProcedimiento[] obtenerProcedimientosUsuarioPCT(String codUsuario, ClausulaWhere where, ClausulaWhere whereOrg, 
      ClausulaOrderBy orderBy, ClausulaOrderBy orderByOrg) throws TrException {

    // Variable en la que almacenar el resultado del método
    TrDefProcedimiento[] resultado = null;
    
    // Almacén del resultado
    ArrayList<TrDefProcedimiento> listaResultado = new ArrayList<TrDefProcedimiento>();
    // Almacén auxiliar
    ArrayList<TrDefProcedimiento> listaAuxiliar = new ArrayList<TrDefProcedimiento>();
    
    String methodName =
        "obtenerProcedimientosUsuarioPCT" +
        "(String,ClausulaWhere,ClausulaWhere" +
        ",ClausulaOrderBy,ClausulaOrderBy)";
    
    // Parameter dump only when debug is on, to avoid building the string otherwise.
    if (log.isDebugEnabled()) {
      log.debug("Dentro del método " + methodName, methodName);
      StringBuffer sb = new StringBuffer("Parámetros :: ");
      sb.append(" codUsuario:").append(codUsuario);
      sb.append(" where:").append(where);
      sb.append(" whereOrg:").append(whereOrg);      
      sb.append(" orderBy:").append(orderBy);
      sb.append(" orderByOrg:").append(orderByOrg);     
      log.debug(sb.toString(), methodName);
      
    } //if (log.isDebugEnabled()) 
    
    // Se filtra la cláusula where por el campo de sistema
    ClausulaWhere whereFiltradoGeneral = filtrarSistema(where, TrDefProcedimiento.CAMPO_REFSTMA);
    where = whereFiltradoGeneral;
    
    // Si se ha perdido la conexion --> no sirve de nada seguir
    if (!hayConexion()) {
      // Checked before the role and user checks, so a lost connection always reports this error
      // rather than a null result.
      throw new TrException("Se ha perdido la conexión");
    } //if (!hayConexion())
    
    
    // Lista de roles adecuados a este metodo: Tr_r_usuario
    if (!comprobarRoles("TR_R_USUARIO")) {
      // Si el usuario no tiene un rol acorde se devuelve null ya que no hay contenido que se pueda mostrar al usuario
      return resultado;
    } //if (comprobarRoles("TR_R_USUARIO"))

   
    // Si no viene codigo de usuario se usa el usuario del sistema; si viene, se comprueba
    if ((codUsuario == null) || ("".equals(codUsuario))) {
      // Se pide el usuario del sistema como usuario a comprobar
      codUsuario = obtenerUsuarioSistema();
    } else {
    	// A given user code is checked; an empty or null one is replaced by the system user before
    	// the profiles are read.
    	comprobarUsuario(codUsuario);
    } 
        
    PreparedStatement pstmtPerfiles = null;
    ResultSet rsPerfiles = null;
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    PreparedStatement pstmtOrg = null;
    ResultSet rsOrg = null;
    
    try {
      
	      Connection conn = obtenerConexion();
	      ArrayList<Object> parametros = new ArrayList<Object>();
	      String strWhere = "";
	      String strOrderBy = "";
	      ArrayList<BigDecimal> listaRefDefProcUnicos = new ArrayList<BigDecimal>();
	      ArrayList<BigDecimal> listaRefOrg = new ArrayList<BigDecimal>();
	      ArrayList<Object> parametrosOrg = new ArrayList<Object>();
	      String strWhereOrg = "";
	      String strOrderByOrg = "";
	      HashMap<BigDecimal,TrOrganismo> mapaOrganismos = new HashMap<BigDecimal,TrOrganismo>();
	  	  
        // Construimos la query que nos permitirá obtener los perfiles del usuario indicado
      	StringBuffer queryPerfiles = new StringBuffer("");
      	queryPerfiles.append("SELECT UPU.PEUS_X_PEUS ");
      	queryPerfiles.append("FROM TR_USUARIOS_X_PERFILES_USUARIO UPU ");
      	queryPerfiles.append("WHERE UPU.USUA_C_USUARIO = ?");
      	// First query: the profile ids of the user. They are needed before any procedure query can
      	// be built.
      	pstmtPerfiles = TrUtil.createPreparedStatement(conn, queryPerfiles, log.isDebugEnabled());
      	// Establecemos los parámetros del prepared statement
      	pstmtPerfiles.setString(1, codUsuario);
      	// Ejecutamos la query que nos devolverá el resultado
      	rsPerfiles = pstmtPerfiles.executeQuery();
      	
      	StringBuffer wherePEUS = new StringBuffer("");
      	boolean primeraIteracion = true;
      	while (rsPerfiles.next()) {
      		// Obtenemos el número de perfil
      		BigDecimal idPEUS = rsPerfiles.getBigDecimal("PEUS_X_PEUS");
      		// Añadimos al WHERE
      		if (primeraIteracion){
      			primeraIteracion = false;
      		} else {
      			wherePEUS.append(" OR ");
      		}
      		// Profile ids are joined with OR. For example, profiles 3 and 7 give "PEUS_X_PEUS = 3
      		// OR PEUS_X_PEUS = 7".
      		wherePEUS.append("PEUS_X_PEUS = " + idPEUS);
      	}
	  		      
	      // A user with no profiles leaves this empty, so no query runs, the result list stays
	      // empty and the method returns null.
	      if (wherePEUS.length() != 0) {
	        // Establecer clausula where
	        strWhere = GeneradorWhere.generarWhere(where, parametros);
	        // Establecer clausula order by
	        strOrderBy = GeneradorOrderBy.generarOrderBy(orderBy);
	      				          
      	  // First path: procedures reached through valid transitions linked to the user's
      	  // profiles.
      	  StringBuffer query = new StringBuffer("SELECT * FROM ( ");
      	  query.append("SELECT ");
	  		  query.append("TV.X_TIEV, ");
	  		  query.append("TV.C_ABREVIATURA, ");
	  		  query.append("TV.D_DESCRIPCION, ");
	  		  query.append("TV.T_DESCRIPCION_AMP, ");
	  		  query.append("TV.V_CATEGORIA, ");
	  		  query.append("TV.T_COMENTARIOS, ");
	  		  query.append("TV.UORG_X_UORG, ");
	  		  query.append("TV.UORG_X_UORG_COMP as REF_UORG_COMP, ");
	  		  query.append("TV.UORG_X_UORG_RES as REF_UORG_RES, ");
	  		  query.append("TV.UORG_X_UORG_TRAM as REF_UORG_TRAM,  ");
	  		  query.append("TV.STMA_X_STMA, ");
	  		  query.append("S.C_SISTEMA, ");
	  		  query.append("S.D_SISTEMA, ");
	  		  // Only a presence flag is fetched: 'S' when B_OTROS_DATOS has a value, 'N' when it
	  		  // is NULL, so the column itself is never read.
	  		  query.append("CASE WHEN TV.B_OTROS_DATOS is NULL THEN 'N' ELSE 'S' END as OTROS, ");
	  		  query.append("TV.C_NIWA, ");
	  		  query.append("TV.L_VIGENTE, ");
	  		  query.append("TV.L_INFORMAR, ");
	  		  query.append("TV.TIEV_X_TIEV, ");
	  		  query.append("TV.USUA_C_USUA_BLQ ");
	  		  query.append("FROM ");
	  		  query.append("TR_TIPOS_EVOLUCIONES TV, ");
	  		  query.append("TR_TRANSICIONES T, ");
	  		  query.append("TR_TRANSEVOL_X_PERFILES TP, ");
	  		  query.append("GN_SISTEMAS S ");
	  		  query.append("WHERE ");
	  		  query.append("T.L_VALIDA = 'S' AND ");
	  		  query.append("T.X_TRAN = TP.TXTE_X_TRAN AND ");
	  		  query.append("TV.STMA_X_STMA = S.X_STMA AND ");
	  		  query.append("TP.TXTE_X_TIEV = TV.X_TIEV ");
	  		  // The profile filter sits inside the subquery and the caller's where is applied to
	  		  // the outer alias P. That where may only name columns of the inner select list,
	  		  // using the aliases (REF_UORG_COMP and so on) rather than the TV columns.
	  		  query.append("AND ( " + wherePEUS + " ) ");
	  		  query.append(") P"); 
	  		  query.append(strWhere);
	      query.append(strOrderBy);    
	      
	      // Crear statement preparado.
	      pstmt = TrUtil.createPreparedStatement(conn, query, log.isDebugEnabled());
	      // Binding starts at index 1 because the subquery has no placeholders; the profile ids
	      // are written into the SQL text. Adding a placeholder to the subquery would shift every
	      // where parameter.
	      GeneradorWhere.establecerParametrosWhere(pstmt,1, parametros);
	      
	      // Depuración de sql ejecutado
	      if (log.isDebugEnabled()) {
	        log.debug("################### Primera parte del UNION ###################", methodName);
			    // The cast assumes TrUtil returns a LoggableStatement when debug logging is
			    // requested.
			    log.debug(((LoggableStatement)pstmt).getQueryString(), methodName);
	      } //if (log.isDebugEnabled())
	      
	      // Ejecutamos la query que nos devolverá el resultado
	      rs = pstmt.executeQuery();
		    while (rs.next()){
		      BigDecimal refDefProc = rs.getBigDecimal("X_TIEV");
		      // The three queries act as one union: a procedure reached through several permission
		      // paths is kept only from the first row seen, so query order decides which row fills
		      // it. Results are appended query by query, so the order by sorts within each query,
		      // not across all three.
		      if (!(listaRefDefProcUnicos.contains(refDefProc))) {
		      	// Si no se contiene se añade al array de únicos
		      	listaRefDefProcUnicos.add(refDefProc);
		      	// Se crea el nuevo objeto con los datos
		      	TrDefProcedimiento def = new TrDefProcedimiento();
		    		// Como clave se utiliza el campo X_TIEV
		      	def.setREFDEFPROC(new TpoPK(rs.getBigDecimal("X_TIEV")));
		      	// set abreviatura
		      	def.setABREVIATURA(rs.getString("C_ABREVIATURA"));
		      	// set descripcion
		      	def.setDESCRIPCION(rs.getString("D_DESCRIPCION"));
		      	// set otraDescripcion
		      	def.setDESCRIPCIONAMP(rs.getString("T_DESCRIPCION_AMP"));
		      	// set categoria
		      	def.setCATEGORIA(rs.getString("V_CATEGORIA"));
		      	// set comentarios
		      	def.setCOMENTARIOS(rs.getString("T_COMENTARIOS"));
		      	// Datos del organismo <-- Se traerá luego resto de organismos
		      	// Ref. organismo principal <-- Se añade para conjunto de busqueda
		      	BigDecimal refOrg = rs.getBigDecimal("UORG_X_UORG"); 
		      	// Null refs are left out of the lookup list but still stored as a TpoPK(null)
		      	// placeholder. The contains check keeps each id once in the later OR condition.
		      	if ((refOrg != null) && !(listaRefOrg.contains(refOrg))) {
		      		listaRefOrg.add(refOrg);
		        }
		      	// Only the key is set for now. The name is filled in after the organism query, if
		      	// the id is found.
		      	TrOrganismo organismo = new TrOrganismo();
		      	organismo.setREFORGANISMO(new TpoPK(refOrg));
		      	def.setORGANISMO(organismo);
		      	// Datos del organismo competente <-- Se traerá luego resto de organismos
		      	// Refencia organismo <-- Se añade para conjunto de busqueda
		      	BigDecimal refOrgComp = rs.getBigDecimal("REF_UORG_COMP");
		      	if ((refOrgComp != null) && !(listaRefOrg.contains(refOrgComp))) {
		      		listaRefOrg.add(refOrgComp);        
		        }
		        TrOrganismo organismoComp = new TrOrganismo();
		        organismoComp.setREFORGANISMO(new TpoPK(refOrgComp));
		      	def.setORGCOMPETENTE(organismoComp);		      	
		      	// Datos del organismo resuelve <-- Se traerá luego resto de organismos
		      	// Referencia organismo <-- Se añade para conjunto de busqueda
		      	BigDecimal refOrgRes = rs.getBigDecimal("REF_UORG_RES");
		      	if ((refOrgRes != null) && !(listaRefOrg.contains(refOrgRes))) {
		      		listaRefOrg.add(refOrgRes);        
		        }
		        TrOrganismo organismoRes = new TrOrganismo();
		        organismoRes.setREFORGANISMO(new TpoPK(refOrgRes));
		      	def.setORGRESUELVE(organismoRes);
		      	// Datos del organismo tramita <-- Se traerá luego resto de organismos
		      	// Referencia organismo <-- Se añade para conjunto de busqueda
		      	BigDecimal refOrgTram = rs.getBigDecimal("REF_UORG_TRAM");
		      	if ((refOrgTram != null) && !(listaRefOrg.contains(refOrgTram))) {
		      		listaRefOrg.add(refOrgTram);        
		        }
		        TrOrganismo organismoTram = new TrOrganismo();
		        organismoTram.setREFORGANISMO(new TpoPK(refOrgTram));
		      	def.setORGTRAMITA(organismoTram);
		      	// sistema 
		      	TrSistema stma = new TrSistema();
		      	// System data comes from the GN_SISTEMAS join, so no extra lookup is needed.
		      	stma.setREFSTMA(new TpoPK(rs.getBigDecimal("STMA_X_STMA") ));
		      	stma.setCODSTMA(rs.getString("C_SISTEMA"));
			    stma.setDESCRIPCION(rs.getString("D_SISTEMA"));
			    def.setSTMA(stma);
		      	// set otrosDatos
		      	def.setOTROSDATOS(rs.getString("OTROS"));
		      	// set niwa
		      	def.setCODWANDA(rs.getString("C_NIWA"));
		      	// set vigente
		      	def.setVIGENTE(rs.getString("L_VIGENTE"));
		      	// set informar
		      	def.setINFORMAR(rs.getString("L_INFORMAR"));
		      	// set codUsuBlq 
		      	def.setUSUARIOBLQ(rs.getString("USUA_C_USUA_BLQ"));
		      	// Familia y subfamilia del procedimiento
		      	BigDecimal tievXtiev = rs.getBigDecimal("TIEV_X_TIEV");
	    	    // Family ("F") and subfamily ("S") each need a separate lookup for every new
	    	    // procedure with a TIEV_X_TIEV value. Procedures without one keep these fields
	    	    // unset.
	    	    if (tievXtiev != null) {
	    	    	TrDefProcedimientoDAO procDAO = new TrDefProcedimientoDAO(conexion);
	    	        def.setFAMILIA(procDAO.obtenerFamiliaSubfamilia(tievXtiev, "F",
	    	        		getSistemaPorDefecto(null)));
	    	        def.setSUBFAMILIA(procDAO.obtenerFamiliaSubfamilia(tievXtiev, "S",
	    	        		getSistemaPorDefecto(null)));
	    	    }
		      	listaAuxiliar.add(def);
		      } //if (!(listaRefDefProcUnicos.contains(refDefProc)))
		    } // while (rs.next())
		    
		    /**
		     * Ahora se añaden a la lista los datos obtenidos de la segunda subquery del UNION		     
		     */
		    
		    // Se limpian los arrays con los parámetros del PreparedStatement y la clausula where
		    parametros = new ArrayList<Object>();
	      // A new list is built so that the values bound come only from this statement's where
	      // clause. The same where and order by are reused, so all three queries filter and sort
	      // alike.
	      strWhere = GeneradorWhere.generarWhere(where, parametros);

	      // Second path: procedures reached through valid allowed documents, joined on type and
	      // phase.
	      query = new StringBuffer("SELECT * FROM ( ");
		    query.append("SELECT ");
		    query.append("TV.X_TIEV, ");
		    query.append("TV.C_ABREVIATURA, ");
		    query.append("TV.D_DESCRIPCION, ");
		    query.append("TV.T_DESCRIPCION_AMP, ");
		    query.append("TV.V_CATEGORIA, ");
		    query.append("TV.T_COMENTARIOS, ");
		    query.append("TV.UORG_X_UORG, ");
		    query.append("TV.UORG_X_UORG_COMP as REF_UORG_COMP, ");
		    query.append("TV.UORG_X_UORG_RES as REF_UORG_RES, ");
		    query.append("TV.UORG_X_UORG_TRAM as REF_UORG_TRAM, ");
		    query.append("TV.STMA_X_STMA, ");
		    query.append("S.C_SISTEMA, ");
		    query.append("S.D_SISTEMA, ");
		    query.append("CASE WHEN TV.B_OTROS_DATOS is NULL THEN 'N' ELSE 'S' END as OTROS, ");
		    query.append("TV.C_NIWA, ");
		    query.append("TV.L_VIGENTE, ");
		    query.append("TV.L_INFORMAR, ");
		    query.append("TV.TIEV_X_TIEV, ");
		    query.append("TV.USUA_C_USUA_BLQ ");
		    query.append("FROM ");
		    query.append("TR_TIPOS_EVOLUCIONES TV, ");
		    query.append("TR_DOCUMENTOS_PERMITIDOS DP, ");
		    query.append("TR_DOCPEREVOL_X_PERFILES DPP, ");
		    query.append("GN_SISTEMAS S ");
		    query.append("WHERE ");
		    query.append("DP.L_VALIDO = 'S' AND ");
		    query.append("DP.TIDO_X_TIDO = DPP.DXTE_X_TIDO AND ");
		    query.append("DP.FASE_X_FASE = DPP.DXTE_X_FASE AND ");
		    query.append("TV.STMA_X_STMA = S.X_STMA AND ");
		    query.append("DPP.DXTE_X_TIEV = TV.X_TIEV ");
		    query.append("AND ( " + wherePEUS + " ) ");
		    query.append(") P");
		    query.append(strWhere);
		    query.append(strOrderBy);
	      
	      // Crear statement preparado.
	      pstmt = TrUtil.createPreparedStatement(conn, query, log.isDebugEnabled());
	      GeneradorWhere.establecerParametrosWhere(pstmt,1, parametros);
	      
	      // Depuración de sql ejecutado
	      if (log.isDebugEnabled()) {
	        log.debug("################### Segunda parte del UNION ###################", methodName);
			    log.debug(((LoggableStatement)pstmt).getQueryString(), methodName);
	      } //if (log.isDebugEnabled())
	      
	      // Ejecutamos la query que nos devolverá el resultado
	      rs = pstmt.executeQuery();
		    while (rs.next()){
		      BigDecimal refDefProc = rs.getBigDecimal("X_TIEV");
		      // Si no se contiene se añade al array de únicos
		      if (!(listaRefDefProcUnicos.contains(refDefProc))) {
		      	listaRefDefProcUnicos.add(refDefProc);
		      	// Se crea el nuevo objeto con los datos
		      	TrDefProcedimiento def = new TrDefProcedimiento();
		    		// Como clave se utiliza el campo X_TIEV
		      	def.setREFDEFPROC(new TpoPK(rs.getBigDecimal("X_TIEV")));
		      	// set abreviatura
		      	def.setABREVIATURA(rs.getString("C_ABREVIATURA"));
		      	// set descripcion
		      	def.setDESCRIPCION(rs.getString("D_DESCRIPCION"));
		      	// set otraDescripcion
		      	def.setDESCRIPCIONAMP(rs.getString("T_DESCRIPCION_AMP"));
		      	// set categoria
		      	def.setCATEGORIA(rs.getString("V_CATEGORIA"));
		      	// set comentarios
		      	def.setCOMENTARIOS(rs.getString("T_COMENTARIOS"));
		      	// Datos del organismo <-- Se traerá luego resto de organismos
		      	// Ref. organismo principal <-- Se añade para conjunto de busqueda
		      	BigDecimal refOrg = rs.getBigDecimal("UORG_X_UORG");
		      	if ((refOrg != null) && !(listaRefOrg.contains(refOrg))) {
		      		listaRefOrg.add(refOrg);
		        }
		      	TrOrganismo organismo = new TrOrganismo();
		      	organismo.setREFORGANISMO(new TpoPK(refOrg));
		      	def.setORGANISMO(organismo);
		      	// Datos del organismo competente <-- Se traerá luego resto de organismos
		      	// Refencia organismo <-- Se añade para conjunto de busqueda
		      	BigDecimal refOrgComp = rs.getBigDecimal("REF_UORG_COMP");
		      	if ((refOrgComp != null) && !(listaRefOrg.contains(refOrgComp))) {
		      		listaRefOrg.add(refOrgComp);        
		        }
		        TrOrganismo organismoComp = new TrOrganismo();
		        organismoComp.setREFORGANISMO(new TpoPK(refOrgComp));
		      	def.setORGCOMPETENTE(organismoComp);		      	
		      	// Datos del organismo resuelve <-- Se traerá luego resto de organismos
		      	// Referencia organismo <-- Se añade para conjunto de busqueda
		      	BigDecimal refOrgRes = rs.getBigDecimal("REF_UORG_RES");
		      	if ((refOrgRes != null) && !(listaRefOrg.contains(refOrgRes))) {
		      		listaRefOrg.add(refOrgRes);        
		        }
		        TrOrganismo organismoRes = new TrOrganismo();
		        organismoRes.setREFORGANISMO(new TpoPK(refOrgRes));
		      	def.setORGRESUELVE(organismoRes);
		      	// Datos del organismo tramita <-- Se traerá luego resto de organismos
		      	// Referencia organismo <-- Se añade para conjunto de busqueda
		      	BigDecimal refOrgTram = rs.getBigDecimal("REF_UORG_TRAM");
		      	if ((refOrgTram != null) && !(listaRefOrg.contains(refOrgTram))) {
		      		listaRefOrg.add(refOrgTram);        
		        }
		        TrOrganismo organismoTram = new TrOrganismo();
		        organismoTram.setREFORGANISMO(new TpoPK(refOrgTram));
		      	def.setORGTRAMITA(organismoTram);
		      	// sistema 
		      	TrSistema stma = new TrSistema();
		      	stma.setREFSTMA(new TpoPK(rs.getBigDecimal("STMA_X_STMA") ));
		      	stma.setCODSTMA(rs.getString("C_SISTEMA"));
			    stma.setDESCRIPCION(rs.getString("D_SISTEMA"));
			    def.setSTMA(stma);
		      	// set otrosDatos
		      	def.setOTROSDATOS(rs.getString("OTROS"));
		      	// set niwa
		      	def.setCODWANDA(rs.getString("C_NIWA"));
		      	// set vigente
		      	def.setVIGENTE(rs.getString("L_VIGENTE"));
		      	// set informar
		      	def.setINFORMAR(rs.getString("L_INFORMAR"));
		      	// set codUsuBlq 
		      	def.setUSUARIOBLQ(rs.getString("USUA_C_USUA_BLQ"));
		      	// Familia y subfamilia del procedimiento
		      	BigDecimal tievXtiev = rs.getBigDecimal("TIEV_X_TIEV");
	    	    if (tievXtiev != null) {
	    	    	TrDefProcedimientoDAO procDAO = new TrDefProcedimientoDAO(conexion);
	    	        def.setFAMILIA(procDAO.obtenerFamiliaSubfamilia(tievXtiev, "F",
	    	        		getSistemaPorDefecto(null)));
	    	        def.setSUBFAMILIA(procDAO.obtenerFamiliaSubfamilia(tievXtiev, "S",
	    	        		getSistemaPorDefecto(null)));
	    	    }
		      	listaAuxiliar.add(def);
		      } //if (!(listaRefDefProcUnicos.contains(refDefProc)))
		    } // while (rs.next())
		    
		    /**
		     * Ahora se añaden a la lista los datos obtenidos de la tercera subquery del UNION		     
		     */
		    
		    // Se limpian los arrays con los parámetros del PreparedStatement y la clausula where
		    parametros = new ArrayList<Object>();
	      strWhere = GeneradorWhere.generarWhere(where, parametros);

	      // Third path: procedures reached through valid allowed blocks, joined on end block and
	      // phase, with the start block compared as above.
	      query = new StringBuffer("SELECT * FROM ( ");
		    query.append("SELECT ");
		    query.append("TV.X_TIEV, ");
		    query.append("TV.C_ABREVIATURA, ");
		    query.append("TV.D_DESCRIPCION, ");
		    query.append("TV.T_DESCRIPCION_AMP, ");
		    query.append("TV.V_CATEGORIA, ");
		    query.append("TV.T_COMENTARIOS, ");
		    query.append("TV.UORG_X_UORG, ");
		    query.append("TV.UORG_X_UORG_COMP as REF_UORG_COMP, ");
		    query.append("TV.UORG_X_UORG_RES as REF_UORG_RES, ");
		    query.append("TV.UORG_X_UORG_TRAM as REF_UORG_TRAM, ");
		    query.append("TV.STMA_X_STMA, ");
		    query.append("S.C_SISTEMA, ");
		    query.append("S.D_SISTEMA, ");
		    query.append("CASE WHEN TV.B_OTROS_DATOS is NULL THEN 'N' ELSE 'S' END as OTROS, ");
		    query.append("TV.C_NIWA, ");
		    query.append("TV.L_VIGENTE, ");
		    query.append("TV.L_INFORMAR, ");
		    query.append("TV.TIEV_X_TIEV, ");
		    query.append("TV.USUA_C_USUA_BLQ ");
		    query.append("FROM ");
		    query.append("TR_TIPOS_EVOLUCIONES TV,");
		    query.append("TR_BLOQUES_PERMITIDOS BP, ");
		    query.append("TR_BLOQPEREVOL_X_PERFILES BPP, ");	
		    query.append("GN_SISTEMAS S ");
		    query.append("WHERE ");
		    query.append("BP.L_VALIDO = 'S' AND ");
		    // Rows where both start blocks are NULL must also match, and a plain equality never
		    // holds between two NULLs, so the NULL case is written out.
		    query.append("( (BP.BLOQ_X_BLOQ_INI = BPP.BXTE_X_BLOQ_INI) OR (BP.BLOQ_X_BLOQ_INI IS NULL AND BPP.BXTE_X_BLOQ_INI is NULL ) ) AND ");
		    query.append("BP.BLOQ_X_BLOQ_FIN = BPP.BXTE_X_BLOQ_FIN AND ");
		    query.append("BP.FASE_X_FASE = BPP.BXTE_X_FASE AND ");
		    query.append("TV.STMA_X_STMA = S.X_STMA AND ");
		    query.append("BPP.BXTE_X_TIEV = TV.X_TIEV ");
		    query.append("AND ( " + wherePEUS + " ) ");
		    query.append(") P");
		    query.append(strWhere);
		    query.append(strOrderBy);
	      
	      // Crear statement preparado.
	      pstmt = TrUtil.createPreparedStatement(conn, query, log.isDebugEnabled());
	      GeneradorWhere.establecerParametrosWhere(pstmt,1, parametros);
	      
	      // Depuración de sql ejecutado
	      if (log.isDebugEnabled()) {
	        log.debug("################### Tercera parte del UNION ###################", methodName);
			    log.debug(((LoggableStatement)pstmt).getQueryString(), methodName);
	      } //if (log.isDebugEnabled())
	      
	      // Ejecutamos la query que nos devolverá el resultado
	      rs = pstmt.executeQuery();
		    while (rs.next()){
		      BigDecimal refDefProc = rs.getBigDecimal("X_TIEV");
		      if (!(listaRefDefProcUnicos.contains(refDefProc))) {
		      	// Si no se contiene se añade al array de únicos
		      	listaRefDefProcUnicos.add(refDefProc);
		      	// Se crea el nuevo objeto con los datos
		      	TrDefProcedimiento def = new TrDefProcedimiento();
		    		// Como clave se utiliza el campo X_TIEV
		      	def.setREFDEFPROC(new TpoPK(rs.getBigDecimal("X_TIEV")));
		      	// set abreviatura
		      	def.setABREVIATURA(rs.getString("C_ABREVIATURA"));
		      	// set descripcion
		      	def.setDESCRIPCION(rs.getString("D_DESCRIPCION"));
		      	// set otraDescripcion
		      	def.setDESCRIPCIONAMP(rs.getString("T_DESCRIPCION_AMP"));
		      	// set categoria
		      	def.setCATEGORIA(rs.getString("V_CATEGORIA"));
		      	// set comentarios
		      	def.setCOMENTARIOS(rs.getString("T_COMENTARIOS"));
		      	// Datos del organismo <-- Se traerá luego resto de organismos
		      	// Ref. organismo principal <-- Se añade para conjunto de busqueda
		      	BigDecimal refOrg = rs.getBigDecimal("UORG_X_UORG");
		      	if ((refOrg != null) && !(listaRefOrg.contains(refOrg))) {
		      		listaRefOrg.add(refOrg);
		        }
		      	TrOrganismo organismo = new TrOrganismo();
		      	organismo.setREFORGANISMO(new TpoPK(refOrg));
		      	def.setORGANISMO(organismo);
		      	// Datos del organismo competente <-- Se traerá luego resto de organismos
		      	// Refencia organismo <-- Se añade para conjunto de busqueda
		      	BigDecimal refOrgComp = rs.getBigDecimal("REF_UORG_COMP");
		      	if ((refOrgComp != null) && !(listaRefOrg.contains(refOrgComp))) {
		      		listaRefOrg.add(refOrgComp);        
		        }
		        TrOrganismo organismoComp = new TrOrganismo();
		        organismoComp.setREFORGANISMO(new TpoPK(refOrgComp));
		      	def.setORGCOMPETENTE(organismoComp);		      	
		      	// Datos del organismo resuelve <-- Se traerá luego resto de organismos
		      	// Referencia organismo <-- Se añade para conjunto de busqueda
		      	BigDecimal refOrgRes = rs.getBigDecimal("REF_UORG_RES");
		      	if ((refOrgRes != null) && !(listaRefOrg.contains(refOrgRes))) {
		      		listaRefOrg.add(refOrgRes);        
		        }
		        TrOrganismo organismoRes = new TrOrganismo();
		        organismoRes.setREFORGANISMO(new TpoPK(refOrgRes));
		      	def.setORGRESUELVE(organismoRes);
		      	// Datos del organismo tramita <-- Se traerá luego resto de organismos
		      	// Referencia organismo <-- Se añade para conjunto de busqueda
		      	BigDecimal refOrgTram = rs.getBigDecimal("REF_UORG_TRAM");
		      	if ((refOrgTram != null) && !(listaRefOrg.contains(refOrgTram))) {
		      		listaRefOrg.add(refOrgTram);        
		        }
		        TrOrganismo organismoTram = new TrOrganismo();
		        organismoTram.setREFORGANISMO(new TpoPK(refOrgTram));
		      	def.setORGTRAMITA(organismoTram);
		      	// sistema 
		      	TrSistema stma = new TrSistema();
		      	stma.setREFSTMA(new TpoPK(rs.getBigDecimal("STMA_X_STMA") ));
		      	stma.setCODSTMA(rs.getString("C_SISTEMA"));
			    stma.setDESCRIPCION(rs.getString("D_SISTEMA"));
			    def.setSTMA(stma);
		      	// set otrosDatos
		      	def.setOTROSDATOS(rs.getString("OTROS"));
		      	// set niwa
		      	def.setCODWANDA(rs.getString("C_NIWA"));
		      	// set vigente
		      	def.setVIGENTE(rs.getString("L_VIGENTE"));
		      	// set informar
		      	def.setINFORMAR(rs.getString("L_INFORMAR"));
		      	// set codUsuBlq 
		      	def.setUSUARIOBLQ(rs.getString("USUA_C_USUA_BLQ"));
		      	// Familia y subfamilia del procedimiento
		      	BigDecimal tievXtiev = rs.getBigDecimal("TIEV_X_TIEV");
	    	    if (tievXtiev != null) {
	    	    	TrDefProcedimientoDAO procDAO = new TrDefProcedimientoDAO(conexion);
	    	        def.setFAMILIA(procDAO.obtenerFamiliaSubfamilia(tievXtiev, "F",
	    	        		getSistemaPorDefecto(null)));
	    	        def.setSUBFAMILIA(procDAO.obtenerFamiliaSubfamilia(tievXtiev, "S",
	    	        		getSistemaPorDefecto(null)));
	    	    }
		      	listaAuxiliar.add(def);
		      } //if (!(listaRefDefProcUnicos.contains(refDefProc)))
		    } // while (rs.next())
		    
		    // Comprobar que la lista auxiliar no esté vacía
		    if (listaAuxiliar.size() != 0) {
		      /**
		       * Ahora hay que obtener los datos de los organismos basándonos en la lista de identificadores
		       * de organismos antes obtenidos (listaRefOrg)
		       */		      
		      // Hay que pedir los datos de gn_uni_org (organismos) para comprobar quien se corresponden con el reconjunto obtenido de organismos
			    // Ahora se hace la queryOrganismo
			    
			    StringBuffer queryOrgAux = new StringBuffer("");
			    // Se incluyen todos los ids de organismos en el where para limitar la búsqueda
			    if (listaRefOrg.size() > 0) {
			    	// En primer lugar se obtiene la condición where con los ids de organismo
	    		  Iterator<BigDecimal> itOrg = listaRefOrg.iterator();
			      while (itOrg.hasNext()) {
			        // Builds the id condition for the organism query. For example, ids 10 and 20
			        // give " X_UORG=10 OR  X_UORG=20". The enclosing check ensures at least one
			        // id.
			        queryOrgAux.append(" X_UORG="+itOrg.next());
			        if (itOrg.hasNext()) {
			        	queryOrgAux.append(" OR ");
			        } //if (itOrg.hasNext())
			      } //while (itOrg.hasNext())    		
		    			      
	  			// Establecer clausula where
	  			strWhereOrg = GeneradorWhere.generarWhere(whereOrg, parametrosOrg);
	  			// Establecer clausula order by
	  			strOrderByOrg = GeneradorOrderBy.generarOrderBy(orderByOrg);
	  			
	  			StringBuffer queryOrg = new StringBuffer("SELECT * FROM ( SELECT ");
	  			queryOrg.append("X_UORG, ");
	  			queryOrg.append("S_UNI_ORG, ");
	  			// S_UNI_ORG is exposed under three more aliases so whereOrg and orderByOrg can
	  			// name any of them on the outer alias P. Only X_UORG and S_UNI_ORG are read back.
	  			queryOrg.append("S_UNI_ORG as ORGANISMO_COMP, ");
	  			queryOrg.append("S_UNI_ORG as ORGANISMO_RES, ");
	  			queryOrg.append("S_UNI_ORG as ORGANISMO_TRAM ");
	  			queryOrg.append("FROM ");
	  			queryOrg.append("GN_UNI_ORG ");
	  			queryOrg.append("WHERE ");
	  			queryOrg.append("( " + queryOrgAux + " )");
	  			queryOrg.append(" ) P "); 
	  			queryOrg.append(strWhereOrg);
	  			queryOrg.append(strOrderByOrg);
	  			// Crear statement preparado.
	        pstmtOrg = TrUtil.createPreparedStatement(conn, queryOrg, log.isDebugEnabled());	        
	  		  // As with the procedure queries, the ids are literal text, so whereOrg parameters
	  		  // start at index 1.
	  		  GeneradorWhere.establecerParametrosWhere(pstmtOrg,1, parametrosOrg);
	  		  
	  		  // Depuración de sql ejecutado
	        if (log.isDebugEnabled()) {
	          log.debug("################### SQL para ORGANISMOS ###################", methodName);
	  			  log.debug(((LoggableStatement)pstmtOrg).getQueryString(), methodName);
	        } //if (log.isDebugEnabled())
	        
	        // Ejecutar query
	        rsOrg = pstmtOrg.executeQuery();
	        // Any rows already in the map are overwritten by the same id, so the map holds one
	        // entry per organism.
	        while (rsOrg.next()){
	  				// Obtener el valor X_UORG <-- Se utilizará como clave
	  				BigDecimal refOrg = rsOrg.getBigDecimal("X_UORG");
	  				// Obtener el nombre del organismo
	  				String nombreOrg = rsOrg.getString("S_UNI_ORG");
	  				// Crear objeto TrOrganismo
	  				TrOrganismo org = new TrOrganismo();
	  				org.setREFORGANISMO(new TpoPK(refOrg));
	  				org.setNOMBRE(nombreOrg);
	  				// X_UORG comes only from the ids in the condition, so keys are never null, and
	  				// each id maps to one organism object shared by every procedure that refers to
	  				// it.
	  				mapaOrganismos.put(refOrg,org);
	        } //while (rsOrg.next())
	        
	        // Comprobar si se han obtenido datos
	        if (mapaOrganismos.size() == 0) {
	        	// No se ha obtenido ningún organismo que se ajuste a la condición
	        	return null;
	        } //if (mapaOrganismos.size() == 0)
	        
			    } // if (listaRefOrg.size() > 0)
			    
			    // En este punto ya se tiene el mapa de organismos obtenido, por lo que se añadirá 
			    //   cada TrDefProcedimiento obtenido a la lista si coincide con la condición where
			    //   de organismos dada (si se le ha dado)
			   
			    // Ahora se recorre toda la listaAuxiliar obtenida y se va transfiriendo a la lista
			    //   de resultados si coincide con los organismos dados (si se da alguno)
			    Iterator<TrDefProcedimiento> itLista = listaAuxiliar.iterator();
			    // Moves procedures from the auxiliary list to the result in load order, replacing
			    // placeholders with full organism objects where found.
			    while (itLista.hasNext()) {
			    	TrDefProcedimiento defProc = itLista.next();

			    	// getREFORGANISMO() is never null here, because every procedure had all four
			    	// organisms set with a TpoPK during loading. getPkVal() may still be null.
			    	BigDecimal refOrg = defProc.getORGANISMO().getREFORGANISMO().getPkVal();
			    	BigDecimal refOrgComp = defProc.getORGCOMPETENTE().getREFORGANISMO().getPkVal();
			    	BigDecimal refOrgTram = defProc.getORGTRAMITA().getREFORGANISMO().getPkVal();
			    	BigDecimal refOrgRes = defProc.getORGRESUELVE().getREFORGANISMO().getPkVal();
			    	
			    	// Si se ha dado where de organismos y la lista de identificadores de organismos
			    	//   generada tiene uno o mas elementos...
			    	if ( !(strWhereOrg.equals("")) && (listaRefOrg.size() > 0)) {
			    		// Si alguno de los organismos del procedimiento no está en el mapa
			    		//   no se añade
			    		if (!( mapaOrganismos.containsKey(refOrg) && 
				    		     mapaOrganismos.containsKey(refOrgComp) && 
				    		     mapaOrganismos.containsKey(refOrgTram) && 
				    		     mapaOrganismos.containsKey(refOrgRes)) ) {
			    			// Continua por la siguiente iteración
			    			continue;
			    		} //if !( mapaOrganismos.containsKey(refOrg) ...
			    	} //if ( !(strWhereOrg.equals("")) && (listaRefOrg.size() > 0))
			    	
			    	// Se obtienen los organismos del mapa
			    	TrOrganismo org = mapaOrganismos.get(refOrg);
			    	TrOrganismo orgComp = mapaOrganismos.get(refOrgComp);
			    	TrOrganismo orgTram = mapaOrganismos.get(refOrgTram);
			    	TrOrganismo orgRes = mapaOrganismos.get(refOrgRes);
			    	
			    	// Refs with no entry in the map, including null refs, keep the placeholder
			    	// TrOrganismo that holds only the key and no name.
			    	if (org != null) {
			    		// Se establece el organismo obtenido
			    		defProc.setORGANISMO(org);
			    	}
			    	if (orgComp != null) {
			    		// Se establece el organismoComp obtenido
			    		defProc.setORGCOMPETENTE(orgComp);
			    	}
			    	if (orgTram != null) {
			    		defProc.setORGTRAMITA(orgTram);
			    	}
			    	if (orgRes != null) {
			    		defProc.setORGRESUELVE(orgRes);
			    	}
		
			    	// Añadir objeto definicion de procedimiento al resultado a devolver
				    listaResultado.add(defProc);
			    } //while (itLista.hasNext())
		    } //if (listaAuxiliar.size() != 0)
	      } //if (wherePEUS.length() != 0)
                
      } catch (TrException ex) {
        if (log.isErrorEnabled()) {
          log.error(ex);
        } //if (log.isErrorEnabled())
        // TrException is rethrown as is after logging, so it is not wrapped a second time by the
        // generic handler below.
        throw ex;
    
      } catch (Exception ex) {
        if (log.isErrorEnabled()) {
          log.error(ex);
        } //if (log.isErrorEnabled())
        // Other exceptions are wrapped keeping only their message, so callers always see
        // TrException.
        throw new TrException(ex.getMessage());
    
      } finally  {
	    			    
        // Cerrar recursos
        cerrarRecursos(pstmt, rs);
        cerrarRecursos(pstmtOrg, rsOrg);  
        cerrarRecursos(pstmtPerfiles, rsPerfiles);
        // The connection is handed back on every exit from the try, including the early return
        // when no organism matches.
        devolverConexion();
        
      } //finally

    // Null rather than an empty array is returned for no data. The same happens when the role
    // check fails, the user has no profiles, or no organism matches.
    if (listaResultado.size() == 0) {
      resultado = null;
    } else {      
      // The array is sized to the list so toArray fills it in place.
      resultado = new TrDefProcedimiento[listaResultado.size()];
      resultado = listaResultado.toArray(resultado);
    } //if(listaResultado.size()==0)
              
    return resultado;
  }
  
}
