package com.valdador.pwfl.util.list;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * Iterates over elements loaded page by page from a {@link PageSupplier}; the next page is requested
 * only when the current one has been consumed, and paging ends with a page shorter than the page size.
 */
public class LoadingPageIterator<T> implements Iterator<T> {

	private final PageSupplier<T> pageSupplier;
	private final int pageSize;

	private Iterator<T> currentPage = Collections.emptyIterator();
	private int offset = 0;
	private boolean lastPageLoaded = false;

	public LoadingPageIterator(PageSupplier<T> pageSupplier, int pageSize) {
		if (pageSize <= 0) {
			throw new IllegalArgumentException("Page size must be positive: " + pageSize);
		}
		this.pageSupplier = pageSupplier;
		this.pageSize = pageSize;
	}

	@Override
	public boolean hasNext() {
		while (!currentPage.hasNext() && !lastPageLoaded) {
			List<T> page = pageSupplier.requestPage(offset, pageSize);
			if (page == null || page.size() < pageSize) {
				lastPageLoaded = true;
			}
			if (page != null) {
				offset += page.size();
				currentPage = page.iterator();
			}
		}
		return currentPage.hasNext();
	}

	@Override
	public T next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		return currentPage.next();
	}

	/**
	 * Sequential stream over the remaining elements; pages load as the stream is pulled.
	 */
	public Stream<T> asStream() {
		return StreamSupport.stream(Spliterators.spliteratorUnknownSize(this, Spliterator.ORDERED), false);
	}
}
