// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark;

import java.util.List;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfActivityIterator;

/** Iterates over a list of activities taken when it was made. */
public class WfActivityIteratorImpl implements WfActivityIterator {

	private final List<WfActivity> items;
	private int next;

	WfActivityIteratorImpl(List<WfActivity> items) {
		this.items = items;
	}

	static WfActivity[] first(List<WfActivity> l, int maxNumber) {
		int n = maxNumber <= 0 ? l.size() : Math.min(maxNumber, l.size());
		return l.subList(0, n).toArray(new WfActivity[0]);
	}

	public int how_many(SharkTransaction t) throws BaseException {
		return items.size();
	}

	public WfActivity get_next_object(SharkTransaction t) throws BaseException {
		return next < items.size() ? items.get(next++) : null;
	}

	public WfActivity[] get_next_n_sequence(SharkTransaction t, int maxNumber) throws BaseException {
		WfActivity[] r = first(items.subList(next, items.size()), maxNumber);
		next += r.length;
		return r;
	}
}
