/*
 * Authenticates against the application's own user records. After the system-login interceptor
 * runs, a login succeeds when the inherited user lookup returns a user. Candidate users are
 * narrowed to those whose stored password equals the digest of the entered one.
 */
package com.talrarex.security.authentication;

import com.talrarex.security.WorkflowPrincipal;
import com.valdador.pwfl.administration.authentication.LoginType;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.util.Exceptions;

import jakarta.servlet.http.HttpSession;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.utilities.MiscUtilities;

public class StandardAuthenticator extends AbstractAuthenticator {

    private static final Logger log = Logger.getLogger(StandardAuthenticator.class);

    public StandardAuthenticator(WorkflowPrincipal principal, HttpSession session) {
        super(principal, session, LoginType.PLUSWORKFLOW);
    }

    @Override
    protected boolean canAuthenticate() {
        this.interceptor.beforeSystemLogin(this.principal, this.loginType);
        log.info("Uwierzytelnianie w systemie. Użytkownik: " + principal.getUsername());
        return getUser(true) != null;
    }

    @Override
    protected List<User> customFilterPotentialUsers(List<User> users) {
        // The digest is recomputed for each candidate, and an empty candidate list yields an empty
        // result.
        return users.stream().filter(user -> Exceptions.sneakyThrows(() -> StringUtils.equals(MiscUtilities.passwordDigest(principal.getPassword()), user.getPassword()))).collect(Collectors.toList());
    }
}
