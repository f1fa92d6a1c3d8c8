// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.api.client.wfmodel;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;

/** Iterates over activities. */
public interface WfActivityIterator {

	int how_many(SharkTransaction t) throws BaseException;

	WfActivity get_next_object(SharkTransaction t) throws BaseException;

	WfActivity[] get_next_n_sequence(SharkTransaction t, int maxNumber) throws BaseException;
}
