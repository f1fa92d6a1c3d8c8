// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.api.client.wfmodel;

import java.util.Map;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;

/** An activity instance of a process. */
public interface WfActivity extends WfExecutionObject, WfRequester {

	WfProcess container(SharkTransaction t) throws BaseException;

	WfProcess container() throws BaseException;

	WfAssignmentIterator get_iterator_assignment(SharkTransaction t) throws BaseException;

	WfAssignment[] get_sequence_assignment(SharkTransaction t, int maxNumber) throws BaseException;

	WfProcess[] get_sequence_performer(SharkTransaction t, int maxNumber) throws BaseException;

	WfProcess[] get_sequence_performer(int maxNumber) throws BaseException;

	Map result(SharkTransaction t) throws BaseException, ResultNotAvailable;

	void set_result(SharkTransaction t, Map result) throws BaseException, InvalidData;

	void set_result(Map result) throws BaseException, InvalidData;

	void complete(SharkTransaction t) throws BaseException, CannotComplete;
}
