// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.api.common;

/** One deadline of an activity. */
public class DeadlineInfo implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	public String procId;
	public String actId;
	public boolean isExecuted;
	public long timeLimit;
	public String exceptionName;
	public boolean isSynchronous;
}
