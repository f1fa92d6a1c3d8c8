// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.api.client.wfmodel;

/** Whoever asked for a process: an activity (for subflows) or a user. */
public interface WfRequester {
}
