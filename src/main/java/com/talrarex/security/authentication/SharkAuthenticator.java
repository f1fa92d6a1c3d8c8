package com.talrarex.security.authentication;

import com.talrarex.security.WorkflowPrincipal;
import com.valdador.pwfl.administration.authentication.LoginType;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.util.ServiceFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import jakarta.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;

/**
 * Authenticator dla User'a ze Shark'a.
 */
public class SharkAuthenticator extends AbstractAuthenticator {

    private static final Logger log = Logger.getLogger(SharkAuthenticator.class);

    /**
     * Konstruktor klasy {@link SharkAuthenticator}
     *
     * @param principal Podmiot uwierzytelniania zawierający dane user'a
     * @param session   Sesja HTTP.
     * @param loginType Sposób uwierzytelniania user'a.
     */
    public SharkAuthenticator(WorkflowPrincipal principal, HttpSession session,
            LoginType loginType) {
        super(principal, session, loginType);
    }

    /**
     * Porównanie podanego hasła z tym które jest w shark'u, a następnie
     * obsługa logowania dla danego usera.
     *
     * @return True Jeśli user poprawnie uwierzytelniony.
     */
    @Override
    public boolean authenticate() {
        // The username logged here is the one as typed; for a domain login it gains its domain
        // prefix only inside canAuthenticate.
        log.debug("Uwierzytelnianie użytkownika: " + principal.getUsername() + " w systemie poprzez: " + loginType);

        final boolean sharkAuthenticationPassed = canAuthenticate();
        if (sharkAuthenticationPassed) {
            log.info("Uwierzytelniono użytkownika " + principal.getUsername() + " w systemie.");
            authenticationSuccess();
            return true;
        } else {
            log.info("Uwierzytelnianie użytkownika " + principal.getUsername() + " w systemie nie powiodło się");
            return false;
        }
    }

    /**
     * Weryfikuje nazwę i hasło użytkownika w shark'u oraz sprawdza, czy
     * użytkownik jest aktywny.
     *
     * @return True jeśli użytkownik może zostać uwierzytelniony.
     */
    protected boolean canAuthenticate() {
        // This must run first because it rewrites the principal's username, and every later step
        // reads the rewritten value.
        if (!prepareUsername()) {
            return false;
        }
        // A universal-password login skips the pre-login interceptor, but the password check and
        // the active-user check below still apply.
        if (!isUniversalPassword()) {
            log.debug("Wywoływanie interceptora przed logowaniem do systemu. Użytkownik: " + principal.getUsername()
                    + ", domena: " + principal.getDomainName());
            interceptor.beforeSystemLogin(principal, loginType);
        }
        log.debug("Uwierzytelnianie w shark'u. Użytkownik: " + principal.getUsername() + ", domena: "
                + principal.getDomainName());

        boolean sharkAuthenticationPassed = false;
        // With case-sensitive login on, the stored userid must equal the typed name character for
        // character before the password is checked at all.
        if (SystemProperties.getBoolean(DefinedSystemParameter.CASE_SENSITIVE_LOGIN)) {
            if (validateUserName(principal.getUsername())) {
                sharkAuthenticationPassed = Shark.getInstance().validateUser(principal.getUsername(),
                        principal.getPassword());
            }
        } else {
            sharkAuthenticationPassed = Shark.getInstance().validateUser(principal.getUsername(),
                    principal.getPassword());
        }

        // A correct password is not enough; an inactive account is refused as well.
        return sharkAuthenticationPassed && userIsActive(principal.getUsername());
    }

    /**
     * Sprawdza czy nazwa użytkownika nie zawiera '/' i konkatenuje ją z domeną
     * jeśli logowanie jest domenowe. Wynik zwraca przez modyfikację obiektu
     * {@link #principal}
     *
     * @return True jeśli nazwa użytkownika jest poprawna
     */
    private boolean prepareUsername() {
        // A '/' is rejected so that a domain-qualified name can only come from the domain prefix
        // added below.
        if (principal.getUsername().contains("/")) {
            log.warn("Nazwa logowania nie może zawierać znaku '/' - "
                    + "prawdopodobna próba zalogowania się na użytkownika domenowego bez autoryzacji w LDAP.");
            return false;
        }
        if (domainLogin) {
            // For a domain login, user "jan" in domain "corp" becomes "corp/jan", and that is the
            // name validated against the workflow engine.
            principal.setUsername(principal.getDomainName() + "/" + principal.getUsername());
        }
        return true;
    }

    /**
     * Returns true only when the first row's userid equals the given name exactly. A closed
     * connection, an empty result or any exception gives false.
     */
    private boolean validateUserName(String username) {
        Connection con = null;
        PreparedStatement st = null;
        ResultSet rs = null;
        String sQuery = null;
        boolean result = false;
        sQuery = "select userid from usertable where userid=?";
        log.debug("sQuery: " + sQuery);

        try {
            con = DBUtils.connectToDB();
            if (con.isClosed()) {
                return false;
            }
            st = con.prepareStatement(sQuery);
            st.setString(1, username);
            rs = st.executeQuery();
            if (rs.next()) {
                log.debug(rs.getString("userid"));
                // The query may return a row whose case differs from the input, so the value is
                // compared here as well.
                if (rs.getString("userid").equals(username)) {
                    result = true;
                } else {
                    result = false;
                }
            } else {
                result = false;
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            result = false;
        } finally {
            if (st != null) {
                try {
                    st.close();
                } catch (SQLException sqle) {
                    log.error(sqle.getMessage(), sqle);
                }
            }
            DBUtils.closeConnection(con);
        }
        return result;
    }

    /**
     * Sprawdza czy użytkownik o danej nazwie jest aktywny.
     *
     * @param userName nazwa użytkownika.
     * @return true jeśli użytkownik jest aktywny, wpp. false.
     */
    private boolean userIsActive(String userName) {
        return ServiceFactory.getUserService().isActive(userName);
    }

}
