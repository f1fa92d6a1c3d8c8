/*
 * Holds the text of a search query, serialized as queryString.
 */
package com.valdador.pwfl.microsoft.graph;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
class GraphSearchQuery {
    private String queryString;
}
