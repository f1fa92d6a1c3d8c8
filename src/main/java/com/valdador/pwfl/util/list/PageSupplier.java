package com.valdador.pwfl.util.list;

import java.util.List;

/**
 * Loads one page of elements; a page shorter than the limit (or empty) is the last one.
 */
@FunctionalInterface
public interface PageSupplier<T> {

	List<T> requestPage(int offset, int limit);
}
