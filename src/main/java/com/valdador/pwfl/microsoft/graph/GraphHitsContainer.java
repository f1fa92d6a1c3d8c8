/*
 * Jackson target for one group of search hits, plus the flag that says whether more pages exist
 * beyond them.
 */
package com.valdador.pwfl.microsoft.graph;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
class GraphHitsContainer {
    private List<GraphSearchHitItem> hits;
    private Boolean moreResultsAvailable;
}
