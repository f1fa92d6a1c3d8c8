/*
 * Wraps Hibernate scrollable results as an Iterable of each row's first column, so rows can be
 * read one at a time in a for-each loop and the cursor released with try-with-resources.
 */
package com.valdador.pwfl.support;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.hibernate.ScrollableResults;

/**
 * Przewijane wyniki zapytania (pierwsza kolumna każdego wiersza), czytane wiersz po wierszu.
 * Zamknięcie zwalnia kursor.
 */
public class EntityScroll<T> implements Iterable<T>, AutoCloseable {

	private final ScrollableResults results;

	public EntityScroll(ScrollableResults results) {
		this.results = results;
	}

	@Override
	public Iterator<T> iterator() {
		return new Iterator<T>() {

			private Boolean hasNext;

			@Override
			public boolean hasNext() {
				if (hasNext == null) {
					hasNext = results.next();
				}
				return hasNext;
			}

			@Override
			@SuppressWarnings("unchecked")
			public T next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				// Clearing the cached answer makes the next hasNext advance the cursor; iterators
				// share one cursor, so a second continues where the first stopped.
				hasNext = null;
				return (T) results.get(0);
			}
		};
	}

	@Override
	public void close() {
		results.close();
	}
}
