// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.internal.working.ObjectFactory;
import org.enhydra.shark.api.internal.working.WfActivityInternal;
import org.enhydra.shark.api.internal.working.WfAssignmentInternal;
import org.enhydra.shark.api.internal.working.WfResourceInternal;

/** Makes assignments and resources in the engine tables. */
public class ObjectFactoryImpl implements ObjectFactory {

	public WfAssignmentInternal createAssignment(SharkTransaction t, WfActivityInternal act, WfResourceInternal res) throws BaseException {
		String procId = act.container(t).key(t);
		String actId = act.key(t);
		String user = res.resource_key(t);
		WfEngine.createAssignment(t, procId, actId, user);
		return new WfAssignmentWrapper(procId, actId, user);
	}

	public WfResourceInternal createResource(SharkTransaction t, String resourceKey) throws BaseException {
		return new WfResourceImpl(t, resourceKey);
	}
}
