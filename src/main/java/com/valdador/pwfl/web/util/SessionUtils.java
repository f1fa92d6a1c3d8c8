package com.valdador.pwfl.web.util;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * The request and session of the current thread (set by Spring's request context) and the logged
 * user kept in the session: "username" and "domain" (id of the user's domain).
 */
public final class SessionUtils {

    public static final String USERNAME_ATTRIBUTE = "username";
    public static final String DOMAIN_ATTRIBUTE = "domain";
    public static final String UNKNOWN_USER = "unknown";

    private SessionUtils() {
    }

    /**
     * @throws IllegalStateException outside of a servlet request
     */
    public static HttpServletRequest getCurrentRequest() {
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        if (!(attributes instanceof ServletRequestAttributes)) {
            throw new IllegalStateException("Invocation is outside of servlet request");
        }
        return ((ServletRequestAttributes) attributes).getRequest();
    }

    /**
     * @throws IllegalStateException outside of a servlet request
     */
    public static HttpSession getCurrentSession() {
        return getCurrentRequest().getSession();
    }

    /**
     * Session attribute, or null outside of a request or when there is no session.
     */
    public static Object getSessionAttribute(String name) {
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        if (attributes == null) {
            return null;
        }
        return attributes.getAttribute(name, RequestAttributes.SCOPE_SESSION);
    }

    /**
     * Logged user's name, or null when nobody is logged in or outside of a request.
     */
    public static String getLoggedUserName() {
        return (String) getSessionAttribute(USERNAME_ATTRIBUTE);
    }

    public static String getLoggedUserNameOrUnknown() {
        String userName = getLoggedUserName();
        return userName != null ? userName : UNKNOWN_USER;
    }

    /**
     * Id of the logged user's domain (as kept in the session), or null.
     */
    public static String getLoggedUserDomain() {
        Object domain = getSessionAttribute(DOMAIN_ATTRIBUTE);
        return domain != null ? domain.toString() : null;
    }
}
