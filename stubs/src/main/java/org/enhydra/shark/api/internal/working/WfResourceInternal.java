// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.api.internal.working;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;

/** The engine's own view of a resource (user). */
public interface WfResourceInternal {

	String resource_key(SharkTransaction t) throws BaseException;

	WfAssignmentInternal getAssignment(SharkTransaction t, String procId, String actId) throws BaseException;
}
