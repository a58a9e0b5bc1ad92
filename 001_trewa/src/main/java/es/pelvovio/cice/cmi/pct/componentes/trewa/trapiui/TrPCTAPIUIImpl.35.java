package es.pelvovio.cice.cmi.pct.componentes.trewa.trapiui;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import trewa.bd.Campo;
import trewa.bd.RecursosBDUtil;
import trewa.bd.sql.ClausulaExclusion;
import trewa.bd.sql.ClausulaOrderBy;
import trewa.bd.sql.ClausulaWhere;
import trewa.bd.sql.OperadorLogico;
import trewa.bd.sql.OperadorWhere;
import trewa.bd.tpo.TpoDate;
import trewa.bd.tpo.TpoPK;
import trewa.bd.trapi.trapiui.TrAPIUIImpl;
import trewa.bd.trapi.trapiui.tpo.TrAccionDocumento;
import trewa.bd.trapi.trapiui.tpo.TrAccionTransicion;
import trewa.bd.trapi.trapiui.tpo.TrBloque;
import trewa.bd.trapi.trapiui.tpo.TrCondicionAccionAviso;
import trewa.bd.trapi.trapiui.tpo.TrCondicionDocumento;
import trewa.bd.trapi.trapiui.tpo.TrCondicionTransicion;
import trewa.bd.trapi.trapiui.tpo.TrConstante;
import trewa.bd.trapi.trapiui.tpo.TrConstanteGn;
import trewa.bd.trapi.trapiui.tpo.TrDocumentoExpediente;
import trewa.bd.trapi.trapiui.tpo.TrExpediente;
import trewa.bd.trapi.trapiui.tpo.TrExpedienteCaducado;
import trewa.bd.trapi.trapiui.tpo.TrExplorador;
import trewa.bd.trapi.trapiui.tpo.TrFase;
import trewa.bd.trapi.trapiui.tpo.TrPerfilUsuario;
import trewa.bd.trapi.trapiui.tpo.TrRelacionDefinida;
import trewa.bd.trapi.trapiui.tpo.TrSistema;
import trewa.bd.trapi.trapiui.tpo.TrTareaExpediente;
import trewa.bd.trapi.trapiui.tpo.TrTipoActo;
import trewa.bd.trapi.trapiui.tpo.TrTipoDocumento;
import trewa.bd.trapi.trapiui.tpo.TrTipoExpediente;
import trewa.bd.trapi.trapiui.tpo.TrTipoParrafo;
import trewa.bd.trapi.trapiui.tpo.TrVariable;
import trewa.bd.trapi.trapiui.tpo.TrVersionDefProcedimiento;
import trewa.exception.TrException;

/**
 * Offers "PCT" variants of the TrAPIUIImpl queries. They limit results to the established system
 * whenever it is not the default system named by the "TRSTMA" general constant. With the default
 * system, the queries run without that limit.
 */
public class TrPCTAPIUIImpl
  extends TrAPIUIImpl
  implements TrPCTAPIUI {


  /*******************************************************************************************
   *                                          ATRIBUTOS
   *******************************************************************************************/

  private TpoPK idStmaDefecto = null;


  /*******************************************************************************************
   *                                      METODOS PÚBLICOS
   *******************************************************************************************/




  /**
   * @see TrPCTAPIUI#obtenerAccionesDocumentoPCT(TpoPK, TpoPK, ClausulaWhere, ClausulaOrderBy)
   */
  @Override
  public TrAccionDocumento[] obtenerAccionesDocumentoPCT(TpoPK idDefProc, TpoPK idDocPer, ClausulaWhere where, ClausulaOrderBy orderBy)
      throws TrException {
    // Must run before filtrarSistema; with idStmaDefecto still null, the filter step would return
    // the clause unchanged.
    if (null == idStmaDefecto) {
      determinarSistemaDefecto();
    }
    // Restricts the rows by this type's own system column.
    ClausulaWhere whereFiltrado = filtrarSistema(where, TrAccionDocumento.CAMPO_REFSTMA);

    return obtenerAccionesDocumento(idDefProc, idDocPer, whereFiltrado, orderBy);
  }

  /**
   * @see TrPCTAPIUI#obtenerAccionesTransicionPCT(TpoPK, TpoPK, ClausulaWhere, ClausulaOrderBy)
   */
  @Override
  public TrAccionTransicion[] obtenerAccionesTransicionPCT(TpoPK idDefProc, TpoPK idTransicion, ClausulaWhere where,
      ClausulaOrderBy orderBy)
      throws TrException {
    if (null == idStmaDefecto) {
      determinarSistemaDefecto();
    }
    ClausulaWhere whereFiltrado = filtrarSistema(where, TrAccionTransicion.CAMPO_REFSTMA);

    return obtenerAccionesTransicion(idDefProc, idTransicion, whereFiltrado, orderBy);
  }

  /**
   * @see TrPCTAPIUI#obtenerBloquesDefinidosPCT(TpoPK, ClausulaWhere, ClausulaOrderBy)
   */
  @Override
  public TrBloque[] obtenerBloquesDefinidosPCT(TpoPK idBloque, ClausulaWhere where, ClausulaOrderBy orderBy)
      throws TrException {
    if (null == idStmaDefecto) {
      determinarSistemaDefecto();
    }
    ClausulaWhere whereFiltrado = filtrarSistema(where, TrBloque.CAMPO_REFSTMA);

    return obtenerBloquesDefinidos(idBloque, whereFiltrado, orderBy);
  }

  /**
   * @see TrPCTAPIUI#obtenerCondicionesAccionesAvisosPCT(TpoPK, TpoPK, String, String, ClausulaWhere, ClausulaOrderBy)
   */
  @Override
  public TrCondicionAccionAviso[] obtenerCondicionesAccionesAvisosPCT(TpoPK idDefProc, TpoPK idTranDocuOtTa,
      String tranDocuOtTa, String tipo, ClausulaWhere where, ClausulaOrderBy orderBy) throws TrException {
    if (null == idStmaDefecto) {
      determinarSistemaDefecto();
    }
    ClausulaWhere whereFiltrado = filtrarSistema(where, TrCondicionAccionAviso.CAMPO_REFSTMA);

    return obtenerCondicionesAccionesAvisos(idDefProc, idTranDocuOtTa, tranDocuOtTa, tipo, whereFiltrado, orderBy);
  }

  /**
   * @see TrPCTAPIUI#obtenerCondicionesDocumentoPCT(TpoPK, TpoPK, ClausulaWhere, ClausulaOrderBy)
   */
  @Override
  public TrCondicionDocumento[] obtenerCondicionesDocumentoPCT(TpoPK idDefProc, TpoPK idDocPer, ClausulaWhere where,
      ClausulaOrderBy orderBy) throws TrException {
    if (null == idStmaDefecto) {
      determinarSistemaDefecto();
    }
    ClausulaWhere whereFiltrado = filtrarSistema(where, TrCondicionDocumento.CAMPO_REFSTMA);

    return obtenerCondicionesDocumento(idDefProc, idDocPer, whereFiltrado, orderBy);
  }

  /**
   * @see TrPCTAPIUI#obtenerCondicionesTransicionPCT(TpoPK, TpoPK, ClausulaWhere, ClausulaOrderBy)
   */
  @Override
  public TrCondicionTransicion[] obtenerCondicionesTransicionPCT(TpoPK idDefProc, TpoPK idTransicion, ClausulaWhere where,
      ClausulaOrderBy orderBy) throws TrException {
    if (null == idStmaDefecto) {
      determinarSistemaDefecto();
    }
    ClausulaWhere whereFiltrado = filtrarSistema(where, TrCondicionTransicion.CAMPO_REFSTMA);

    return obtenerCondicionesTransicion(idDefProc, idTransicion, whereFiltrado, orderBy);
  }

  /**
   * @see TrPCTAPIUI#obtenerConstantesPCT(TpoPK, String, ClausulaWhere, ClausulaOrderBy)
   */
  @Override
  public TrConstante[] obtenerConstantesPCT(TpoPK idSistema, String idCte, ClausulaWhere where,
      ClausulaOrderBy orderBy) throws TrException {
    if (null == idStmaDefecto) {
      determinarSistemaDefecto();
    }
    TpoPK idStmaEstablecido = null;
    // The established system replaces the idSistema argument only when it is known and differs
    // from the default. Otherwise the caller's argument is passed on, and it may be null.
    TpoPK idStmaApi = obtenerSistemaEstablecido().getREFSTMA();
    if ((null != idStmaApi) && (null != idStmaDefecto) && !idStmaDefecto.equals(idStmaApi)) {
      idStmaEstablecido = idStmaApi;
    } else {
      idStmaEstablecido = idSistema;
    }
    // Besides choosing the system argument, the where clause is also restricted by the system
    // column.
    ClausulaWhere whereFiltrado = filtrarSistema(where, TrConstante.CAMPO_REFSTMA);

    return obtenerConstantes(idStmaEstablecido, idCte, whereFiltrado, orderBy);
  }

  /**
   * @see TrPCTAPIUI#obtenerDocumentosExpedientePCT(TpoPK, boolean, ClausulaWhere, ClausulaWhere, ClausulaWhere, ClausulaOrderBy, ClausulaOrderBy, ClausulaOrderBy)
   */
  @Override
  public TrDocumentoExpediente[] obtenerDocumentosExpedientePCT(TpoPK idExpediente,
      boolean soloUsuario,
      ClausulaWhere where,
      ClausulaWhere whereUsuario,
      ClausulaWhere whereFirmas,
      ClausulaOrderBy orderBy,
      ClausulaOrderBy orderByUsuarios,
      ClausulaOrderBy orderByFirmas)
      throws TrException {
    
    if (null == idStmaDefecto) {
      determinarSistemaDefecto();
    }
    ClausulaWhere whereFiltrado = filtrarSistema(where, TrDocumentoExpediente.CAMPO_REFSISTEMA);

    // Only where is restricted by system. whereUsuario and whereFirmas are passed through as
    // received.
    return obtenerDocumentosExpedientePCT(
        idExpediente, 
        soloUsuario, 
        whereFiltrado, 
        whereUsuario, 
        whereFirmas, 
        orderBy, 
        orderByUsuarios, 
        orderByFirmas, 
        null);    
  }
  
  /**
   * Uses the same system filter as the interface methods, but on the CAMPO_REFSISTEMA column of
   * TrDocumentoExpediente.
   */
  public TrDocumentoExpediente[] obtenerDocumentosExpedientePCT(TpoPK idExpediente, ClausulaWhere where, ClausulaOrderBy orderBy) throws TrException {
    if (null == idStmaDefecto) {
      determinarSistemaDefecto();
    }
    ClausulaWhere whereFiltrado = filtrarSistema(where, TrDocumentoExpediente.CAMPO_REFSISTEMA);

    return obtenerDocumentosExpediente(idExpediente, whereFiltrado, orderBy);

  }

  /**
   * @see TrPCTAPIUI#obtenerExpedientesEnFasePCT(TpoPK, TpoPK)
   */
  @Override
  public TrExpediente[] obtenerExpedientesEnFasePCT(TpoPK idStma, TpoPK idFase) throws TrException {
    if (null == idStmaDefecto) {
      determinarSistemaDefecto();
    }
    TpoPK idStmaEstablecido = null;
    TpoPK idStmaApi = obtenerSistemaEstablecido().getREFSTMA();
    if ((null != idStmaApi) && (null != idStmaDefecto) && !idStmaDefecto.equals(idStmaApi)) {
      idStmaEstablecido = idStmaApi;
    } else {
      idStmaEstablecido = idStma;
    }

    // This query takes no where clause, so the system restriction comes only through the chosen
    // system argument.
    return obtenerExpedientesEnFase(idStmaEstablecido, idFase);
  }

  /**
   * @see TrPCTAPIUI#obtenerExpedientesReservadosPCT(TpoPK)
   */
  @Override
  public TrExpediente[] obtenerExpedientesReservadosPCT(TpoPK idStma) throws TrException {
    if (null == idStmaDefecto) {
      determinarSistemaDefecto();
    }
    TpoPK idStmaEstablecido = null;
    TpoPK idStmaApi = obtenerSistemaEstablecido().getREFSTMA();
    if ((null != idStmaApi) && (null != idStmaDefecto) && !idStmaDefecto.equals(idStmaApi)) {
      idStmaEstablecido = idStmaApi;
    } else {
      idStmaEstablecido = idStma;
    }

    // As above, the system restriction comes only through the system argument.
    return obtenerExpedientesReservados(idStmaEstablecido);
  }

  /**
   * @see TrPCTAPIUI#obtenerPerfilesPCT(TpoPK, ClausulaWhere, ClausulaOrderBy)
   */
  @Override
  public TrPerfilUsuario[] obtenerPerfilesPCT(TpoPK idSistema, ClausulaWhere where, ClausulaOrderBy orderBy)
      throws TrException {
    if (null == idStmaDefecto) {
      determinarSistemaDefecto();
    }
    TpoPK idStmaEstablecido = null;
    TpoPK idStmaApi = obtenerSistemaEstablecido().getREFSTMA();
    if ((null != idStmaApi) && (null != idStmaDefecto) && !idStmaDefecto.equals(idStmaApi)) {
      idStmaEstablecido = idStmaApi;
    } else {
      idStmaEstablecido = idSistema;
    }
    ClausulaWhere whereFiltrado = filtrarSistema(where, TrPerfilUsuario.CAMPO_REFSTMA);

    return obtenerPerfiles(idStmaEstablecido, whereFiltrado, orderBy);
  }

  /**
   * @see TrPCTAPIUI#obtenerRelacionesDefinidasPCT(TpoPK, ClausulaWhere, ClausulaOrderBy)
   */
  @Override
  public TrRelacionDefinida[] obtenerRelacionesDefinidasPCT(TpoPK idStma, ClausulaWhere where, ClausulaOrderBy orderBy)
      throws TrException {
    if (null == idStmaDefecto) {
      determinarSistemaDefecto();
    }
    TpoPK idStmaEstablecido = null;
    TpoPK idStmaApi = obtenerSistemaEstablecido().getREFSTMA();
    if ((null != idStmaApi) && (null != idStmaDefecto) && !idStmaDefecto.equals(idStmaApi)) {
      idStmaEstablecido = idStmaApi;
    } else {
      idStmaEstablecido = idStma;
    }
    ClausulaWhere whereFiltrado = filtrarSistema(where, TrRelacionDefinida.CAMPO_REFSTMA);

    return obtenerRelacionesDefinidas(idStmaEstablecido, whereFiltrado, orderBy);
  }

  /**
   * @see TrPCTAPIUI#obtenerTiposActoAdmDefProcedimientoPCT(TpoPK, ClausulaWhere, ClausulaOrderBy)
   */
  @Override
  public TrTipoActo[] obtenerTiposActoAdmDefProcedimientoPCT(TpoPK idDefProc, ClausulaWhere where, ClausulaOrderBy orderBy)
      throws TrException {
    if (null == idStmaDefecto) {
      determinarSistemaDefecto();
    }
    ClausulaWhere whereFiltrado = filtrarSistema(where, TrTipoActo.CAMPO_REFSTMA);

    return obtenerTiposActoAdmDefProcedimiento(idDefProc, whereFiltrado, orderBy);
  }

  /**
   * @see TrPCTAPIUI#obtenerTiposExpedientePCT(TpoPK, ClausulaWhere, ClausulaOrderBy)
   */
  @Override
  public TrTipoExpediente[] obtenerTiposExpedientePCT(TpoPK idStma, ClausulaWhere where, ClausulaOrderBy orderBy)
      throws TrException {
    if (null == idStmaDefecto) {
      determinarSistemaDefecto();
    }
    TpoPK idStmaEstablecido = null;
    TpoPK idStmaApi = obtenerSistemaEstablecido().getREFSTMA();
    if ((null != idStmaApi) && (null != idStmaDefecto) && !idStmaDefecto.equals(idStmaApi)) {
      idStmaEstablecido = idStmaApi;
    } else {
      idStmaEstablecido = idStma;
    }
    ClausulaWhere whereFiltrado = filtrarSistema(where, TrTipoExpediente.CAMPO_REFSTMA);

    return obtenerTiposExpediente(idStmaEstablecido, whereFiltrado, orderBy);
  }

  /**
   * @see TrPCTAPIUI#obtenerTiposParrafoPCT(ClausulaWhere, ClausulaOrderBy)
   */
  @Override
  public TrTipoParrafo[] obtenerTiposParrafoPCT(ClausulaWhere where, ClausulaOrderBy orderBy) throws TrException {
    if (null == idStmaDefecto) {
      determinarSistemaDefecto();
    }
    ClausulaWhere whereFiltrado = filtrarSistema(where, TrTipoParrafo.CAMPO_REFSTMA);

    return obtenerTiposParrafo(whereFiltrado, orderBy);
  }

  /*******************************************************************************************
  *                                      METODOS PRIVADOS
  *******************************************************************************************/


  /**
   * Cierra el Statement y el ResultSet.
   * @param stmt
   * @param rs
   */
  private void cerrarRecursos(Statement stmt, ResultSet rs) {
    RecursosBDUtil.cerrarRecursos(stmt, rs);
  }

  /**
   * @param stma
   * @return boolean True cuando sea exitosa; false en caso de error.
   */
  @Override
  protected boolean establecerConexion(String stma) {
    return (super.establecerConexion(stma));
  }

  /**
   * @param strUsr
   * @param strPwd
   * @param stma
   * @return boolean True cuando sea exitosa; false en caso de error.
   */
  @Override
  protected boolean establecerConexion(String strUsr, String strPwd, String stma) {
    return (super.establecerConexion(strUsr, strPwd, stma));
  }

  /**
   * @param properties
   * @param stma
   * @return boolean True cuando sea exitosa; false en caso de error.
   */
  @Override
  protected boolean establecerConexion(Properties properties, String stma) {
    return (super.establecerConexion(properties, stma));
  }

  /**
   * @param perfil
   * @param stma
   * @return boolean True cuando sea exitosa; false en caso de error.
   */
  @Override
  protected boolean establecerPooledConexion(String perfil, String stma) {
    return super.establecerPooledConexion(perfil, stma);
  }

  /**
   * @param perfil
   * @param strUsr
   * @param strPwd
   * @param stma
   * @return True cuando sea exitosa; false en caso de error.
   */
  @Override
  protected boolean establecerPooledConexion(String perfil, String strUsr, String strPwd, String stma) {
    return (super.establecerPooledConexion(perfil, strUsr, strPwd, stma));
  }

  /**
   * Restricts a query to the established system, but only when that system is known and differs
   * from the default one. In every other case, including an unresolved default, whereRecibida is
   * returned unchanged, even if it is null. For example, with default REFSTMA 1, established 7 and
   * a received clause "X = 3", the result is (X = 3) AND campoSistema = "7".
   */
  private ClausulaWhere filtrarSistema(ClausulaWhere whereRecibida, Campo campoSistema) throws TrException {

    ClausulaWhere whereStmaEstablecido = null;
    TrSistema sistema = obtenerSistemaEstablecido();
    // The key is compared through equals on TpoPK. An established system equal to the default
    // never gets a filter, so it sees rows from every system.
    if ((null != sistema) && (null != idStmaDefecto) && !idStmaDefecto.equals(sistema.getREFSTMA())) {
      // The key value is put into the condition as its plain string form.
      String valorSistema = sistema.getREFSTMA().getPkVal().toPlainString();
      if ((null != whereRecibida) && (0 != whereRecibida.obtenerNumExpresiones())) {
        boolean stma = false;
        // stma ends up true when the received clause already contains campoSistema anywhere. Every
        // pass makes the same call.
        for (int i = 0; i < whereRecibida.obtenerNumExpresiones(); i++) {
          stma = whereRecibida.contieneCampo(campoSistema);
        }
        // The received clause is added as a single nested expression, so its own operator is kept
        // and the system condition is ANDed to it as a whole.
        if (!stma) {
          whereStmaEstablecido = new ClausulaWhere(OperadorLogico.AND);
          whereStmaEstablecido.addExpresion(whereRecibida);
          whereStmaEstablecido.addExpresion(campoSistema, OperadorWhere.OP_IGUAL, valorSistema);
        } else {
          // A caller that already filters on the system field keeps its own condition, so no
          // second system condition is added.
          whereStmaEstablecido = whereRecibida;
        }
      } else {
        // A null or empty clause gets a new clause holding only the system condition.
        whereStmaEstablecido = new ClausulaWhere();
        whereStmaEstablecido.addExpresion(campoSistema, OperadorWhere.OP_IGUAL, valorSistema);
      }
    } else {
      whereStmaEstablecido = whereRecibida;
    }

    return whereStmaEstablecido;
  }

  /**
   * Reads the general constant coded "TRSTMA" and sets idStmaDefecto to the REFSTMA of the system
   * whose CODSTMA equals its value. If the constant or the system is not found, idStmaDefecto
   * stays null, so every public method repeats this lookup on its next call. The result is kept
   * only in the field; callers ignore the returned value.
   */
  private TpoPK determinarSistemaDefecto() throws TrException {

    TpoPK dev = null;

    ClausulaWhere whereConstGn = new ClausulaWhere();
    whereConstGn.addExpresion(TrConstanteGn.CAMPO_CODCONSTANTE,
        OperadorWhere.OP_IGUAL,
        "TRSTMA");

    TrConstanteGn[] constantesGn = obtenerConstantesGenerales(null, whereConstGn, null);
    if ((null != constantesGn) && (0 < constantesGn.length)) {
      // Only the first constant row is used; any further rows with the same code are ignored.
      String stmaDefecto = constantesGn[0].getVALOR();

      ClausulaWhere whereStmaDefecto = new ClausulaWhere();
      whereConstGn.addExpresion(TrSistema.CAMPO_CODSTMA, OperadorWhere.OP_IGUAL, stmaDefecto);

      // The CODSTMA comparison in the loop below decides the match, so only a system whose code
      // equals stmaDefecto is taken.
      TrSistema[] sistemas = obtenerSistemas(null, whereStmaDefecto, null);
      if ((null != sistemas) && (0 < sistemas.length)) {
        for (TrSistema s : sistemas) {
          // If more than one system has that code, the last one in the returned order wins.
          if (stmaDefecto.equals(s.getCODSTMA())) {
            idStmaDefecto = s.getREFSTMA();
          }
        }
      }
    }

    return dev;
  }

	/**
	 * Returns null while the default system is still unresolved.
	 */
	public TpoPK getIdStmaDefecto() {
		return idStmaDefecto;
	}

	/**
	 * Assigning a value skips the "TRSTMA" lookup. Assigning null makes the next public call run
	 * the lookup again.
	 */
	public void setIdStmaDefecto(TpoPK idStmaDefecto) {
		this.idStmaDefecto = idStmaDefecto;
	}

  /**
   * @deprecated
   * @see TrPCTAPIUI#obtenerDocumentosExpedientePCT(TpoPK, boolean, ClausulaWhere, ClausulaOrderBy)
   */
  @Override
  @Deprecated
  public TrDocumentoExpediente[] obtenerDocumentosExpedientePCT(TpoPK idExpediente, boolean soloUsuario, 
      ClausulaWhere where,
      ClausulaOrderBy orderBy) throws TrException {
    
    if (null == idStmaDefecto) {
      determinarSistemaDefecto();
    }    
  // The system filter is applied in the five-argument overload called here, with no exclusions.
  return obtenerDocumentosExpedientePCT(idExpediente, soloUsuario, where, orderBy, null); // usa el copncepto de exclusiones
  }
  
  /**
   * @deprecated
   * @see TrPCTAPIUI#obtenerDocumentosExpedientePCT(TpoPK, boolean, ClausulaWhere, ClausulaOrderBy, ClausulaExclusion)
   */
  @Override
  @Deprecated
  public TrDocumentoExpediente[] obtenerDocumentosExpedientePCT(TpoPK idExpediente, 
      boolean soloUsuario, ClausulaWhere where,
      ClausulaOrderBy orderBy,
      ClausulaExclusion exclusiones) throws TrException {
    if (null == idStmaDefecto) {
      determinarSistemaDefecto();
    }
    // The filter applies to the TrDocumentoExpediente CAMPO_REFSISTEMA column, not a CAMPO_REFSTMA
    // field.
    ClausulaWhere whereFiltrado = filtrarSistema(where, TrDocumentoExpediente.CAMPO_REFSISTEMA);

    return obtenerDocumentosExpediente(idExpediente, soloUsuario, whereFiltrado, orderBy, exclusiones);
  }
  
  /**
   * @deprecated
   * @see TrPCTAPIUI#obtenerVersionesDefProcedimientoPCT(TpoPK, ClausulaWhere, ClausulaOrderBy)
   */
  @Override
  @Deprecated
  public TrVersionDefProcedimiento[] obtenerVersionesDefProcedimientoPCT(TpoPK idTipoExp, ClausulaWhere where,
      ClausulaOrderBy orderBy)
      throws TrException {
    if (null == idStmaDefecto) {
      determinarSistemaDefecto();
    }
    ClausulaWhere whereFiltrado = filtrarSistema(where, TrVersionDefProcedimiento.CAMPO_REFSTMA);

    return obtenerVersionesDefProcedimiento(idTipoExp, whereFiltrado, orderBy);
  }

  /**
   * @deprecated
   * @see TrPCTAPIUI#obtenerDatosFasePCT(TpoPK, ClausulaWhere, ClausulaOrderBy)
   */
  @Override
  @Deprecated
  public TrFase[] obtenerDatosFasePCT(TpoPK idFase, ClausulaWhere where, ClausulaOrderBy orderBy) throws TrException {
    if (null == idStmaDefecto) {
      determinarSistemaDefecto();
    }
    ClausulaWhere whereFiltrado = filtrarSistema(where, TrFase.CAMPO_REFSTMA);

    return obtenerDatosFase(idFase, whereFiltrado, orderBy);
  }

  /**
   * @deprecated
   * @see TrPCTAPIUI#obtenerExpedientesCaducadosPCT(TpoPK, TpoDate, TpoDate, String, ClausulaWhere, ClausulaOrderBy)
   */
  @Override
  @Deprecated
  public TrExpedienteCaducado[] obtenerExpedientesCaducadosPCT(TpoPK idStma, TpoDate fechaDesde, TpoDate fechaHasta,
      String tipo, ClausulaWhere where,
      ClausulaOrderBy orderBy) throws TrException {
    if (null == idStmaDefecto) {
      determinarSistemaDefecto();
    }
    TpoPK idStmaEstablecido = null;
    // The established system overrides idStma only when it differs from a resolved default; the
    // where clause is filtered as well.
    TpoPK idStmaApi = obtenerSistemaEstablecido().getREFSTMA();
    if ((null != idStmaApi) && (null != idStmaDefecto) && !idStmaDefecto.equals(idStmaApi)) {
      idStmaEstablecido = idStmaApi;
    } else {
      idStmaEstablecido = idStma;
    }
    ClausulaWhere whereFiltrado = filtrarSistema(where, TrExpedienteCaducado.CAMPO_REFSTMA);

    return obtenerExpedientesCaducados(idStmaEstablecido, fechaDesde, fechaHasta, tipo, whereFiltrado, orderBy);
  }

  /**
   * @deprecated
   * @see TrPCTAPIUI#obtenerTiposDocumentoPCT(TpoPK, ClausulaWhere, ClausulaOrderBy)
   */
  @Override
  @Deprecated
  public TrTipoDocumento[] obtenerTiposDocumentoPCT(TpoPK idStma, ClausulaWhere where, ClausulaOrderBy orderBy)
      throws TrException {
    if (null == idStmaDefecto) {
      determinarSistemaDefecto();
    }
    TpoPK idStmaEstablecido = null;
    TpoPK idStmaApi = obtenerSistemaEstablecido().getREFSTMA();
    if ((null != idStmaApi) && (null != idStmaDefecto) && !idStmaDefecto.equals(idStmaApi)) {
      idStmaEstablecido = idStmaApi;
    } else {
      idStmaEstablecido = idStma;
    }
    ClausulaWhere whereFiltrado = filtrarSistema(where, TrTipoDocumento.CAMPO_REFSTMA);

    return obtenerTiposDocumento(idStmaEstablecido, whereFiltrado, orderBy);
  }

  /**
   * @deprecated
   * @see TrPCTAPIUI#obtenerVariablesSistemaPCT(TpoPK, ClausulaWhere, ClausulaOrderBy)
   */
  @Override
  @Deprecated
  public TrVariable[] obtenerVariablesSistemaPCT(TpoPK idStma, ClausulaWhere where, ClausulaOrderBy orderBy)
      throws TrException {
    if (null == idStmaDefecto) {
      determinarSistemaDefecto();
    }
    TpoPK idStmaEstablecido = null;
    TpoPK idStmaApi = obtenerSistemaEstablecido().getREFSTMA();
    if ((null != idStmaApi) && (null != idStmaDefecto) && !idStmaDefecto.equals(idStmaApi)) {
      idStmaEstablecido = idStmaApi;
    } else {
      idStmaEstablecido = idStma;
    }
    ClausulaWhere whereFiltrado = filtrarSistema(where, TrVariable.CAMPO_REFSTMA);

    return obtenerVariablesSistema(idStmaEstablecido, whereFiltrado, orderBy);
  }

  /**
   * @deprecated
   * @see TrPCTAPIUI#explorarExpedientesPCT(TpoPK, TpoPK, TpoPK, TpoDate, TpoDate, String, String, String, String, String)
   */
  @Override
  @Deprecated
  public TrExplorador[] explorarExpedientesPCT(TpoPK idSistema, TpoPK idTipoExpte, TpoPK idDefProc,
      TpoDate fechaAltaIni, TpoDate fechaAltaFin,
      String soloVigentes, String ordenarPor, String pendientes, String caducados,
      String reservados) throws TrException {
    if (null == idStmaDefecto) {
      determinarSistemaDefecto();
    }
    TpoPK idStmaEstablecido = null;
    TpoPK idStmaApi = obtenerSistemaEstablecido().getREFSTMA();
    if ((null != idStmaApi) && (null != idStmaDefecto) && !idStmaDefecto.equals(idStmaApi)) {
      idStmaEstablecido = idStmaApi;
    } else {
      idStmaEstablecido = idSistema;
    }

    // explorarExpedientes takes no where clause, so the chosen system argument is the only system
    // restriction.
    return explorarExpedientes(idStmaEstablecido, idTipoExpte, idDefProc, fechaAltaIni, fechaAltaFin,
        soloVigentes, ordenarPor, pendientes, caducados, reservados);
  }

  /**
   * @deprecated
   * @see TrPCTAPIUI#obtenerTareasExpedientePCT(TpoPK, boolean, ClausulaWhere, ClausulaOrderBy)
   */
  @Override
  @Deprecated
  public TrTareaExpediente[] obtenerTareasExpedientePCT(TpoPK idExp, boolean soloUsuario, ClausulaWhere where,
      ClausulaOrderBy orderBy)
      throws TrException {
    if (null == idStmaDefecto) {
      determinarSistemaDefecto();
    }
    ClausulaWhere whereFiltrado = filtrarSistema(where, TrTareaExpediente.CAMPO_REFSTMA);

    return obtenerTareasExpediente(idExp, soloUsuario, whereFiltrado, orderBy);
  }
}
