// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.api.client.wfservice;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.common.DeadlineInfo;

/** The deadlines of running activities. */
public interface DeadlineAdministration {

	DeadlineInfo[] getDeadlineInfo(String procId, String actId) throws BaseException;

	DeadlineInfo[] getDeadlineInfo(SharkTransaction t, String procId, String actId) throws BaseException;
}
