/*
 * Reports cache failures as a ServiceException, with a message and, through the second
 * constructor, the underlying cause chained.
 */
package com.valdador.pwfl.cache.util;

import com.valdador.pwfl.util.exception.ServiceException;

public class PlusWorkflowCacheException extends ServiceException {
    public PlusWorkflowCacheException(String message) {
        super(message);
    }

    public PlusWorkflowCacheException(String message, Throwable cause) {
        super(message, cause);
    }
}
