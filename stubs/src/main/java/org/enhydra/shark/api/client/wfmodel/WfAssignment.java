// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.api.client.wfmodel;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;

/** An activity offered to a resource (user). */
public interface WfAssignment {

	WfActivity activity(SharkTransaction t) throws BaseException;

	WfActivity activity() throws BaseException;

	WfResource assignee(SharkTransaction t) throws BaseException;

	void set_assignee(SharkTransaction t, WfResource newValue) throws BaseException, InvalidResource;

	boolean get_accepted_status(SharkTransaction t) throws BaseException;

	void set_accepted_status(SharkTransaction t, boolean accept) throws BaseException, CannotAcceptSuspended;
}
