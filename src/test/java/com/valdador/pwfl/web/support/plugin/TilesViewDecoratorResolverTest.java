package com.valdador.pwfl.web.support.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.valdador.org.apache.struts.tiles.ComponentContext;
import com.valdador.plugin.framework.web.support.decorator.ViewDecorator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The decorator of FreeMarker views: the Tiles definition named by the request (or "system") from
 * /WEB-INF/tiles-defs.xml wraps the rendered view, which the layout gets as its "body".
 */
class TilesViewDecoratorResolverTest {

    @TempDir
    Path webapp;

    private TilesViewDecoratorResolver resolver() throws Exception {
        Files.createDirectories(webapp.resolve("WEB-INF"));
        Files.writeString(webapp.resolve("WEB-INF/tiles-defs.xml"), """
                <tiles-definitions>
                  <definition name="base" path="/layouts/base.jsp"><put name="title" value="PlusWorkflow"/></definition>
                  <definition name="system" extends="base"><put name="menu" value="/menu.jsp"/></definition>
                  <definition name="popup" path="/layouts/popup.jsp"/>
                </tiles-definitions>
                """);
        TilesViewDecoratorResolver resolver = new TilesViewDecoratorResolver();
        resolver.setServletContext(new MockServletContext(webapp.toUri().toString(), new FileSystemResourceLoader()));
        return resolver;
    }

    @Test
    void viewIsForwardedToTheLayoutOfTheDefinitionWithItsContentAsBody() throws Exception {
        TilesViewDecoratorResolver resolver = resolver();
        MockHttpServletRequest request = new MockHttpServletRequest();
        MockHttpServletResponse response = new MockHttpServletResponse();

        resolver.getDecorator(request).decorate("<p>view</p>", request, response);

        assertEquals("/layouts/base.jsp", response.getForwardedUrl());
        Map<?, ?> attributes = (Map<?, ?>) ReflectionTestUtils.getField(ComponentContext.getContext(request), "attributes");
        assertEquals("<p>view</p>", attributes.get("body"));
        assertEquals("PlusWorkflow", attributes.get("title"));
        assertEquals("/menu.jsp", attributes.get("menu"));

        MockHttpServletRequest popup = new MockHttpServletRequest();
        popup.setParameter("decorator", "popup");
        MockHttpServletResponse popupResponse = new MockHttpServletResponse();
        resolver.getDecorator(popup).decorate("x", popup, popupResponse);
        assertEquals("/layouts/popup.jsp", popupResponse.getForwardedUrl());
    }

    @Test
    void noneAjaxAndUnknownDefinitionsLeaveTheViewUndecorated() throws Exception {
        TilesViewDecoratorResolver resolver = resolver();
        MockHttpServletRequest none = new MockHttpServletRequest();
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
