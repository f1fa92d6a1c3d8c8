// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.api.internal.working;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;

/** The engine's own view of an assignment. */
public interface WfAssignmentInternal {

	WfActivityInternal activity(SharkTransaction t) throws BaseException;

	WfResourceInternal assignee(SharkTransaction t) throws BaseException;

	boolean get_accepted_status(SharkTransaction t) throws BaseException;

	void delete(SharkTransaction t) throws BaseException;
}
