package com.valdador.pwfl.web.view;

import org.springframework.stereotype.Component;

/**
 * FreeMarker views of the web application itself, under /WEB-INF/views/.
 */
@Component
public class WebappFreemarkerViewPathProvider implements FreemarkerViewPathProvider {

    @Override
    public String getTemplateLoaderPath() {
        return "/WEB-INF/views/";
    }
}
