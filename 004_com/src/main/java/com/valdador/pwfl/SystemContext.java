package com.valdador.pwfl;

import com.valdador.pwfl.util.GlobalParams;

import jakarta.servlet.ServletContext;

/**
 * The running web application as seen by code without a request: its servlet context.
 */
public final class SystemContext {

    private static final SystemContext INSTANCE = new SystemContext();

    private SystemContext() {
    }

    public static SystemContext get() {
        return INSTANCE;
    }

    public ServletContext getServletContext() {
        return GlobalParams.getServletContext();
    }
}
