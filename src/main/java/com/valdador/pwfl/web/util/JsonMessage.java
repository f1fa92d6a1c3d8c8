package com.valdador.pwfl.web.util;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Answer body of JSON endpoints: whether the call succeeded, its data and, on failure, the error
 * message.
 */
@Getter
@Setter
@NoArgsConstructor
public class JsonMessage {

    /** A new message reports success (e.g. logout answers with a plain one); failures set false. */
    private boolean success = true;
    private Object data;
    private String errorMsg;
}
