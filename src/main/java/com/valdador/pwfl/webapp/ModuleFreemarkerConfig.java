/*
 * Registers a FreeMarker configurer whose template paths come from every
 * FreemarkerViewPathProvider bean, in the order of the injected list. It also registers a
 * decorating view resolver that maps a view name to name + ".ftl", renders UTF-8 HTML and is
 * ordered ahead of the other resolvers.
 */
package com.valdador.pwfl.webapp;

import com.valdador.plugin.framework.web.support.decorator.ViewDecoratorResolver;
import com.valdador.pwfl.web.view.FreemarkerViewPathProvider;
import com.valdador.pwfl.webapp.view.freemarker.DecoratingFreeMarkerViewResolver;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.web.servlet.view.freemarker.FreeMarkerConfigurer;
import org.springframework.web.servlet.view.freemarker.FreeMarkerViewResolver;

@Configuration
public class ModuleFreemarkerConfig {
	
	@Autowired
	private List<FreemarkerViewPathProvider> viewPathProviders;
	
	@Autowired
	private ViewDecoratorResolver decoratorResolver;

	@Bean
	public FreeMarkerConfigurer applicationsFreeMarkerConfigurer() {
		FreeMarkerConfigurer configurer = new FreeMarkerConfigurer();
		// One loader path per provider; with no providers the array is empty.
		String[] paths = viewPathProviders.stream()
				.map(FreemarkerViewPathProvider::getTemplateLoaderPath)
				.toArray(String[]::new);
		configurer.setTemplateLoaderPaths(paths);
		
		return configurer;
	}

	@Bean
	public FreeMarkerViewResolver applicationsFreeMarkerViewResolver() {
		FreeMarkerViewResolver resolver = new DecoratingFreeMarkerViewResolver(decoratorResolver);
		// With an empty prefix the view name is used directly, relative to the loader paths: "x/y"
		// resolves to template "x/y.ftl".
		resolver.setPrefix("");
		resolver.setSuffix(".ftl");
		resolver.setContentType("text/html;charset=UTF-8");
		// Highest precedence makes Spring ask this resolver before any other view resolver.
		resolver.setOrder(Ordered.HIGHEST_PRECEDENCE);
		
		return resolver;
	}

}
