/*
 * Authenticates a login against an LDAP domain by binding with the entered credentials, after
 * optionally lowercasing the username. A failed bind copies the LDAP error code and message into
 * the getter-exposed fields and refuses the login. A successful bind checks how soon the domain
 * password expires, then qualifies the username with the domain and hands the principal to the
 * system-login interceptor. An expiring password still lets the login through, but it sets an
 * error code and, over SSL or StartTLS, stores session attributes for a later password change.
 */
package com.talrarex.security.authentication;

import com.talrarex.ldap.LDAPManager;
import com.talrarex.ldap.LdapErrorCodes;
import com.talrarex.security.WorkflowPrincipal;
import com.valdador.pwfl.administration.authentication.LoginType;
import com.valdador.pwfl.administration.user.Domain;
import com.valdador.pwfl.administration.user.DomainService;
import com.valdador.pwfl.security.LdapPasswordChanger;
import com.valdador.pwfl.util.Exceptions;
import com.valdador.pwfl.util.SpringContext;

import java.io.IOException;

import javax.naming.NamingException;
import jakarta.servlet.http.HttpSession;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class LdapAuthenticator extends AbstractAuthenticator {

    /**
     * Threshold in days: with 3 days left the password counts as expiring (3 < 7), but with
     * exactly 7 it does not.
     */
    private final int DAYS_TO_PREVENT_FROM_LOGGING_IN = 7;
    @Getter
    private LdapErrorCodes errorCode;
    @Getter
    private String errorMessage;

    public LdapAuthenticator(WorkflowPrincipal principal, HttpSession session) {
        super(principal, session, LoginType.LDAP);
    }

    @Override
    protected boolean canAuthenticate() {
        log.info("Uwierzytelnianie użytkownika: " + this.username + " w LDAP");
        // Lowercasing happens before the interceptor and the bind, so both see the normalized
        // name.
        if (!caseSensitive) {
            principal.setUsername(principal.getUsername().toLowerCase());
        }
        log.info("Wywoływanie interceptora przed logowaniem do LDAP. Użytkownik: " + principal.getUsername() + ", domena: " + principal.getDomainName());
        this.interceptor.beforeLdapLogin(this.principal);
        LDAPManager ldap = new LDAPManager();
        boolean valid = ldap.AuthorizeUserInDomain(principal.getUsername(), principal.getPassword(), principal.getDomainId());
        if (!valid) {
            errorCode = ldap.getErrorCode();
            errorMessage = ldap.getErrorMessage();
            return false;
        }

        Domain domain = getDomain();
        // The expiry check reads the principal's plain username and password, so it must run
        // before they are rewritten and cleared below.
        if (isPasswordChangeRequired(domain)) {
            // The login still succeeds; the code only signals the soon-expiring password to
            // callers that read the getter.
            errorCode = LdapErrorCodes.LDAP_PASSWORD_EXPIRES_SOON;
            // Boolean.TRUE.equals treats a null flag as false.
            if (Boolean.TRUE.equals(domain.getLdapOverSsl()) || Boolean.TRUE.equals(domain.getStartTLS())) {
                // Zapisuje do sesji dane o użytkowniku, co pozwoli przetworzyć je dalej w przypadku
                // zmiany hasła przez użytkownika.
                saveUserDetailsInSessionForDomainPasswordChanging(principal.getUsername(), domain.getDomainName());
            }
        }

        log.info("Uwierzytelnianie użytkownika: " + principal.getUsername() + " w LDAP w domenie: " + principal.getDomainName() + " powiodło się. Logowanie do systemu.");
        this.principal.setUsername(getLoginJoinedWithDomain());
        // The password is blanked only after the bind and the expiry check no longer need it.
        this.principal.setPassword("");
        this.interceptor.beforeSystemLogin(this.principal, loginType);
        return true;
    }

    private boolean isPasswordChangeRequired(Domain domain) {
        // The second lambda supplies false as the fallback, so a failed expiry lookup counts as no
        // change required.
        return Exceptions.safe(() -> getDaysToPasswordExpiration(domain) < DAYS_TO_PREVENT_FROM_LOGGING_IN, () -> false);
    }

    private Domain getDomain() {
        DomainService domainService = SpringContext.getBean(DomainService.class);
        return domainService.getByName(principal.getDomainName());
    }

    private int getDaysToPasswordExpiration(Domain domain) throws NamingException, IOException {
        LdapPasswordChanger ldapPasswordChanger = new LdapPasswordChanger(domain, principal.getUsername(), principal.getPassword());
        ldapPasswordChanger.close();
        return ldapPasswordChanger.daysToPasswordExpiration();
    }

    private void saveUserDetailsInSessionForDomainPasswordChanging(String username, String domain) {
        session.setAttribute("changePasswordUser", username);
        session.setAttribute("domainName", domain);
    }
}
