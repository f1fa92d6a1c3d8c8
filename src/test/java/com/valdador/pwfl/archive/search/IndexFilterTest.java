/*
 * Builds a nested tree of index filters, renders it into a WHERE clause with
 * SQLQueryBuilder.buildWhere, and then checks the parameter names in the SQL. It also checks that
 * every :name in the SQL has a value in the map that the outer group returns from getParameters. A
 * second test checks that an equality filter with a null value renders as "is null" and binds
 * nothing.
 */
package com.valdador.pwfl.archive.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.valdador.pwfl.search.FilterOperator;
import com.valdador.pwfl.search.LogicOperator;
import com.valdador.pwfl.search.sql.RawSQLFilter;
import com.valdador.pwfl.search.sql.SQLQueryBuilder;

/**
 * The document search (DocumentFinderImpl) builds its where clause from index filters and binds
 * their values by name: every named parameter in the SQL must get exactly one value.
 */
class IndexFilterTest {

	@Test
	void groupOfFiltersNamesEachInnerParameterAndBindsIt() {
		// An AND group on index 7: one filter equals "abc" and the other is NOTEQ to the empty
		// string, which is bound as a real value rather than turned into a null check.
		GroupIndexFilter notEmpty = new GroupIndexFilter(
				Arrays.asList(new SimpleIndexFilter(7L, "abc"), new SimpleIndexFilter(7L, "", FilterOperator.NOTEQ)),
				LogicOperator.AND);
		// The outer OR group holds the AND group and a filter on the file id column.
		GroupIndexFilter either = new GroupIndexFilter(
				Arrays.asList(notEmpty, new SimpleIndexFilter(SimpleIndexFilter.FILEID_COLUMN, 5L)), LogicOperator.OR);
		// The top-level list: the group, a raw SQL condition that binds nothing, and an ISNULL
		// filter whose value is null.
		List<IndexFilter> filters = Arrays.asList(either, new RawSQLFilter("filetab.uploader is not null"),
				new SimpleIndexFilter(SimpleIndexFilter.EXPIRED_COLUMN, null, FilterOperator.ISNULL));

		StringBuilder where = new StringBuilder();
		SQLQueryBuilder.buildWhere(where, filters);
		String sql = where.toString();

		// Names follow the position path under the prefix: the group is item 0 of the list, the
		// AND group is its item 0, so its filters become filter0_0_0 and filter0_0_1; the fileid
		// filter is item 1, filter0_1; index id 7 is written as idx0007.
		assertTrue(sql.contains("idx.idx0007 = :filter0_0_0"), sql);
		assertTrue(sql.contains("idx.idx0007 <> :filter0_0_1"), sql);
		assertTrue(sql.contains(" or (idx.fileid = :filter0_1)"), sql);
		assertTrue(sql.contains("idx.expired is null"), sql);

		// Only the group's parameters are fetched, because the raw and ISNULL filters add no
		// placeholders, so this map alone must cover the whole SQL.
		Map<String, Object> bound = either.getParameters("filter0");
		assertEquals(Map.of("filter0_0_0", "abc", "filter0_0_1", "", "filter0_1", 5L), bound);
		// Scans every :name token in the SQL, and each token must be a key of the bound map.
		Matcher m = Pattern.compile(":(\\w+)").matcher(sql);
		while (m.find())
			assertTrue(bound.containsKey(m.group(1)), "unbound parameter " + m.group(1));
	}

	@Test
	void nullValueOfEqualityFilterMatchesMissingValueWithoutParameter() {
		SimpleIndexFilter filter = new SimpleIndexFilter(3L, null);
		// With the default equality operator, a null value becomes an "is null" test with no
		// placeholder.
		assertEquals("idx.idx0003 is null", filter.getCondition("filter0"));
		assertTrue(filter.getParameters("filter0").isEmpty());
	}
}
