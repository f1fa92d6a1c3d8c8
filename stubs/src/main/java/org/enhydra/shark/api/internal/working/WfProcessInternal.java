// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.api.internal.working;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;

/** The engine's own view of a process instance. */
public interface WfProcessInternal {

	String key(SharkTransaction t) throws BaseException;

	String name(SharkTransaction t) throws BaseException;

	String state(SharkTransaction t) throws BaseException;

	String package_id(SharkTransaction t) throws BaseException;

	String manager_version(SharkTransaction t) throws BaseException;

	String process_definition_id(SharkTransaction t) throws BaseException;

	void checkDeadlines(SharkTransaction t) throws BaseException;
}
