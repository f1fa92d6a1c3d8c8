package com.valdador.plugin.framework.web.support;

/**
 * A link to a web resource, as a path relative to the application's context.
 */
@FunctionalInterface
public interface WebLink {

    String getPath();
}
