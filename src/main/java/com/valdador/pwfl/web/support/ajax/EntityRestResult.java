/*
 * Adds one typed entity to the success flag and message of RestResult; the entity stays null until
 * its setter runs, and equals, hashCode and toString include the inherited fields.
 */
package com.valdador.pwfl.web.support.ajax;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * {@link RestResult} with the object the call produced.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class EntityRestResult<T> extends RestResult {

    private T entity;

    public EntityRestResult(boolean success) {
        super(success);
    }

    public EntityRestResult(boolean success, String message) {
        super(success, message);
    }
}
