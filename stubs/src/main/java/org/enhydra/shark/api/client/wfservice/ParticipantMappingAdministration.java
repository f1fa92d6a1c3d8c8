// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.api.client.wfservice;

import org.enhydra.shark.api.client.wfbase.BaseException;

/** Which users and groups stand for which XPDL participants. */
public interface ParticipantMappingAdministration {

	ParticipantMap[] getAllParticipants() throws BaseException;

	ParticipantMap[] getAllParticipants(String pkgId) throws BaseException;

	ParticipantMap[] getAllParticipants(String pkgId, String pDefId) throws BaseException;

	ParticipantMap[] getAllParticipantMappings() throws BaseException;

	ParticipantMap[] getParticipantMappings(String pkgId, String pDefId, String participantId) throws BaseException;

	String[] getAllGroupnames() throws BaseException;

	String[] getAllUsers(String groupName) throws BaseException;
}
