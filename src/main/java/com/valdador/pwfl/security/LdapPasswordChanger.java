/*
 * Connects to a directory server as a given user in order to change that user's password and to
 * work out how many days remain before it expires. The constructor builds the JNDI environment and
 * binds with the user's credentials, optionally upgrading to StartTLS first. It then searches the
 * configured base and the server's naming contexts for the user's distinguishedName and
 * pwdLastSet, which the later calls depend on. changeUserPassword replaces unicodePwd on that
 * entry, daysToPasswordExpiration combines pwdLastSet with the domain's maxPwdAge, and close
 * releases the TLS session and the context.
 */
package com.valdador.pwfl.security;

import com.talrarex.ldap.LDAPManager;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinNT;
import com.valdador.pwfl.administration.user.Domain;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.StartTlsRequest;
import javax.naming.ldap.StartTlsResponse;

import org.apache.log4j.Logger;

public class LdapPasswordChanger {
    private static Logger log = Logger.getLogger(LdapPasswordChanger.class);

    private static final String DISTINGUISHED_NAME = "distinguishedName";
    private static final String PWD_LAST_SET = "pwdLastSet";
    private static final String NAMING_CONTEXT = "namingContexts";
    private static final String UNICODE_PWD = "unicodePwd";
    private static final String MAX_PWD_AGE = "maxPwdAge";


    /**
     * These are set in the constructor in this order: getDirContext reads environment, and close
     * reads dirContext and tlsResponse.
     */
    private Hashtable<String, String> environment;
    private String username;
    private String password;

    private DirContext dirContext;
    private StartTlsResponse tlsResponse;

    /**
     * Both start empty. userAttributesNotAssigned treats an empty string as not yet found, and
     * changeUserPassword uses whatever distinguishedName holds when it is called.
     */
    private String distinguishedName = "";
    private String pwdLastSet ="";
    private Domain domain;

    public LdapPasswordChanger(Domain domain, String username, String password) throws NamingException, IOException {
        this.domain = domain;
        this.username = username;
        this.password = password;
        this.environment = getInitEnvironment();
        this.dirContext = getDirContext();
        searchForAttributes();
    }

    private Hashtable<String, String> getInitEnvironment() {
        Hashtable<String, String> environment = new Hashtable<>();
        environment.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        // With REFERRAL set to throw, a referral from the server surfaces as an exception instead
        // of being followed.
        environment.put(Context.REFERRAL, "throw");
        environment.put(Context.PROVIDER_URL, getUrl());
        return environment;
    }

    private String getUrl() {
        return getProtocol() + domain.getDomainServerAdres() + ":" + domain.getDomainServerPort().toString();
    }

    private String getProtocol() {
        return Boolean.TRUE.equals(domain.getLdapOverSsl()) ? "ldaps://" : "ldap://";
    }

    private DirContext getDirContext() throws NamingException, IOException {
        InitialLdapContext ctx = new InitialLdapContext(environment, null);
        try {
            if (Boolean.TRUE.equals(domain.getStartTLS())) {
                // StartTLS is negotiated before the credentials are added, and reconnect performs
                // the bind afterwards, so the password travels over the encrypted channel.
                tlsResponse = (StartTlsResponse) ctx.extendedOperation(new StartTlsRequest());
                tlsResponse.negotiate();
            }
            ctx.addToEnvironment(Context.SECURITY_PRINCIPAL, LDAPManager.getFullNameFromTemplate(domain.getUsernameTemplate(), username, domain.getDomainName()));
            ctx.addToEnvironment(Context.SECURITY_CREDENTIALS, password);
            ctx.reconnect(null);
        } catch (NamingException | IOException | RuntimeException e) {
            // dirContext is not yet assigned when this fails. Setting it here lets close release
            // the context and any TLS session before the exception is rethrown.
            this.dirContext = ctx;
            close();
            throw e;
        }

        return ctx;
    }

    private void searchForAttributes() {
        // The configured base search comes first, then each naming context the server reports. A
        // failing context is logged and skipped. Once both attributes are set, later contexts are
        // still searched but their results are not assigned.
        for (String namingContext : getDomainNamingContexts()) {
            try {
                NamingEnumeration<SearchResult> namingEnumeration = getNamingEnumeration(namingContext);
                if (namingEnumeration != null && userAttributesNotAssigned()) {
                    assignUserAttributes(namingEnumeration);
                }
            } catch (Exception e) {
                log.warn("Could not assign user attribute with following naming context: " + namingContext);
            }
        }
    }

    private List<String> getDomainNamingContexts() {
        List<String> contexts = new ArrayList<>();
        contexts.add(domain.getDomainBaseSearch());
        contexts.addAll(findDomainNamingContexts());

        return contexts;
    }

    private List<String> findDomainNamingContexts() {
        List<String> contexts = new ArrayList<>();
        try {
            NamingEnumeration<?> ne = getNamingContexts();
            while (ne != null && ne.hasMore()) {
                contexts.add((String)ne.next());
            }
        } catch (Exception e) {
            log.warn("Cannot find domain naming contexts.");
        }
        return contexts;
    }

    private NamingEnumeration<?> getNamingContexts() throws NamingException {
        // The empty name addresses the server's root entry, which lists its naming contexts.
        Attributes namingContexts = dirContext.getAttributes("", new String[]{NAMING_CONTEXT});
        return namingContexts.get(NAMING_CONTEXT).getAll();
    }

    private NamingEnumeration<SearchResult> getNamingEnumeration(String base) throws NamingException {
        return dirContext.search(base, getFilter(), getSearchControls());
    }

    private String getFilter() {
        return domain.getUsernameMapping() + "=" + escapeFilterValue(username);
    }

    // Escapes characters with special meaning in LDAP search filters (RFC 4515)
    private static String escapeFilterValue(String value) {
        if (value == null) {
            return null;
        }
        // Example: a*b becomes a\2ab, so the username is matched literally rather than as a
        // wildcard.
        StringBuilder escaped = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\':
                    escaped.append("\\5c");
                    break;
                case '*':
                    escaped.append("\\2a");
                    break;
                case '(':
                    escaped.append("\\28");
                    break;
                case ')':
                    escaped.append("\\29");
                    break;
                case '\0':
                    escaped.append("\\00");
                    break;
                default:
                    escaped.append(c);
            }
        }
        return escaped.toString();
    }

    private SearchControls getSearchControls() {
        SearchControls searchControls = new SearchControls();
        searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        return searchControls;
    }

    private boolean userAttributesNotAssigned() {
        return distinguishedName.equals("") || pwdLastSet.equals("");
    }

    private void assignUserAttributes(NamingEnumeration<SearchResult> namingEnumeration) throws NamingException {
        // Only the first search result is used. If there is none, next throws, and
        // searchForAttributes catches it, logs and moves on.
        Attributes attributes = namingEnumeration.next().getAttributes();
        distinguishedName = (String)attributes.get(DISTINGUISHED_NAME).get();
        pwdLastSet = (String)attributes.get(PWD_LAST_SET).get();
    }

    public void changeUserPassword(String newPassword) throws NamingException {
        // The quoted, UTF-16LE encoded form produced by encodePassword is the value that
        // unicodePwd takes.
        byte[] encodedPassword = encodePassword(newPassword);
        ModificationItem[] modificationItems = new ModificationItem[1];
        modificationItems[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(UNICODE_PWD, encodedPassword));
        dirContext.modifyAttributes(distinguishedName, modificationItems);
    }

    private byte[] encodePassword(String password) {
        String quotedPassword = "\"" + password + "\"";
        char unicodePassword[] = quotedPassword.toCharArray();
        // Each char becomes two bytes, low byte first. For example, ab is wrapped in quotes to
        // make 4 chars and 8 bytes, and a gives 0x61 followed by 0x00.
        byte passwordAsBytes[] = new byte[unicodePassword.length * 2];
        for (int i = 0; i < unicodePassword.length; i++) {
            passwordAsBytes[i*2 + 1] = (byte) (unicodePassword[i] >>> 8);
            passwordAsBytes[i*2 + 0] = (byte) (unicodePassword[i] & 0xff);
        }

        return passwordAsBytes;
    }

    public int daysToPasswordExpiration() {
        long secondsFromLastPasswordChange = secondsFromLastPasswordChange();
        long maxPasswordAgeInSeconds = getMaxPasswordAgeInSeconds();
        // Example: a maxPwdAge of 42 days minus 40.5 days since the last change leaves 129600
        // seconds, which convertToDays truncates to 1.
        long secondsToPasswordExpiration = maxPasswordAgeInSeconds - secondsFromLastPasswordChange;
        return convertToDays(secondsToPasswordExpiration);
    }

    private long secondsFromLastPasswordChange() {
        LocalDateTime currentDateTime = LocalDateTime.now(ZoneOffset.UTC);
        LocalDateTime passwordLastSetDateTime = getPasswordLastSetDateTime();
        return ChronoUnit.SECONDS.between(passwordLastSetDateTime, currentDateTime);
    }

    private LocalDateTime getPasswordLastSetDateTime() {
        WinNT.LARGE_INTEGER largeInteger = new WinNT.LARGE_INTEGER(Long.parseLong(pwdLastSet));
        // pwdLastSet holds a FILETIME value. JNA's FILETIME.toTime gives milliseconds since the
        // Unix epoch, which are divided to seconds and read in UTC to match the UTC now in
        // secondsFromLastPasswordChange.
        return LocalDateTime.ofEpochSecond(new WinBase.FILETIME(largeInteger).toTime() / 1000, 0, ZoneOffset.ofHours(0));
    }

    private long getMaxPasswordAgeInSeconds() {
        String maxPwdAge = findMaxPwdAge();
        // maxPwdAge is stored as a negative count of 100-nanosecond intervals. Dividing by
        // 10,000,000 gives seconds and negating makes the value positive, so -36288000000000
        // becomes 3628800 seconds, or 42 days.
        return (Long.parseLong(maxPwdAge) / 10000000) * -1;
    }

    private String findMaxPwdAge() {
        // Tries the same contexts as the attribute search and returns the first non-empty
        // maxPwdAge. If none is found, it returns an empty string.
        for (String namingContext : getDomainNamingContexts()) {
            try {
                String maxPwdAge = (String)getAttribute(namingContext, MAX_PWD_AGE);
                if (maxPwdAge != null && !maxPwdAge.isEmpty()) {
                    return maxPwdAge;
                }
            } catch (Exception e) {
                log.warn("Could not obtain domain attribute for the following naming context: " + namingContext);
            }
        }
        return "";
    }

    private Object getAttribute(String namingContext, String attributeName) throws NamingException {
        Attributes attributes = dirContext.getAttributes(namingContext, new String[]{attributeName});
        return attributes.get(attributeName).get();
    }

    private int convertToDays(long seconds) {
        // Integer division truncates toward zero, so partial days are dropped and any remainder
        // shorter than a day, positive or negative, gives 0.
        return (int) (seconds / (3600 * 24));
    }

    public void close() {
        // Each part is closed separately and a checked failure is only logged. This lets close run
        // after a partly failed connect and still release whatever was opened.
        if (tlsResponse != null) {
            try {
                tlsResponse.close();
            } catch(IOException e) {
                log.warn("Nie udało się zamknąć połączenia TLS dla LDAP: " + e.getMessage());
            }
        }
        if (dirContext != null) {
            try {
                dirContext.close();
            } catch (NamingException e) {
                log.warn("Nie udało się zamknać połączenia LDAP: " + e.getMessage());
            }
        }
    }
}
