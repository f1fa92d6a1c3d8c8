/*
 * Connects to an LDAP directory described by a Domain record for two jobs: checking a user's
 * password by binding as that user, and importing or synchronizing directory accounts into the
 * system's users and groups. Both paths build the same JNDI environment, open an
 * InitialLdapContext, upgrade it with StartTLS when the domain asks for it, bind with simple
 * authentication by reconnecting with a principal built from the domain's username template, and
 * close TLS and the context in a finally block. Import runs a paged subtree search and checks the
 * count of would-be new accounts against the license before creating anything. It then creates or
 * updates a user for each user entry and expands each group entry's members the same way. With
 * synchronization on, domain users not met during the run are deactivated if they are in a chosen
 * set of groups, and their work is handed to a default user or to their superiors.
 */
package com.talrarex.ldap;

import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.user.Deactivation;
import com.valdador.pwfl.administration.user.Domain;
import com.valdador.pwfl.administration.user.DomainService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.exception.GroupAlreadyExistException;
import com.valdador.pwfl.administration.user.exception.GroupNotFoundException;
import com.valdador.pwfl.administration.user.exception.InvalidEmailException;
import com.valdador.pwfl.administration.user.exception.UserAlreadyExistException;
import com.valdador.pwfl.license.LicenseVerificator;
import com.valdador.pwfl.license.exceptions.TooManyUsersException;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.util.exception.ServiceException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.ReferralException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;
import javax.naming.ldap.StartTlsRequest;
import javax.naming.ldap.StartTlsResponse;

import lombok.Getter;
import lombok.extern.log4j.Log4j;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.FetchMode;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.util.Assert;

/**
 * Everything except the password check is static; only AuthorizeUserInDomain writes the two
 * instance fields, so each caller that wants its error details needs its own instance.
 */
@Log4j
public class LDAPManager {

    public static final String DEFAULT_USERNAME_TEMPLATE = "<domain>\\<user>";
    /**
     * Entries asked for per page in the paged search, used both in the first request and in every
     * follow-up request that carries the server's cookie.
     */
    public static final int LDAP_PAGE_SIZE = 500;

    /**
     * Set only when a bind in AuthorizeUserInDomain fails with a NamingException, and never
     * cleared on success, so it describes the last failure seen by this instance.
     */
    @Getter
    private LdapErrorCodes errorCode;

    /**
     * The NamingException explanation of the last failed bind; an IOException failure leaves it
     * unchanged.
     */
    @Getter
    private String errorMessage;

    public LDAPManager() {
    }

    /**
     * Returns true only when a simple bind as the templated user name with the given password
     * succeeds; a missing domain, a blank password or any naming or I/O error gives false.
     * domainId must parse as a long, or Long.valueOf throws NumberFormatException before any
     * connection is made.
     */
    public boolean AuthorizeUserInDomain(String userName, String password, String domainId) {
        boolean bAuthorizeUserInDomain = false;
        DomainService ds = SpringContext.getBean(DomainService.class);
        Domain domain = ds.getDomain(Long.valueOf(domainId));

        if (domain != null) {
            String sFullUser = getFullNameFromTemplate(domain.getUsernameTemplate(), userName, domain.getDomainName());
            // A simple bind with an empty password is treated as an unauthenticated bind, which a
            // server may accept without checking the user, so blank passwords are refused before
            // connecting.
            if (StringUtils.isBlank(password)) {
                log.warn("Autoryzacja w LDAP, użytkownika: " + sFullUser + " nie powiodła się. Nie podano hasła!");
                return false;
            }

            Hashtable<String, String> ldapEnvironment = initializeWithLdapConnectionSettings(domain);
            LdapContext ldapContext = null;
            StartTlsResponse tlsResponse = null;

            try {
                ldapContext = new InitialLdapContext(ldapEnvironment, null);
                
                // StartTLS is negotiated before the credentials are added, so the password is sent
                // only after the connection has been upgraded.
                if (Boolean.TRUE.equals(domain.getStartTLS())) {
                    tlsResponse = (StartTlsResponse) ldapContext.extendedOperation(new StartTlsRequest());
                    tlsResponse.negotiate();
                }

                ldapContext.addToEnvironment(Context.SECURITY_AUTHENTICATION, "simple");
                log.info("SECURITY_PRINCIPAL: " + sFullUser);
                ldapContext.addToEnvironment(Context.SECURITY_PRINCIPAL, sFullUser);
                ldapContext.addToEnvironment(Context.SECURITY_CREDENTIALS, password);
                // reconnect makes the context bind again with the environment just set, and this
                // is the step that checks the password; reaching the next line means the server
                // accepted the bind.
                ldapContext.reconnect(null);

                bAuthorizeUserInDomain = true;
            } catch (NamingException e) {
                errorMessage = e.getExplanation();
                log.warn("Autoryzacja w LDAP, użytkownika: " + sFullUser + " nie powiodła się.");
                log.warn("Wyjaśnienie wyjątku: " + errorMessage);
                // Parsing the explanation into a code goes through extractErrorCode, so an
                // explanation that cannot be parsed yields UNKNOWN instead of an exception
                // escaping the authorization check.
                errorCode = extractErrorCode(e.getExplanation());
                log.error(e.getMessage(), e);
            } catch (IOException e) {
                log.error(e.getMessage(), e);
            } finally {
                closeConnections(ldapContext, tlsResponse);
            }
        }

        return bAuthorizeUserInDomain;
    }

    private static Hashtable<String, String> initializeWithLdapConnectionSettings(Domain ldapDomain) {
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(
                Context.INITIAL_CONTEXT_FACTORY,
                "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(
                Context.REFERRAL,
                "throw");

        String LDAP = getProtocol(ldapDomain) + ldapDomain.getDomainServerAdres() + ":" + ldapDomain.getDomainServerPort().toString();
        log.info("PROVIDER_URL: " + LDAP);
        env.put(
                Context.PROVIDER_URL,
                LDAP);
        return env;
    }

    private static String getProtocol(Domain domain) {
        return Boolean.TRUE.equals(domain.getLdapOverSsl()) ? "ldaps://" : "ldap://";
    }

    /**
     * Any exception thrown while parsing the explanation is swallowed and mapped to UNKNOWN.
     */
    private LdapErrorCodes extractErrorCode(String exceptionExplanation) {
        try {
            return LdapErrorCodes.extractCodeFromErrorMessage(exceptionExplanation);
        } catch (Exception e) {
            log.warn("Could not extract LDAP's error code from error message.");
            return LdapErrorCodes.UNKNOWN;
        }
    }

    /**
     * Shortest form: every user goes into the given groups, no directory groups are read or
     * created, and the rest takes the defaults of the next overload.
     */
    public static void addUsersFromLdap(String domainName, String DNPath, String domainGroups) throws TooManyUsersException {
        addUsersFromLdap(domainName, DNPath, domainGroups, true, false, false);
    }

    public static void addUsersFromLdap(String domainName, String DNPath, String domainGroups,
            boolean toDefaultGroup, boolean toLDAPGroup, boolean createGroup) throws TooManyUsersException {
        // Uses (&), the LDAP filter that is always true, so every entry under the base matches;
        // synchronization is off, admin is the default user and no groups are excluded.
        addUsersFromLdap(domainName, DNPath, "(&)", domainGroups, toDefaultGroup, toLDAPGroup, createGroup, false, "admin", "");
    }

    public static void addUsersFromLdap(String domainName, String DNPath, String sFormFilter, String domainGroups,
            boolean toDefaultGroup, boolean toLDAPGroup, boolean createGroup, boolean synchronize, String defaultUser, String excludedGroups) throws TooManyUsersException {
        // <all> makes any group in the system count for deactivation when synchronization is on.
        addUsersFromLdap(domainName, DNPath, sFormFilter, domainGroups, toDefaultGroup, toLDAPGroup, createGroup, synchronize, "<all>", defaultUser, excludedGroups);
    }

    public static void addUsersFromLdap(String domainName, String DNPath, String sFormFilter, String domainGroups,
            boolean toDefaultGroup, boolean toLDAPGroup, boolean createGroup, boolean synchronize, String deactivationUsersFromGroups, String defaultUser, String excludedGroups) throws TooManyUsersException {
        // Substitutions and notifications are not skipped during deactivation.
        addUsersFromLdap(domainName, DNPath, sFormFilter, domainGroups, toDefaultGroup, toLDAPGroup, createGroup, synchronize, deactivationUsersFromGroups, defaultUser, excludedGroups, false, false);
    }

    /**
     * Main import. domainGroups is a semicolon-separated list and must not be blank, or Spring's
     * Assert throws IllegalArgumentException before anything else runs. An unknown domainName
     * makes the call do nothing apart from logging. Naming and I/O errors come out as a
     * RuntimeException carrying only the message, and a failing license check throws
     * TooManyUsersException before any user is created.
     */
    public static void addUsersFromLdap(String domainName, String DNPath, String sFormFilter, String domainGroups,
            boolean toDefaultGroup, boolean toLDAPGroup, boolean createGroup, boolean synchronize, String deactivationUsersFromGroups, String defaultUser, String excludedGroups, boolean skipSubstitutions, boolean skipNotifications) throws TooManyUsersException {
        Assert.isTrue(StringUtils.isNotBlank(domainGroups), "Default group name cannot be empty");

        log.info("addUsersFromLdap( String domainName=" + domainName + ", String DNPath=" + DNPath + ", String domainGroups=" + domainGroups + ""
                + ", boolean toDefaultGroup=" + toDefaultGroup + ", boolean toLDAPGroup=" + toLDAPGroup + ", boolean createGroup=" + createGroup + ""
                + ", boolean synchronize=" + synchronize + ", String defaultUser=" + defaultUser + ", String excludedGroups=" + excludedGroups + ", boolean skipSubstitutions=" + skipSubstitutions + ", boolean skipNotifications=" + skipNotifications + ")");
        DomainService ds = SpringContext.getBean(DomainService.class);
        Domain domain = ds.getByName(domainName);
        if (domain != null) {

            //W sytuacji kiedy domyslny użytkownik nie jest rowny <superior> i nie istnieje podobny użytkownik zgłosimy wyjątek
            if (ServiceFactory.getUserService().getUser(defaultUser) == null && !StringUtils.equalsIgnoreCase(defaultUser, "<superior>") && StringUtils.isNotBlank(defaultUser)) {
                throw new IllegalArgumentException("User name: " + defaultUser + " not found or parameter is not equal to <superior>");
            }

            //Gdy grupa jest zdefiniowana nie moze byc pusta
            if (StringUtils.isBlank(domainGroups)) {
                throw new IllegalArgumentException("Default group name cannot be empty");
            }

            // Import binds with the domain's service account and its decrypted password, not with
            // an end user's credentials.
            String sFullUser = getFullNameFromTemplate(domain.getUsernameTemplate(), domain.getDomainUser(), domain.getDomainName());
            log.info("sFullUser:" + sFullUser);

            Hashtable<String, String> ldapEnvironment = initializeWithLdapConnectionSettings(domain);
            Set<String> domainGroupsSet = splitGroups(domainGroups);
            Set<String> excludedGroupsSet = splitGroups(excludedGroups);
            // Names of the groups whose members may be deactivated; a user outside all of them is
            // left active even when not found in the directory.
            Set<String> deactivationUsersFromGroupsSet = new HashSet();

            // <all>, matched ignoring case, expands to the name of every group in the system, so
            // any leftover domain user with at least one group is deactivated.
            if (StringUtils.equalsIgnoreCase(deactivationUsersFromGroups, "<all>")) {
                Set<UserGroup> systemUserGroups = new HashSet<>(getAllSystemUserGroups());
                deactivationUsersFromGroupsSet = new HashSet<>(getGroupsNames(systemUserGroups));
            } else {
                deactivationUsersFromGroupsSet = splitGroups(deactivationUsersFromGroups);
            }

            LdapContext ldapContext = null;
            StartTlsResponse tlsResponse = null;
            try {
                ldapContext = new InitialLdapContext(ldapEnvironment, null);
                if (Boolean.TRUE.equals(domain.getStartTLS())) {
                    tlsResponse = (StartTlsResponse) ldapContext.extendedOperation(new StartTlsRequest());
                    tlsResponse.negotiate();
                }
                ldapContext.addToEnvironment(Context.SECURITY_AUTHENTICATION, "simple");

                log.info("SECURITY_PRINCIPAL: " + sFullUser);

                ldapContext.addToEnvironment(Context.SECURITY_PRINCIPAL, sFullUser);
                ldapContext.addToEnvironment(Context.SECURITY_CREDENTIALS, domain.getDecryptedPassword());
                ldapContext.reconnect(null);
                log.info("AuthorizeUserInDomain OK");

                SearchControls constraints = new SearchControls();
                log.info("Setting constraints");
                constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
                constraints.setCountLimit(0);
                //no limit
                log.info("Setting filters");
                String baseSearch = domain.getDomainBaseSearch();
                // A non-empty DNPath narrows the search to a sub-tree, for example ou=Sales with
                // base dc=corp gives ou=Sales,dc=corp.
                if (DNPath != null && DNPath.compareTo("") != 0) {
                    baseSearch = DNPath + "," + baseSearch;
                }
                // A blank filter would be rejected by the search, so it falls back to the
                // match-all filter.
                if (StringUtils.isBlank(sFormFilter)) {
                    sFormFilter = "(&)";
                }
                log.info("Setting filters to:" + sFormFilter);
                log.info("Searching base using:" + baseSearch);

                List<SearchResult> accounts = searchAccounts(ldapContext, constraints, sFormFilter, baseSearch);

                // Counted before the loop so that the license decision is made once, with no user
                // created if it fails. Only direct results are counted, so members reached through
                // group entries below are not part of this number.
                long newUsersCount = countNewUsers(accounts, domain);
                if (!LicenseVerificator.areNextUsersAllowed((int) newUsersCount)) {
                    throw new TooManyUsersException();
                }
                Set<User> addedUsers = new HashSet<>();
                log.info("Enumerating results.");
                // Each entry is handled by its objectClass values. An entry of the user class with
                // a non-empty account name is imported directly. Each member DN of an entry of the
                // group class is searched as a subtree with the caller's filter, and the user
                // entries found there are imported. One entry can be both, and then both branches
                // run.
                for (SearchResult account : accounts) {

                    Attributes sAttr = account.getAttributes();
                    Attribute attrAccountName = sAttr.get(domain.getUsernameMapping());
                    Attribute attrMember = sAttr.get(domain.getMemberMapping());
                    Attribute attrObjectClass = sAttr.get("objectClass");

                    String userAttributeMapping = domain.getUserAttributeMapping();
                    String groupAttributeMapping = domain.getGroupAttributeMapping();
                    String objAccountName = "";
                    if (attrAccountName != null) {
                        objAccountName = (String) (attrAccountName.get());
                    }

                    if (hasObjectClass(userAttributeMapping, attrObjectClass)) {
                        if (objAccountName.compareTo("") != 0) {
                            // The account's own entry is passed as sAttr, so names, mail and
                            // memberOf come from this search result without another lookup.
                            User user = addUser(domainGroupsSet, objAccountName, domain, ldapContext, constraints, "(&)", sAttr, toDefaultGroup, toLDAPGroup, createGroup, synchronize, excludedGroupsSet);
                            addedUsers.add(user);
                        }
                    }

                    if (hasObjectClass(groupAttributeMapping, attrObjectClass)) {
                        if (attrMember != null) {

                            if (attrMember.size() > 0) {
                                for (int p = 0; p < attrMember.size(); p++) {
                                    String sMemberDefinition = (String) (attrMember.get(p));

                                    log.info("Searching member base using:" + sMemberDefinition);
                                    // Unlike the main search this one is not paged and passes the
                                    // caller's filter, so only members matching it are imported.
                                    NamingEnumeration<SearchResult> memberResults = ldapContext.search(sMemberDefinition, sFormFilter, constraints);
                                    log.info("Enumerating results.");
                                    while (memberResults.hasMore()) {
                                        SearchResult memberSr = memberResults.next();

                                        Attributes sMemberAttr = memberSr.getAttributes();
                                        log.info("Attributes:" + sMemberAttr.toString());
                                        Attribute attrMemberAccountName = sMemberAttr.get(domain.getUsernameMapping());
                                        Attribute attrMemberObjectClass = sMemberAttr.get("objectClass");
                                        String objMemberAccountName = "";

                                        if (attrMemberAccountName != null) {
                                            objMemberAccountName = (String) (attrMemberAccountName.get());
                                        }

                                        log.info("Try create object in system: objMemberAccountName:" + objMemberAccountName);
                                        if (hasObjectClass(userAttributeMapping, attrMemberObjectClass)) {
                                            if (objMemberAccountName.compareTo("") != 0) {
                                                User user = addUser(domainGroupsSet, objMemberAccountName, domain, ldapContext, constraints, "(&)", sMemberAttr, toDefaultGroup, toLDAPGroup, createGroup, synchronize, excludedGroupsSet);
                                                addedUsers.add(user);
                                            }
                                        }
                                    }
                                }

                            }
                        }
                    }
                }

                // Users collected in addedUsers are the ones the directory still has, and they are
                // spared from deactivation.
                if (synchronize) {
                    deactivateOldUsersInDomain(domainName, addedUsers, defaultUser, deactivationUsersFromGroupsSet, skipSubstitutions, skipNotifications);
                }

            } catch (NamingException | IOException e1) {
                String errorMessage = "AuthorizeUserInDomain Failed: " + e1.getMessage();
                log.error(errorMessage, e1);
                throw new RuntimeException(errorMessage);
            } finally {
                closeConnections(ldapContext, tlsResponse);
            }
        }

        log.info("addUsersFromLdap( String domainName=" + domainName + ", String DNPath=" + DNPath + ", String domainGroups=" + domainGroups + ") finished");

    }

    /**
     * Collects every page of a paged search into one list. The first request is marked
     * non-critical so a server without paging still answers with its normal result. After each
     * page the server's response control supplies a cookie, which goes into the next request, and
     * the loop ends when the cookie is null. With 1200 matching entries and a page size of 500
     * that means three searches returning 500, 500 and 200 entries.
     */
    private static List<SearchResult> searchAccounts(LdapContext ctx, SearchControls constraints, String filter, String baseSearch) throws NamingException, IOException {
        List<SearchResult> accounts = new ArrayList<>();
        byte[] cookie = null;
        ctx.setRequestControls(new Control[]{new PagedResultsControl(LDAP_PAGE_SIZE, Control.NONCRITICAL)});
        do {
            NamingEnumeration<SearchResult> results = ctx.search(baseSearch, filter, constraints);
            try {
                while (results.hasMore()) {
                    accounts.add(results.next());
                }
            } catch (ReferralException e) {
                // Referrals come after the page's entries and are not followed.
                log.info("Referral not followed: " + e.getReferralInfo());
            }

            // If no response controls come back, cookie keeps its last value; on the first page
            // that is null, which ends the loop after a single search.
            Control[] controls = ctx.getResponseControls();
            if (controls != null) {
                for (Control control : controls) {
                    if (control instanceof PagedResultsResponseControl) {
                        PagedResultsResponseControl prrc = (PagedResultsResponseControl) control;
                        cookie = prrc.getCookie();
                    }
                }
            } else {
                log.info("No controls were sent from the server");
            }
            ctx.setRequestControls(new Control[]{ new PagedResultsControl(LDAP_PAGE_SIZE, cookie, Control.CRITICAL) });
        } while (cookie != null);
        
        return accounts;
    }

    /**
     * Splits a semicolon-separated list and trims each name, so A; B ;A gives the set {A, B}.
     * Blank input gives an empty, immutable set. The result is a set, so input order is lost.
     */
    private static Set<String> splitGroups(String userGroups) {
        if (StringUtils.isBlank(userGroups)) {
            return Collections.emptySet();
        }

        // The outer trim plus split drops trailing empty pieces, so a trailing semicolon adds no
        // empty name.
        String[] groups = userGroups.trim().split(";");
        return Arrays.stream(groups).map(String::trim).collect(Collectors.toSet());
    }

    /**
     * Deactivates the domain's users, those named domain/..., that were not imported in this run
     * and belong to at least one of the given groups. Each one gets a Deactivation that hands all
     * its work to the first user from getAssignmentUsers and lists every assignment user.
     */
    private static void deactivateOldUsersInDomain(String domainName, Set<User> addedUsers, String defaultUser, Set<String> deactivationUsersFromGroups, boolean skipSubstitutions, boolean skipNotifications) {
        UserFinder uf = FinderFactory.getUserFinder();
        UserService us = ServiceFactory.getUserService();
        DetachedCriteria dc = DetachedCriteria.forClass(User.class);
        // System user names for a domain are built as domain/account in addUser, so this LIKE
        // pattern selects exactly the accounts imported from this domain name.
        dc.add(Restrictions.like("userName", domainName + "/%"));
        // Positions, groups and the superiors' users are joined into the query because the group
        // check below and getSuperiorUsers read them for every candidate.
        dc.setFetchMode("positions", FetchMode.JOIN);
        dc.setFetchMode("groups", FetchMode.JOIN);
        dc.setFetchMode("positions.higherPosition", FetchMode.JOIN);
        dc.setFetchMode("positions.higherPosition.user", FetchMode.JOIN);
        List< User> results = uf.findByCriteria(dc);

        Set<User> users = new HashSet<>(results);
        // Removing relies on User equality to match the users loaded here against those returned
        // by addUser.
        users.removeAll(addedUsers);

        Set<User> usersToDeactivate = new HashSet<>();

        for (User u : users) {

            // A user qualifies when any of its group names equals any deactivation group name
            // exactly, case included.
            boolean included = deactivationUsersFromGroups.stream().anyMatch(deactivationGroupName -> u.getGroups().stream()
                    .anyMatch(userGroupName -> (userGroupName.getName().equals(deactivationGroupName))));

            if (included) {
                usersToDeactivate.add(u);
            }
        }

        usersToDeactivate.forEach((user)
                -> {
            List<User> assignments = getAssignmentUsers(user, defaultUser);
            Deactivation deactivation = Deactivation.create(user.getUserName());
            // The first assignment takes every role; with <superior> and several superiors the
            // others appear only in setUsers.
            User notificationUser = assignments.get(0);
            deactivation.setNotificationUser(notificationUser);
            deactivation.setReportUser(notificationUser);
            deactivation.setSubstitutionUser(notificationUser);
            deactivation.setViewUser(notificationUser);
            deactivation.setOtherAcitivitiesUser(notificationUser);
            deactivation.setFavouriteSetsUser(notificationUser);
            deactivation.setSkipSubstitutions(skipSubstitutions);
            deactivation.setSkipNotifications(skipNotifications);
            deactivation.setUsers(assignments);
            us.deactivateUser(deactivation);
        });
    }

    /**
     * Decides who takes over a deactivated user's work. An empty defaultUser means admin.
     * <superior> means the active superiors of the user, or admin when there are none. Any other
     * value is looked up as a user name, giving a one-element list. The list is never empty, which
     * the get(0) in the caller needs.
     */
    private static List<User> getAssignmentUsers(User deactivatedUser, String defaultUser) {
        String targetUserName = StringUtils.isEmpty(defaultUser) ? "admin" : defaultUser;
        log.info("Default user:" + targetUserName);
        List<User> assignments = new ArrayList<>();
        if (targetUserName.equalsIgnoreCase("<superior>")) {
            assignments = getSuperiorUsers(deactivatedUser);
            log.info("superiors of user: " + deactivatedUser);
            for (User user : assignments) {
                log.info(user.getUserName() + " ");
            }
            if (assignments.isEmpty()) {
                assignments.add(ServiceFactory.getUserService().getUser("admin"));
            }
        } else {
            assignments.add(ServiceFactory.getUserService().getUser(targetUserName));
        }

        return assignments;
    }

    /**
     * Walks each position of the user to its higher position and that position's holder, dropping
     * missing links, holders who are inactive when reloaded by name, and the user itself.
     * Duplicates are dropped, so someone above two of the user's positions appears once.
     */
    private static List<User> getSuperiorUsers(User deactivatedUser) {
        return deactivatedUser.getPositions().stream()
                .map(Position::getHigherPosition)
                .filter(Objects::nonNull)
                .map(Position::getUser)
                .filter(Objects::nonNull)
                .filter(user -> ServiceFactory.getUserService().getUser(user.getUserName()).isActive())
                .filter(user -> !user.getUserName().equals(deactivatedUser.getUserName()))
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * True when any value of the objectClass attribute equals the mapping exactly, case included;
     * an entry without objectClass never matches.
     */
    private static boolean hasObjectClass(String objectClass, Attribute attr) throws NamingException {
        if (attr == null) {
            return false;
        }
        for (int i = 0; i < attr.size(); i++) {
            String clazz = (String) (attr.get(i));
            if (objectClass.equals(clazz)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates the system user for one directory account or, when synchronize is on, brings an
     * existing one in line with the directory. An existing user with synchronize off is left
     * untouched and null is returned. User and group service errors are logged and swallowed, so
     * the import goes on with the next account, and the return value is whatever user was reached
     * before the error, possibly null.
     */
    private static User addUser(Set<String> domainGroups, String objAccountName, Domain domain, DirContext ctx,
            SearchControls constraints, String filter, Attributes sAttr, boolean toDefaultGroup, boolean toLDAPGroup, boolean createGroup, boolean synchronize, Set<String> excludedGroups) throws NamingException {
        User user = null;
        UserService us = ServiceFactory.getUserService();
        log.info("Attributes:" + sAttr.toString());
        Attribute attrMemberOf = sAttr.get(domain.getMemberOfMapping());
        LdapUserInfo ldapUserInfo = getLdapUserInfo(domain, sAttr);
        try {

            // Every default group is created on first use, so the later group assignments never
            // point to a missing default group.
            for (String group : domainGroups) {
                if (us.getGroup(group) == null) {
                    us.createGroup(new UserGroup(group));
                }
            }

            // Lowercasing keeps the name the same as the one countNewUsers checked, so the license
            // count and the creation agree on which accounts are new.
            objAccountName = objAccountName.toLowerCase();
            String sFullUserName = domain.getDomainName() + "/" + objAccountName;
            if (us.getUser(sFullUserName) == null) {
                List<String> groups = new ArrayList<>();
                if (toLDAPGroup) {
                    groups = getLDAPUserGroups(us, ctx, constraints, filter, attrMemberOf, sFullUserName, createGroup);
                }
                // Directory groups replace the default groups unless toDefaultGroup is set or no
                // directory group was found; with toLDAPGroup off the list is empty here, so the
                // default groups always apply.
                if (groups.isEmpty() || toDefaultGroup) {
                    groups.addAll(domainGroups);
                }
                user = new User(sFullUserName, "");
                updateUserInfo(ldapUserInfo, user);
                // The last name in the list becomes the creation group and is removed from the
                // list, so addUserToGroups below adds only the others. For example [G1, G2]
                // creates the user in G2 and then adds G1. Names that came from a set reach here
                // in that set's iteration order.
                String defaultGroup = getDefaultGroup(groups);
                try {
                    us.createUser(user, defaultGroup);
                } catch (InvalidEmailException e) {
                    // niepoprawny e-mail - ponowna próba bez adresu
                    user.setEmail("");
                    us.createUser(user, defaultGroup);
                }
                if (!groups.isEmpty()) {
                    us.addUserToGroups(user.getUserName(), groups);
                }
            } else if (synchronize) {
                user = us.getUser(sFullUserName, "groups");
                // Only a difference in first name, last name, email or number triggers a save.
                if (shouldUpdateUser(user, ldapUserInfo)) {
                    updateUserInfo(ldapUserInfo, user);
                    try {
                        us.updateUser(user);
                    } catch (InvalidEmailException e) {
                        // niepoprawny e-mail - ponowna próba bez adresu
                        user.setEmail("");
                        us.updateUser(user);
                    }
                }
                // A user found in the directory again is reactivated, which undoes an earlier
                // deactivation from a synchronized run.
                if (!user.isActive()) {
                    us.activateUser(sFullUserName);
                }
                List<String> currentUserGroups = getGroupsNames(user.getGroups());
                List<String> externalUserGroups = new ArrayList<>();
                if (toLDAPGroup) {
                    externalUserGroups = getLDAPUserGroups(us, ctx, constraints, filter, attrMemberOf, sFullUserName, createGroup);
                }

                if (externalUserGroups.isEmpty() || toDefaultGroup) {
                    externalUserGroups.addAll(domainGroups);
                }

                // remove has a side effect that does two things: any group the user already has is
                // dropped from currentUserGroups and kept out of groupsToAdd. For example, current
                // [A, B, C] and external [B, D] give groupsToAdd [D] and leave current as [A, C].
                List<String> groupsToAdd = externalUserGroups.stream()
                        .filter(externalGroup -> !currentUserGroups.remove(externalGroup))
                        .collect(Collectors.toList());

                // Groups are removed only when directory groups drive membership; then a leftover
                // current group is removed unless it is in excludedGroups. With toLDAPGroup off,
                // groups are only ever added.
                if (toLDAPGroup) {
                    List<String> groupsToRemove = currentUserGroups.stream()
                            .filter(currentGroup -> !excludedGroups.contains(currentGroup))
                            .collect(Collectors.toList());

                    synchronizeUserGroups(us, sFullUserName, groupsToRemove, groupsToAdd);
                } else if (!toLDAPGroup) {
                    synchronizeUserGroups(us, sFullUserName, Collections.emptyList(), groupsToAdd);
                }
            }
        } catch (UserAlreadyExistException e) {
            log.warn("Dany użytkownik [" + objAccountName + "] już istnieje: Exception:" + e.getLocalizedMessage());
        } catch (GroupNotFoundException e) {
            log.warn("Nie znaleziono grupy [" + domainGroups + "]. Exception:" + e.getLocalizedMessage());
        } catch (GroupAlreadyExistException e) {
            log.warn("Grupa o nazwie [" + domainGroups + "] już istnieje. Exception:" + e.getLocalizedMessage());
        } catch (ServiceException e) {
            log.warn("Błąd podczas korzystania z usługi UserService. Exception:" + e.getLocalizedMessage());
        }
        return user;
    }

    /**
     * Adds before it removes, and skips either call when its list is empty.
     */
    private static void synchronizeUserGroups(UserService us, String sFullUserName, List<String> groupsToRemove, List<String> groupsToAdd) throws GroupNotFoundException {
        if (!groupsToAdd.isEmpty()) {
            us.addUserToGroups(sFullUserName, groupsToAdd);
        }
        if (!groupsToRemove.isEmpty()) {
            us.removeUserFromGroups(sFullUserName, groupsToRemove);
        }
    }

    /**
     * Removes and returns the last element; the list must not be empty, since remove(-1) throws
     * IndexOutOfBoundsException.
     */
    private static String getDefaultGroup(List<String> groups) {
        return groups.remove(groups.size() - 1);
    }

    /**
     * Overwrites all four fields, so an attribute missing in the directory clears the stored value
     * to an empty string.
     */
    private static void updateUserInfo(LdapUserInfo ldapUserInfo, User user) {
        user.setFirstName(ldapUserInfo.getObjGivenName());
        user.setLastName(ldapUserInfo.getObjSN());
        user.setEmail(ldapUserInfo.getObjMail());
        user.setNumber(ldapUserInfo.getObjNumber());
    }

    /**
     * Reads one value of each mapped attribute; an attribute the entry lacks gives an empty
     * string, never null.
     */
    private static LdapUserInfo getLdapUserInfo(Domain domain, Attributes sAttr) throws NamingException {
        Attribute attrGivenName = sAttr.get(domain.getFirstnameMapping());
        Attribute attrSN = sAttr.get(domain.getLastnameMapping());
        Attribute attrMail = sAttr.get(domain.getEmailMapping());
        Attribute attrNumber = sAttr.get(domain.getNumberMapping());
        String objGivenName = "";
        String objSN = "";
        String objMail = "";
        String objNumber = "";

        if (attrGivenName != null) {
            objGivenName = (String) (attrGivenName.get());
        }
        if (attrSN != null) {
            objSN = (String) (attrSN.get());
        }
        if (attrMail != null) {
            objMail = (String) (attrMail.get());
        }
        if (attrNumber != null) {
            objNumber = (String) (attrNumber.get());
        }
        return new LdapUserInfo(objGivenName, objSN, objMail, objNumber);
    }

    /**
     * A stored null email compared with an empty directory value counts as a difference, because
     * "".equals(null) is false, so such a user is saved again on each synchronized run.
     */
    private static boolean shouldUpdateUser(User user, LdapUserInfo ldapUserInfo) {
        return !ldapUserInfo.same(user);
    }

    private static List<String> getGroupsNames(Set<UserGroup> groups) {
        return groups.stream()
                .map(UserGroup::getName)
                .collect(Collectors.toList());
    }

    /**
     * Used only to expand the <all> deactivation marker.
     */
    private static List<UserGroup> getAllSystemUserGroups() {
        return FinderFactory.getUserGroupFinder().getAll();
    }

    /**
     * Resolves an account's memberOf values to system group names. Each value is used as a search
     * base with the given filter and subtree scope, and the name attribute of each result is
     * taken. A group missing from the system is created when createGroup is set and skipped
     * otherwise, so the list holds only groups that exist.
     */
    private static List<String> getLDAPUserGroups(UserService us, DirContext ctx, SearchControls constraints, String filter, Attribute attrMember, String sFullUserName, boolean createGroup) throws NamingException, GroupNotFoundException, GroupAlreadyExistException {
        List<String> groups = new ArrayList<>();
        if (attrMember != null) {
            if (attrMember.size() > 0) {
                for (int p = 0; p < attrMember.size(); p++) {
                    String sMemberDefinition = (String) (attrMember.get(p));
                    log.info("Searching member base using:" + sMemberDefinition);

                    NamingEnumeration<SearchResult> memberResults = ctx.search(sMemberDefinition, filter, constraints);
                    log.info("Enumerating results.");
                    while (memberResults.hasMore()) {
                        SearchResult memberSr = memberResults.next();
                        Attributes sMemberAttr = memberSr.getAttributes();
                        Attribute groupNameAttr = sMemberAttr.get("name");
                        if (groupNameAttr != null) {
                            String groupName = (String) groupNameAttr.get();

                            UserGroup group = us.getGroup(groupName);
                            if (group == null && createGroup) {
                                group = new UserGroup(groupName);
                                us.createGroup(group);
                            }
                            if (group != null) {
                                groups.add(groupName);
                            }
                        }
                    }
                }
            }
        }
        return groups;
    }

    /**
     * Accepts null or empty, which getFullNameFromTemplate replaces with the default, and
     * otherwise needs at least one of <user> or <domain>, in any case.
     */
    public static boolean validateTemplate(String template) {
        if (template == null || template.isEmpty()) {
            return true; // this is valid for us
        }
        if (template.toLowerCase().contains("<user>")
                || template.toLowerCase().contains("<domain>")) {
            return true;
        } else {
            return false;
        }
    }

    public static String getFullNameFromTemplate(String template, String username, String domainName) {
        if (StringUtils.isEmpty(template) || !validateTemplate(template)) {
            template = DEFAULT_USERNAME_TEMPLATE;
        }
        //case-insensitive replace
        template = Pattern.compile("<user>", Pattern.CASE_INSENSITIVE | Pattern.LITERAL)
                .matcher(template).replaceAll(Matcher.quoteReplacement(username));

        //case-insensitive replace
        template = Pattern.compile("<domain>", Pattern.CASE_INSENSITIVE | Pattern.LITERAL)
                .matcher(template).replaceAll(Matcher.quoteReplacement(domainName));
        return template;
    }

    /**
     * Closes TLS first and then the context. A failure in either is only logged, so it cannot hide
     * the exception already leaving the try block.
     */
    private static void closeConnections(LdapContext ctx, StartTlsResponse tls) {
        if (tls != null) {
            try {
                tls.close();
            } catch (IOException e) {
                log.warn("Nie udało się zamknąć połączenia TLS dla LDAP: " + e.getMessage());
            }
        }

        if (ctx != null) {
            try {
                ctx.close();
            } catch (NamingException e) {
                log.warn("Nie udało się zamkna\u0107 połączenia LDAP: " + e.getMessage());
            }
        }
    }

    /**
     * Counts entries that addUsersFromLdap would create: of the user class, with a non-blank
     * account name, whose lowercased domain/account name is not yet a system user. An entry whose
     * attributes cannot be read counts as not new.
     */
    private static long countNewUsers(List<SearchResult> accounts, Domain domain) {
        String userAttributeMapping = domain.getUserAttributeMapping();
        return accounts.stream().filter(account -> {
            try {
                Attributes sAttr = account.getAttributes();
                Attribute attrAccountName = sAttr.get(domain.getUsernameMapping());
                Attribute attrObjectClass = sAttr.get("objectClass");

                if (attrAccountName == null) {
                    return false;
                }

                String objAccountName = (String) (attrAccountName.get());
                if (StringUtils.isBlank(objAccountName)) {
                    return false;
                }

                if (!hasObjectClass(userAttributeMapping, attrObjectClass)) {
                    return false;
                }
                String sFullUserName = domain.getDomainName() + "/" + objAccountName.toLowerCase();
                return ServiceFactory.getUserService().getUser(sFullUserName) == null;
            } catch (NamingException e) {
                return false;
            }
        }).count();
    }

    /**
     * Holds the four profile values read from one directory entry, compared with and copied onto a
     * system User.
     */
    static class LdapUserInfo {

        private String objGivenName;
        private String objSN;
        private String objMail;
        private String objNumber;

        public LdapUserInfo(String objGivenName, String objSN, String objMail, String objNumber) {
            this.objGivenName = objGivenName;
            this.objSN = objSN;
            this.objMail = objMail;
            this.objNumber = objNumber;
        }

        /**
         * True only when all four values equal the user's, compared exactly and with case.
         */
        public boolean same(User user) {
            return objGivenName.equals(user.getFirstName())
                    && objSN.equals(user.getLastName())
                    && objMail.equals(user.getEmail())
                    && objNumber.equals(user.getNumber());
        }

        public String getObjGivenName() {
            return objGivenName;
        }

        public String getObjSN() {
            return objSN;
        }

        public String getObjMail() {
            return objMail;
        }

        public String getObjNumber() {
            return objNumber;
        }
    }
}
