/*
 * Jackson target for the drive item inside a search hit, carrying its ids, name, link, parent
 * location and last-modification details.
 */
package com.valdador.pwfl.microsoft.graph;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
class GraphDriveItemResource {
    @JsonProperty("@odata.type")
    private String odataType;
    private String id;
    private String name;
    private String webUrl;
    private GraphParentReference parentReference;
    private Map<String, Object> folder;
    private String lastModifiedDateTime;
    private GraphLastModifiedBy lastModifiedBy;
}
