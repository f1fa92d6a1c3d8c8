// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.api.client.wfmodel;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;

/** The definition a process was created from (package, version, process definition). */
public interface WfProcessMgr {

	String name(SharkTransaction t) throws BaseException;

	String version(SharkTransaction t) throws BaseException;

	String package_id(SharkTransaction t) throws BaseException;

	String process_definition_id(SharkTransaction t) throws BaseException;
}
