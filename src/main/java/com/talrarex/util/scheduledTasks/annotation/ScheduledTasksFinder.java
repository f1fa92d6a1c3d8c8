/*
 * Scans the com.talrarex and com.valdador packages for classes that declare methods annotated with
 * AdvancedTask, then collects those methods through reflection. The scan reads class metadata
 * through a custom TypeFilter, so it finds candidate classes before any of them is loaded. Each
 * candidate is then loaded with the default class loader, and its public methods are checked again
 * for the annotation. Classes that fail to load are logged and skipped, so the result holds only
 * what could be resolved.
 */
package com.talrarex.util.scheduledTasks.annotation;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.core.type.classreading.MetadataReaderFactory;
import org.springframework.core.type.filter.TypeFilter;
import org.springframework.util.ClassUtils;

/**
 * Klasa pomocnicza do wyszukiwania wszystkich metod oznaczonych anotacja <code>@AdvancedTask</code> w pakietach
 * com.talrarex i com.valdador.
 * 
 */
public class ScheduledTasksFinder {

	private static Logger log = Logger.getLogger(ScheduledTasksFinder.class);

	/**
	 * Anotacja, ktora oznaczone sa metody zadan zaplanowanych.
	 */
	private static final Class<AdvancedTask> TASK_ANNOTATION = AdvancedTask.class;

	/**
	 * Metoda znajduje wszystkie metody z adnotacja {@link AdvancedTask}
	 */
	public static List<Method> findAll() throws Exception {
		log.info("Skanuje classpath w poszukiwaniu wszystkich zada\u0144 zaplanowanych.");
		// Passing false turns off the default component filters, so only the method-annotation
		// filter below decides which classes match.
		ClassPathScanningCandidateComponentProvider scanner =
			new ClassPathScanningCandidateComponentProvider(false);
		scanner.addIncludeFilter(new MethodAnnotationFilter(TASK_ANNOTATION));
		Set<BeanDefinition> annotatedTasks = scanner
			.findCandidateComponents("com.talrarex");
		// The results of both scans go into one set, so a class found twice counts once.
		annotatedTasks.addAll(scanner.findCandidateComponents("com.valdador"));

		log.info("Liczba znalezionych klas z adnotacj\u0105: " + annotatedTasks.size());

		Class<?> taskClass;
		ClassLoader classLoader = ClassUtils.getDefaultClassLoader();
		List<Method> result = new ArrayList<Method>();
		if (annotatedTasks.size() > 0) {
			for (BeanDefinition bd : annotatedTasks) {
				try {
					taskClass = classLoader.loadClass(bd.getBeanClassName());
					// getMethods returns only public methods, including inherited ones. A class
					// matched only through a non-public annotated method therefore adds nothing to
					// the result.
					Method[] methods = taskClass.getMethods();
					for (Method method : methods) {
						if (method.isAnnotationPresent(TASK_ANNOTATION)) {
							result.add(method);
						}
					}
				} catch (Exception e) {
					// A failure here affects only this class, and the loop continues with the next
					// candidate.
					log.error(e.getLocalizedMessage(), e);
				}
			}
		}
		return result;
	}

	/**
	 * Filtr typow zawierajacych metody oznaczone wybrana anotacja.
	 * 
	 */
	static class MethodAnnotationFilter implements TypeFilter {
		private final Class<? extends Annotation> annotationType;

		public MethodAnnotationFilter(
			Class<? extends Annotation> annotationType) {
			this.annotationType = annotationType;
		}

		/**
		 * Matches a class when its own metadata lists at least one method carrying the annotation,
		 * compared by the annotation's fully qualified name.
		 */
		public boolean match(MetadataReader metadataReader,
			MetadataReaderFactory metadataReaderFactory) throws IOException {
			AnnotationMetadata metadata = metadataReader.getAnnotationMetadata();
			return !metadata.getAnnotatedMethods(annotationType.getName())
				.isEmpty();
		}
	}
}
