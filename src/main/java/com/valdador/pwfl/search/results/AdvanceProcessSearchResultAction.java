package com.valdador.pwfl.search.results;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * An action offered on a row of search results: its type and the link that runs it.
 */
@Getter
@AllArgsConstructor
public class AdvanceProcessSearchResultAction {

    private final AdvanceProcessSearchResultActionType type;

    private final String link;
}
