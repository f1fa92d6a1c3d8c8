// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.api.client.wfservice;

/** A participant of a package or process mapped to a user or a group. */
public interface ParticipantMap {

	String getPackageId();

	String getProcessDefinitionId();

	String getParticipantId();

	String getUsername();

	boolean getIsGroupUser();
}
