/*
 * Extends the Shark engine's WfResourceImpl without members of its own; the protected constructor
 * limits creation to subclasses and this package.
 */
package com.valdador.pwfl.workflow.assignment.internal;

import org.enhydra.shark.WfResourceImpl;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;

public class WfResourceExtendedImpl extends WfResourceImpl {

    protected WfResourceExtendedImpl(SharkTransaction st, String resourceKey)
            throws BaseException {
        super(st, resourceKey);
    }


}
