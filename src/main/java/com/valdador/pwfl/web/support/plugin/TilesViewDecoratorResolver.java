/*
 * Chooses the Tiles layout that wraps a rendered view and builds a TilesDecorator for it. The name
 * comes from the "decorator" request parameter, and failing that from the request attribute of the
 * same name. "none", or an AJAX request with no name, yields no decorator; any other request
 * without a name gets "system". setServletContext must run before getDecorator, because it
 * registers the definitions factory that getDecorator then looks up through the servlet context.
 */
package com.valdador.pwfl.web.support.plugin;

import com.valdador.org.apache.struts.tiles.ComponentDefinition;
import com.valdador.org.apache.struts.tiles.DefinitionsFactoryConfig;
import com.valdador.org.apache.struts.tiles.DefinitionsUtil;
import com.valdador.plugin.framework.web.support.decorator.ViewDecorator;
import com.valdador.plugin.framework.web.support.decorator.ViewDecoratorResolver;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("decoratorResolver")
public class TilesViewDecoratorResolver implements ViewDecoratorResolver {

	public static final String DECORATOR_PARAMETER_NAME = "decorator";
	public static final String DEFAULT_DECORATOR_NAME = "system";
	public static final String NONE_DECORATOR_NAME = "none";

	private final Logger logger = Logger.getLogger(getClass());

	private ServletContext servletContext;

	@Override
	public ViewDecorator getDecorator(HttpServletRequest request) {
		String decoratorName = resolveDecoratorName(request);
		if (NONE_DECORATOR_NAME.equals(decoratorName)) {
			return null;
		}
		if (decoratorName == null) {
			// ajax requests don't need decorators, but can select one
			// optionally
			if ("XMLHttpRequest".equals(request.getHeader("X-Requested-With"))) {
				return null;
			}
			decoratorName = DEFAULT_DECORATOR_NAME;
		}
		// Any failure to find or wrap the definition is logged and answered with null, the same
		// result that "none" gives.
		try {
			ComponentDefinition baseDefinition = DefinitionsUtil.getDefinitionsFactory(servletContext)
					.getDefinition(decoratorName, request, servletContext);
			// A new ComponentDefinition is built around the factory's definition for each call,
			// because TilesDecorator.decorate writes the body attribute into the definition it
			// holds.
			ComponentDefinition definition = new ComponentDefinition(baseDefinition);
			return new TilesDecorator(definition);
		} catch (Exception e) {
			this.logger.error("Nie udało się udekorować widoku dekoratorem [" + decoratorName + "]", e);
			return null;
		}
	}

	public String resolveDecoratorName(HttpServletRequest request) {
		// The parameter takes precedence over the attribute: with ?decorator=none and a "system"
		// attribute, the result is "none".
		String decoratorName = request.getParameter(DECORATOR_PARAMETER_NAME);
		if (decoratorName == null) {
			decoratorName = (String) request.getAttribute(DECORATOR_PARAMETER_NAME);
		}
		return decoratorName;
	}

	@Autowired
	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
		DefinitionsFactoryConfig conf = new DefinitionsFactoryConfig();
		conf.setDefinitionConfigFiles("/WEB-INF/tiles-defs.xml");
		conf.setParserValidate(false);
		DefinitionsUtil.createDefinitionsFactory(servletContext, conf);
	}

}
