package com.talrarex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.talrarex.util.sort.properties.SubstitutionSortProperty;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;

import org.displaytag.util.ParamEncoder;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Paging and sorting of the delegation list (DeleteDelegationAction): the table's page, sort
 * column and order come in parameters encoded with the table id; a column that is not sortable
 * leaves the finder's default order, and a page before the first starts at row 0.
 */
class DisplayTagUtilsTest {

    @Test
    void pageAndSortComeFromTheTablesParameters() {
        ParamEncoder encoder = new ParamEncoder("substitution");
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addParameter(encoder.encodeParameterName("p"), "3");
        request.addParameter(encoder.encodeParameterName("s"), "substitute_username");
        request.addParameter(encoder.encodeParameterName("o"), "1");

        assertEquals(3, DisplayTagUtils.getPageNumber(request, "substitution"));
        assertEquals(40, DisplayTagUtils.getStartIndex(3, 20));
        assertEquals(new Sorter("substitute.userName", SortDirection.DESC),
                DisplayTagUtils.getSorter(request, "substitution", SubstitutionSortProperty.class));

        MockHttpServletRequest other = new MockHttpServletRequest();
        other.addParameter(encoder.encodeParameterName("s"), "password");
        other.addParameter(encoder.encodeParameterName("p"), "x");
        assertNull(DisplayTagUtils.getSorter(other, "substitution", SubstitutionSortProperty.class));
        assertEquals(1, DisplayTagUtils.getPageNumber(other, "substitution"));
        assertEquals(0, DisplayTagUtils.getStartIndex(0, 20));
    }
}
