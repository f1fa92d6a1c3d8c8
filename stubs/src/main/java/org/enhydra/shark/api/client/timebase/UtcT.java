// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.api.client.timebase;

import java.sql.Timestamp;

/** A point in time, in milliseconds since the epoch. */
public class UtcT implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	public long time;

	public UtcT(long time) {
		this.time = time;
	}

	public long getTime() {
		return time;
	}

	public Timestamp getTimestamp() {
		return new Timestamp(time);
	}

	@Override
	public String toString() {
		return getTimestamp().toString();
	}
}
