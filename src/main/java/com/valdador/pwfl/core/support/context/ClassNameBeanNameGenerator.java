package com.valdador.pwfl.core.support.context;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.AnnotationBeanNameGenerator;

/**
 * Uses the fully qualified bean class name as the default bean name.
 *
 */
public class ClassNameBeanNameGenerator extends AnnotationBeanNameGenerator {

	/**
	 * Gives beans with no explicit name their fully qualified class name, so same-named classes in
	 * different packages do not clash.
	 */
	@Override
	protected String buildDefaultBeanName(BeanDefinition definition) {
		return definition.getBeanClassName();
	}

}
