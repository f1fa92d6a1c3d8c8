// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.api.internal.processlocking;

import java.util.List;

import org.enhydra.shark.api.RootException;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.internal.working.CallbackUtilities;

/** Locks process instances for the transaction that works on them. */
public interface LockMaster {

	void configure(CallbackUtilities cus) throws RootException;

	boolean lock(SharkTransaction t, String processId, Long timeout) throws RootException;

	void unlock(SharkTransaction t, String processId) throws RootException;

	void unlock(SharkTransaction t) throws RootException;

	List getLocks(SharkTransaction t) throws RootException;
}
