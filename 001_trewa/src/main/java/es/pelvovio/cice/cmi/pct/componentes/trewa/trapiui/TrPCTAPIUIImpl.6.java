package es.pelvovio.cice.cmi.pct.componentes.trewa.trapiui;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import trewa.bd.sql.ClausulaOrderBy;
import trewa.bd.sql.ClausulaWhere;
import trewa.bd.sql.GeneradorOrderBy;
import trewa.bd.sql.GeneradorWhere;
import trewa.bd.tpo.TpoDate;
import trewa.bd.tpo.TpoPK;
import trewa.bd.trapi.trapiui.TrAPIUIImpl;
import trewa.bd.trapi.trapiui.tpo.TrMensajeCondicionAccion;
import trewa.bd.trapi.trapiui.tpo.TrTransicion;
import trewa.bd.trapi.trapiui.tpo.TrUsuario;
import trewa.exception.TrException;
import trewa.util.LoggableStatement;
import trewa.util.TrUtil;

/**
 * Extends TrAPIUIImpl with its own queries. Every method follows the same order: check the
 * connection, validate the arguments, build the SQL text, bind the parameters in placeholder
 * order, and close resources and return the connection in finally.
 */
public class TrPCTAPIUIImpl extends TrAPIUIImpl implements TrPCTAPIUI {

	/**
	 * Devuelve un boolean indicando si existe el código de usuario proporcionado
	 * 
	 * @param codUsuario Obligatorio. Identifica el usuario del cual se quiere saber si existe.
	 * @param where Permite filtrar por cualquier campo disponible en <b>TrUsuario</b>.
	 * 
	 * @return boolean. Flag indicando si se ha encontrado el valor indicado
	 * 		   como TrUsuario
	 */
	@Override
	public boolean existeUsuarioPCT(String codUsuario, ClausulaWhere where) throws TrException {

		String methodName = "existeUsuarioPCT(String,ClausulaWhere) ";

		if (log.isDebugEnabled()) {
			log.debug("Dentro del método " + methodName, methodName);
			StringBuffer sb = new StringBuffer("Parámetros :: ");
			sb.append(" codUsuario:").append(codUsuario);
			sb.append(" where:").append(where);
			log.debug(sb.toString(), methodName);
		}

		//
		// Comprobamos que haya conexion
		//
		if (!hayConexion()) {
			throw new TrException("Se ha perdido la conexión");
		}

		// An empty code is rejected the same way as null.
		if (codUsuario == null || codUsuario.equals("")) {
			throw new TrException("Se debe indicar el código de usuario");
		}

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		boolean existe = false;
		Connection conn = null;
		ArrayList<Object> listaParametros = new ArrayList<Object>();

		try {
			conn = obtenerConexion();

			// Quitamos del where el campo C_USUARIO, que se filtra aparte.
			if (where != null) {
				where.eliminaCampo(TrUsuario.CAMPO_CODUSUARIO);
			}

			String strWhere = GeneradorWhere.generarWhere(where, listaParametros);

			StringBuffer query = new StringBuffer("SELECT C_USUARIO ");
			query.append(" FROM GN_USUARIOS ");
			// The AND form assumes strWhere already opens the WHERE clause whenever where is not
			// null.
			if (where != null) {
				query.append(strWhere);
				query.append(" AND C_USUARIO = ?");
			} else {
				query.append(" WHERE C_USUARIO = ?");
			}
			pstmt = TrUtil.createPreparedStatement(conn, query, log.isDebugEnabled());

			// Ejecutamos la consulta
			int indice = 1;

			// Binding order must match the placeholder order in the text. The where parameters
			// come first and the user code comes last, because " AND C_USUARIO = ?" is appended
			// after strWhere.
			indice = GeneradorWhere.establecerParametrosWhere(pstmt, indice, listaParametros);
			pstmt.setString(indice++, codUsuario);

			if (log.isDebugEnabled()) {
				log.debug(((LoggableStatement) pstmt).getQueryString(), methodName);
			}

			rs = pstmt.executeQuery();
			// Existence means at least one row. Later rows are never read.
			if (rs.next()) {
				existe = true;
			}

		} catch (Exception ex) {
			if (log.isErrorEnabled()) {
				log.error(ex);
			}
			// Every failure, including a TrException, leaves here as a new TrException that
			// carries only the message.
			throw new TrException(ex.getMessage());
		} finally {
			// Statement and result set are closed, and the connection is returned, on success and
			// on failure alike.
			cerrarRecursos(pstmt, rs);
			devolverConexion();
		}

		return existe;

	} 

	/**
	 * Comprueba si un expediente ha pasado por una fase.
	 *
	 * @param idExpediente Obligatorio. Identifica el expediente en el que se quiere
	 *                     consultar.
	 * @param idFase       Identifica la fase en la que se quiere consultar.
	 *                     Obligatorio si no se indica where.
	 * @param where        Permite filtrar por cualquier campo disponible en
	 *                     <b>TrExpedienteEnFase</b> y en <b>TrFase</b>.
	 *
	 * @return boolean. Flag indicando si se ha encontrado la fase
	 */
	@Override
	public boolean comprobarExpedientePasadoFasePCT(TpoPK idExpediente, TpoPK idFase, ClausulaWhere where)
			throws TrException {

		String methodName = "comprobarExpedientePasadoFasePCT(TpoPK,TpoPK,ClausulaWhere)";

		if (log.isDebugEnabled()) {
			log.debug("Dentro del método " + methodName, methodName);
			StringBuffer sb = new StringBuffer("Parámetros :: ");
			sb.append(" idExpediente:").append(idExpediente);
			sb.append(" idFase:").append(idFase);
			sb.append(" where:").append(where);
			log.debug(sb.toString(), methodName);
		}

		//
		// Comprobamos que haya conexion
		//
		if (!hayConexion()) {
			throw new TrException("Se ha perdido la conexión");
		}

		boolean existe = false;

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Connection conn = null;
		ArrayList<Object> listaParametros = new ArrayList<Object>();

		if (idExpediente == null || idExpediente.getPkVal() == null) {
			throw new TrException("Se debe indicar la referencia del expediente.");
		}

		// A fase may be omitted only when a where is given. Without a where, the query needs
		// idFase at line 199.
		if ((idFase == null || idFase.getPkVal() == null) && (where == null)) {
			throw new TrException("Se debe indicar la referencia de la fase o algún filtro.");
		}

		try {
			conn = obtenerConexion();

			String strWhere = GeneradorWhere.generarWhere(where, listaParametros);

			StringBuffer query = new StringBuffer("SELECT * FROM ( SELECT ");

			// With a where, the inline view FA also joins TR_FASES and exposes fase columns under
			// aliases such as NOMBFASE and ORDENFASE. strWhere is applied outside the view, so its
			// fields must use those names.
			if (where != null) {
				query.append("X_FASE, ");
				query.append("F.C_NOMBRE as NOMBFASE, ");
				query.append("F.D_DESCRIPCION as DESCFASE, ");
				query.append("F.STMA_X_STMA, ");
				query.append("F.T_AUXILIAR, ");
				query.append("F.N_ORDEN as ORDENFASE, ");
				query.append("F.TIEV_X_TIEV, ");
				query.append("F.META_X_META as X_META, ");
				query.append("F.L_INFORMAR as INFFASE, ");
			}

			query.append("X_EXEF, ");
			query.append("EXPE_X_EXPE, ");
			query.append("FASE_X_FASE ");

			query.append("FROM TR_EXPEDIENTES_EN_FASE E ");
			if (where != null) {
				// TR_FASES is listed without a join inside the view. The link
				// FA.X_FASE=FA.FASE_X_FASE is applied outside it, at line 194.
				query.append(", TR_FASES F) FA");
			} else {
				// Without a where, the view reads only TR_EXPEDIENTES_EN_FASE and the WHERE is
				// opened here.
				query.append(" ) FA WHERE ");
			}
			if (where != null) {
				query.append(strWhere);
				// The expediente and fase keys are written into the text, not bound. Only the
				// where parameters are bound at line 207.
				query.append(" AND FA.EXPE_X_EXPE=" + idExpediente.getPkVal());
				query.append(" AND FA.X_FASE=FA.FASE_X_FASE");
				if (idFase != null && idFase.getPkVal() != null) {
					query.append(" AND FA.X_FASE=" + idFase.getPkVal());
				}
			} else {
				// idFase is non-null here, because the check at line 158 requires it when where is
				// null.
				query.append(" FA.FASE_X_FASE=" + idFase.getPkVal());
				query.append(" AND FA.EXPE_X_EXPE=" + idExpediente.getPkVal());
			}
			pstmt = TrUtil.createPreparedStatement(conn, query, log.isDebugEnabled());

			// Ejecutamos la consulta
			int indice = 1;

			indice = GeneradorWhere.establecerParametrosWhere(pstmt, indice, listaParametros);

			if (log.isDebugEnabled()) {
				log.debug(((LoggableStatement) pstmt).getQueryString(), methodName);
			}

			rs = pstmt.executeQuery();
			if (rs.next()) {
				existe = true;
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
			cerrarRecursos(pstmt, rs);
			devolverConexion();
		}

		return existe;

	}

	
	/**
	 * Returns the transitions that are valid for the definición de procedimiento, optionally
	 * limited to the active user's T or A permission and to a starting fase, and filtered by the
	 * result of evaluarCondAccTrans against condVisual. The expediente and fase are checked only
	 * when given. A null fecha means now. The result is never null and is empty when nothing
	 * matches.
	 */
	@Override
	public TrTransicion[] obtenerTransicionesPermitidasPCT(TpoPK idFase, TpoPK idDefProc, TpoPK idExpediente, TpoDate fecha,
            String condVisual, boolean soloUsuario, ClausulaWhere where, ClausulaOrderBy orderBy)
            throws TrException {

		String methodName = "obtenerTransicionesPermitidasPCT(TpoPK,TpoPK,TpoPK,TpoDate,String,boolean,ClausulaWhere,ClausulaOrderBy)";

		if (log.isDebugEnabled()) {
			log.debug("Dentro del método " + methodName, methodName);
			StringBuffer sb = new StringBuffer("Parámetros :: ");
			sb.append(" idFase:").append(idFase);
			sb.append(" idDefProc:").append(idDefProc);
			sb.append(" idExpediente:").append(idExpediente);
			sb.append(" fecha:").append(fecha);
			sb.append(" condVisual:").append(condVisual);
			sb.append(" soloUsuario:").append(soloUsuario);
			sb.append(" where:").append(where);
			sb.append(" orderBy:").append(orderBy);
			log.debug(sb.toString(), methodName);
		}

		//
		// Comprobamos que haya conexion
		//
		if (!hayConexion()) {
			throw new TrException("Se ha perdido la conexión");
		}

		TrTransicion[] transiciones = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Connection conn = null;
		ArrayList<TrMensajeCondicionAccion> msjCondAcc = new ArrayList<TrMensajeCondicionAccion>();
		ArrayList<TrTransicion> datosTrans = new ArrayList<TrTransicion>();
		String strWhere = "";
		String strOrderBy = "";

		ArrayList<Object> listaParametros = new ArrayList<Object>();

		//
		// Comprobaciones previas
		//

		// Debe estar mantenido como usuario, definición de procedimiento
		comprobarRoles("TR_R_USUARIO");

		// Comprobar definición de procedimiento
		comprobarDefProcedimiento(idDefProc, true);


		// Si existe expediente, hay que comprobarlo
		if (idExpediente != null && idExpediente.getPkVal() != null) {
			// Comprobar la existencia del expediente pasado por parámetro, y si
			// hace falta,
			// comprobamos que no esté cerrado.
			comprobarExpediente(idExpediente, null);
		}

		// Si existe fase, hay que comprobarla
		if (idFase != null && idFase.getPkVal() != null) {
			// Comprobar que existe la fase
			comprobarFase(idFase);
		}

		// Si no se ha pasado una fecha se toma la del sistema
		if (fecha == null) {
			// When fecha is not null but holds no value, the caller's object is changed in place
			// to the current time.
			fecha = new TpoDate(new Timestamp(System.currentTimeMillis()));
		} else if (fecha.getDateVal() == null) {
			fecha.setDateVal(new Timestamp(System.currentTimeMillis()));
		}

		// The check is case-insensitive, so "s", "n" and "t" pass. Any other non-null value raises
		// error 20126.
		if (condVisual != null && (!condVisual.equalsIgnoreCase("S") && !condVisual.equalsIgnoreCase("N") && !condVisual.equalsIgnoreCase("T"))) {
			throw gestionError(20126L);

		}

		if (condVisual == null) {
			condVisual = "S";
		}

		try {
			conn = obtenerConexion();
			// Generar clausula WHERE y ORDER BY
			strWhere = GeneradorWhere.generarWhere(where, listaParametros);
			strOrderBy = GeneradorOrderBy.generarOrderBy(orderBy);

			// Formamos la Query y ejecutamos la consulta
			StringBuffer query = new StringBuffer("SELECT DISTINCT");
			query.append(" T.X_TRAN,");
			query.append(" T.T_ETIQUETA,");
			query.append(" T.D_TRANSICION,");
			query.append(" T.V_TIPO");
			query.append(" FROM  TR_TRANSICIONES T,");
			query.append(" TR_TRANSICIONES_X_TIPOS_EVOLS TE");
			if (soloUsuario) {
				query.append(" ,TR_TRANSEVOL_X_PERFILES TP");
				query.append(" ,TR_USUARIOS_X_PERFILES_USUARIO UPU");
			}
			query.append(strWhere);
			// The join conditions open the WHERE clause themselves when the generated where is
			// empty, and otherwise extend it with AND.
			query.append((strWhere.equals("") ? " WHERE " : " AND "));
			query.append(" T.X_TRAN=TE.TRAN_X_TRAN");
			if (soloUsuario) {
				query.append(" AND TE.TRAN_X_TRAN=TP.TXTE_X_TRAN");
				query.append(" AND TE.TIEV_X_TIEV=TP.TXTE_X_TIEV");
				// Together with the profile joins above, this keeps only transitions reachable
				// through a profile of the user bound at line 381.
				query.append(" AND TP.PEUS_X_PEUS = UPU.PEUS_X_PEUS");
				// Filtrar SOLO las transiciones para las que el usuario
				// activo del sistema tiene permiso
				query.append(" AND UPU.USUA_C_USUARIO = ?");
			}

			// Obteniendo solamente transiciones validas; despues se
			// evalua la condicion de accion segun el expediente y la
			// fecha (evaluarCondAccTrans) para decidir si se incluyen
			// en los datos devueltos.
			query.append(" AND T.L_VALIDA = 'S'");

			// Filtrar solamente las transiciones que posean como valor de permiso
			// T (Total) o A (Administrador) para el usuario activo.
			if (soloUsuario) {
				query.append(" AND (TP.V_PERMISO='T' OR TP.V_PERMISO='A')");
			}

			// Filtrando las transiciones segun su tipo de evolucion
			query.append(" AND TE.TIEV_X_TIEV = ? ");

			// Filtrando las transiciones segun la fase
			if (idFase != null && idFase.getPkVal() != null) {
				// The fase is written into the text, so it adds no placeholder to bind.
				query.append(" AND T.FASE_X_FASE_INI = " + idFase.toString() + " ");
			} else {
				// Filtrando por tipo distinto de EN (Eventuales en General) y
				// ES (Eventual espec)
				query.append(" AND T.V_TIPO NOT IN ('ES','EN')");
				// Without a fase, only non-eventual transitions with no parent transition and no
				// starting fase are returned.
				query.append(" AND T.TRAN_X_TRAN IS NULL");
				query.append(" AND T.FASE_X_FASE_INI IS NULL ");
			}

			query.append(strOrderBy);

			pstmt = TrUtil.createPreparedStatement(conn, query, log.isDebugEnabled());

			// Ejecutamos la consulta
			int indice = 1;
			// Placeholders are bound in text order: the where parameters first, then the user only
			// when soloUsuario is true, then the TE.TIEV_X_TIEV value. Reordering the SQL requires
			// reordering these calls.
			indice = GeneradorWhere.establecerParametrosWhere(pstmt, indice, listaParametros);
			if (soloUsuario) {
				// strUsuario is inherited and is the active user matched against
				// UPU.USUA_C_USUARIO.
				pstmt.setString(indice++, strUsuario);
			}
			// The TE.TIEV_X_TIEV placeholder is bound with the key of idDefProc.
			pstmt.setBigDecimal(indice++, idDefProc.getPkVal());

			if (log.isDebugEnabled()) {
				log.debug(((LoggableStatement) pstmt).getQueryString(), methodName);
			}

			rs = pstmt.executeQuery();
			while (rs.next()) {
				TpoPK idTrans = new TpoPK(rs.getBigDecimal("X_TRAN"));
				// The condition is evaluated once per row. Empty TpoPK objects are passed for the
				// other keys, and msjCondAcc is shared across all rows.
				int temp = evaluarCondAccTrans(idExpediente, idTrans, new TpoPK(), idDefProc, fecha.getDateVal(), new TpoPK(), msjCondAcc, "C", "V");
				// S keeps rows where temp is not -1, N keeps rows where temp is -1, and T keeps
				// every row.
				if ((temp != -1 && (condVisual.equalsIgnoreCase("S") || condVisual.equalsIgnoreCase("T"))) || (temp == -1 && (condVisual.equalsIgnoreCase("N") || condVisual.equalsIgnoreCase("T")))) {

					//
					// Guardamos los datos de las transiciones que permiten
					// ejecutar acciones sobre expedientes
					//
					TrTransicion trans = new TrTransicion();

					trans.setREFTRANSICION(idTrans);
					trans.setETIQUETA(rs.getString("T_ETIQUETA"));
					trans.setTIPO(rs.getString("V_TIPO"));
					trans.setDESCRIPCION(rs.getString("D_TRANSICION"));// Se recupera la descripción

					datosTrans.add(trans);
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
			cerrarRecursos(pstmt, rs);
			devolverConexion();
		}

		// Obtenemos las transiciones
		transiciones = new TrTransicion[datosTrans.size()];
		// The array is sized exactly, so toArray fills it and returns it. With no rows it is an
		// empty array.
		transiciones = (TrTransicion[]) (datosTrans.toArray(transiciones));

		return transiciones;
	}


	/**
	 * Obtiene los eventos eventuales, espec&iacute;ficos y generales dados una
	 * definici&oacute;n de procedimiento y un estado de evoluci&oacute;n.
	 *
	 * @param idDefProc    Obligatorio. Identifica la definici&oacute;n de
	 *                     procedimiento en la cual se van a recuperar los eventos
	 *                     del procedimiento.
	 * @param idExpediente Identifica el expediente y su estado completo sobre el
	 *                     cual se quieren recuperar los eventos.
	 * @param fecha        Permite consultar los eventos posibles en unos
	 *                     determinados momentos en el tiempo. Por defecto, se pasa
	 *                     el momento actual
	 * @param soloUsuario  Si es true, busca los eventos para los que el usuario
	 *                     activo del sistema tiene permiso. Si es false, entonces
	 *                     busca todos los eventos posibles sin tener en cuenta una
	 *                     determinada asignación.
	 * @param condVisual   Permitido S,N,T. Indica si se debe
	 *                     comprobar la condición visual de los eventos
	 *                     encontrados.<br>
	 *                     S: añade al resultado los eventos con condición visual. <br>
	 *                     N: añade los eventos con condición visual falsa. <br>
	 *                     T: no tiene en cuenta la condición visual y añade todos
	 *                     los eventos encontrados. <br>
	 *                     Por defecto si no se indica se asume S.
	 * @param where        Permite filtrar por cualquier campo disponible en
	 *                     <b>TrTransicion</b>.
	 * @param orderBy      Permite establecer campos de ordenación diferentes al
	 *                     código del evento.
	 *
	 * @return array de <b>TrTransicion</b>. Array de los eventos definidos para un
	 *         estado de evolución determinado
	 */
	@Override
	public TrTransicion[] obtenerEventosPosiblesPCT(TpoPK idDefProc, TpoPK idExpediente, TpoDate fecha,
			String condVisual, boolean soloUsuario, ClausulaWhere where, ClausulaOrderBy orderBy)
			throws TrException {

		String methodName = "obtenerEventosPosiblesPCT(TpoPK,TpoPK,TpoDate,String,boolean,ClausulaWhere,ClausulaOrderBy)";

		if (log.isDebugEnabled()) {
			log.debug("Dentro del método " + methodName, methodName);
			StringBuffer sb = new StringBuffer("Parámetros :: ");
			sb.append(" idDefProc:").append(idDefProc);
			sb.append(" idExpediente:").append(idExpediente);
			sb.append(" fecha:").append(fecha);
			sb.append(" condVisual:").append(condVisual);
			sb.append(" soloUsuario:").append(soloUsuario);
			sb.append(" where:").append(where);
			sb.append(" orderBy:").append(orderBy);
			log.debug(sb.toString(), methodName);
		}

		//
		// Comprobamos que haya conexion
		//
		if (!hayConexion()) {
			throw new TrException("Se ha perdido la conexión");
		}

		TrTransicion[] eventos = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Connection conn = null;
		ArrayList<TrMensajeCondicionAccion> msjCondAcc = new ArrayList<TrMensajeCondicionAccion>();
		ArrayList<TrTransicion> datosEventos = new ArrayList<TrTransicion>();
		String strWhere = "";
		String strOrderBy = "";

		ArrayList<Object> listaParametros = new ArrayList<Object>();

		//
		// Comprobaciones previas
		//

		// Debe estar mantenido como usuario, definición de procedimiento
		comprobarRoles("TR_R_USUARIO");

		// Comprobar definición de procedimiento
		comprobarDefProcedimiento(idDefProc, true);

		// Si existe expediente, hay que comprobarlo
		if (idExpediente != null && idExpediente.getPkVal() != null) {
			// Comprobar la existencia del expediente pasado por parámetro, y si
			// hace falta,
			// comprobamos que no esté cerrado.
			comprobarExpediente(idExpediente, null);
		}

		// Si no se ha pasado una fecha se toma la del sistema
		if (fecha == null)
			fecha = new TpoDate(new Timestamp(System.currentTimeMillis()));
		else if (fecha.getDateVal() == null)
			fecha.setDateVal(new Timestamp(System.currentTimeMillis()));

		// La condicion visual solo admite S, N o T
		if (condVisual != null &&
				(!condVisual.equalsIgnoreCase("S") && !condVisual.equalsIgnoreCase("N") && !condVisual.equalsIgnoreCase("T"))
				)
			throw gestionError(20126L);

		// Si no se indica la condicion visual se asume S
		if (condVisual == null) condVisual = "S";

		// The same validation order and defaults as obtenerTransicionesPermitidasPCT apply here,
		// except that no fase is checked or filtered.
		try {
			conn = obtenerConexion();
			// Generar clausula WHERE y ORDER BY
			strWhere = GeneradorWhere.generarWhere(where, listaParametros);
			strOrderBy = GeneradorOrderBy.generarOrderBy(orderBy);

			// Formamos la Query y ejecutamos la consulta
			StringBuffer query = new StringBuffer("SELECT DISTINCT");
			query.append(" T.X_TRAN,");
			query.append(" T.T_ETIQUETA,");
			query.append(" T.D_TRANSICION,");
			query.append(" T.V_TIPO");
			query.append(" FROM  TR_TRANSICIONES T,");
			query.append(" TR_TRANSICIONES_X_TIPOS_EVOLS TE");
			if (soloUsuario) {
				query.append(" ,TR_TRANSEVOL_X_PERFILES TP");
				query.append(" ,TR_USUARIOS_X_PERFILES_USUARIO UPU");
			}
			query.append(strWhere);
			query.append((strWhere.equals("") ? " WHERE " : " AND "));
			query.append(" T.X_TRAN=TE.TRAN_X_TRAN");
			if (soloUsuario) {
				query.append(" AND TE.TRAN_X_TRAN=TP.TXTE_X_TRAN");
				query.append(" AND TE.TIEV_X_TIEV=TP.TXTE_X_TIEV");
				query.append(" AND TP.PEUS_X_PEUS = UPU.PEUS_X_PEUS");
				// Filtrar SOLO las transiciones para las que el usuario
				// activo del sistema tiene permiso
				query.append(" AND UPU.USUA_C_USUARIO = ?");
			}

			// Obteniendo solamente transiciones validas; despues se
			// evalua la condicion de accion segun el expediente y la
			// fecha (evaluarCondAccTrans) para decidir si se incluyen
			// en los datos devueltos.
			query.append(" AND T.L_VALIDA = 'S'");

			// Filtrar solamente las transiciones que posean como valor de permiso
			// T (Total) o A (Administrador) para el usuario activo.
			if (soloUsuario)
				query.append(" AND (TP.V_PERMISO='T' OR TP.V_PERMISO='A')");

			// Filtrando las transiciones segun su tipo de evolucion
			query.append(" AND TE.TIEV_X_TIEV = ? ");

			// Filtrando por tipo EN (Eventuales en General)
			// o ES (Eventual espec)
			query.append(" AND T.V_TIPO IN ('ES','EN') ");

			// Only types ES and EN are kept, which is the complement of the no-fase branch in
			// obtenerTransicionesPermitidasPCT.
			query.append(strOrderBy);

			pstmt = TrUtil.createPreparedStatement(conn, query, log.isDebugEnabled());

			// Ejecutamos la consulta
			int indice = 1;
			indice = GeneradorWhere.establecerParametrosWhere(pstmt, indice, listaParametros);
			if (soloUsuario) pstmt.setString(indice++, strUsuario);
			// As in obtenerTransicionesPermitidasPCT, the where parameters are bound first, then
			// the user when soloUsuario is true, then the idDefProc key for TE.TIEV_X_TIEV.
			pstmt.setBigDecimal(indice++, idDefProc.getPkVal());

			if (log.isDebugEnabled()) log.debug(((LoggableStatement) pstmt).getQueryString(), methodName);

			rs = pstmt.executeQuery();
			while (rs.next()) {
				TpoPK idTrans = new TpoPK(rs.getBigDecimal("X_TRAN"));
				int temp = evaluarCondAccTrans(idExpediente, idTrans, new TpoPK(), idDefProc, fecha.getDateVal(), new TpoPK(), msjCondAcc, "C", "V");

				// Según el valor de la condición visual se devolverán
				// o no las transiciones obtenidas por esta consulta.
				if ((temp != -1 && (condVisual.equalsIgnoreCase("S") || condVisual.equalsIgnoreCase("T"))) ||
						(temp == -1 && (condVisual.equalsIgnoreCase("N") || condVisual.equalsIgnoreCase("T")))) {

					//
					// Guardamos los datos de las transiciones que permiten ejecutar acciones sobre
					// expedientes
					//
					TrTransicion trans = new TrTransicion();

					trans.setREFTRANSICION(idTrans);
					trans.setETIQUETA(rs.getString("T_ETIQUETA"));
					trans.setTIPO(rs.getString("V_TIPO"));
					trans.setDESCRIPCION(rs.getString("D_TRANSICION"));// Se recupera la descripción

					datosEventos.add(trans);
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
			cerrarRecursos(pstmt, rs);
			devolverConexion();
		}

		// Obtenemos las transiciones
		eventos = new TrTransicion[datosEventos.size()];
		// The result is never null. With no matching events it is an empty array.
		eventos = (TrTransicion[]) (datosEventos.toArray(eventos));
		return eventos;
	}

}
