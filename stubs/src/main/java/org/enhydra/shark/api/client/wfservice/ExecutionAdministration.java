// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.api.client.wfservice;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfmodel.WfResource;

/** Reaches processes, activities, assignments and resources by their ids. */
public interface ExecutionAdministration {

	void connect(SharkTransaction t, String userId, String password, String engineName, String scope) throws BaseException, ConnectFailed;

	void disconnect(SharkTransaction t) throws BaseException, NotConnected;

	WfProcess getProcess(SharkTransaction t, String procId) throws BaseException, NotConnected;

	WfProcess getProcess(String procId) throws BaseException, NotConnected;

	WfActivity getActivity(SharkTransaction t, String procId, String actId) throws BaseException, NotConnected;

	WfActivity getActivity(String procId, String actId) throws BaseException, NotConnected;

	WfAssignment getAssignment(SharkTransaction t, String procId, String actId, String username) throws BaseException, NotConnected;

	WfAssignment getAssignment(String procId, String actId, String username) throws BaseException, NotConnected;

	WfResource getResource(SharkTransaction t, String username) throws BaseException, NotConnected;

	String startActivityFrom(SharkTransaction t, String procId, String fromActId, String actDefId, String username, WfActivity[] predecessors) throws BaseException, NotConnected;

	void deleteClosedProcess(String procId) throws BaseException, NotConnected;
}
