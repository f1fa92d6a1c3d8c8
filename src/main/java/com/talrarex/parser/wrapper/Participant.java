package com.talrarex.parser.wrapper;

/**
 * Klucz tlumaczenia uczestnika (participant) pakietu lub procesu.
 */
public class Participant extends XpdlKey {

	Participant(XpdlKey parent, String participantId) {
		super(parent, "participant", participantId);
	}
}
