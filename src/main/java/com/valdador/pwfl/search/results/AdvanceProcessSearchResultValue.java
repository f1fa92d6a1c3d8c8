/*
 * Immutable cell of a result row, holding a column id, display text and optional typed metadata.
 */
package com.valdador.pwfl.search.results;

import lombok.Value;

@Value
public class AdvanceProcessSearchResultValue {

    String columnId;
    String value;
    Object metaValue;

}
