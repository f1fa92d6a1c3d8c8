/*
 * Holds the column flags of one filter: showColumn feeds the mapper's show values, while
 * shouldRenderColumn is left out of JSON by @JsonIgnore.
 */
package com.valdador.pwfl.archive.documentclass.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class DocumentSearchExtraValueSearchModel implements Serializable, Cloneable {
    private boolean showColumn;
    @JsonIgnore
    private boolean shouldRenderColumn;

    /**
     * A shallow field copy is enough here because both fields are primitives.
     */
    @Override
    protected DocumentSearchExtraValueSearchModel clone() throws CloneNotSupportedException {
        return (DocumentSearchExtraValueSearchModel) super.clone();
    }
}
