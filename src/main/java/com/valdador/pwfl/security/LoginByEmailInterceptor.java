/*
 * Lets users log in with their e-mail address. Before an LDAP or system login, a login that is not
 * an existing user name but matches a user's e-mail is replaced by that user's name.
 * reverseBeforeSystemLogin maps a user name back to the stored e-mail. Logins that already match a
 * user name pass through unchanged.
 */
package com.valdador.pwfl.security;

import com.talrarex.security.WorkflowPrincipal;
import com.talrarex.security.authentication.AuthenticationInterceptor;
import com.valdador.pwfl.administration.authentication.LoginType;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.util.FinderFactory;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class LoginByEmailInterceptor extends AuthenticationInterceptor {

    @Override
    public void beforeLdapLogin(WorkflowPrincipal principal) {
        final User userByUserName = FinderFactory.getUserFinder().findByUserName(principal.getUsername());
        if (userByUserName != null) {
            return;
        }

        final Optional<User> userByMail = FinderFactory.getUserFinder().findByEmail(principal.getUsername());
        if (userByMail.isPresent()) {

            String usernameValue = userByMail.get().getUserName();
            //domain name / username
            int slashIndex = usernameValue.lastIndexOf("/");
            if (slashIndex > -1) {
                String domainName = usernameValue.substring(0, slashIndex);
                principal.setDomainName(domainName);
                usernameValue = usernameValue.substring(slashIndex + 1);
            }

            principal.setUsername(usernameValue);
        }
    }

    @Override
    public void beforeSystemLogin(WorkflowPrincipal principal, com.valdador.pwfl.administration.authentication.LoginType loginType) {
        log.info("Finding user by email {} in LoginByEmailInterceptor", principal.getUsername());
        // Returns early when the login already resolves to a user, so the e-mail lookup runs only
        // for unknown names.
        User user = FinderFactory.getUserFinder().findByUserName(principal.getUsername(), true);
        if (user != null) {
            return;
        }

        Optional<User> userByEmail = FinderFactory.getUserFinder().findByEmail(principal.getUsername());
        userByEmail.ifPresent(u -> {
            log.info("Username changed by LoginByEmailInterceptor {} -> {}", principal.getUsername(), u.getUserName());
            principal.setUsername(u.getUserName());
        });
    }

    @Override
    public void reverseBeforeSystemLogin(WorkflowPrincipal principal, com.valdador.pwfl.administration.authentication.LoginType loginType) {
        log.info("Finding user e-mail by username {} in LoginByEmailInterceptor", principal.getUsername());
        // Reverses the system-login mapping: a principal whose name is a known user gets that
        // user's e-mail back as its name.
        User user = FinderFactory.getUserFinder().findByUserName(principal.getUsername());
        if (user != null) {
            log.info("Username restore by LoginByEmailInterceptor {} -> {}", principal.getUsername(), user.getEmail());
            principal.setUsername(user.getEmail());
        }
    }
}
