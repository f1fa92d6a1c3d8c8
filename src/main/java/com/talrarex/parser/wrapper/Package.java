/*
 * Root of the key tree: its key is the bare package id, and process and participant keys are built
 * beneath it.
 */
package com.talrarex.parser.wrapper;

/**
 * Klucz tlumaczenia pakietu XPDL.
 */
public class Package extends XpdlKey {

	Package(String packageId) {
		super(packageId);
	}

	public Process forProcess(String processDefId) {
		return new Process(this, processDefId);
	}

	public Participant forParticipant(String participantId) {
		return new Participant(this, participantId);
	}
}
