// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark;

import java.util.Properties;

public class Shark {

    private static Shark instance;

    /**
     * The engine configuration; the program reads and changes it in place (by reflection on this
     * field, and through getProperties).
     */
    private final Properties properties;

    private Shark(Properties properties) {
        this.properties = properties;
    }

    /**
     * Configures the engine with the given properties; a later call replaces the configuration.
     */
    public static synchronized void configure(Properties properties) {
        instance = new Shark(properties);
    }

    /**
     * @throws IllegalStateException before configure
     */
    public static Shark getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Shark is not configured");
        }
        return instance;
    }

    public Properties getProperties() {
        return properties;
    }
}
