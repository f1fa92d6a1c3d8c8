// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.api.client.wfmodel;

import java.util.Map;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;

/** A process instance. */
public interface WfProcess extends WfExecutionObject {

	WfProcessMgr manager(SharkTransaction t) throws BaseException;

	WfRequester requester(SharkTransaction t) throws BaseException;

	void start(SharkTransaction t) throws BaseException, CannotStart, AlreadyRunning;

	WfActivityIterator get_iterator_step(SharkTransaction t) throws BaseException;

	WfActivity[] get_sequence_step(SharkTransaction t, int maxNumber) throws BaseException;

	WfActivityIterator get_activities_in_state(SharkTransaction t, String state) throws BaseException, InvalidState;

	Map result(SharkTransaction t) throws BaseException, ResultNotAvailable;
}
