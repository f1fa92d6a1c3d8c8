/*
 * Makes a FreeMarker view resolver produce decorating views; every view it builds is given the
 * same decorator resolver passed at construction.
 */
package com.valdador.pwfl.webapp.view.freemarker;

import com.valdador.plugin.framework.web.support.decorator.ViewDecoratorResolver;

import org.springframework.web.servlet.view.AbstractUrlBasedView;
import org.springframework.web.servlet.view.freemarker.FreeMarkerViewResolver;

/**
 * Variant of {@link FreeMarkerViewResolver} which returns {@link DecoratingFreeMarkerView} 
 * instead of built-in FreeMarker view.
 * 
 */
public class DecoratingFreeMarkerViewResolver extends FreeMarkerViewResolver {

    private final ViewDecoratorResolver decoratorResolver;

    public DecoratingFreeMarkerViewResolver(ViewDecoratorResolver decoratorResolver) {
        this.decoratorResolver = decoratorResolver;
    }

    @Override
    protected AbstractUrlBasedView instantiateView() {
        // The base resolver calls this for each new view and then sets its URL and other
        // properties.
        return new DecoratingFreeMarkerView(decoratorResolver);
    }
}
