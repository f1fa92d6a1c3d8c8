/*
 * A process key is the package key plus the process id with no type segment, for example pkg.proc.
 * It creates keys for its activities, data fields and participants.
 */
package com.talrarex.parser.wrapper;

/**
 * Klucz tlumaczenia definicji procesu.
 */
public class Process extends XpdlKey {

	Process(Package pack, String processDefId) {
		super(pack, null, processDefId);
	}

	public Activity forActivity(String activityDefId) {
		return new Activity(this, activityDefId);
	}

	public XpdlKey forDataField(String dataFieldId) {
		return new XpdlKey(this, "datafield", dataFieldId);
	}

	public Participant forParticipant(String participantId) {
		return new Participant(this, participantId);
	}

	/**
	 * Klucz maski nazwy procesu (rozszerzony atrybut PROCESS_NAME_MASK).
	 */
	public XpdlKey forProcessNameMask() {
		// Built from the full key string, giving pkg.proc.process_name_mask.
		return new XpdlKey(getKey() + SEPARATOR + "process_name_mask");
	}
}
