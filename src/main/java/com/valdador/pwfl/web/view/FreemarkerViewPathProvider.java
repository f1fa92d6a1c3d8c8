package com.valdador.pwfl.web.view;

/**
 * Contributes a place FreeMarker views are loaded from.
 */
public interface FreemarkerViewPathProvider {

    /**
     * A FreeMarker template loader path, e.g. "/WEB-INF/views/" (web application) or
     * "classpath:/templates/".
     */
    String getTemplateLoaderPath();
}
