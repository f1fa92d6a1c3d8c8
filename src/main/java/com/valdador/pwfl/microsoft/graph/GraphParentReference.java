/*
 * Location of a drive item's parent, given as the drive id and the parent item id.
 */
package com.valdador.pwfl.microsoft.graph;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
class GraphParentReference {
    private String driveId;
    private String id;
}
