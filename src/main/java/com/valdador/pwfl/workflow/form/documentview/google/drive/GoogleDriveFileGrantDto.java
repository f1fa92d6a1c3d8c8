package com.valdador.pwfl.workflow.form.documentview.google.drive;

import lombok.Builder;
import lombok.Getter;

/**
 * A grant to give on a file in Google Drive: who (e-mail), what access, and whether Google sends
 * the user an invitation.
 */
@Getter
@Builder
public class GoogleDriveFileGrantDto {

	private final String email;

	private final GoogleDriveFileGrantType type;

	private final boolean sendInvitation;
}
