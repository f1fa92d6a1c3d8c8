/*
 * Builds a TilesViewDecoratorResolver over a temporary webapp folder with a three-definition
 * tiles-defs.xml. The first test wires ModuleFreemarkerConfig by reflection into a
 * StaticWebApplicationContext and renders a template through the view resolver it builds. It then
 * reads the forward URL and the Tiles ComponentContext attributes left on the request, and also
 * asks the resolver directly for the popup definition. The second test shows three request shapes
 * for which getDecorator returns null.
 */
package com.valdador.pwfl.web.support.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.valdador.org.apache.struts.tiles.ComponentContext;
import com.valdador.plugin.framework.web.support.decorator.ViewDecorator;
import com.valdador.pwfl.web.view.WebappFreemarkerViewPathProvider;
import com.valdador.pwfl.webapp.ModuleFreemarkerConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.context.support.StaticWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.view.freemarker.FreeMarkerConfigurer;
import org.springframework.web.servlet.view.freemarker.FreeMarkerViewResolver;

/**
 * FreeMarker views (ModuleFreemarkerConfig: templates under /WEB-INF/views/, ahead of the JSP views)
 * and their decorator: the Tiles definition named by the request (or "system") from
 * /WEB-INF/tiles-defs.xml wraps the rendered view, which the layout gets as its "body".
 */
class TilesViewDecoratorResolverTest {

    /**
     * JUnit supplies a fresh directory per test, used as the webapp root.
     */
    @TempDir
    Path webapp;

    private TilesViewDecoratorResolver resolver() throws Exception {
        Files.createDirectories(webapp.resolve("WEB-INF"));
        // "system" extends "base", so it inherits the layout path and title and adds menu. "popup"
        // has its own layout and no attributes.
        Files.writeString(webapp.resolve("WEB-INF/tiles-defs.xml"), """
                <tiles-definitions>
                  <definition name="base" path="/layouts/base.jsp"><put name="title" value="PlusWorkflow"/></definition>
                  <definition name="system" extends="base"><put name="menu" value="/menu.jsp"/></definition>
                  <definition name="popup" path="/layouts/popup.jsp"/>
                </tiles-definitions>
                """);
        TilesViewDecoratorResolver resolver = new TilesViewDecoratorResolver();
        // The servlet context is rooted at the temporary folder through its file URI, so the
        // definitions are read from there.
        resolver.setServletContext(new MockServletContext(webapp.toUri().toString(), new FileSystemResourceLoader()));
        return resolver;
    }

    @Test
    void freemarkerViewIsRenderedIntoTheLayoutOfTheDefinitionAsItsBody() throws Exception {
        TilesViewDecoratorResolver resolver = resolver();
        Files.createDirectories(webapp.resolve("WEB-INF/views"));
        Files.writeString(webapp.resolve("WEB-INF/views/hello.ftl"), "<p>Hello ${user}</p>");
        // the view resolver as ModuleFreemarkerConfig builds it in the DispatcherServlet's context
        MockServletContext servletContext = new MockServletContext(webapp.toUri().toString(), new FileSystemResourceLoader());
        ModuleFreemarkerConfig config = new ModuleFreemarkerConfig();
        // These fields are set by reflection, as injection would set them: one webapp path
        // provider, and the resolver under test.
        ReflectionTestUtils.setField(config, "viewPathProviders", List.of(new WebappFreemarkerViewPathProvider()));
        ReflectionTestUtils.setField(config, "decoratorResolver", resolver);
        StaticWebApplicationContext context = new StaticWebApplicationContext();
        context.setServletContext(servletContext);
        FreeMarkerConfigurer configurer = config.applicationsFreeMarkerConfigurer();
        // The configurer loads templates through the context, which resolves them against the
        // webapp root. afterPropertiesSet builds the FreeMarker configuration, so it must run
        // before the configurer is registered.
        configurer.setResourceLoader(context);
        configurer.afterPropertiesSet();
        context.getBeanFactory().registerSingleton("freeMarkerConfigurer", configurer);
        // FreeMarker views look up the registered configurer in this context, so it is refreshed
        // only after the registration.
        context.refresh();
        FreeMarkerViewResolver viewResolver = config.applicationsFreeMarkerViewResolver();
        viewResolver.setApplicationContext(context);
        // a view name without a template (e.g. the JSP of MFALogin.do) is left to the JSP views
        assertNull(viewResolver.resolveViewName("/users/mfa/configure2faLogin.jsp", Locale.ROOT));

        MockHttpServletRequest request = new MockHttpServletRequest(servletContext);
        // Rendering finds the web application context through this request attribute, as it would
        // under the DispatcherServlet.
        request.setAttribute(DispatcherServlet.WEB_APPLICATION_CONTEXT_ATTRIBUTE, context);
        MockHttpServletResponse response = new MockHttpServletResponse();
        // The request is bound to the thread only for the render, and unbound in finally.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        try {
            // "hello" resolves to WEB-INF/views/hello.ftl. The request names no decorator, so the
            // "system" definition wraps the view.
            viewResolver.resolveViewName("hello", Locale.ROOT).render(Map.of("user", "admin"), request, response);
        } finally {
            RequestContextHolder.resetRequestAttributes();
        }

        // The forward goes to base's layout, because "system" inherits base's path.
        assertEquals("/layouts/base.jsp", response.getForwardedUrl());
        // The Tiles context keeps its attributes in a private map, so the map is read by
        // reflection.
        Map<?, ?> attributes = (Map<?, ?>) ReflectionTestUtils.getField(ComponentContext.getContext(request), "attributes");
        // The body is the rendered template, with user set to admin.
        assertEquals("<p>Hello admin</p>", attributes.get("body"));
        assertEquals("PlusWorkflow", attributes.get("title"));
        assertEquals("/menu.jsp", attributes.get("menu"));

        MockHttpServletRequest popup = new MockHttpServletRequest();
        popup.setParameter("decorator", "popup");
        MockHttpServletResponse popupResponse = new MockHttpServletResponse();
        // The decorator parameter picks "popup" directly, and "x" stands as the body.
        resolver.getDecorator(popup).decorate("x", popup, popupResponse);
        assertEquals("/layouts/popup.jsp", popupResponse.getForwardedUrl());
    }

    @Test
    void noneAjaxAndUnknownDefinitionsLeaveTheViewUndecorated() throws Exception {
        TilesViewDecoratorResolver resolver = resolver();
        MockHttpServletRequest none = new MockHttpServletRequest();
        // Opting out is requested three ways: "none" as a parameter, the Ajax header, and an
        // unknown name passed as a request attribute instead of a parameter.
        none.setParameter("decorator", "none");
        MockHttpServletRequest ajax = new MockHttpServletRequest();
        ajax.addHeader("X-Requested-With", "XMLHttpRequest");
        MockHttpServletRequest unknown = new MockHttpServletRequest();
        unknown.setAttribute("decorator", "missing");

        ViewDecorator[] decorators = {resolver.getDecorator(none), resolver.getDecorator(ajax), resolver.getDecorator(unknown)};

        assertNull(decorators[0]);
        assertNull(decorators[1]);
        assertNull(decorators[2]);
    }
}
