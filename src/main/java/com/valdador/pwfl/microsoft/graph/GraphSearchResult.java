/*
 * One entry of a search reply's value list, grouping its hits into containers; unknown fields are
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
class GraphSearchResult {
    private List<GraphHitsContainer> hitsContainers;
}
