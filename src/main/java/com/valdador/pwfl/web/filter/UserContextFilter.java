package com.valdador.pwfl.web.filter;

import com.valdador.pwfl.administration.user.UserContext;

import java.io.IOException;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

/**
 * Binds the signed-in user of the session (the "username" the authenticators set) as the
 * UserContext of the request's thread, so that the controllers and services working on the user's
 * behalf (UserContext.current()) know who works; released when the request ends. Requests without
 * a signed-in user pass unbound.
 */
public class UserContextFilter implements Filter {

    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
            throws IOException, ServletException {
        HttpSession session = ((HttpServletRequest) servletRequest).getSession(false);
        String username = session != null ? (String) session.getAttribute("username") : null;
        if (username == null) {
            filterChain.doFilter(servletRequest, servletResponse);
            return;
        }
        UserContext.activate(username);
        try {
            filterChain.doFilter(servletRequest, servletResponse);
        } finally {
            UserContext.deactivate();
        }
    }
}
