/*
 * MySQL implementation that the factory builds when the type is MYSQL; both constructors clear the
 * connection, and one also stores the profile.
 */
package es.pelvovio.cice.cmi.pct.componentes.trewa.trapiui;

public final class TrPCTAPIUIMySQLImpl extends TrPCTAPIUIImpl
{	
	private static final long	serialVersionUID	= -6689372877170274365L;
	public TrPCTAPIUIMySQLImpl ()
	{			
		super ();
		conexion=null;			
	}

	public TrPCTAPIUIMySQLImpl (String perfil)
	{		
		super ();
		conexion=null;
		strPerfil=perfil;
	}

	protected int getTipoAcceso ()
	{
		return 2;
	}
}
