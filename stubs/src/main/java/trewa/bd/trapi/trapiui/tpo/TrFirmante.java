package trewa.bd.trapi.trapiui.tpo;

import java.io.Serializable;
import java.sql.Timestamp;
import trewa.bd.tpo.TpoPK;

/**
 * Stand-in for the Trewa library: a plain bean with the members that this project uses.
 */
public class TrFirmante implements Serializable {

	private static final long serialVersionUID = 1L;

	private Timestamp FECHAFINVIG;
	private Timestamp FECHAINIVIG;
	private String ORGANISMO;
	private String PTOTRABAJO;
	private String PUESTO;
	private TpoPK REFDELEGSUST;
	private TpoPK REFFIRMANTE;
	private TrTextoDisposicion TEXTODISPOSICION;
	private String TIPO;
	private TpoPK UNIORGANICA;

	public String getPTOTRABAJO() {
		return PTOTRABAJO;
	}

	public TrTextoDisposicion getTEXTODISPOSICION() {
		return TEXTODISPOSICION;
	}

	public String getTIPO() {
		return TIPO;
	}

	public TpoPK getUNIORGANICA() {
		return UNIORGANICA;
	}

	public String getPUESTO() {
		return PUESTO;
	}

	public String getORGANISMO() {
		return ORGANISMO;
	}

	public TpoPK getREFFIRMANTE() {
		return REFFIRMANTE;
	}

	public void setFECHAFINVIG(Timestamp valor) {
		this.FECHAFINVIG = valor;
	}

	public void setFECHAINIVIG(Timestamp valor) {
		this.FECHAINIVIG = valor;
	}

	public void setORGANISMO(String valor) {
		this.ORGANISMO = valor;
	}

	public void setPTOTRABAJO(String valor) {
		this.PTOTRABAJO = valor;
	}

	public void setPUESTO(String valor) {
		this.PUESTO = valor;
	}

	public void setREFDELEGSUST(TpoPK valor) {
		this.REFDELEGSUST = valor;
	}

	public void setREFFIRMANTE(TpoPK valor) {
		this.REFFIRMANTE = valor;
	}

	public void setTEXTODISPOSICION(TrTextoDisposicion valor) {
		this.TEXTODISPOSICION = valor;
	}

	public void setTIPO(String valor) {
		this.TIPO = valor;
	}

	public void setUNIORGANICA(TpoPK valor) {
		this.UNIORGANICA = valor;
	}
}
