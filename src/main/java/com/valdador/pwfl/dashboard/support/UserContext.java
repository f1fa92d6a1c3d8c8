/*
 * Request-scoped bean that exposes the logged-in user and permission checks; the scoped proxy lets
 * singletons inject it and still reach the bean of the current request. On creation it reads
 * "username" from the session attributes and loads that user through UserService, throwing
 * IllegalStateException when the name is blank or the user is unknown. Rights are loaded lazily
 * through an AuthorizationContext on the first check and reused for the rest of the request. A
 * right counts as held only when Authorization.checkRight returns 0, and the require methods turn
 * a denial into UnauthorizedException.
 */
package com.valdador.pwfl.dashboard.support;

import com.talrarex.util.Authorization;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;
import com.valdador.pwfl.dashboard.exception.UnauthorizedException;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

@Component
@Scope(value="request", proxyMode=ScopedProxyMode.TARGET_CLASS)
public class UserContext {
	
	public static final String ADMIN_RIGHT = "system.administration";
	
	@Autowired
	private UserService userService;
	
	private User currentUser;
	
	private AuthorizationContext authorizationContext;
	
	@PostConstruct
	void init() {
		final String userName = (String) RequestContextHolder.getRequestAttributes().getAttribute("username", RequestAttributes.SCOPE_SESSION);
		if (!StringUtils.hasText(userName)) {
			throw new IllegalStateException("Invocation outside request scope or user is not logged in");
		}
		final User user = userService.getUser(userName, "groups");
		if (user == null) {
			// The not-found exception is wrapped as the cause, so callers see an
			// IllegalStateException rather than UserNotFoundException.
			throw new IllegalStateException(new UserNotFoundException(String.format("User [%s] does not exists", userName)));
		} else {
			currentUser = user;
		}
	}
	
	public User getUser() {
		return currentUser;
	}

	/**
	 * Created on the first rights check, so requests that never check rights skip the database
	 * queries; later checks in the same request reuse the loaded map.
	 */
	private AuthorizationContext authContext() {
		if (authorizationContext == null) {
			authorizationContext = new AuthorizationContext(currentUser);
		}
		return authorizationContext;
	}

	/**
	 * Compares by User.equals; currentUser is non-null here because init throws otherwise.
	 */
	public boolean isCurrent(User user) {
		return currentUser.equals(user);
	}
	
	public boolean hasRights(String level) {
		// checkRight returns an int, and only 0 is treated as granted; every other value means
		// denied.
		final int hasRight = Authorization.checkRight(level, authContext().getRights());
		return 0 == hasRight;
	}
	
	public boolean hasAdminRights() {
		return hasRights(ADMIN_RIGHT);
	}
	
	/**
	 * The exception carries both the current user and the level that was missing.
	 */
	public void requireRights(String level) throws UnauthorizedException {
		if (!hasRights(level)) {
			throw new UnauthorizedException(currentUser, level);
		}
	}
	
	public void requireAdminRights() throws UnauthorizedException {
		requireRights(ADMIN_RIGHT);
	}
	
}
