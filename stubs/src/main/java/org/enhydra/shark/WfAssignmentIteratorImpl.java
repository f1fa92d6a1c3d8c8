// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark;

import java.util.List;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfmodel.WfAssignmentIterator;

/** Iterates over a list of assignments taken when it was made. */
public class WfAssignmentIteratorImpl implements WfAssignmentIterator {

	private final List<WfAssignment> items;
	private int next;

	WfAssignmentIteratorImpl(List<WfAssignment> items) {
		this.items = items;
	}

	public int how_many(SharkTransaction t) throws BaseException {
		return items.size();
	}

	public WfAssignment get_next_object(SharkTransaction t) throws BaseException {
		return next < items.size() ? items.get(next++) : null;
	}

	public WfAssignment[] get_next_n_sequence(SharkTransaction t, int maxNumber) throws BaseException {
		List<WfAssignment> rest = items.subList(next, items.size());
		int n = maxNumber <= 0 ? rest.size() : Math.min(maxNumber, rest.size());
		next += n;
		return rest.subList(0, n).toArray(new WfAssignment[0]);
	}
}
