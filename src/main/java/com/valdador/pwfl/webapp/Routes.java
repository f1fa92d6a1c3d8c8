package com.valdador.pwfl.webapp;

import java.net.URI;

import org.springframework.web.servlet.function.HandlerFunction;
import org.springframework.web.servlet.function.ServerResponse;

/**
 * Handler functions used by {@link Router} for its plain GET routes.
 */
final class Routes {

	private Routes() {
	}

	/**
	 * Renders the given view name (resolved by the view resolvers of MvcConfig).
	 */
	static HandlerFunction<ServerResponse> view(String viewName) {
		return request -> ServerResponse.ok().render(viewName);
	}

	/**
	 * Redirects to the given path inside the application context.
	 */
	static HandlerFunction<ServerResponse> pathRedirect(String path) {
		return request -> ServerResponse.status(302)
			.location(URI.create(request.servletRequest().getContextPath() + path))
			.build();
	}
}
