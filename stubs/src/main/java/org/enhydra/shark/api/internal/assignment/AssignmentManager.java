// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.api.internal.assignment;

import java.util.List;

import org.enhydra.shark.api.RootException;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.internal.working.CallbackUtilities;

/**
 * Decides to which users a new activity is offered. The engine hands it the users its performer
 * resolves to (participant mappings, groups, else the process requester); it returns the users that get
 * an assignment.
 */
public interface AssignmentManager {

	void configure(CallbackUtilities cus) throws RootException;

	List<String> getAssignments(SharkTransaction t, String procId, String actId, List<String> userIds, String requesterId) throws RootException;
}
