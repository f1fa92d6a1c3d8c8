package com.valdador.pwfl.web.filter;

import com.valdador.pwfl.audit.AuditWrapper;
import com.valdador.pwfl.audit.builder.AuditBuilder;

import java.io.IOException;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

/**
 * Writes the audit that the request's handler (a Struts action, controller or servlet) left in the
 * request attribute "audit" (AuditBuilder.REQUEST_ATTRIBUTE) when the request ends, also when the
 * handler threw. An audit its handler already wrote (AuditBuilder.buildSuccess(request)) is not
 * written again.
 */
public class AuditFilter implements Filter {

    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
            throws IOException, ServletException {
        try {
            filterChain.doFilter(servletRequest, servletResponse);
        } finally {
            if (servletRequest.getAttribute(AuditBuilder.REQUEST_ATTRIBUTE) instanceof AuditWrapper audit) {
                audit.log();
            }
        }
    }
}
