/*
 * Renders FreeMarker templates and, when a decorator is found for the current HTTP request, hands
 * the finished output to that decorator instead of writing it directly. If no request or no
 * decorator is available, it falls back to the standard FreeMarkerView rendering unchanged.
 */
package com.valdador.pwfl.webapp.view.freemarker;

import com.valdador.plugin.framework.web.support.decorator.ViewDecorator;
import com.valdador.plugin.framework.web.support.decorator.ViewDecoratorResolver;

import freemarker.template.SimpleHash;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.StringWriter;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.servlet.view.freemarker.FreeMarkerView;

/**
 * Variant of {@link FreeMarkerView} which post-processes rendered template output using
 * registered {@link ViewDecorator} (if any).
 */
public class DecoratingFreeMarkerView extends FreeMarkerView {

    /**
     * Consulted on every render to pick a decorator for the current request.
     */
    private final ViewDecoratorResolver decoratorResolver;

    public DecoratingFreeMarkerView(ViewDecoratorResolver decoratorResolver) {
        this.decoratorResolver = decoratorResolver;
    }

    @Override
    protected void processTemplate(Template template, SimpleHash model, HttpServletResponse response)
            throws IOException, TemplateException {
        // The request is read from Spring's thread-bound request attributes, because this override
        // is given only the response.
        HttpServletRequest servletRequest = (HttpServletRequest) RequestContextHolder.getRequestAttributes()
                .resolveReference(RequestAttributes.REFERENCE_REQUEST);

        if (servletRequest == null) {
            super.processTemplate(template, model, response);
            return;
        }

        ViewDecorator decorator = decoratorResolver.getDecorator(servletRequest);
        if (decorator == null) {
            super.processTemplate(template, model, response);
            return;
        }

        // The output is buffered in memory so the decorator receives the whole rendered page as
        // one string; this method writes nothing to the response itself.
        StringWriter sw = new StringWriter();
        template.process(model, sw);
        // Any failure in decorate, unchecked exceptions included, is wrapped in an IOException to
        // fit the declared throws clause.
        try {
            decorator.decorate(sw.toString(), servletRequest, response);
        } catch (Exception e) {
            throw new IOException("Nie udało się udekorować widoku FreeMarker", e);
        }
    }
}
