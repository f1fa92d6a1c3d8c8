/*
 * Finds classes by annotation or interface using Spring's classpath component scanner, limited to
 * the package roots in classPrefix, and loads each match through PlusClassLoader. The annotation
 * methods funnel into getAllClassesWithAnnotations, and the interface-plus-annotation variant then
 * keeps only classes that list the interface directly. getAllClassesWithInterface also walks every
 * plugin from the shared PluginFramework, rescanning with each plugin's context as resource loader
 * and loading hits with that plugin's class loader. Load failures are logged and the class is
 * skipped, so a result can be partial instead of throwing.
 */
package com.talrarex.util;

import com.talrarex.util.classLoader.PlusClassLoader;
import com.valdador.plugin.framework.Plugin;
import com.valdador.plugin.framework.PluginContext;
import com.valdador.plugin.framework.PluginFramework;
import com.valdador.pwfl.archive.DocumentEventHandlerWrapper;
import com.valdador.pwfl.util.SpringContext;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.BeanDefinitionStoreException;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.core.type.filter.AssignableTypeFilter;

/**
 * Scans the classpath (and plugins) for classes with given annotations or interfaces.
 */
public class ClasspathScanner
{
	
	public static Logger log = Logger.getLogger(ClasspathScanner.class);
	
	/**
	 * Looked up from the Spring context once, when this class is first initialized.
	 */
	private static final PluginFramework pluginFramework = SpringContext.getBean(PluginFramework.class);
	
	/**
	 * Package roots scanned; classes outside them are never returned.
	 */
	private static final String[] classPrefix = new String[] {"com.talrarex", "com.valdador"};
	

	/**
     * Scan a classpath for all classes with given annotation.
     * 
     * @param annotationType
     */
	public static List<Class<?>> getAllClassesWithAnnotation(Class<? extends Annotation> annotationType)
	{
		return getAllClassesWithAnnotations(annotationType);
	}
	
	/**
     * Scan a classpath for all classes with given annotations.
     * 
     * @param annotationTypes
     */
	public static List<Class<?>> getAllClassesWithAnnotations(Class<? extends Annotation>... annotationTypes)
	{
		// Returns classes carrying every given annotation: the scanner admits a candidate that
		// matches any one filter, and the loop below drops those lacking some annotation. With no
		// annotations no include filter is added, and a scanner without include filters matches
		// nothing, so the result is empty.
		List<Class<?>> results = new ArrayList<Class<?>>();
		
		//Create scanner and disable default filters (that is the 'false' argument)
	    final ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
	    
	    //Include only filter for 'annotationType' annotation
	    if (ArrayUtils.isNotEmpty(annotationTypes)) {
	    	for (Class<? extends Annotation> annotationType : annotationTypes) {
	    		scanner.addIncludeFilter(new AnnotationTypeFilter(annotationType));
	    	}
	    }
	    
	    Set<BeanDefinition> beans = new HashSet<BeanDefinition>();
	    for (String prefix : classPrefix) {
	    	beans.addAll(scanner.findCandidateComponents(prefix));
	    }
	    
		if (CollectionUtils.isNotEmpty(beans)) {
			PlusClassLoader loader = new PlusClassLoader();
			for (BeanDefinition bean : beans) {
				try {
		    		boolean shouldAdd = true;
		    		// Each bean name is loaded with PlusClassLoader; a failure is logged and only
		    		// that class is skipped.
		    		Class<?> c = loader.forName(bean.getBeanClassName());
		    		
		    		if (ArrayUtils.isNotEmpty(annotationTypes)) {
			    		for (Class<? extends Annotation> annotationType : annotationTypes) {
			    			if (!c.isAnnotationPresent(annotationType)) {
			    				shouldAdd = false;
			    				break;
			    			}
			    		}
		    		}
		    		if (shouldAdd) {
		    			results.add(c);
		    		}
				}
				catch (Exception e) {
					log.error(e.getMessage(), e);
				}
	    	}
		}
		return results;
	}
	
	public static List<Class<?>> getAllClassesWithAnnotationAndInterface(
			Class<? extends Annotation> annotationType, Class<?> interfaceClass)
	{
		// Delegates with the arguments swapped into the order the varargs signature needs.
		return getAllClassesWithAnnotationsAndInterface(interfaceClass, annotationType);
	}
	
	@SuppressWarnings("unchecked")
	public static List<Class<?>> getAllClassesWithAnnotationsAndInterface(
			Class<?> interfaceClass, Class<? extends Annotation>... annotationTypes)
	{
		List<Class<?>> results = new ArrayList<Class<?>>();
		
		List<Class<?>> cs = getAllClassesWithAnnotations(annotationTypes);
		for (Class<?> c : cs) {
			// getInterfaces lists only interfaces declared on the class itself, so a class that
			// gets the interface from a superclass or a sub-interface is left out. The break stops
			// a class from being added twice.
			Class<?>[] is = c.getInterfaces();
	    	for (Class<?> i : is) {
	    		if (i.equals(interfaceClass)) {
	        		//dodajemy klase, jesli bezposrednio implementuje interfejs
	    			results.add(c);
	        		break;
	    		}    	
	    	}
		}
		return results;
	}
	
	/**
	 * Returns all classes implementing an interface
	 * 
	 * @param interfaceClass
	 */
	@SuppressWarnings("unchecked")
	public static List<Class<?>> getAllClassesWithInterface(Class<?> interfaceClass) {
		// AssignableTypeFilter matches implementors at any depth, minus subtypes of
		// DocumentEventHandlerWrapper. A scan failure for one prefix is logged and the other
		// prefix is still scanned.
		List<Class<?>> results = new ArrayList<Class<?>>();
	    
	    // Create a scanner that will search the classpath for all possible classes
	    final ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);

	    // Apply the filter
	    scanner.addIncludeFilter(new AssignableTypeFilter(interfaceClass));
	    scanner.addExcludeFilter(new AssignableTypeFilter(DocumentEventHandlerWrapper.class));
	    
	    Set<BeanDefinition> beans = new HashSet<>();
	    for (String prefix : classPrefix) {
	    	try {
	    		beans.addAll(scanner.findCandidateComponents(prefix));
	    	}
	    	catch (BeanDefinitionStoreException e) {
	    		log.error(e);
	    	}
	    }
	    
	    PlusClassLoader loader = new PlusClassLoader();
	    for (BeanDefinition bean : beans) {
	    	try {
	    		Class<?> clazz = loader.forName(bean.getBeanClassName());
	    		results.add(clazz);
	    	}
	    	catch (Exception e) {
	    		log.error(e.getMessage(), e);
	    	}
	    }
	    
	    // Plugins without a context are skipped. For the rest, the same scanner is pointed at the
	    // plugin context as its resource loader so it reads that plugin's classes, and matches are
	    // loaded with the plugin's own class loader instead of PlusClassLoader.
	    for (Plugin plugin : pluginFramework.getPlugins()) {
	    	PluginContext pluginContext = plugin.getContext();
	    	if (pluginContext == null) {
	    		continue;
	    	}
	    	ClassLoader pluginClassLoader = plugin.getClassLoader();
	    	
	    	Set<BeanDefinition> pluginBeans = new HashSet<>();
	    	scanner.setResourceLoader(pluginContext);
	    	for (String prefix : classPrefix) {
	    		try {
		    		pluginBeans.addAll(scanner.findCandidateComponents(prefix));
	    		}
	    		catch (BeanDefinitionStoreException e) {
	    			log.error(e.getMessage());
	    		}
	    	}

	    	for (BeanDefinition bean : pluginBeans) {
	    		try {
	    			Class<?> clazz = pluginClassLoader.loadClass(bean.getBeanClassName());
	    			results.add(clazz);
	    		} catch (Exception e) {
	    			log.error(e.getMessage());
	    		}
	    	}
	    }
	    
	    // Host and plugin results are appended to one list with no deduplication.
	    return results;
	}

}
