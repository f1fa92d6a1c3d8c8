/*
 * Pages an in-memory list into a CountedResult that holds the total size and one window of items.
 * The page methods build the window with a stream and copy it into a new LinkedList. The viewPage
 * methods return a subList view that is backed by the original list. Page numbers are zero-based.
 */
package com.valdador.pwfl.util;

import com.valdador.pwfl.search.CountedResult;

import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class Paginator<T> {

	private final List<T> dtoCollection;

	public static <T> Paginator<T> forAll(List<T> dtoCollection) {
		return new Paginator<>(dtoCollection);
	}

	public CountedResult<T> page(Integer page, Integer pageSize, int defaultPageSize) {
		return page(page, pageSize != null ? pageSize : defaultPageSize);
	}

	public CountedResult<T> page(Integer page, int pageSize) {
		Integer offset = null;

		if (page != null) {
			// For example, page 2 with pageSize 10 gives offset 20, which skips the first twenty
			// items.
			offset = page * pageSize;
		}

		return pageByOffset(offset, pageSize);
	}

	public CountedResult<T> pageByOffset(Integer offset, Integer pageSize) {
		int count = dtoCollection.size();
		Stream<? extends T> stream = dtoCollection.stream();

		// A null or negative offset skips nothing, and a null or negative pageSize leaves the
		// stream unlimited, so every remaining item is returned.
		if (offset != null && offset >= 0) {
			stream = stream.skip(offset);
		}

		if (pageSize != null && pageSize >= 0) {
			stream = stream.limit(pageSize);
		}

		// count is the full list size, taken before skipping, so callers can work out the number
		// of pages.
		LinkedList<T> page = stream.collect(Collectors.toCollection(LinkedList::new));
		return new CountedResult<>(count, page);
	}

	public CountedResult<T> viewPage(Integer page, Integer pageSize, int defaultPageSize) {
		return viewPage(page, pageSize != null ? pageSize : defaultPageSize);
	}

	public CountedResult<T> viewPage(Integer page, int pageSize) {
		Integer offset = null;

		if (page != null) {
			offset = page * pageSize;
		}

		return viewPageByOffset(offset, pageSize);
	}

	public CountedResult<T> viewPageByOffset(Integer offset, Integer pageSize) {
		int count = dtoCollection.size();

		// A null offset starts at the beginning, and a null pageSize below spans the whole list.
		if(offset == null) {
			offset = 0;
		}

		if(pageSize == null) {
			pageSize = count;
		}

		// Clamping keeps subList in bounds. For example, with count 25, offset 20 and pageSize 10,
		// startIndex is 20 and endIndex is min(30, 25) = 25, giving 5 items. An offset of 30 gives
		// 25..25, an empty page. A negative offset becomes 0.
		int startIndex = toCollectionRange(0, offset, count);
		int endIndex = toCollectionRange(startIndex, startIndex + pageSize, count);

		List<T> page = dtoCollection.subList(startIndex, endIndex);
		return new CountedResult<>(count, page);
	}

	/**
	 * Clamps value into the range from min to max, where min wins when value is below it.
	 */
	private int toCollectionRange(int min, int value, int max) {
		if (value < min) {
			return min;
		}
		return Math.min(value, max);
	}
}
