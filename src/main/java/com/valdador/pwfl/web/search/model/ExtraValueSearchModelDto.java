/*
 * Holds the display, sort and filter settings of a single value as a serializable bean with Lombok
 * accessors, builder and constructors.
 */
package com.valdador.pwfl.web.search.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ExtraValueSearchModelDto implements Serializable, Cloneable {

    private boolean showColumn;
    private boolean ignoreCase;
    private String sortDirection;
    private Integer position;
    private Integer filterPosition;
    private boolean showFilter;
    private boolean disableFilter;

    @Override
    protected ExtraValueSearchModelDto clone() throws CloneNotSupportedException {
        // A field-by-field copy is enough, since every field is a primitive, a String or an
        // Integer, and none of these can be changed in place.
        return (ExtraValueSearchModelDto) super.clone();
    }
}
