// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.api.client.wfmodel;

import org.enhydra.shark.api.client.timebase.UtcT;
import org.enhydra.shark.api.client.wfbase.BaseException;

/** A change recorded in the history of a process or activity. */
public interface WfEventAudit {

	UtcT time_stamp() throws BaseException;
}
