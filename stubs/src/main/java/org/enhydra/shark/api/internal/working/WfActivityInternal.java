// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.api.internal.working;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;

/** The engine's own view of an activity instance. */
public interface WfActivityInternal {

	String key(SharkTransaction t) throws BaseException;

	String name(SharkTransaction t) throws BaseException;

	String state(SharkTransaction t) throws BaseException;

	String activity_definition_id(SharkTransaction t) throws BaseException;

	String block_activity(SharkTransaction t) throws BaseException;

	WfProcessInternal container(SharkTransaction t) throws BaseException;

	String getPerformerId(SharkTransaction t) throws BaseException;
}
