// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark;

import java.util.Properties;

import org.enhydra.shark.api.internal.working.CallbackUtilities;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The engine's settings and log, as handed to its plug-ins. */
public class CallbackUtilitiesImpl implements CallbackUtilities {

	private static final Logger log = LoggerFactory.getLogger("Shark");

	private final Properties properties;

	public CallbackUtilitiesImpl(Properties properties) {
		this.properties = properties;
	}

	public Properties getProperties() {
		return properties;
	}

	public String getProperty(String propName) {
		return properties.getProperty(propName);
	}

	public String getProperty(String propName, String defaultVal) {
		return properties.getProperty(propName, defaultVal);
	}

	public void debug(String msg) {
		log.debug(msg);
	}

	public void info(String msg) {
		log.info(msg);
	}

	public void warn(String msg) {
		log.warn(msg);
	}

	public void error(String msg) {
		log.error(msg);
	}

	public void error(String msg, Throwable t) {
		log.error(msg, t);
	}
}
