package com.valdador.pwfl.microsoft.graph;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;

/**
 * The user of a Graph identity set (e.g. lastModifiedBy.user); only the display name is bound.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
class GraphIdentityUser {
    private String displayName;
}
