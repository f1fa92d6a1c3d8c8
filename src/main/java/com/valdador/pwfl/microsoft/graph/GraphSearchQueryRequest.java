/*
 * Top-level body of a search call, holding its list of requests.
 */
package com.valdador.pwfl.microsoft.graph;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
class GraphSearchQueryRequest {

    private List<GraphSearchRequest> requests;

    /**
     * Builds one driveItem request with the given paging, for example from 20 and size 10 asks for
     * the third page of ten; both lists are immutable.
     */
    static GraphSearchQueryRequest driveItemPathQuery(String queryString, int from, int size) {
        GraphSearchQuery query = new GraphSearchQuery();
        query.setQueryString(queryString);

        GraphSearchRequest request = new GraphSearchRequest();
        request.setEntityTypes(List.of("driveItem"));
        request.setQuery(query);
        request.setFrom(from);
        request.setSize(size);

        GraphSearchQueryRequest payload = new GraphSearchQueryRequest();
        payload.setRequests(List.of(request));
        return payload;
    }
}
