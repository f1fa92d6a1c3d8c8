package com.valdador.pwfl;

import com.valdador.pwfl.util.GlobalParams;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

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

    /**
     * Address of the application as the current request reached it (scheme, host, port and
     * context path, e.g. "http://localhost:8080/pwfl"); without a request, the context path.
     */
    public String getBaseUrl() {
        if (RequestContextHolder.getRequestAttributes() instanceof ServletRequestAttributes attributes) {
            HttpServletRequest request = attributes.getRequest();
            return ServletUriComponentsBuilder.fromContextPath(request).build().toUriString();
        }
        return getServletContext().getContextPath();
    }
}
