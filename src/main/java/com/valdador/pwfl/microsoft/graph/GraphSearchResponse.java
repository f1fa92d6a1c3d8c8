/*
 * Jackson target for a search reply, whose results arrive in the value list; unknown fields are
 * ignored.
 */
package com.valdador.pwfl.microsoft.graph;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
class GraphSearchResponse {
    private List<GraphSearchResult> value;
}
