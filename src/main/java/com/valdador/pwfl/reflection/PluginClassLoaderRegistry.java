/*
 * Tracks a class loader for each plugin plus a system loader, and finds a loader able to load a
 * given class name.
 */
package com.valdador.pwfl.reflection;

import com.valdador.plugin.framework.Plugin;
import com.valdador.pwfl.reflection.exception.NoClassLoaderFoundException;

public interface PluginClassLoaderRegistry {

	void register(Plugin plugin, ClassLoader classLoader);
	
	void unregister(Plugin plugin);
	
	void setSystemClassLoader(ClassLoader classLoader);
	
	ClassLoader findClassLoader(String className) throws NoClassLoaderFoundException;
}
