// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.api.client.wfmodel;

import java.util.Map;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.timebase.UtcT;
import org.enhydra.shark.api.client.wfbase.BaseException;

/** What processes and activities share: key, name, state, context and history. */
public interface WfExecutionObject {

	String key(SharkTransaction t) throws BaseException;

	String key() throws BaseException;

	String name(SharkTransaction t) throws BaseException;

	String name() throws BaseException;

	void set_name(SharkTransaction t, String newValue) throws BaseException;

	String description(SharkTransaction t) throws BaseException;

	String description() throws BaseException;

	String state(SharkTransaction t) throws BaseException;

	String state() throws BaseException;

	void change_state(SharkTransaction t, String newState) throws BaseException, InvalidState, TransitionNotAllowed;

	short priority() throws BaseException;

	UtcT last_state_time(SharkTransaction t) throws BaseException;

	UtcT last_state_time() throws BaseException;

	Map process_context(SharkTransaction t) throws BaseException;

	void set_process_context(SharkTransaction t, Map newValue) throws BaseException, InvalidData, UpdateNotAllowed;

	void set_process_context(Map newValue) throws BaseException, InvalidData, UpdateNotAllowed;

	void abort(SharkTransaction t) throws BaseException;

	void abort() throws BaseException;

	void suspend() throws BaseException;

	void resume() throws BaseException;

	WfEventAudit[] get_sequence_history(int maxNumber) throws BaseException;
}
