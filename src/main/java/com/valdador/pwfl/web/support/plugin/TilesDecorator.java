/*
 * Renders a view's already produced content inside a Tiles layout. decorate stores the content as
 * the "body" attribute of the held definition, runs the definition's controller, and then
 * dispatches to the layout page at the definition's path. If the request already carries a
 * component context, the decoration is nested inside another tile: the definition's attributes are
 * merged into that context and the layout is included. Otherwise a new context is bound to the
 * request and the layout is forwarded to.
 */
package com.valdador.pwfl.web.support.plugin;

import com.valdador.org.apache.struts.tiles.ComponentContext;
import com.valdador.org.apache.struts.tiles.ComponentDefinition;
import com.valdador.org.apache.struts.tiles.Controller;
import com.valdador.plugin.framework.web.support.decorator.ViewDecorator;

import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.util.Assert;

public class TilesDecorator implements ViewDecorator {

    /**
     * The definition is required up front because every decorate call writes the body into it and
     * reads its controller and path.
     */
    public TilesDecorator(ComponentDefinition componentDefinition) {
        Assert.notNull(componentDefinition, "Component definition must not be null");
        this.componentDefinition = componentDefinition;
    }

    @Override
    public void decorate(String content, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        boolean include = false;
        componentDefinition.put("body", content, true);
        ComponentContext componentContext = ComponentContext.getContext(request);
        // A missing context marks the outermost tile, which creates and binds its own context; an
        // existing context switches the final dispatch from forward to include.
        if (componentContext == null) {
            componentContext = new ComponentContext(componentDefinition.getAttributes());
            ComponentContext.setContext(componentContext, request);
        } else {
            include = true;
            componentContext.addMissing(componentDefinition.getAttributes());
        }
        try {
            // A definition without a controller yields null and skips this step; a failed
            // controller instantiation is rethrown as ServletException, so callers handle only the
            // declared exceptions.
            Controller controller = componentDefinition.getOrCreateController();
            if (controller != null) {
                controller.perform(componentContext, request, response, request.getServletContext());
            }
        } catch (InstantiationException e) {
            throw new ServletException("Nie udało się stworzyć kontrollera dla definicji ["
                    + componentDefinition.getName() + "]", e);
        }
        String url = componentDefinition.getPath();
        if (include) {
            doInclude(url, request, response);
        } else {
            doForward(url, request, response);
        }
    }

    private void doInclude(String path, HttpServletRequest request,  HttpServletResponse response) throws ServletException, IOException {
        getRequestDispatcher(path, request).include(request, response);
    }

    private void doForward(String path, HttpServletRequest request,  HttpServletResponse response) throws ServletException, IOException {
        // The servlet API forbids forwarding once the response is committed, so the layout is
        // included instead.
        if (response.isCommitted()) {
            getRequestDispatcher(path, request).include(request, response);
        } else {
            getRequestDispatcher(path, request).forward(request, response);
        }
    }

    private RequestDispatcher getRequestDispatcher(String path, HttpServletRequest request) throws ServletException {
        RequestDispatcher rd = request.getRequestDispatcher(path);
        // The container returns null when it cannot provide a dispatcher for the path; this
        // becomes a ServletException that names the path.
        if (rd == null) {
            throw new ServletException("Nie znaleziono RequestDispatchera  dla adresu [" + path + "]");

        }
        return rd;
    }

    // Data members
    private ComponentDefinition componentDefinition;

}
