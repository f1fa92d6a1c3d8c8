package com.valdador.plugin.framework.web.support.decorator;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Chooses the decorator of a request's view.
 */
public interface ViewDecoratorResolver {

    /**
     * @return the decorator, or null when the view is written undecorated
     */
    ViewDecorator getDecorator(HttpServletRequest request);
}
