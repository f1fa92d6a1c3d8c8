/*
 * Keeps a concurrent map from each plugin to its class loader, which the plugin lifecycle
 * callbacks fill and empty. It resolves a class name to the first loader that can load it, trying
 * the system loader before any plugin loader.
 */
package com.valdador.pwfl.reflection;

import com.valdador.plugin.framework.Plugin;
import com.valdador.plugin.framework.PluginsException;
import com.valdador.plugin.framework.support.processor.PluginProcessorSupport;
import com.valdador.pwfl.reflection.exception.NoClassLoaderFoundException;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.springframework.stereotype.Service;

@Service
public class PluginClassLoaderRegistryImpl extends PluginProcessorSupport implements PluginClassLoaderRegistry {

	private ConcurrentMap<Plugin, ClassLoader> classLoaderHolder = new ConcurrentHashMap<>();
	private ClassLoader systemClassLoader;;

	@Override
	public void register(Plugin plugin, ClassLoader classLoader) {
		classLoaderHolder.put(plugin, classLoader);
	}
	
	@Override
	public void unregister(Plugin plugin) {
		classLoaderHolder.remove(plugin);
	}

	@Override
	public void setSystemClassLoader(ClassLoader classLoader) {
		systemClassLoader = classLoader;
	}
	
	@Override
	public ClassLoader findClassLoader(String className) throws NoClassLoaderFoundException {
		if (hasClass(className, systemClassLoader)) {
			return systemClassLoader;
		}
		
		// Plugin loaders are tried in the map's iteration order, which does not follow
		// registration order, so when two plugins hold the same class either loader may be
		// returned.
		for (ClassLoader loader : classLoaderHolder.values()) {
			if (hasClass(className, loader)) {
				return loader;
			}
		}
		
		throw new NoClassLoaderFoundException("Cannot find classloader with class " + className);
	}
	
	/**
	 * Loading the class is the test: only ClassNotFoundException counts as absence, and any other
	 * error propagates.
	 */
	private boolean hasClass(String className, ClassLoader classLoader) {
		try {
			classLoader.loadClass(className);
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	@Override
	public void processAfterInitialization(Plugin plugin) throws PluginsException {
		register(plugin, plugin.getClassLoader());
	}
	
	@Override
	public void processBeforeDestruction(Plugin plugin) throws PluginsException {
		unregister(plugin);
	}
}
