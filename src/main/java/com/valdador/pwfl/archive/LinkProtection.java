package com.valdador.pwfl.archive;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A right of a user or group to a link, as read from the authorization tree; rightType names the
 * right ("read"), deletable is false when the right comes from the right to all links.
 */
@Getter
@AllArgsConstructor
public class LinkProtection {

	private final Long linkId;

	private final String userName;

	private final Boolean isGroup;

	private final String rightType;

	private final boolean deletable;
}
