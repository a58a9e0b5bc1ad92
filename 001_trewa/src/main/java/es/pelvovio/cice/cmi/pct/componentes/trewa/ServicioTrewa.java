package es.pelvovio.cice.cmi.pct.componentes.trewa;

import es.pelvovio.cice.cmi.pct.componentes.trewa.trapiui.TrPCTAPIUI;

import java.io.InputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import trewa.bd.Campo;
import trewa.bd.sql.ClausulaWhere;
import trewa.bd.sql.OperadorLogico;
import trewa.bd.sql.OperadorWhere;
import trewa.bd.tpo.TpoDate;
import trewa.bd.tpo.TpoPK;
import trewa.bd.trapi.trapiui.TrAPIUI;
import trewa.bd.trapi.trapiui.tpo.TrDatosContacto;
import trewa.bd.trapi.trapiui.tpo.TrDefProcedimiento;
import trewa.bd.trapi.trapiui.tpo.TrDocumentoPermitido;
import trewa.bd.trapi.trapiui.tpo.TrEmpleado;
import trewa.bd.trapi.trapiui.tpo.TrEvolucionExpediente;
import trewa.bd.trapi.trapiui.tpo.TrExpediente;
import trewa.bd.trapi.trapiui.tpo.TrFase;
import trewa.bd.trapi.trapiui.tpo.TrFaseActualExpediente;
import trewa.bd.trapi.trapiui.tpo.TrInteresado;
import trewa.bd.trapi.trapiui.tpo.TrMensajeCondicionAccion;
import trewa.bd.trapi.trapiui.tpo.TrOrganismo;
import trewa.bd.trapi.trapiui.tpo.TrPerfilUsuario;
import trewa.bd.trapi.trapiui.tpo.TrPuestoTrabajo;
import trewa.bd.trapi.trapiui.tpo.TrSistema;
import trewa.bd.trapi.trapiui.tpo.TrTransicion;
import trewa.bd.trapi.trapiui.tpo.TrUsuario;
import trewa.bd.trapi.trapiui.tpo.TrValorParametro;
import trewa.exception.TrException;

/**
 * Static helpers over the Trewa API. Each operation has a deprecated TrAPIUI form and a TrPCTAPIUI
 * form with the same checks and results.
 */
public class ServicioTrewa implements Serializable {

    private static final long serialVersionUID = 1357768656694444746L;

    /**
     * INDICE_CERO.
     */
    private static final int INDICE_CERO = 0;

    /**
     * MAX_ELEMENTOS_CLAUSULAWHERE_IN.
     */
    private static final int MAX_ELEMENTOS_CLAUSULAWHERE_IN = 1000;

    /**
     * @deprecated Usar { @link #obtenerSistemaTrewa(TrPCTAPIUI, String) }
     *             Obtiene el sistema con el código indicado.
     *
     * @param apiUI     {@link TrAPIUI}
     * @param codSistema {@link String}
     * @return TrSistema
     * @throws TrException si ocurre alguna incidencia.
     */
    @Deprecated
    public static TrSistema obtenerSistemaTrewa(
            final TrAPIUI apiUI, final String codSistema) throws TrException {
        TrSistema sistema;

        if (codSistema == null) {
            throw new TrException("Se debe indicar el c\u00f3digo del sistema.");
        } else {
            ClausulaWhere cW = new ClausulaWhere();
            cW.addExpresion(TrSistema.CAMPO_CODSTMA, OperadorWhere.OP_IGUAL,
                    codSistema);
            TrSistema[] sistemas = apiUI.obtenerSistemas(null, cW, null);
            // A null code is rejected, but an unknown code gives null. Only the first matching
            // system is returned.
            if (sistemas == null || sistemas.length == 0) {
                sistema = null;
            } else {
                sistema = sistemas[INDICE_CERO];
            }
        }

        return sistema;
    }

    /**
     * Obtiene el sistema con el código indicado.
     *
     * @param apiUI      {@link TrPCTAPIUI}
     * @param codSistema {@link String}
     * @return TrSistema
     * @throws TrException si ocurre alguna incidencia.
     */
    public static TrSistema obtenerSistemaTrewa(
            final TrPCTAPIUI apiUI, final String codSistema) throws TrException {
        TrSistema sistema;

        if (codSistema == null) {
            throw new TrException("Se debe indicar el c\u00f3digo del sistema.");
        } else {
            ClausulaWhere cW = new ClausulaWhere();
            cW.addExpresion(TrSistema.CAMPO_CODSTMA, OperadorWhere.OP_IGUAL,
                    codSistema);
            TrSistema[] sistemas = apiUI.obtenerSistemas(null, cW, null);
            // A null code is rejected, but an unknown code gives null. Only the first matching
            // system is returned.
            if (sistemas == null || sistemas.length == 0) {
                sistema = null;
            } else {
                sistema = sistemas[INDICE_CERO];
            }
        }

        return sistema;
    }

    /**
     * @deprecated Usar { @link #obtenerProcedimiento(TrPCTAPIUI, String, String) }
     *             Obtiene un procedimiento mediante el código del sistema y la abreviatura
     *             del mismo.
     *
     * @param apiUI        {@link TrAPIUI}
     * @param codSistema    {@link String}
     * @param abreviaturaProc {@link String}
     * @return TrDefProcedimiento
     * @throws TrException si ocurre alguna incidencia.
     */
    @Deprecated
    public static TrDefProcedimiento obtenerProcedimiento(final TrAPIUI apiUI,
            final String codSistema, final String abreviaturaProc)
            throws TrException {
        TrDefProcedimiento tProcedimiento;

        if (abreviaturaProc == null) {
            throw new TrException("Se debe indicar la abreviatura del procedimiento.");
        } else {
            // The system key is resolved first. The procedure is then searched by abbreviation
            // within that system, since the same abbreviation can appear under other systems.
            TrSistema sistema = obtenerSistemaTrewa(apiUI, codSistema);
            if (sistema == null) {
                throw new TrException("No se ha encontrado el sistema con el c\u00f3digo indicado.");
            }
            String idSistema = sistema.getREFSTMA().getPkVal().toString();

            ClausulaWhere cw = new ClausulaWhere();
            cw.addExpresion(TrDefProcedimiento.CAMPO_ABREVIATURA,
                    OperadorWhere.OP_IGUAL, abreviaturaProc);
            cw.addExpresion(TrDefProcedimiento.CAMPO_REFSTMA, OperadorWhere.OP_IGUAL,
                    idSistema);

            TrDefProcedimiento[] procs = apiUI.obtenerDefProcedimientosDefinidos(
                    null, cw, null);

            // A missing procedure gives null, not an exception. Callers check for null themselves.
            if (procs == null || procs.length == 0) {
                tProcedimiento = null;
            } else {
                tProcedimiento = procs[INDICE_CERO];
            }
        }

        return tProcedimiento;
    }

    /**
     * Obtiene un procedimiento mediante el código del sistema y la abreviatura
     * del mismo.
     *
     * @param apiUI           {@link TrPCTAPIUI}
     * @param codSistema       {@link String}
     * @param abreviaturaProc {@link String}
     * @return TrDefProcedimiento
     * @throws TrException si ocurre alguna incidencia.
     */
    public static TrDefProcedimiento obtenerProcedimiento(
            final TrPCTAPIUI apiUI, final String codSistema,
            final String abreviaturaProc) throws TrException {
        TrDefProcedimiento tProcedimiento;

        if (abreviaturaProc == null) {
            throw new TrException("Se debe indicar la abreviatura del procedimiento.");
        } else {
            // The system key is resolved first. The procedure is then searched by abbreviation
            // within that system, since the same abbreviation can appear under other systems.
            TpoPK refSistema = apiUI.obtenerReferenciaSistemaPCT(codSistema);
            if (refSistema == null) {
                throw new TrException("No se ha encontrado el sistema con el c\u00f3digo indicado.");
            }
            String idSistema = refSistema.getPkVal().toString();

            ClausulaWhere cw = new ClausulaWhere();
            cw.addExpresion(TrDefProcedimiento.CAMPO_ABREVIATURA,
                    OperadorWhere.OP_IGUAL, abreviaturaProc);
            cw.addExpresion(TrDefProcedimiento.CAMPO_REFSTMA, OperadorWhere.OP_IGUAL,
                    idSistema);

            TrDefProcedimiento[] procs = apiUI.obtenerDefProcedimientosDefinidos(
                    null, cw, null);

            // A missing procedure gives null, not an exception. Callers check for null themselves.
            if (procs == null || procs.length == 0) {
                tProcedimiento = null;
            } else {
                tProcedimiento = procs[INDICE_CERO];
            }
        }

        return tProcedimiento;
    }

    /**
     * @deprecated Usar { @link #obtenerUnidadOrganica(TrPCTAPIUI, String) }
     *             Obtiene la unidad organica a partir de su código.
     *
     * @param apiUI   {@link TrAPIUI}
     * @param codOrg {@link String}
     * @return TrOrganismo
     * @throws TrException si ocurre alguna incidencia.
     */
    @Deprecated
    public static TrOrganismo obtenerUnidadOrganica(final TrAPIUI apiUI,
            final String codOrg) throws TrException {
        TrOrganismo tOrganismo;

        if (codOrg == null) {
            throw new TrException("Se debe indicar el c\u00f3digo de la unidad org\u00e1nica.");
        } else {
            ClausulaWhere cw = new ClausulaWhere();
            cw.addExpresion(TrOrganismo.CAMPO_CODORG, OperadorWhere.OP_IGUAL, codOrg);

            TrOrganismo[] orgs = apiUI.obtenerOrganismos(null, cw, null);
            // An unknown code gives null, and only the first matching unit is returned.
            if (orgs == null || orgs.length == 0) {
                tOrganismo = null;
            } else {
                tOrganismo = orgs[INDICE_CERO];
            }
        }

        return tOrganismo;
    }

    /**
     * Obtiene la unidad organica a partir de su código.
     *
     * @param apiUI   {@link TrPCTAPIUI}
     * @param codOrg {@link String}
     * @return TrOrganismo
     * @throws TrException si ocurre alguna incidencia.
     */
    public static TrOrganismo obtenerUnidadOrganica(final TrPCTAPIUI apiUI,
            final String codOrg) throws TrException {
        TrOrganismo tOrganismo;

        if (codOrg == null) {
            throw new TrException("Se debe indicar el c\u00f3digo de la unidad org\u00e1nica.");
        } else {
            ClausulaWhere cw = new ClausulaWhere();
            cw.addExpresion(TrOrganismo.CAMPO_CODORG, OperadorWhere.OP_IGUAL, codOrg);

            TrOrganismo[] orgs = apiUI.obtenerOrganismos(null, cw, null);
            // An unknown code gives null, and only the first matching unit is returned.
            if (orgs == null || orgs.length == 0) {
                tOrganismo = null;
            } else {
                tOrganismo = orgs[INDICE_CERO];
            }
        }

        return tOrganismo;
    }

    /**
     * @deprecated Usar { @link #obtenerPuestosTrabajo(TrPCTAPIUI, String, String) }
     *             Obtiene los puestos de trabajo de un usuario
     *
     * @param apiUI    {@link TrAPIUI}
     * @param codigoUsu {@link String}
     * @param codOrg   {@link String}
     * @return TrEmpleado[]
     * @throws TrException si ocurre alguna incidencia.
     */
    @Deprecated
    public static TrEmpleado[] obtenerPuestosTrabajo(final TrAPIUI apiUI,
            final String codigoUsu, final String codOrg) throws TrException {
        TrEmpleado[] empleados;

        if (codigoUsu == null) {
            throw new TrException("Se debe indicar el c\u00f3digo del usuario.");
        } else {
            ClausulaWhere cw = new ClausulaWhere();
            cw.addExpresion(TrUsuario.CAMPO_CODUSUARIO, OperadorWhere.OP_IGUAL,
                    codigoUsu);
            // The user's existence is checked before querying positions, so an unknown code gives
            // an explicit error instead of an empty result.
            TrUsuario[] usuarios = apiUI.obtenerUsuarios(null, cw, null);
            if (usuarios == null || usuarios.length == 0) {
                throw new TrException("No existe ning\u00fan usuario con el c\u00f3digo indicado.");
            } else {
                cw = new ClausulaWhere();
                // Only active positions are returned: those with no end date.
                cw.addExpresion(TrEmpleado.CAMPO_FECHACESE, OperadorWhere.OP_IS_NULL);
                TpoPK pkOrg = null;
                // A null codOrg means positions in every organisational unit. A non-null codOrg
                // must name an existing unit.
                if (codOrg != null) {
                    pkOrg = obtenerUnidadOrganica(apiUI, codOrg).getREFORGANISMO();
                }
                empleados = apiUI.obtenerEmpleados(codigoUsu, pkOrg, null, cw, null);
            }
        }

        return empleados;
    }

    /**
     * Obtiene los puestos de trabajo de un usuario
     *
     * @param apiUI    {@link TrPCTAPIUI}
     * @param codigoUsu {@link String}
     * @param codOrg   {@link String}
     * @return TrEmpleado[]
     * @throws TrException si ocurre alguna incidencia.
     */
    public static TrEmpleado[] obtenerPuestosTrabajo(final TrPCTAPIUI apiUI,
            final String codigoUsu, final String codOrg) throws TrException {
        TrEmpleado[] empleados;

        if (codigoUsu == null) {
            throw new TrException("Se debe indicar el c\u00f3digo del usuario.");
        } else {
            ClausulaWhere cw = new ClausulaWhere();
            cw.addExpresion(TrUsuario.CAMPO_CODUSUARIO, OperadorWhere.OP_IGUAL,
                    codigoUsu);
            // The user's existence is checked before querying positions, so an unknown code gives
            // an explicit error instead of an empty result.
            if (!apiUI.existeUsuarioPCT(codigoUsu, null)) {
                throw new TrException("No existe ning\u00fan usuario con el c\u00f3digo indicado.");
            } else {
                cw = new ClausulaWhere();
                // Only active positions are returned: those with no end date.
                cw.addExpresion(TrEmpleado.CAMPO_FECHACESE, OperadorWhere.OP_IS_NULL);
                TpoPK pkOrg = null;
                // A null codOrg means positions in every organisational unit. A non-null codOrg
                // must name an existing unit.
                if (codOrg != null) {
                    pkOrg = obtenerUnidadOrganica(apiUI, codOrg).getREFORGANISMO();
                }
                empleados = apiUI.obtenerEmpleados(codigoUsu, pkOrg, null, cw, null);
            }
        }

        return empleados;
    }

    /**
     * @deprecated Usar { @link #obtenerEmpleadosPuestoTrabajo(TrPCTAPIUI, String, String) }
     *             Obtiene los empleados con un puesto de trabajo.
     *
     * @param apiUI  {@link TrAPIUI}
     * @param codPT {@link String}
     * @param codOrg {@link String}
     * @return TrEmpleado[]
     * @throws TrException si ocurre alguna incidencia.
     */
    @Deprecated
    public static TrEmpleado[] obtenerEmpleadosPuestoTrabajo(
            final TrAPIUI apiUI, final String codPT, final String codOrg)
            throws TrException {
        TrEmpleado[] ret;

        if (codPT == null) {
            throw new TrException("Se debe indicar el c\u00f3digo del puesto de trabajo.");
        }

        if (codOrg == null) {
            throw new TrException("Se debe indicar el c\u00f3digo de la unidad org\u00e1nica.");
        }

        ClausulaWhere cwPuesto = new ClausulaWhere();
        cwPuesto.addExpresion(TrPuestoTrabajo.CAMPO_CODPTOTRAB, OperadorWhere.OP_IGUAL,
                codPT);

        TrPuestoTrabajo[] puestos = apiUI.obtenerPuestosTrabajo(null, cwPuesto,
                null);

        if (puestos == null || puestos.length == 0) {
            throw new TrException("No existe ning\u00fan puesto de trabajo con el c\u00f3digo indicado.");
        }

        ClausulaWhere cwOrganismo = new ClausulaWhere();
        cwOrganismo.addExpresion(TrOrganismo.CAMPO_CODORG, OperadorWhere.OP_IGUAL,
                codOrg);

        TrOrganismo[] organismos = apiUI.obtenerOrganismos(null, cwOrganismo,
                null);

        if (organismos == null || organismos.length == 0) {
            throw new TrException("No existe ning\u00fan organismo con el c\u00f3digo indicado.");
        }

        // Only the first position and the first unit that match their codes are used.
        ret = apiUI.obtenerEmpleados(null, organismos[INDICE_CERO].getREFORGANISMO(),
                puestos[INDICE_CERO].getCODPTOTRAB(), null, null);

        return ret;
    }

    /**
     * Obtiene los empleados con un puesto de trabajo.
     *
     * @param apiUI  {@link TrPCTAPIUI}
     * @param codPT {@link String}
     * @param codOrg {@link String}
     * @return TrEmpleado[]
     * @throws TrException si ocurre alguna incidencia.
     */
    public static TrEmpleado[] obtenerEmpleadosPuestoTrabajo(
            final TrPCTAPIUI apiUI, final String codPT, final String codOrg)
            throws TrException {
        TrEmpleado[] ret;

        if (codPT == null) {
            throw new TrException("Se debe indicar el c\u00f3digo del puesto de trabajo.");
        }

        if (codOrg == null) {
            throw new TrException("Se debe indicar el c\u00f3digo de la unidad org\u00e1nica.");
        }

        ClausulaWhere cwPuesto = new ClausulaWhere();
        cwPuesto.addExpresion(TrPuestoTrabajo.CAMPO_CODPTOTRAB, OperadorWhere.OP_IGUAL,
                codPT);

        TrPuestoTrabajo[] puestos = apiUI.obtenerPuestosTrabajo(null, cwPuesto,
                null);

        if (puestos == null || puestos.length == 0) {
            throw new TrException("No existe ning\u00fan puesto de trabajo con el c\u00f3digo indicado.");
        }

        ClausulaWhere cwOrganismo = new ClausulaWhere();
        cwOrganismo.addExpresion(TrOrganismo.CAMPO_CODORG, OperadorWhere.OP_IGUAL,
                codOrg);

        TrOrganismo[] organismos = apiUI.obtenerOrganismos(null, cwOrganismo,
                null);

        if (organismos == null || organismos.length == 0) {
            throw new TrException("No existe ning\u00fan organismo con el c\u00f3digo indicado.");
        }

        // Only the first position and the first unit that match their codes are used.
        ret = apiUI.obtenerEmpleados(null, organismos[INDICE_CERO].getREFORGANISMO(),
                puestos[INDICE_CERO].getCODPTOTRAB(), null, null);

        return ret;
    }

    /**
     * @deprecated Usar { @link #comprobarExpedientePasadoFase(TrPCTAPIUI, TpoPK, String) }
     *             Obtiene un flag sobre si el expediente ha pasado por la fase
     *             indicada.
     *
     * @param apiUI       {@link TrAPIUI}
     * @param idExpediente {@link TpoPK}
     * @param nombreFase  {@link String}
     * @return boolean
     * @throws TrException si ocurre alguna incidencia.
     */
    @Deprecated
    public static boolean comprobarExpedientePasadoFase(final TrAPIUI apiUI,
            final TpoPK idExpediente, final String nombreFase)
            throws TrException {
		
		boolean bResultado = false;

        // A key whose value prints as blank is rejected just like a null key. A key with a null
        // value fails when toString is called.
        if (idExpediente == null
                || "".equals(idExpediente.getPkVal().toString().trim())) {
            throw new TrException("Se debe indicar el n\u00famero del expediente en trewa.");
        } else if (nombreFase == null) {
            throw new TrException("Se debe indicar el nombre de la fase.");
        } else {
            TrEvolucionExpediente[] evoluciones = apiUI.obtenerEvolucionExpediente(
                    idExpediente, null, null);
            // An expediente with no evolution history has never passed through any phase, so the
            // result is false.
            if (evoluciones == null) {
                return bResultado;
            }
            for (int i = 0; i < evoluciones.length; i++) {
                TrEvolucionExpediente evolucion = evoluciones[i];
                // Phases are matched by exact, case-sensitive name. The first match stops the
                // scan.
                if (nombreFase.equals(evolucion.getFASE().getNOMBRE())) {
                    bResultado = true;
                    break;
                }
            }
        }

        return bResultado;
    }

    /**
     * Obtiene un flag sobre si el expediente ha pasado por la fase indicada.
     *
     * @param apiUI       {@link TrPCTAPIUI}
     * @param idExpediente {@link TpoPK}
     * @param nombreFase  {@link String}
     * @return boolean
     * @throws TrException si ocurre alguna incidencia.
     */
    public static boolean comprobarExpedientePasadoFase(final TrPCTAPIUI apiUI,
            final TpoPK idExpediente, final String nombreFase)
            throws TrException {

        // A key whose value prints as blank is rejected just like a null key. A key with a null
        // value fails when toString is called.
        if (idExpediente == null
                || "".equals(idExpediente.getPkVal().toString().trim())) {
            throw new TrException("Se debe indicar el n\u00famero del expediente en trewa.");
        } else if (nombreFase == null) {
            throw new TrException("Se debe indicar el nombre de la fase.");
        } else {
            ClausulaWhere where = new ClausulaWhere();
            where.addExpresion(TrFase.CAMPO_NOMBRE, OperadorWhere.OP_IGUAL,
                    nombreFase);
            // The phase name goes in as a filter, and the API decides whether the expediente
            // passed through a phase that matches it.
            return apiUI.comprobarExpedientePasadoFasePCT(idExpediente, null,
                    where);
        }
    }

    /**
     * @deprecated Usar { @link #tramitarExpediente(TrPCTAPIUI, TpoPK, String, String, String, String, String, boolean, boolean) }
     *             tramita el expediente a traves del procedimiento y la fase
     *             actual.
     *
     * @param apiUI                  {@link TrAPIUI}
     * @param idExpediente            {@link TpoPK}
     * @param codSistema               {@link String}
     * @param abreviaturaProc          {@link String}
     * @param nombreFaseInicial        {@link String}
     * @param etiquetaTransicion      {@link String}
     * @param observaciones           {@link String}
     * @param compruebaPerfilesUsuario {@link boolean}
     * @param compruebaTareasObligatorias {@link boolean}
     * @throws TrException si ocurre alguna incidencia.
     */
    @Deprecated
    public static void tramitarExpediente(final TrAPIUI apiUI,
            final TpoPK idExpediente, final String codSistema,
            final String abreviaturaProc, final String nombreFaseInicial,
            final String etiquetaTransicion, final String observaciones,
            final boolean compruebaPerfilesUsuario,
            final boolean compruebaTareasObligatorias) throws TrException {
        // A key whose value prints as blank is rejected just like a null key. A key with a null
        // value fails when toString is called.
        if (idExpediente == null
                || "".equals(idExpediente.getPkVal().toString().trim())) {
            throw new TrException("Se debe indicar el n\u00famero del expediente en trewa.");
        } else if (etiquetaTransicion == null) {
            throw new TrException("Se debe indicar la etiqueta de la transici\u00f3n.");
        } else {
            TrDefProcedimiento procedimiento = obtenerProcedimiento(apiUI,
                    codSistema, abreviaturaProc);
            if (procedimiento == null) {
                throw new TrException("No se ha obtenido ning\u00fan procedimiento con el identificador indicado.");
            }
            // nombreFaseInicial is required here, because obtenerRefFase throws when it or
            // codSistema is null.
            TpoPK faseInicial = obtenerRefFase(apiUI, nombreFaseInicial, codSistema);
            ClausulaWhere cWTransicion = new ClausulaWhere();
            cWTransicion.addExpresion(TrTransicion.CAMPO_ETIQUETA,
                    OperadorWhere.OP_IGUAL, etiquetaTransicion);
            // Only transitions that carry the given label and are allowed from the named phase for
            // this expediente are returned. compruebaPerfilesUsuario controls whether the user's
            // profiles also restrict them.
            TrTransicion[] transiciones = apiUI.obtenerTransicionesPermitidas(
                    faseInicial, procedimiento.getREFDEFPROC(), idExpediente,
                    null, "S", compruebaPerfilesUsuario, cWTransicion, null);
            if (transiciones == null || transiciones.length == 0) {
                throw new TrException("No se ha obtenido ninguna transici\u00f3n con el identificador indicado.");
            }
            // When several transitions share the label, the first one returned is used.
            apiUI.tramitarExpediente(idExpediente, faseInicial,
                    transiciones[INDICE_CERO].getREFTRANSICION(),
                    procedimiento.getREFDEFPROC(), null, null, null,
                    observaciones, compruebaTareasObligatorias);
        }
    }

    /**
     * tramita el expediente a traves del procedimiento y la fase actual.
     *
     * @param apiUI                   {@link TrPCTAPIUI}
     * @param idExpediente            {@link TpoPK}
     * @param codSistema              {@link String}
     * @param abreviaturaProc         {@link String}
     * @param nombreFaseInicial       {@link String}
     * @param etiquetaTransicion      {@link String}
     * @param observaciones           {@link String}
     * @param compruebaPerfilesUsuario {@link boolean}
     * @param compruebaTareasObligatorias {@link boolean}
     * @throws TrException si ocurre alguna incidencia.
     */
    public static void tramitarExpediente(final TrPCTAPIUI apiUI,
            final TpoPK idExpediente, final String codSistema,
            final String abreviaturaProc, final String nombreFaseInicial,
            final String etiquetaTransicion, final String observaciones,
            final boolean compruebaPerfilesUsuario,
            final boolean compruebaTareasObligatorias) throws TrException {
        // A key whose value prints as blank is rejected just like a null key. A key with a null
        // value fails when toString is called.
        if (idExpediente == null
                || "".equals(idExpediente.getPkVal().toString().trim())) {
            throw new TrException("Se debe indicar el n\u00famero del expediente en trewa.");
        } else if (etiquetaTransicion == null) {
            throw new TrException("Se debe indicar la etiqueta de la transici\u00f3n.");
        } else {
            TpoPK refProcedimiento = apiUI.obtenerReferenciaProcedimientoPCT(
                    codSistema, abreviaturaProc);
            if (refProcedimiento == null) {
                throw new TrException("No se ha obtenido ning\u00fan procedimiento con el identificador indicado.");
            }
            // nombreFaseInicial is required here, because obtenerRefFase throws when it or
            // codSistema is null.
            TpoPK faseInicial = obtenerRefFase(apiUI, nombreFaseInicial, codSistema);
            ClausulaWhere cWTransicion = new ClausulaWhere();
            cWTransicion.addExpresion(TrTransicion.CAMPO_ETIQUETA,
                    OperadorWhere.OP_IGUAL, etiquetaTransicion);
            // Only transitions that carry the given label and are allowed from the named phase for
            // this expediente are returned. compruebaPerfilesUsuario controls whether the user's
            // profiles also restrict them.
            TrTransicion[] transiciones = apiUI.obtenerTransicionesPermitidas(
                    faseInicial, refProcedimiento, idExpediente, null, "S",
                    compruebaPerfilesUsuario, cWTransicion, null);
            if (transiciones == null || transiciones.length == 0) {
                throw new TrException("No se ha obtenido ninguna transici\u00f3n con el identificador indicado.");
            }
            // When several transitions share the label, the first one returned is used.
            apiUI.tramitarExpediente(idExpediente, faseInicial,
                    transiciones[INDICE_CERO].getREFTRANSICION(), refProcedimiento, null,
                    null, null, observaciones, compruebaTareasObligatorias);
        }
    }

    /**
     * @deprecated Usar { @link #generarDocumento(TrPCTAPIUI, String, String, TpoPK, String, String, String, TpoPK) }
     *             Genera el documento permitido, una vez comprobado que se cumplen las
     *             condiciones necesarias para ello.
     *
     * @param apiUI                {@link TrAPIUI}
     * @param codSistema             {@link String}
     * @param abreviaturaProc        {@link String}
     * @param idExpediente          {@link TpoPK}
     * @param nombreFase            {@link String}
     * @param etiquetaDocPermitido  {@link String}
     * @param observaciones         {@link String}
     * @param docExp                {@link TpoPK}
     * @return TrMensajeCondicionAccion[]
     * @throws TrException si ocurre alguna incidencia.
     */
    @Deprecated
    public static TrMensajeCondicionAccion[] generarDocumento(
            final TrAPIUI apiUI, final String codSistema,
            final String abreviaturaProc, final TpoPK idExpediente,
            final String nombreFase, final String etiquetaDocPermitido,
            final String observaciones, TpoPK docExp) throws TrException {

        // A key whose value prints as blank is rejected just like a null key. A key with a null
        // value fails when toString is called.
        if (idExpediente == null
                || "".equals(idExpediente.getPkVal().toString().trim())) {
            throw new TrException("Se debe indicar el n\u00famero del expediente en trewa.");
        } else if (etiquetaDocPermitido == null) {
            throw new TrException("Se debe indicar la etiqueta del documento permitido.");
        } else {

            TpoPK idFase = obtenerRefFase(apiUI, nombreFase, codSistema);

            TrDefProcedimiento procedimiento = obtenerProcedimiento(apiUI,
                    codSistema, abreviaturaProc);
            if (procedimiento == null) {
                throw new TrException("No se ha obtenido ning\u00fan procedimiento con el identificador indicado.");
            }

            TpoPK idProc = procedimiento.getREFDEFPROC();

            TrDocumentoPermitido docPermitido = null;

            /* Trewa. Inicio */
            ClausulaWhere clausulaWhere = new ClausulaWhere();
            clausulaWhere.addExpresion(TrDocumentoPermitido.CAMPO_ETIQUETA,
                    OperadorWhere.OP_IGUAL, etiquetaDocPermitido);
            // The permitted document is searched by label within the phase, the procedure and the
            // expediente. If several share the label, the first one is used.
            TrDocumentoPermitido[] docsPermitidos = apiUI.obtenerDocumentosPermitidos(
                    idFase, idProc, idExpediente, null, "T", false,
                    clausulaWhere, null);
            if (docsPermitidos != null && docsPermitidos.length != 0) {
                docPermitido = docsPermitidos[INDICE_CERO];
            } else {
                throw new TrException("No se ha obtenido el documento permitido con los par\u00e1metros indicados.");
            }
            /* Trewa. Fin */

            if (docExp == null) {
                docExp = new TpoPK();
            }

            // The document is generated with no parameter values.
            TrValorParametro[] parametros = new TrValorParametro[0];
            TrMensajeCondicionAccion[] msjs = apiUI.generarDocumento(
                    idExpediente, docPermitido.getREFDOCPER(), idProc, null,
                    null, observaciones, parametros, docExp);

            return msjs;
        }
    }

    /**
     * Genera el documento permitido, una vez comprobado que se cumplen las
     * condiciones necesarias para ello.
     *
     * @param apiUI                {@link TrPCTAPIUI}
     * @param codSistema             {@link String}
     * @param abreviaturaProc        {@link String}
     * @param idExpediente          {@link TpoPK}
     * @param nombreFase            {@link String}
     * @param etiquetaDocPermitido  {@link String}
     * @param observaciones         {@link String}
     * @param docExp                {@link TpoPK}
     * @return TrMensajeCondicionAccion[]
     * @throws TrException si ocurre alguna incidencia.
     */
    public static TrMensajeCondicionAccion[] generarDocumento(
            final TrPCTAPIUI apiUI, final String codSistema,
            final String abreviaturaProc, final TpoPK idExpediente,
            final String nombreFase, final String etiquetaDocPermitido,
            final String observaciones, TpoPK docExp) throws TrException {

        // A key whose value prints as blank is rejected just like a null key. A key with a null
        // value fails when toString is called.
        if (idExpediente == null
                || "".equals(idExpediente.getPkVal().toString().trim())) {
            throw new TrException("Se debe indicar el n\u00famero del expediente en trewa.");
        } else if (etiquetaDocPermitido == null) {
            throw new TrException("Se debe indicar la etiqueta del documento permitido.");
        } else {

            TpoPK idFase = obtenerRefFase(apiUI, nombreFase, codSistema);

            TpoPK idProc = apiUI.obtenerReferenciaProcedimientoPCT(codSistema,
                    abreviaturaProc);
            if (idProc == null) {
                throw new TrException("No se ha obtenido ning\u00fan procedimiento con el identificador indicado.");
            }

            TrDocumentoPermitido docPermitido = null;

            /* Trewa. Inicio */
            ClausulaWhere clausulaWhere = new ClausulaWhere();
            clausulaWhere.addExpresion(TrDocumentoPermitido.CAMPO_ETIQUETA,
                    OperadorWhere.OP_IGUAL, etiquetaDocPermitido);
            // The permitted document is searched by label within the phase, the procedure and the
            // expediente. If several share the label, the first one is used.
            TrDocumentoPermitido[] docsPermitidos = apiUI.obtenerDocumentosPermitidos(
                    idFase, idProc, idExpediente, null, "T", false,
                    clausulaWhere, null);
            if (docsPermitidos != null && docsPermitidos.length != 0) {
                docPermitido = docsPermitidos[INDICE_CERO];
            } else {
                throw new TrException("No se ha obtenido el documento permitido con los par\u00e1metros indicados.");
            }
            /* Trewa. Fin */

            if (docExp == null) {
                docExp = new TpoPK();
            }

            // The document is generated with no parameter values.
            TrValorParametro[] parametros = new TrValorParametro[0];
            TrMensajeCondicionAccion[] msjs = apiUI.generarDocumento(
                    idExpediente, docPermitido.getREFDOCPER(), idProc, null,
                    null, observaciones, parametros, docExp);

            return msjs;
        }
    }

    /**
     * @deprecated Usar { @link #altaTrewa(TrPCTAPIUI, String, String, String, Date, String, String, String) }
     *             Crea un expediente, en su estado inicial a traves de la etiqueta de la
     *             transicion.
     *
     * @param apiUI             {@link TrAPIUI}
     * @param abreviaturaProc     {@link String}
     * @param etiquetaTransicion {@link String}
     * @param codSistema          {@link String}
     * @param fechaAlta           {@link Date}
     * @param numExp              {@link String}
     * @param tituloExp           {@link String}
     * @param observaciones      {@link String}
     * @return TpoPK
     * @throws TrException si ocurre alguna incidencia.
     */
    @Deprecated
    public static TpoPK altaTrewa(final TrAPIUI apiUI,
            final String abreviaturaProc, final String etiquetaTransicion,
            final String codSistema, final Date fechaAlta, final String numExp,
            final String tituloExp, final String observaciones)
            throws TrException {
        TpoPK tExpCreado = new TpoPK();
        TrDefProcedimiento procedimiento = obtenerProcedimiento(apiUI,
                codSistema, abreviaturaProc);
        if (procedimiento == null) {
            throw new TrException("No se ha obtenido ning\u00fan procedimiento con el identificador indicado.");
        }
        if (obtenerTransicionPermitida(apiUI, procedimiento.getREFDEFPROC(), null,
                etiquetaTransicion, codSistema) == null) {
            throw new TrException("No se ha obtenido ninguna transici\u00f3n con el identificador indicado.");
        }

        TpoDate fecha = null;
        // A null fechaAlta means the current time is used as the registration date.
        if (fechaAlta != null) {
            fecha = new TpoDate(fechaAlta.getTime());
        } else {
            fecha = new TpoDate((new Date()).getTime());
        }
        /* Trewa. Inicio */
        tExpCreado = apiUI.crearExpediente(null, procedimiento.getREFDEFPROC(), fecha,
                numExp, tituloExp, observaciones, null, null);
        /* Trewa. Fin */
        tramitacionInicialSimple(apiUI, tExpCreado, codSistema, abreviaturaProc,
                etiquetaTransicion);

        return tExpCreado;
    }

    /**
     * Crea un expediente, en su estado inicial a traves de la etiqueta de la
     * transicion.
     *
     * @param apiUI          {@link TrPCTAPIUI}
     * @param abreviaturaProc {@link String}
     * @param etiquetaTransicion {@link String}
     * @param codSistema       {@link String}
     * @param fechaAlta        {@link Date}
     * @param numExp           {@link String}
     * @param tituloExp        {@link String}
     * @param observaciones   {@link String}
     * @return TpoPK
     * @throws TrException si ocurre alguna incidencia.
     */
    public static TpoPK altaTrewa(final TrPCTAPIUI apiUI,
            final String abreviaturaProc, final String etiquetaTransicion,
            final String codSistema, final Date fechaAlta, final String numExp,
            final String tituloExp, final String observaciones)
            throws TrException {
        TpoPK tExpCreado = new TpoPK();
        TpoPK refProcedimiento = apiUI.obtenerReferenciaProcedimientoPCT(
                codSistema, abreviaturaProc);
        if (refProcedimiento == null) {
            throw new TrException("No se ha obtenido ning\u00fan procedimiento con el identificador indicado.");
        }
        if (obtenerTransicionPermitida(apiUI, refProcedimiento, null,
                etiquetaTransicion, codSistema) == null) {
            throw new TrException("No se ha obtenido ninguna transici\u00f3n con el identificador indicado.");
        }

        TpoDate fecha = null;
        // A null fechaAlta means the current time is used as the registration date.
        if (fechaAlta != null) {
            fecha = new TpoDate(fechaAlta.getTime());
        } else {
            fecha = new TpoDate((new Date()).getTime());
        }
        /* Trewa. Inicio */
        tExpCreado = apiUI.crearExpediente(null, refProcedimiento, fecha, numExp,
                tituloExp, observaciones, null, null);
        /* Trewa. Fin */
        tramitacionInicialSimple(apiUI, tExpCreado, codSistema, abreviaturaProc,
                etiquetaTransicion);

        return tExpCreado;
    }

    /**
     * @deprecated Usar { @link #comprobarExpedienteEnFase(TrPCTAPIUI, String, String, String) }
     *             Obtener el flag que indica si un expediente está en una fase
     *             determinada.
     *
     * @param apiUI      {@link TrAPIUI}
     * @param nombreFase {@link String}
     * @param refExpy     {@link String}
     * @param codSistema  {@link String}
     * @return boolean
     * @throws TrException si ocurre alguna incidencia.
     */
    @Deprecated
    public static boolean comprobarExpedienteEnFase(final TrAPIUI apiUI,
            final String nombreFase, final String refExpy, final String codSistema) throws TrException {
        boolean ret = false;

        // Only the empty string returns false early. A null or non-numeric refExpy reaches new
        // BigDecimal below, which throws.
        if ("".equals(refExpy)) {
            return false;
        }

        TpoPK refFase = obtenerRefFase(apiUI, nombreFase, codSistema);

        TrFaseActualExpediente[] fase = apiUI.obtenerFaseActualExpediente(
                new TpoPK(new BigDecimal(refExpy)), null, null);

        // An expediente can have several current phases. The answer is true as soon as any one of
        // them matches.
        for (int i = 0; fase != null && i < fase.length; i++) {
            // Phases are compared through the string form of their keys, so keys holding the same
            // value compare equal even when they are different objects.
            if (fase.length != 0 && fase[i].getFASE().getREFFASE().getPkVal().toString().equals(
                    refFase.getPkVal().toString())) {
                ret = true;

                break;
            }
        }

        return ret;
    }

    /**
     * Obtener el flag que indica si un expediente está en una fase determinada.
     *
     * @param apiUI      {@link TrPCTAPIUI}
     * @param nombreFase {@link String}
     * @param refExpy     {@link String}
     * @param codSistema  {@link String}
     * @return boolean
     * @throws TrException si ocurre alguna incidencia.
     */
    public static boolean comprobarExpedienteEnFase(final TrPCTAPIUI apiUI,
            final String nombreFase, final String refExpy, final String codSistema) throws TrException {
        boolean ret = false;

        // Only the empty string returns false early. A null or non-numeric refExpy reaches new
        // BigDecimal below, which throws.
        if ("".equals(refExpy)) {
            return false;
        }

        TpoPK refFase = obtenerRefFase(apiUI, nombreFase, codSistema);

        TrFaseActualExpediente[] fase = apiUI.obtenerFaseActualExpediente(
                new TpoPK(new BigDecimal(refExpy)), null, null);

        // An expediente can have several current phases. The answer is true as soon as any one of
        // them matches.
        for (int i = 0; fase != null && i < fase.length; i++) {
            // Phases are compared through the string form of their keys, so keys holding the same
            // value compare equal even when they are different objects.
            if (fase.length != 0 && fase[i].getFASE().getREFFASE().getPkVal().toString().equals(
                    refFase.getPkVal().toString())) {
                ret = true;

                break;
            }
        }

        return ret;
    }

    /**
     * @deprecated Usar { @link #comprobarExpedienteEnMetaFase(TrPCTAPIUI, String, String) }
     *             Indica si el expediente está en una metafase.
     *
     * @param apiUI   {@link TrAPIUI}
     * @param refMeta {@link String}
     * @param refExpy  {@link String}
     * @return boolean
     * @throws TrException si ocurre alguna incidencia.
     */
    @Deprecated
    public static boolean comprobarExpedienteEnMetaFase(final TrAPIUI apiUI,
            final String refMeta, final String refExpy) throws TrException {
        boolean esta = false;

        // An empty refExpy returns false without querying. A null value is not empty and goes on
        // to new BigDecimal.
        if (!"".equals(refExpy)) {
            TrFaseActualExpediente[] fase = apiUI.obtenerFaseActualExpediente(
                    new TpoPK(new BigDecimal(refExpy)), null, null);

            for (int i = 0; fase != null && i < fase.length; i++) {
                // refMeta is compared as text with the key of each current phase's metaphase, so
                // it must be written exactly as that key prints.
                if (fase[i].getFASE().getMETAFASE().getREFMETAFASE().getPkVal().toString().equals(
                        refMeta)) {
                    esta = true;

                    break;
                }
            }
        }

        return esta;
    }

    /**
     * Indica si el expediente está en una metafase.
     *
     * @param apiUI   {@link TrPCTAPIUI}
     * @param refMeta {@link String}
     * @param refExpy  {@link String}
     * @return boolean
     * @throws TrException si ocurre alguna incidencia.
     */
    public static boolean comprobarExpedienteEnMetaFase(final TrPCTAPIUI apiUI,
            final String refMeta, final String refExpy) throws TrException {
        boolean esta = false;

        // An empty refExpy returns false without querying. A null value is not empty and goes on
        // to new BigDecimal.
        if (!"".equals(refExpy)) {
            TrFaseActualExpediente[] fase = apiUI.obtenerFaseActualExpediente(
                    new TpoPK(new BigDecimal(refExpy)), null, null);

            for (int i = 0; fase != null && i < fase.length; i++) {
                // refMeta is compared as text with the key of each current phase's metaphase, so
                // it must be written exactly as that key prints.
                if (fase[i].getFASE().getMETAFASE().getREFMETAFASE().getPkVal().toString().equals(
                        refMeta)) {
                    esta = true;

                    break;
                }
            }
        }

        return esta;
    }

    /**
     * @deprecated Usar { @link #obtenerExpedientesEnFase(TrPCTAPIUI, String, String) }
     *             Obtiene los expedientes que están en la fase.
     *
     * @param apiUI      {@link TrAPIUI}
     * @param nombreFase {@link String}
     * @param codSistema  {@link String}
     * @return TrExpediente[]
     * @throws TrException si ocurre alguna incidencia.
     */
    @Deprecated
    public static TrExpediente[] obtenerExpedientesEnFase(final TrAPIUI apiUI,
            final String nombreFase, final String codSistema) throws TrException {
        TrExpediente[] trExpedientes = null;
        TrSistema sistema = obtenerSistemaTrewa(apiUI, codSistema);

        // The system is checked first, so an unknown code fails before the phase lookup.
        if (sistema == null) {
            throw new TrException("No se ha encontrado el sistema con el c\u00f3digo indicado.");
        } else {
            TpoPK fase = obtenerRefFase(apiUI, nombreFase, codSistema);
            trExpedientes = apiUI.obtenerExpedientesEnFase(
                    sistema.getREFSTMA(), fase);
        }

        return trExpedientes;
    }

    /**
     * Obtiene los expedientes que están en la fase.
     *
     * @param apiUI      {@link TrPCTAPIUI}
     * @param nombreFase {@link String}
     * @param codSistema  {@link String}
     * @return TrExpediente[]
     * @throws TrException si ocurre alguna incidencia.
     */
    public static TrExpediente[] obtenerExpedientesEnFase(final TrPCTAPIUI apiUI,
            final String nombreFase, final String codSistema) throws TrException {
        TrExpediente[] trExpedientes = null;
        TpoPK refSistema = apiUI.obtenerReferenciaSistemaPCT(codSistema);

        // The system is checked first, so an unknown code fails before the phase lookup.
        if (refSistema == null) {
            throw new TrException("No se ha encontrado el sistema con el c\u00f3digo indicado.");
        } else {
            TpoPK fase = obtenerRefFase(apiUI, nombreFase, codSistema);
            trExpedientes = apiUI.obtenerExpedientesEnFase(refSistema,
                    fase);
        }

        return trExpedientes;
    }

    /**
     * @deprecated Usar { @link #obtenerTransiciones(TrPCTAPIUI, String, String, String) }
     *             Obtiene las transiciones para un procedimiento-sistema y fase.
     *
     * @param apiUI        {@link TrAPIUI}
     * @param codSistema    {@link String}
     * @param abreviaturaProc {@link String}
     * @param nombreFase    {@link String}
     * @return TrTransicion[]
     * @throws TrException si ocurre alguna incidencia.
     */
    @Deprecated
    public static TrTransicion[] obtenerTransiciones(final TrAPIUI apiUI,
            final String codSistema, final String abreviaturaProc,
            final String nombreFase) throws TrException {
        TrTransicion[] transiciones;
        TrDefProcedimiento procedimiento = obtenerProcedimiento(apiUI,
                codSistema, abreviaturaProc);
        if (procedimiento == null) {
            throw new TrException("No se ha obtenido ning\u00fan procedimiento con el identificador indicado.");
        }
        TpoPK idFase = null;
        // A null phase name leaves the phase filter empty, so transitions are not restricted to
        // one phase.
        if (nombreFase != null) {
            idFase = obtenerRefFase(apiUI, nombreFase, codSistema);
        }
        transiciones = apiUI.obtenerTransicionesPermitidas(
                idFase, procedimiento.getREFDEFPROC(), null, null, "S", true,
                null, null);
        // An empty result is turned into null, so callers test for null rather than for length
        // zero.
        if (transiciones != null && transiciones.length > 0) {
            return transiciones;
        }
        return null;
    }

    /**
     * Obtiene las transiciones para un procedimiento-sistema y fase.
     *
     * @param apiUI           {@link TrPCTAPIUI}
     * @param codSistema       {@link String}
     * @param abreviaturaProc {@link String}
     * @param nombreFase       {@link String}
     * @return TrTransicion[]
     * @throws TrException si ocurre alguna incidencia.
     */
    public static TrTransicion[] obtenerTransiciones(final TrPCTAPIUI apiUI,
            final String codSistema, final String abreviaturaProc,
            final String nombreFase) throws TrException {
        TrTransicion[] transiciones;
        TpoPK refProcedimiento = apiUI.obtenerReferenciaProcedimientoPCT(
                codSistema, abreviaturaProc);
        if (refProcedimiento == null) {
            throw new TrException("No se ha obtenido ning\u00fan procedimiento con el identificador indicado.");
        }
        TpoPK idFase = null;
        // A null phase name leaves the phase filter empty, so transitions are not restricted to
        // one phase.
        if (nombreFase != null) {
            idFase = obtenerRefFase(apiUI, nombreFase, codSistema);
        }
        transiciones = apiUI.obtenerTransicionesPermitidas(
                idFase, refProcedimiento, null, null, "S", true,
                null, null);
        // An empty result is turned into null, so callers test for null rather than for length
        // zero.
        if (transiciones != null && transiciones.length > 0) {
            return transiciones;
        }
        return null;
    }

    /**
     * @deprecated Usar { @link #comprobarPerfil(TrPCTAPIUI, String, String, String) }
     *             Comprueba la existencia de un perfil para un usuario y sistema.
     *
     * @param apiUI    {@link TrAPIUI}
     * @param usuario {@link String}
     * @param perfil  {@link String}
     * @param codSistema {@link String}
     * @return boolean
     * @throws TrException si ocurre alguna incidencia.
     */
    @Deprecated
    public static boolean comprobarPerfil(final TrAPIUI apiUI,
            final String usuario, final String perfil, final String codSistema)
            throws TrException {
        ClausulaWhere cW = new ClausulaWhere();

        cW.addExpresion(TrPerfilUsuario.CAMPO_NOMBRE,
                OperadorWhere.OP_IGUAL, perfil);

        // With a null codSistema the profile is looked up by name across all systems. That makes
        // more than one match, and therefore false, more likely.
        if (codSistema != null) {
            cW.addExpresion(TrPerfilUsuario.CAMPO_CODSTMA,
                    OperadorWhere.OP_IGUAL, codSistema);
        }

        TrPerfilUsuario[] tPerfil = apiUI.obtenerPerfilesUsuario(usuario, cW,
                null);
        // Only an exact single match counts. If the filter returns two or more profiles, the
        // result is false just as it is when none match.
        return tPerfil != null && tPerfil.length == 1;
    }

    /**
     * Comprueba la existencia de un perfil para un usuario y sistema.
     *
     * @param apiUI    {@link TrPCTAPIUI}
     * @param usuario {@link String}
     * @param perfil  {@link String}
     * @param codSistema {@link String}
     * @return boolean
     * @throws TrException si ocurre alguna incidencia.
     */
    public static boolean comprobarPerfil(final TrPCTAPIUI apiUI,
            final String usuario, final String perfil, final String codSistema)
            throws TrException {
        ClausulaWhere cW = new ClausulaWhere();

        cW.addExpresion(TrPerfilUsuario.CAMPO_NOMBRE,
                OperadorWhere.OP_IGUAL, perfil);

        // With a null codSistema the profile is looked up by name across all systems. That makes
        // more than one match, and therefore false, more likely.
        if (codSistema != null) {
            cW.addExpresion(TrPerfilUsuario.CAMPO_CODSTMA,
                    OperadorWhere.OP_IGUAL, codSistema);
        }

        TrPerfilUsuario[] tPerfil = apiUI.obtenerPerfilesUsuario(usuario, cW,
                null);
        // Only an exact single match counts. If the filter returns two or more profiles, the
        // result is false just as it is when none match.
        return tPerfil != null && tPerfil.length == 1;
    }

    /**
     * @deprecated Usar { @link #obtenerPerfiles(TrPCTAPIUI, String, String) }
     *             Obtener los perfiles de una persona en un sistema.
     *
     * @param apiUI    {@link TrAPIUI}
     * @param usuario {@link String}
     * @param codSistema {@link String}
     * @return TrPerfilUsuario[]
     * @throws TrException si ocurre alguna incidencia.
     */
    @Deprecated
    public static TrPerfilUsuario[] obtenerPerfiles(final TrAPIUI apiUI,
            final String usuario, final String codSistema) throws TrException {
        TrPerfilUsuario[] perfiles = null;

        ClausulaWhere cW = new ClausulaWhere();

        if (codSistema != null) {
            cW.addExpresion(TrPerfilUsuario.CAMPO_CODSTMA,
                    OperadorWhere.OP_IGUAL, codSistema);
        }

        perfiles = apiUI.obtenerPerfilesUsuario(usuario, cW, null);

        // Callers always get an array, never null. An empty array means the user has no profiles
        // under this filter.
        if (perfiles == null) {
            perfiles = new TrPerfilUsuario[0];
        }

        return perfiles;
    }

    /**
     * Obtener los perfiles de una persona en un sistema.
     *
     * @param apiUI    {@link TrPCTAPIUI}
     * @param usuario {@link String}
     * @param codSistema {@link String}
     * @return TrPerfilUsuario[]
     * @throws TrException si ocurre alguna incidencia.
     */
    public static TrPerfilUsuario[] obtenerPerfiles(final TrPCTAPIUI apiUI,
            final String usuario, final String codSistema) throws TrException {
        TrPerfilUsuario[] perfiles = null;

        ClausulaWhere cW = new ClausulaWhere();

        if (codSistema != null) {
            cW.addExpresion(TrPerfilUsuario.CAMPO_CODSTMA,
                    OperadorWhere.OP_IGUAL, codSistema);
        }

        perfiles = apiUI.obtenerPerfilesUsuario(usuario, cW, null);

        // Callers always get an array, never null. An empty array means the user has no profiles
        // under this filter.
        if (perfiles == null) {
            perfiles = new TrPerfilUsuario[0];
        }

        return perfiles;
    }

    /**
     * @deprecated Usar { @link #incorporarDocumento(TrPCTAPIUI, String, InputStream, boolean, String, String, String, String, long, String, String) }
     *             Incorpora un documento ya sea documento permitido o no al expediente.
     *
     * @param apiUI               {@link TrAPIUI}
     * @param refExp               {@link String}
     * @param content             {@link java.io.InputStream}
     * @param esDocumentoPermitido {@link boolean}
     * @param idDocumento         {@link String}
     * @param nombreFase           {@link String}
     * @param nombre              {@link String}
     * @param observaciones       {@link String}
     * @param size                {@link long}
     * @param tipo_mime           {@link String}
     * @param codSistema           {@link String}
     * @return TpoPK
     * @throws TrException si ocurre alguna incidencia.
     */
    @Deprecated
    public static TpoPK incorporarDocumento(final TrAPIUI apiUI,
            final String refExp, final InputStream content,
            final boolean esDocumentoPermitido, final String idDocumento,
            final String nombreFase, final String nombre,
            final String observaciones, final long size,
            final String tipo_mime, final String codSistema) throws TrException {
        TpoPK tPkExp;

        // Permitted documents use the document id and the expediente's procedure. Other documents
        // are attached under the named phase of codSistema instead.
        if (esDocumentoPermitido) {
            tPkExp = incorporarDocumentoPermitido(apiUI, refExp, content,
                    idDocumento, nombre, observaciones, size, tipo_mime);
        } else {
            tPkExp = incorporarDocumentoNoDefinido(apiUI, refExp, nombreFase,
                    idDocumento, content, nombre, tipo_mime, size, codSistema);
        }

        return tPkExp;
    }

    /**
     * Incorpora un documento ya sea documento permitido o no al expediente.
     *
     * @param apiUI               {@link TrPCTAPIUI}
     * @param refExp               {@link String}
     * @param content             {@link java.io.InputStream}
     * @param esDocumentoPermitido {@link boolean}
     * @param idDocumento         {@link String}
     * @param nombreFase           {@link String}
     * @param nombre              {@link String}
     * @param observaciones       {@link String}
     * @param size                {@link long}
     * @param tipo_mime           {@link String}
     * @param codSistema           {@link String}
     * @return TpoPK
     * @throws TrException si ocurre alguna incidencia.
     */
    public static TpoPK incorporarDocumento(final TrPCTAPIUI apiUI,
            final String refExp, final InputStream content,
            final boolean esDocumentoPermitido, final String idDocumento,
            final String nombreFase, final String nombre,
            final String observaciones, final long size,
            final String tipo_mime, final String codSistema) throws TrException {
        TpoPK tPkExp;

        // Permitted documents use the document id and the expediente's procedure. Other documents
        // are attached under the named phase of codSistema instead.
        if (esDocumentoPermitido) {
            tPkExp = incorporarDocumentoPermitido(apiUI, refExp, content,
                    idDocumento, nombre, observaciones, size, tipo_mime);
        } else {
            tPkExp = incorporarDocumentoNoDefinido(apiUI, refExp, nombreFase,
                    idDocumento, content, nombre, tipo_mime, size, codSistema);
        }

        return tPkExp;
    }

    /**
     * @deprecated Usar { @link #obtenerInteresados(TrPCTAPIUI, String, TpoPK) }
     *             Obtiene los interesados identificados por su referencia o por su
     *             numero identificativo.
     *
     * @param apiUI              {@link TrAPIUI}
     * @param numeroIdentif      {@link String}
     * @param idInteresado       {@link TpoPK}
     *
     * @return TrInteresado[]
     * @throws TrException si ocurre alguna incidencia.
     */
    @Deprecated
    public static TrInteresado[] obtenerInteresados(final TrAPIUI apiUI,
            final String numeroIdentif, final TpoPK idInteresado)
            throws TrException {
        ClausulaWhere cw = new ClausulaWhere();

        // Both filters are optional and are combined when both are given. With neither, the clause
        // is empty and the query is not filtered.
        if (numeroIdentif != null) {
            cw.addExpresion(TrInteresado.CAMPO_NUMIDENT,
                    OperadorWhere.OP_IGUAL, numeroIdentif);
        }

        if (idInteresado != null) {
            cw.addExpresion(TrInteresado.CAMPO_REFINTERESADO,
                    OperadorWhere.OP_IGUAL, idInteresado.getPkVal().toString());
        }

        return apiUI.obtenerInteresados(cw, null);
    }

    /**
     * Obtiene los interesados identificados por su referencia o por su numero
     * identificativo.
     *
     * @param apiUI              {@link TrPCTAPIUI}
     * @param numeroIdentif      {@link String}
     * @param idInteresado       {@link TpoPK}
     *
     * @return TrInteresado[]
     * @throws TrException si ocurre alguna incidencia.
     */
    public static TrInteresado[] obtenerInteresados(final TrPCTAPIUI apiUI,
            final String numeroIdentif, final TpoPK idInteresado)
            throws TrException {
        ClausulaWhere cw = new ClausulaWhere();

        // Both filters are optional and are combined when both are given. With neither, the clause
        // is empty and the query is not filtered.
        if (numeroIdentif != null) {
            cw.addExpresion(TrInteresado.CAMPO_NUMIDENT,
                    OperadorWhere.OP_IGUAL, numeroIdentif);
        }

        if (idInteresado != null) {
            cw.addExpresion(TrInteresado.CAMPO_REFINTERESADO,
                    OperadorWhere.OP_IGUAL, idInteresado.getPkVal().toString());
        }

        return apiUI.obtenerInteresados(cw, null);
    }

    /**
     * @deprecated Usar { @link #obtenerDatosContactoInteresado(TrPCTAPIUI, String, TpoPK) }
     *             Obtiene los datos de contacto de los interesados identificados por su
     *             referencia o por su numero identificativo.
     *
     * @param apiUI            {@link TrAPIUI}
     * @param numeroIdentifInteresado {@link String}
     * @param idInteresado    {@link TpoPK}
     * @return TrDatosContacto[]
     * @throws TrException si ocurre alguna incidencia.
     */
    @Deprecated
    public static TrDatosContacto[] obtenerDatosContactoInteresado(
            final TrAPIUI apiUI, final String numeroIdentifInteresado,
            final TpoPK idInteresado) throws TrException {
        TrDatosContacto[] datosContacto;

        // At least one identifier is required, so the lookup never runs without a filter.
        if (numeroIdentifInteresado == null && idInteresado == null) {
            throw new TrException("Se debe indicar alg\u00fan par\u00e1metro de identificaci\u00f3n del interesado.");
        } else {
            TrInteresado[] interesados = obtenerInteresados(apiUI,
                    numeroIdentifInteresado, idInteresado);
            if (interesados == null || interesados.length == 0) {
                throw new TrException("No existe ning\u00fan interesado con esos datos identificativos.");
            } else {
                // Only the first matching interested party's contact details are returned.
                datosContacto = apiUI.obtenerDatosContactoInteresado(
                        interesados[INDICE_CERO].getREFINTERESADO(), null, null);
            }
        }

        return datosContacto;
    }

    /**
     * Obtiene los datos de contacto de los interesados identificados por su
     * referencia o por su numero identificativo.
     *
     * @param apiUI            {@link TrPCTAPIUI}
     * @param numeroIdentifInteresado {@link String}
     * @param idInteresado    {@link TpoPK}
     * @return TrDatosContacto[]
     * @throws TrException si ocurre alguna incidencia.
     */
    public static TrDatosContacto[] obtenerDatosContactoInteresado(
            final TrPCTAPIUI apiUI, final String numeroIdentifInteresado,
            final TpoPK idInteresado) throws TrException {
        TrDatosContacto[] datosContacto;

        // At least one identifier is required, so the lookup never runs without a filter.
        if (numeroIdentifInteresado == null && idInteresado == null) {
            throw new TrException("Se debe indicar alg\u00fan par\u00e1metro de identificaci\u00f3n del interesado.");
        } else {
            TrInteresado[] interesados = obtenerInteresados(apiUI,
                    numeroIdentifInteresado, idInteresado);
            if (interesados == null || interesados.length == 0) {
                throw new TrException("No existe ning\u00fan interesado con esos datos identificativos.");
            } else {
                // Only the first matching interested party's contact details are returned.
                datosContacto = apiUI.obtenerDatosContactoInteresado(
                        interesados[INDICE_CERO].getREFINTERESADO(), null, null);
            }
        }

        return datosContacto;
    }

    /**
     * @deprecated Usar { @link #insertarInteresado(TrPCTAPIUI, TrInteresado, TrDatosContacto) }
     *             insertaInteresado.
     *
     * @param apiUI         {@link TrAPIUI}
     * @param interesado   {@link TrInteresado}
     * @param datosContacto {@link TrDatosContacto}
     * @return TpoPK
     * @throws TrException si ocurre alguna incidencia.
     */
    @Deprecated
    public static TpoPK insertarInteresado(final TrAPIUI apiUI,
            final TrInteresado interesado, final TrDatosContacto datosContacto)
            throws TrException {
        return apiUI.insertarInteresado(interesado, datosContacto);
    }

    /**
     * insertaInteresado.
     *
     * @param apiUI         {@link TrPCTAPIUI}
     * @param interesado   {@link TrInteresado}
     * @param datosContacto {@link TrDatosContacto}
     * @return TpoPK
     * @throws TrException si ocurre alguna incidencia.
     */
    public static TpoPK insertarInteresado(final TrPCTAPIUI apiUI,
            final TrInteresado interesado, final TrDatosContacto datosContacto)
            throws TrException {
        return apiUI.insertarInteresado(interesado, datosContacto);
    }

    /**
     * @deprecated Usar { @link #eliminarInteresado(TrPCTAPIUI, TpoPK, boolean) }
     *             eliminaInteresado.
     *
     * @param apiUI               {@link TrAPIUI}
     * @param idInteresado           {@link TpoPK}
     * @param elimRelaInteresado   {@link boolean}
     * @throws TrException si ocurre alguna incidencia.
     */
    @Deprecated
    public static void eliminarInteresado(final TrAPIUI apiUI,
            final TpoPK idInteresado, final boolean elimRelaInteresado)
            throws TrException {
        apiUI.eliminarInteresado(idInteresado, elimRelaInteresado);
    }

    /**
     * eliminaInteresado.
     *
     * @param apiUI               {@link TrPCTAPIUI}
     * @param idInteresado           {@link TpoPK}
     * @param elimRelaInteresado   {@link boolean}
     * @throws TrException si ocurre alguna incidencia.
     */
    public static void eliminarInteresado(final TrPCTAPIUI apiUI,
            final TpoPK idInteresado, final boolean elimRelaInteresado)
            throws TrException {
        apiUI.eliminarInteresado(idInteresado, elimRelaInteresado);
    }

    /**
     * @deprecated Usar { @link #modificarInteresado(TrPCTAPIUI, TrInteresado, TrDatosContacto) }
     *             Modificar los datos del interesado.
     *
     * @param apiUI         {@link TrAPIUI}
     * @param interesado   {@link TrInteresado}
     * @param datosContacto {@link TrDatosContacto}
     * @throws TrException si ocurre alguna incidencia.
     */
    @Deprecated
    public static void modificarInteresado(final TrAPIUI apiUI,
            final TrInteresado interesado, final TrDatosContacto datosContacto)
            throws TrException {
        apiUI.modificarInteresado(interesado, datosContacto);
    }

    /**
     * Modificar los datos del interesado.
     *
     * @param apiUI         {@link TrPCTAPIUI}
     * @param interesado   {@link TrInteresado}
     * @param datosContacto {@link TrDatosContacto}
     * @throws TrException si ocurre alguna incidencia.
     */
    public static void modificarInteresado(final TrPCTAPIUI apiUI,
            final TrInteresado interesado, final TrDatosContacto datosContacto)
            throws TrException {
        apiUI.modificarInteresado(interesado, datosContacto);
    }

    /**
     * Invocamos a {@link #clausulaWhereIn(ClausulaWhere, List, Campo, int)}
     * con MAX_ELEMENTOS_CLAUSULAWHERE_IN como parámetro nElementosMaximos.
     *
     * @param cw {@link ClausulaWhere}
     * @param lista {@link List}
     * @param campo {@link Campo}
     * @throws TrException cuando ocurre una incidencia.
     */
    public static void clausulaWhereIn(final ClausulaWhere cw,
            final List<?> lista, final Campo campo) throws TrException {
        clausulaWhereIn(cw, lista, campo, MAX_ELEMENTOS_CLAUSULAWHERE_IN);
    }

    /**
     * Invocamos al método addExpresionIn de la ClausulaWhere cw
     * pasada como argumento, validando previamente que los números máximos de
     * elementos que puede tener lista son menores que
     * MAX_ELEMENTOS_CLAUSULAWHERE_IN.
     *
     * @param cw {@link ClausulaWhere}
     * @param lista {@link List}
     * @param campo {@link Campo}
     * @param nElementosMaximos {@link int}
     * @throws TrException cuando ocurre alguna incidencia.
     */
    public static void clausulaWhereIn(
            final ClausulaWhere cw, final List<?> lista, final Campo campo,
            final int nElementosMaximos) throws TrException {

        // A null clause, a null list or an empty list adds nothing at all. The caller's clause is
        // left unchanged rather than given an empty IN.
        if (null != cw && null != lista && !lista.isEmpty()) {

            int maximo = nElementosMaximos;

            // A zero, negative or too-large limit falls back to MAX_ELEMENTOS_CLAUSULAWHERE_IN, so
            // no slice ever exceeds 1000 elements. A limit of 0 could never be used as a step,
            // because the loop would not advance.
            if (maximo <= 0 || maximo > MAX_ELEMENTOS_CLAUSULAWHERE_IN) {
                maximo = MAX_ELEMENTOS_CLAUSULAWHERE_IN;
            }

            int tamanioLista = lista.size();

            // A list exactly at the limit, for example 1000 elements with maximo 1000, still goes
            // into a single IN.
            if (tamanioLista <= maximo) {

                // Si el tamaño de la lista es menor que el máximo se realiza
                // una inserción de todos los elementos de lista
                cw.addExpresionIn(campo, OperadorWhere.OP_IN, lista);

            } else {

                // Si es más grande, utilizamos una cláusula Where auxiliar
                ClausulaWhere aux = new ClausulaWhere(OperadorLogico.OR);
                // Splits the list into consecutive slices of at most maximo elements. For example,
                // 2500 values with maximo 1000 give the slices [0,1000), [1000,2000) and
                // [2000,2500). Each slice becomes its own IN expression.
                for (int i = 0; i < tamanioLista; i += maximo) {

                    int hasta = i + maximo;
                    // Caps the last slice at the list size so subList never goes past the end.
                    // With 2500 elements the last slice ends at 2500, not 3000.
                    if (hasta > tamanioLista) {
                        hasta = tamanioLista;
                    }
                    aux.addExpresionIn(campo, lista.subList(i, hasta));

                }

                // The OR group is added as a single nested expression, so cw's own operator
                // combines it with cw's other conditions.
                cw.addExpresion(aux);

            }

        }

    }

    /**
     * @deprecated utilizados por los otros métodos
     *             Id de la fase.
     *
     * @param apiUI      {@link TrAPIUI}
     * @param nombreFase {@link String}
     * @param codSistema  {@link String}
     * @return TpoPK
     * @throws TrException si ocurre alguna incidencia.
     */
    @Deprecated
    private static TpoPK obtenerRefFase(final TrAPIUI apiUI,
            final String nombreFase, final String codSistema) throws TrException {
        if (nombreFase == null) {
            throw new TrException("Se debe indicar el nombre de la fase.");
        } else if (codSistema == null) {
            throw new TrException("Se debe indicar el c\u00f3digo del sistema");
        } else {
            TrSistema sistema = obtenerSistemaTrewa(apiUI, codSistema);
            ClausulaWhere cw = new ClausulaWhere();
            cw.addExpresion(TrFase.CAMPO_NOMBRE, OperadorWhere.OP_IGUAL,
                    nombreFase);
            // The phase is searched by name and system together, because the same phase name can
            // exist in more than one system.
            cw.addExpresion(TrFase.CAMPO_REFSTMA, OperadorWhere.OP_IGUAL, sistema.getREFSTMA().getPkVal().toString());

            TrFase[] fase = apiUI.obtenerDatosFase(null, cw, null);

            if (fase == null || fase.length == 0) {
                throw new TrException("No se ha obtenido ninguna fase con el nombre indicado.");
            } else {
                // When several phases share the name within a system, the first one returned is
                // used.
                return fase[INDICE_CERO].getREFFASE();
            }
        }
    }

    /**
     * Id de la fase.
     *
     * @param apiUI      {@link TrPCTAPIUI}
     * @param nombreFase {@link String}
     * @param codSistema  {@link String}
     * @return TpoPK
     * @throws TrException si ocurre alguna incidencia.
     */
    private static TpoPK obtenerRefFase(final TrPCTAPIUI apiUI,
            final String nombreFase, final String codSistema) throws TrException {
        if (nombreFase == null) {
            throw new TrException("Se debe indicar el nombre de la fase.");
        } else if (codSistema == null) {
            throw new TrException("Se debe indicar el c\u00f3digo del sistema");
        } else {
            TpoPK refSistema = apiUI.obtenerReferenciaSistemaPCT(codSistema);
            ClausulaWhere cw = new ClausulaWhere();
            cw.addExpresion(TrFase.CAMPO_NOMBRE, OperadorWhere.OP_IGUAL,
                    nombreFase);
            // The phase is searched by name and system together, because the same phase name can
            // exist in more than one system.
            cw.addExpresion(TrFase.CAMPO_REFSTMA, OperadorWhere.OP_IGUAL,
                    refSistema.getPkVal().toString());

            TrFase[] fase = apiUI.obtenerDatosFase(null, cw, null);

            if (fase == null || fase.length == 0) {
                throw new TrException("No se ha obtenido ninguna fase con el nombre indicado.");
            } else {
                // When several phases share the name within a system, the first one returned is
                // used.
                return fase[INDICE_CERO].getREFFASE();
            }
        }
    }

    /**
     * @deprecated utiliza el código de la transicion para la transicion inicial de cara al
     *             tramite.
     *
     * @param apiUI              {@link TrAPIUI}
     * @param idExpediente        {@link TpoPK}
     * @param codSistema           {@link String}
     * @param abreviaturaProc      {@link String}
     * @param etiquetaTrans{@link String}
     * @return boolean
     * @throws TrException si ocurre alguna incidencia.
     */
    @Deprecated
    private static boolean tramitacionInicialSimple(final TrAPIUI apiUI,
            final TpoPK idExpediente, final String codSistema,
            final String abreviaturaProc, final String etiquetaTrans)
            throws TrException {
        /* Obtenemos la tramitacion inicial */
        TrDefProcedimiento procedimiento = obtenerProcedimiento(apiUI,
                codSistema, abreviaturaProc);

        // The transition is looked up without a phase, by its label alone within the procedure.
        TrTransicion transicion = obtenerTransicionPermitida(apiUI,
                procedimiento.getREFDEFPROC(), null, etiquetaTrans, codSistema);

        // A null current phase is passed because this is the first transition of a newly created
        // expediente. The final true asks the API to check mandatory tasks.
        apiUI.tramitarExpediente(idExpediente, null,
                transicion.getREFTRANSICION(), procedimiento.getREFDEFPROC(),
                null, null, null, null, true);

        // Reaching this line means every call above returned without exception. There is no path
        // that returns false.
        return true;
    }

    /**
     * utiliza el código de la transicion para la transicion inicial de cara al
     * tramite.
     *
     * @param apiUI              {@link TrPCTAPIUI}
     * @param idExpediente        {@link TpoPK}
     * @param codSistema           {@link String}
     * @param abreviaturaProc      {@link String}
     * @param etiquetaTrans{@link String}
     * @return boolean
     * @throws TrException si ocurre alguna incidencia.
     */
    private static boolean tramitacionInicialSimple(final TrPCTAPIUI apiUI,
            final TpoPK idExpediente, final String codSistema,
            final String abreviaturaProc, final String etiquetaTrans)
            throws TrException {
        /* Obtenemos la tramitacion inicial */
        TpoPK referenciaProc = apiUI.obtenerReferenciaProcedimientoPCT(
                codSistema, abreviaturaProc);

        // The transition is looked up without a phase, by its label alone within the procedure.
        TrTransicion transicion = obtenerTransicionPermitida(apiUI,
                referenciaProc, null, etiquetaTrans, codSistema);

        // A null current phase is passed because this is the first transition of a newly created
        // expediente. The final true asks the API to check mandatory tasks.
        apiUI.tramitarExpediente(idExpediente, null,
                transicion.getREFTRANSICION(), referenciaProc,
                null, null, null, null, true);

        // Reaching this line means every call above returned without exception. There is no path
        // that returns false.
        return true;
    }

    /**
     * @deprecated utilizado por los otros métodos
     *             Obtiene el procedimiento asociado al expediente.
     *
     * @param apiUI    {@link TrAPIUI}
     * @param xTrProy {@link String}
     * @return TrDefProcedimiento
     * @throws TrException si ocurre alguna incidencia.
     */
    @Deprecated
    private static TrDefProcedimiento obtenerProcedimientoExpediente(
            final TrAPIUI apiUI, final String xTrProy) throws TrException {
        TrDefProcedimiento procedimientoExp;

        TrExpediente expediente = apiUI.obtenerDatosExpediente(new TpoPK(xTrProy));

        // A missing expediente is reported with its key in the message, so failures can be traced
        // to the value that was passed in.
        if (expediente == null) {
            StringBuffer stringLargo = new StringBuffer();
            stringLargo.append("Error al recuperar los datos del expediente [xTrProy: ");
            stringLargo.append(xTrProy);
            stringLargo.append("]");
            throw new TrException(stringLargo.toString());
        } else {
            procedimientoExp = expediente.getDEFPROC();
        }

        return procedimientoExp;
    }

    /**
     * Obtiene el procedimiento asociado al expediente.
     *
     * @param apiUI    {@link TrPCTAPIUI}
     * @param xTrProy {@link String}
     * @return TrDefProcedimiento
     * @throws TrException si ocurre alguna incidencia.
     */
    private static TrDefProcedimiento obtenerProcedimientoExpediente(
            final TrPCTAPIUI apiUI, final String xTrProy) throws TrException {
        TrDefProcedimiento procedimientoExp;

        TrExpediente expediente = apiUI.obtenerDatosExpediente(new TpoPK(xTrProy));

        // A missing expediente is reported with its key in the message, so failures can be traced
        // to the value that was passed in.
        if (expediente == null) {
            StringBuffer stringLargo = new StringBuffer();
            stringLargo.append("Error al recuperar los datos del expediente [xTrProy: ");
            stringLargo.append(xTrProy);
            stringLargo.append("]");
            throw new TrException(stringLargo.toString());
        } else {
            procedimientoExp = expediente.getDEFPROC();
        }

        return procedimientoExp;
    }

    /**
     * @deprecated utilizado por los otros métodos
     *             Obtiene la transición por la etiqueta y procedimiento.
     *
     * @param apiUI              {@link TrAPIUI}
     * @param referenciaProc      {@link TpoPK}
     * @param nombreFase          {@link String}
     * @param etiquetaTransicion{@link String}
     * @param codSistema           {@link String}
     * @return TrTransicion
     * @throws TrException si ocurre alguna incidencia.
     */
    @Deprecated
    private static TrTransicion obtenerTransicionPermitida(final TrAPIUI apiUI,
            final TpoPK referenciaProc, final String nombreFase,
            final String etiquetaTransicion, final String codSistema) throws TrException {
        TrTransicion[] transiciones;
        TpoPK idFase = null;

        // Without a phase name the lookup covers every phase of the procedure.
        if (nombreFase != null) {
            idFase = obtenerRefFase(apiUI, nombreFase, codSistema);
        }

        ClausulaWhere cWTransicion = new ClausulaWhere();
        cWTransicion.addExpresion(TrTransicion.CAMPO_ETIQUETA,
                OperadorWhere.OP_IGUAL, etiquetaTransicion);

        transiciones = apiUI.obtenerTransicionesPermitidas(idFase,
                referenciaProc, null, null, "S", true, cWTransicion, null);
        // Returns the first transition with the label, or null when there is none. Callers that
        // dereference the result need a match to exist.
        if (transiciones != null && transiciones.length > 0) {
            return transiciones[INDICE_CERO];
        }
        return null;
    }

    /**
     * Obtiene la transición por la etiqueta y procedimiento.
     *
     * @param apiUI              {@link TrPCTAPIUI}
     * @param referenciaProc      {@link TpoPK}
     * @param nombreFase          {@link String}
     * @param etiquetaTransicion{@link String}
     * @param codSistema           {@link String}
     * @return TrTransicion
     * @throws TrException si ocurre alguna incidencia.
     */
    private static TrTransicion obtenerTransicionPermitida(final TrPCTAPIUI apiUI,
            final TpoPK referenciaProc, final String nombreFase,
            final String etiquetaTransicion, final String codSistema) throws TrException {
        TrTransicion[] transiciones;
        TpoPK idFase = null;

        // Without a phase name the lookup covers every phase of the procedure.
        if (nombreFase != null) {
            idFase = obtenerRefFase(apiUI, nombreFase, codSistema);
        }

        ClausulaWhere cWTransicion = new ClausulaWhere();
        cWTransicion.addExpresion(TrTransicion.CAMPO_ETIQUETA,
                OperadorWhere.OP_IGUAL, etiquetaTransicion);

        transiciones = apiUI.obtenerTransicionesPermitidas(idFase,
                referenciaProc, null, null, "S", true, cWTransicion, null);
        // Returns the first transition with the label, or null when there is none. Callers that
        // dereference the result need a match to exist.
        if (transiciones != null && transiciones.length > 0) {
            return transiciones[INDICE_CERO];
        }
        return null;
    }

    /**
     * @deprecated Utilizados por los otros métodos.
     *             Incorpora un doc permitido.
     *
     * @param apiUI        {@link TrAPIUI}
     * @param refExp        {@link String}
     * @param content      {@link java.io.InputStream}
     * @param idDocumento  {@link String}
     * @param nombre       {@link String}
     * @param observaciones {@link String}
     * @param size         {@link long}
     * @param tipo_mime    {@link String}
     * @return TpoPK
     * @throws TrException si ocurre alguna incidencia.
     */
    @Deprecated
    private static TpoPK incorporarDocumentoPermitido(final TrAPIUI apiUI,
            final String refExp, final InputStream content,
            final String idDocumento, final String nombre,
            final String observaciones, final long size,
            final String tipo_mime) throws TrException {
        TpoPK idExpediente = new TpoPK(refExp);
        TpoDate fecha = new TpoDate(System.currentTimeMillis());
        TpoPK idDocExp = new TpoPK();

        // The procedure is taken from the expediente itself, so refExp must name an existing
        // expediente or an exception is thrown.
        TrDefProcedimiento procedimiento = obtenerProcedimientoExpediente(apiUI, refExp);

        // idDocExp is passed in empty and is then used below to attach the file. The attachment
        // must therefore come after this call, never before.
        apiUI.incorporarDocumento(idExpediente, new TpoPK(idDocumento), procedimiento.getREFDEFPROC(), fecha,
                "S", "S", new TpoDate(), observaciones, idDocExp);

        apiUI.adjuntarFicheroDocumento(idDocExp, content, nombre, tipo_mime, size);

        return idDocExp;
    }

    /**
     * Incorpora un doc permitido.
     *
     * @param apiUI        {@link TrPCTAPIUI}
     * @param refExp        {@link String}
     * @param content      {@link java.io.InputStream}
     * @param idDocumento  {@link String}
     * @param nombre       {@link String}
     * @param observaciones {@link String}
     * @param size         {@link long}
     * @param tipo_mime    {@link String}
     * @return TpoPK
     * @throws TrException si ocurre alguna incidencia.
     */
    private static TpoPK incorporarDocumentoPermitido(final TrPCTAPIUI apiUI,
            final String refExp, final InputStream content,
            final String idDocumento, final String nombre,
            final String observaciones, final long size,
            final String tipo_mime) throws TrException {
        TpoPK idExpediente = new TpoPK(refExp);
        TpoDate fecha = new TpoDate(System.currentTimeMillis());
        TpoPK idDocExp = new TpoPK();

        // The procedure is taken from the expediente itself, so refExp must name an existing
        // expediente or an exception is thrown.
        TrDefProcedimiento procedimiento = obtenerProcedimientoExpediente(apiUI, refExp);

        // idDocExp is passed in empty and is then used below to attach the file. The attachment
        // must therefore come after this call, never before.
        apiUI.incorporarDocumento(idExpediente, new TpoPK(idDocumento), procedimiento.getREFDEFPROC(), fecha,
                "S", "S", new TpoDate(), observaciones, idDocExp);

        apiUI.adjuntarFicheroDocumento(idDocExp, content, nombre, tipo_mime, size);

        return idDocExp;
    }

    /**
     * @deprecated Utilizado por los otros métodos
     *             Incorpora un plantilla.
     *
     * @param apiUI      {@link TrAPIUI}
     * @param refExp      {@link String}
     * @param nombreFase  {@link String}
     * @param idDocumento {@link String}
     * @param content    {@link java.io.InputStream}
     * @param nombre     {@link String}
     * @param tipo_mime  {@link String}
     * @param size       {@link long}
     * @param codSistema {@link String}
     * @return TpoPK
     * @throws TrException si ocurre alguna incidencia.
     */
    @Deprecated
    private static TpoPK incorporarDocumentoNoDefinido(final TrAPIUI apiUI,
            final String refExp, final String nombreFase,
            final String idDocumento, final InputStream content,
            final String nombre, final String tipo_mime, final long size, final String codSistema)
            throws TrException {
        TpoPK idDocExp;

        // obtenerRefFase throws when no phase matches the name, so a missing phase fails here
        // rather than at the empty-string check below.
        String sIdFase = obtenerRefFase(apiUI, nombreFase, codSistema).getPkVal().toString();

        idDocExp = new TpoPK();

        if ("".equals(sIdFase)) {
            throw new TrException("El expediente no se encuentra en la fase "
                    + nombreFase);
        } else {
            // refExp and the phase key must both be numeric strings, because new BigDecimal throws
            // on anything else.
            TpoPK idExpediente = new TpoPK(new BigDecimal(refExp));
            TpoPK idFase = new TpoPK(new BigDecimal(sIdFase));
            TpoDate fecha = new TpoDate(System.currentTimeMillis());

            // The document is registered against the phase found by name, and idDocExp is then
            // used for the attachment. Keep the two calls in this order.
            apiUI.incorporarDocumentoNoDefinido(idExpediente,
                    new TpoPK(idDocumento), idFase, fecha, "S", "S",
                    new TpoDate(), "", idDocExp);

            apiUI.adjuntarFicheroDocumento(idDocExp, content, nombre, tipo_mime,
                    size);
        }

        return idDocExp;
    }

    /**
     * Incorpora un plantilla.
     *
     * @param apiUI      {@link TrPCTAPIUI}
     * @param refExp      {@link String}
     * @param nombreFase  {@link String}
     * @param idDocumento {@link String}
     * @param content    {@link java.io.InputStream}
     * @param nombre     {@link String}
     * @param tipo_mime  {@link String}
     * @param size       {@link long}
     * @param codSistema {@link String}
     * @return TpoPK
     * @throws TrException si ocurre alguna incidencia.
     */
    private static TpoPK incorporarDocumentoNoDefinido(final TrPCTAPIUI apiUI,
            final String refExp, final String nombreFase,
            final String idDocumento, final InputStream content,
            final String nombre, final String tipo_mime, final long size, final String codSistema)
            throws TrException {
        TpoPK idDocExp;

        // obtenerRefFase throws when no phase matches the name, so a missing phase fails here
        // rather than at the empty-string check below.
        String sIdFase = obtenerRefFase(apiUI, nombreFase, codSistema).getPkVal().toString();

        idDocExp = new TpoPK();

        if ("".equals(sIdFase)) {
            throw new TrException("El expediente no se encuentra en la fase "
                    + nombreFase);
        } else {
            // refExp and the phase key must both be numeric strings, because new BigDecimal throws
            // on anything else.
            TpoPK idExpediente = new TpoPK(new BigDecimal(refExp));
            TpoPK idFase = new TpoPK(new BigDecimal(sIdFase));
            TpoDate fecha = new TpoDate(System.currentTimeMillis());

            // The document is registered against the phase found by name, and idDocExp is then
            // used for the attachment. Keep the two calls in this order.
            apiUI.incorporarDocumentoNoDefinido(idExpediente,
                    new TpoPK(idDocumento), idFase, fecha, "S", "S",
                    new TpoDate(), "", idDocExp);

            apiUI.adjuntarFicheroDocumento(idDocExp, content, nombre, tipo_mime,
                    size);
        }

        return idDocExp;
    }
}
