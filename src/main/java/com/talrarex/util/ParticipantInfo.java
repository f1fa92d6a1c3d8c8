package com.talrarex.util;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Uczestnik procesu: nazwa (tlumaczenie z XPDL) i identyfikator uczestnika.
 */
@Getter
@AllArgsConstructor
public class ParticipantInfo {

	private final String participantName;

	private final String participantId;
}
