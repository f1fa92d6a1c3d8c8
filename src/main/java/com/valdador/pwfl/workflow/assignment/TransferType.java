package com.valdador.pwfl.workflow.assignment;

import com.valdador.pwfl.i18n.MessageHelper;

/**
 * How an activity passed from one user to another; stored by name in
 * pm_delegatedactivities.transferType.
 */
public enum TransferType {
	SUBSTITUTION,
	DEACTIVATION,
	MOVE;

	/** Short label shown before the name of the user that got the activity. */
	public String getTanslatedShortName() {
		return MessageHelper.getMessage("TransferType_short_" + name());
	}
}
