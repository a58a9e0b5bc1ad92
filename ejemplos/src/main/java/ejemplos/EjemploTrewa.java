package ejemplos;

import org.springframework.context.support.ClassPathXmlApplicationContext;

import es.pelvovio.cice.cmi.pct.componentes.trewa.IConexionTrewaServicio;
import es.pelvovio.cice.cmi.pct.componentes.trewa.trapiui.TrPCTAPIUI;
import trewa.bd.trapi.trapiui.tpo.TrSistema;

/**
 * Example of the Trewa component: Spring creates the service, which gives an API for a system and
 * a user; the example lists the systems of the database. Args: system code and user code.
 */
public class EjemploTrewa {

	public static void main(String[] args) throws Exception {
		// try-with-resources closes the Spring context even when a call throws.
		try (ClassPathXmlApplicationContext contexto = new ClassPathXmlApplicationContext("contexto-trewa.xml")) {
			IConexionTrewaServicio servicio = contexto.getBean(IConexionTrewaServicio.BEAN, IConexionTrewaServicio.class);
			System.out.println("DataSource en JNDI: " + servicio.getNombreDataSource());
			// args[0] is the system code and args[1] the user code.
			TrPCTAPIUI api = servicio.getApiUI(args[0], null, args[1], true);
			System.out.println("Sistema " + api.obtenerSistemaEstablecido().getCODSTMA() + ", usuario " + api.obtenerUsuarioSistema());
			TrSistema[] sistemas = api.obtenerSistemasPCT(null, null, null);
			// A null result is taken as no systems.
			for (TrSistema s : sistemas == null ? new TrSistema[0] : sistemas)
				System.out.println(s.getREFSTMA() + " " + s.getCODSTMA());
			servicio.cerrarConexionApiUI(api, true, false);
		}
	}
}
