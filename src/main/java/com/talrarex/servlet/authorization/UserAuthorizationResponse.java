package com.talrarex.servlet.authorization;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Builder;
import lombok.Getter;

/**
 * Answer of the login (UserAuthorizationServlet), sent as JSON: whether it succeeded, whether the
 * licence allows it, a message, and which check stopped it (captcha, blocked user, weak or expired
 * password, LDAP error). Flags not set are left out.
 */
@Getter
@Builder
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UserAuthorizationResponse {

    private Boolean success;

    private Boolean license;

    private String msg;

    private Boolean incorrectCaptcha;

    private Boolean requireCaptcha;

    private Boolean userBlocked;

    private Boolean weakPassword;

    private Boolean expiredPassword;

    private Boolean ldapError;
}
