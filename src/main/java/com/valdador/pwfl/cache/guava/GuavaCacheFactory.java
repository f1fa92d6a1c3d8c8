/*
 * Concrete factory that inherits every creation method from AbstractCacheFactory unchanged.
 */
package com.valdador.pwfl.cache.guava;

import com.valdador.pwfl.cache.AbstractCacheFactory;

public class GuavaCacheFactory extends AbstractCacheFactory {

}
