// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.api.internal.working;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;

/** Makes the engine's runtime objects. */
public interface ObjectFactory {

	WfAssignmentInternal createAssignment(SharkTransaction t, WfActivityInternal act, WfResourceInternal res) throws BaseException;

	WfResourceInternal createResource(SharkTransaction t, String resourceKey) throws BaseException;
}
