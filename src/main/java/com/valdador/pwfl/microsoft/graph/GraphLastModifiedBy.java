/*
 * Wraps the user who last modified a drive item; unknown JSON fields are ignored.
 */
package com.valdador.pwfl.microsoft.graph;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
class GraphLastModifiedBy {
    private GraphIdentityUser user;
}
