package com.valdador.pwfl.web.support.ajax;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Answer of an AJAX call: whether it succeeded and a message for the user.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RestResult {

    private boolean success;

    private String message;

    public RestResult(boolean success) {
        this.success = success;
    }
}
