package com.valdador.pwfl.util;

import jakarta.servlet.ServletContext;

/**
 * Parameters of the running application set once at startup (PlusWorkflow.configure).
 */
public final class GlobalParams {

    private static volatile ServletContext servletContext;

    private GlobalParams() {
    }

    public static ServletContext getServletContext() {
        return servletContext;
    }

    public static void setServletContext(ServletContext servletContext) {
        GlobalParams.servletContext = servletContext;
    }
}
