/*
 * Carries two flags: enable MFA, and delete the user's current MFA method.
 */
package com.valdador.pwfl.web.controller.api.administration.user;

record ChangeUserMfaSettings(boolean useMfa, boolean deleteMfaMethod) {}
