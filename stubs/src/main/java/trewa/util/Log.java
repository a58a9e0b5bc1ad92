package trewa.util;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the Trewa library: the engine's logger, written over slf4j. The second argument of
 * the two-argument forms names the method that logs.
 */
public class Log implements Serializable {

	private static final long serialVersionUID = 1L;

	private final transient Logger logger;

	public Log(Class<?> clase) {
		logger = LoggerFactory.getLogger(clase);
	}

	public Log(String nombre) {
		logger = LoggerFactory.getLogger(nombre);
	}

	public boolean isDebugEnabled() {
		return logger.isDebugEnabled();
	}

	public boolean isErrorEnabled() {
		return logger.isErrorEnabled();
	}

	public boolean isInfoEnabled() {
		return logger.isInfoEnabled();
	}

	public void info(Object mensaje) {
		logger.info(String.valueOf(mensaje));
	}

	public void info(Object mensaje, String metodo) {
		logger.info("{}: {}", metodo, mensaje);
	}

	public void debug(Object mensaje) {
		logger.debug(String.valueOf(mensaje));
	}

	public void debug(Object mensaje, String metodo) {
		logger.debug("{}: {}", metodo, mensaje);
	}

	public void error(Object mensaje) {
		if (mensaje instanceof Throwable)
			logger.error(((Throwable) mensaje).getMessage(), (Throwable) mensaje);
		else
			logger.error(String.valueOf(mensaje));
	}
}
