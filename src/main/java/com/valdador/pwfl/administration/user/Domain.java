/*
 * Maps one row of pm_domains, with its id drawn from the pm_domains_id_seq sequence. The
 * no-argument constructor serves JPA. The form constructor converts the id text and leaves every
 * attribute mapping and both TLS flags null until setters fill them. The bind password stays in
 * its stored form in the field, and getDecryptedPassword decodes it afresh on each call.
 */
package com.valdador.pwfl.administration.user;

import com.talrarex.struts.action.util.DesEncrypter;

import java.io.Serializable;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * An LDAP domain users can log in through: server, bind account, search base and the attribute
 * mappings used when users are imported.
 */
@Entity
@Table(name = "pm_domains")
@Getter
@Setter
@NoArgsConstructor
@SequenceGenerator(name = "pm_domains_id_seq", sequenceName = "pm_domains_id_seq")
public class Domain implements Serializable {

    /**
     * Fixed, so serialized Domain instances keep matching this class across rebuilds.
     */
    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_domains_id_seq")
    private Long id;

    @Column(name = "domainname")
    private String domainName;

    /**
     * The column name differs from the property, so criteria and HQL must use domainServerAdres,
     * not domainserver.
     */
    @Column(name = "domainserver")
    private String domainServerAdres;

    @Column(name = "domainserverport")
    private Long domainServerPort;

    @Column(name = "domainuser")
    private String domainUser;

    /**
     * Holds the stored value; callers needing the usable bind password should call
     * getDecryptedPassword instead of this getter.
     */
    @Column(name = "domainuserpassword")
    private String domainUserPassword;

    @Column(name = "domainbasesearch")
    private String domainBaseSearch;

    @Column(name = "usernametemplate")
    private String usernameTemplate;

    @Column(name = "domainspnego")
    private String domainSpnego;

    @Column(name = "usernamemapping")
    private String usernameMapping;

    @Column(name = "firstnamemapping")
    private String firstnameMapping;

    @Column(name = "lastnamemapping")
    private String lastnameMapping;

    @Column(name = "emailmapping")
    private String emailMapping;

    @Column(name = "membermapping")
    private String memberMapping;

    @Column(name = "memberofmapping")
    private String memberOfMapping;

    @Column(name = "userattributemapping")
    private String userAttributeMapping;

    @Column(name = "groupattributemapping")
    private String groupAttributeMapping;

    @Column(name = "numbermapping")
    private String numberMapping;

    /**
     * Boolean rather than boolean, so an unset column loads as null and callers must handle null
     * apart from false.
     */
    @Column(name = "ldapoverssl")
    private Boolean ldapOverSsl;

    @Column(name = "starttls")
    private Boolean startTLS;

    /**
     * A domain as the LDAP server form gives it (ChangeDomainAction): id as text, connection and
     * search settings; the attribute mappings are set afterwards.
     */
    public Domain(String id, String domainName, String domainServerAdres, Long domainServerPort, String domainUser,
            String domainUserPassword, String domainBaseSearch, String usernameTemplate, String domainSpnego) {
        // A null id stays null, so persisting creates a new row from the sequence; text that is
        // not a number throws NumberFormatException.
        this.id = id != null ? Long.valueOf(id) : null;
        this.domainName = domainName;
        this.domainServerAdres = domainServerAdres;
        this.domainServerPort = domainServerPort;
        this.domainUser = domainUser;
        this.domainUserPassword = domainUserPassword;
        this.domainBaseSearch = domainBaseSearch;
        this.usernameTemplate = usernameTemplate;
        this.domainSpnego = domainSpnego;
    }

    /**
     * The domain user's password, stored encrypted with DesEncrypter (see ChangeDomainAction); an
     * empty one is returned as it is.
     */
    public String getDecryptedPassword() {
        // Null and empty values skip decryption. Any other value goes to a new DesEncrypter on
        // every call, so nothing is cached.
        return domainUserPassword == null || domainUserPassword.isEmpty() ? domainUserPassword
                : new DesEncrypter().decrypt(domainUserPassword);
    }
}
