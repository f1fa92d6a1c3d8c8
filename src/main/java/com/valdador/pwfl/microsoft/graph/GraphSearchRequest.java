/*
 * One search request made of entity types, query text and the from/size paging window.
 */
package com.valdador.pwfl.microsoft.graph;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
class GraphSearchRequest {
    private List<String> entityTypes;
    private GraphSearchQuery query;
    private int from;
    private int size;
}
