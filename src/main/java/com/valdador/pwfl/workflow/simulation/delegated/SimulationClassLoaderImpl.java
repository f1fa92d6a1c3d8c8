/*
 * Class loader that gives each simulation private copies of engine and application classes, while
 * sharing the delegated proxy and config types with the host. For each name, loadClass first
 * reuses a class already defined here, and tryLoadClass then decides where the class comes from.
 * Delegated patterns go to the parent. Duplicated patterns are defined here from the parent's
 * class bytes. Everything else goes to the parent. A static probe run once at class initialization
 * decides whether copied bytes are rewritten before definition.
 */
package com.valdador.pwfl.workflow.simulation.delegated;

import com.valdador.plugin.framework.core.jakarta.Converter;
import com.valdador.pwfl.workflow.simulation.delegated.config.SimulationConfig;
import com.valdador.pwfl.workflow.simulation.delegated.exceptions.SimulationProxyException;
import com.valdador.pwfl.workflow.simulation.duplicated.Simulation;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

@Slf4j
public class SimulationClassLoaderImpl extends ClassLoader implements SimulationClassLoader {

	/**
	 * Matches every class below the duplicated package at any depth, since the stripped pattern
	 * keeps its trailing dot as a prefix.
	 */
	private static final String DUPLICATED_PACKAGE_PATTERN = "com.valdador.pwfl.workflow.simulation.duplicated.**";
	
	/**
	 * These patterns are checked before the duplicated ones, so delegated classes resolve to the
	 * parent's copy even though they also match com.valdador.**. This keeps the proxy and config
	 * types shared with the host.
	 */
	private static final List<String> ALWAYS_DELEGATED_PATTERNS = Arrays.asList(
			"com.valdador.pwfl.workflow.simulation.delegated.**"
	);
	
	/**
	 * A class under these prefixes that the delegated list does not catch is defined anew in each
	 * loader, so its static state exists separately per simulation.
	 */
	private static final List<String> ALWAYS_DUPLICATED_PATTERNS = Arrays.asList(
			"org.enhydra.**",
            "com.lutris.**",
            "org.webdocwf.**",
            "org.ejen.**",
            "EDU.oswego.cs.dl.util.concurrent.**",
            "com.valdador.**",
            "com.talrarex.**"
	);

	private static final boolean IS_IN_TOMCAT_CONTAINER;

	static {
		// The class is only looked up, not initialized; if it is absent, defineClassDuplicate
		// passes bytes through unchanged.
		boolean isTomcatClassAvailable;
		try {
			Class.forName("org.apache.tomcat.jakartaee.EESpecProfile", false,
					SimulationClassLoaderImpl.class.getClassLoader());
			isTomcatClassAvailable = true;
		} catch (ClassNotFoundException e) {
			log.info("Tomcat container is not available (probably running in unit tests)");
			log.info("Skip javax -> jakarta class remapping");
			isTomcatClassAvailable = false;
		}
		IS_IN_TOMCAT_CONTAINER = isTomcatClassAvailable;
	}

	@Getter
	private final String simulationId;
	
	public SimulationClassLoaderImpl(String simulationId) {
		// The parent is the loader that loaded this class, and duplicates are read from it as
		// resources.
		super(SimulationClassLoaderImpl.class.getClassLoader());
		this.simulationId = simulationId;
	}

	/**
	 * The host's Simulation class is used only for its name; loading that name here yields the
	 * private copy. The cast to SimulationProxy and the SimulationConfig parameter match because
	 * both types are delegated, so host and copy share one Class. Any failure, including an
	 * exception thrown by the constructor, is wrapped in SimulationProxyException.
	 */
	public SimulationProxy createSimulation(SimulationConfig simulationConfig, Consumer<SimulationProxy> onCloseCallback) {
		try {
			Class<?> simulationClass = loadClass(Simulation.class.getName());
			Constructor<?> constructor = simulationClass.getConstructor(SimulationConfig.class, Consumer.class);
			return (SimulationProxy) constructor.newInstance(simulationConfig, onCloseCallback);
		} catch (Exception e) {
			throw new SimulationProxyException("Failed to create proxy instance for shark simulation", e);
		}
	}
	
	@Override
	protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
		// The per-name lock and the findLoadedClass check make a duplicate get defined once;
		// defining the same name twice in one loader would throw LinkageError.
		synchronized (getClassLoadingLock(className)) {
			Class<?> loadedClass = findLoadedClass(className);
			if(loadedClass == null) {
				try {
					loadedClass = tryLoadClass(className, resolve);
				} catch (Throwable e) {
					// Failures are logged at trace level and rethrown unchanged.
					log.trace("Failed to load class {} by classloader {}", className, this, e);
					throw e;
				}
			}
			if (resolve) {
				resolveClass(loadedClass);
			}
			return loadedClass;
		}
	}

	private Class<?> tryLoadClass(String className, boolean resolve) throws ClassNotFoundException {
		// Examples: com.valdador.pwfl.workflow.simulation.delegated.SimulationProxy goes to the
		// parent, com.valdador.pwfl.workflow.simulation.duplicated.Simulation is copied, and
		// java.lang.String falls through to the parent.
		if (shouldAlwaysDelegateLoadingToParent(className)) {
			return super.loadClass(className, resolve);
		}
		if (shouldAlwaysLoadClassDuplicate(className)) {
			return defineClassDuplicate(className);
		}
		return super.loadClass(className, resolve);
	}
	
	// defines a private copy of the parent's class bytecode in this loader
	private Class<?> defineClassDuplicate(String className) throws ClassNotFoundException {
		ClassLoader parentClassLoader = getParent();
		// Converts a binary name to a resource path, e.g. a.b.C becomes a/b/C.class; a missing
		// resource is reported as ClassNotFoundException.
		String internalName = className.replace('.', '/');
		String classFilePath = internalName + ".class";
		URL resource = parentClassLoader.getResource(classFilePath);
		if (resource == null) {
			throw new ClassNotFoundException(String.format("Could not find resource for class %s", className));
		}
		try {
			byte[] bytecode = IOUtils.toByteArray(resource);
			// The rewrite is keyed by the class name plus the simulation id, e.g. a.b.C@abc.
			byte[] remappedBytecode = IS_IN_TOMCAT_CONTAINER ? Converter.rewriteClass(bytecode, className + "@" + simulationId) : bytecode;
			return defineClass(className, remappedBytecode, 0, remappedBytecode.length);
		} catch (IOException e) {
			throw new ClassNotFoundException(String.format("Could not load class %s", className), e);
		}
	}

	private static boolean shouldAlwaysDelegateLoadingToParent(String className) {
		return ALWAYS_DELEGATED_PATTERNS.stream()
				.anyMatch(pattern -> isMatchingPattern(pattern, className));
	}
	
	private static boolean shouldAlwaysLoadClassDuplicate(String className) {
		return ALWAYS_DUPLICATED_PATTERNS.stream()
				.anyMatch(pattern -> isMatchingPattern(pattern, className));
	}

	/**
	 * True for any class whose name starts with the duplicated package prefix.
	 */
	public static boolean isFromDuplicatedPackage(String className) {
		return isMatchingPattern(DUPLICATED_PACKAGE_PATTERN, className);
	}
	
	private static boolean isMatchingPattern(String pattern, String className) {
		// For a.b.** the prefix is a.b. including the dot, so a.b.C and a.b.x.D match but a.bc.D
		// does not.
		if (pattern.endsWith(".**")) {
			String patternPackagePrefix = StringUtils.removeEnd(pattern, "**");
			return className.startsWith(patternPackagePrefix);
		}
		// For a.b.* only classes directly in a.b match: a.b.C does, a.b.x.D does not.
		if (pattern.endsWith(".*")) {
			String patternPackageName = StringUtils.removeEnd(pattern, ".*");
			String classPackageName = StringUtils.substringBeforeLast(className, ".");
			return classPackageName.equals(patternPackageName);
		}
		// Any other pattern must equal the full class name.
		return pattern.equals(className);
	}
	
}
