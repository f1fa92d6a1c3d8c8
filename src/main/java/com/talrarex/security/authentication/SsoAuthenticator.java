/*
 * Completes a single sign-on login whose outcome was decided elsewhere. The username is qualified
 * with the domain and the system-login interceptor runs first; then the stored result's success
 * flag decides.
 */
package com.talrarex.security.authentication;

import com.talrarex.security.WorkflowPrincipal;
import com.valdador.pwfl.administration.authentication.LoginType;
import com.valdador.pwfl.security.AuthenticationResult;

import jakarta.servlet.http.HttpSession;

public class SsoAuthenticator extends AbstractAuthenticator {

    private AuthenticationResult authenticationResult;

    public SsoAuthenticator(WorkflowPrincipal principal, HttpSession session, AuthenticationResult result) {
        super(principal, session, LoginType.SSO);
        this.authenticationResult = result;
    }

    @Override
    protected boolean canAuthenticate() {
        principal.setUsername(getLoginJoinedWithDomain());
        // The interceptor runs even when the result reports failure.
        this.interceptor.beforeSystemLogin(this.principal, loginType);
        return authenticationResult.isSuccess();
    }

}
