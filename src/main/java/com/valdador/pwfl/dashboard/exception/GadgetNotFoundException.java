/*
 * Service exception for a missing gadget; the message is fixed in the superclass at construction
 * and the id is kept beside it.
 */
package com.valdador.pwfl.dashboard.exception;

import com.valdador.pwfl.util.exception.ServiceException;

public class GadgetNotFoundException extends ServiceException {

    private static final long serialVersionUID = -7452350904998516384L;
    private final String gadgetId;

    public GadgetNotFoundException(Long id) {
        // A null id throws NullPointerException here, before the superclass is built.
        super("Gadget [" + id.toString() + "] does not exists");
        this.gadgetId = id.toString();
    }

    public GadgetNotFoundException(String id) {
        super("Gadget [" + id + "] does not exists");
        this.gadgetId = id;
    }

}
