package com.valdador.pwfl.workflow.form.documentview.graphapi.users;

/**
 * A Microsoft Graph group a user is a direct member of.
 */
public record GraphGroupDto(String id, String displayName) {
}
