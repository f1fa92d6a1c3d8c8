// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.api.internal.working;

import java.util.Properties;

/** What the engine hands its plug-ins: its settings and its log. */
public interface CallbackUtilities {

	Properties getProperties();

	String getProperty(String propName);

	String getProperty(String propName, String defaultVal);

	void debug(String msg);

	void info(String msg);

	void warn(String msg);

	void error(String msg);

	void error(String msg, Throwable t);
}
