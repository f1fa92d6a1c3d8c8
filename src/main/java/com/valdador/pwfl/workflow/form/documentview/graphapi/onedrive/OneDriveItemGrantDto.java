package com.valdador.pwfl.workflow.form.documentview.graphapi.onedrive;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

/**
 * A grant to give on an item in OneDrive: who (e-mail), what access, the invitation message,
 * whether an invitation is sent, whether signing in is required to view it, and the link it gives.
 */
@Getter
@Builder
public class OneDriveItemGrantDto {

	private final String email;

	private final OneDriveItemGrantType type;

	private final String message;

	private final boolean sendInvitation;

	private final boolean requireSignInToView;

	@Setter
	private String url;
}
