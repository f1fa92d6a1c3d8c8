/*
 * Reads the logged-in user's name from the current request's session attribute "username" and
 * loads that user, with groups, through the user service. A call outside a servlet request, or a
 * name with no matching user, throws IllegalStateException.
 */
package com.valdador.pwfl.favourites.util;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.util.ServiceFactory;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

public abstract class SessionUtils {

	public static String getCurrentUserName() {
	    RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        if (attributes == null) {
            throw new IllegalStateException("Invocation is outside of servlet request");
        }
        // Returns null when the session has no username attribute.
        return (String) attributes.getAttribute("username", RequestAttributes.SCOPE_SESSION);
    }

	public static User getCurrentUser() {
	    String username = getCurrentUserName();
	    User user = ServiceFactory.getUserService().getUser(username, new String[]{"groups"});
	    if (user == null) {
	        throw new IllegalStateException("Current session user [" + username + "] does not exists");
        }
	    return user;
    }
}
