// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.api.client.wfmodel;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;

/** A user that work is assigned to. */
public interface WfResource {

	String resource_key(SharkTransaction t) throws BaseException;

	boolean is_member_of_work_items(SharkTransaction t, WfAssignment member) throws BaseException;
}
