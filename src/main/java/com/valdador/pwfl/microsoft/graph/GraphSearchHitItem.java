/*
 * One search hit, which keeps only its drive item resource and drops every other hit field.
 */
package com.valdador.pwfl.microsoft.graph;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
class GraphSearchHitItem {
    private GraphDriveItemResource resource;
}
