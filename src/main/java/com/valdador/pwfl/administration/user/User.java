/*
 * Maps a user account row, its group memberships through usergrouptable and its positions.
 * Identity is the user name: equals, hashCode and toString use only userName. Two instances with
 * the same name are therefore equal even with different objectId, and a user's name must not
 * change while it sits in a hashed set. objectId has no generator here, so its value is assigned
 * rather than generated on persist.
 */
package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.user.authorization.mfa.MFAMethod;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;

/**
 * A user account. The row lives in the workflow engine's usertable (created through
 * UserGroupAdministration); the columns the engine does not know are kept beside them.
 */
@Entity
@Table(name = "usertable")
@Getter
@Setter
@NoArgsConstructor
public class User implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "objectid")
    private Long objectId;

    /**
     * The business key behind equals and hashCode, required and unique.
     */
    @Column(name = "userid", nullable = false, unique = true)
    private String userName;

    @Column(name = "passwd")
    private String password;

    @Column(name = "firstname")
    private String firstName;

    @Column(name = "lastname")
    private String lastName;

    @Column(name = "email")
    private String email;

    /** Null means active (see isActive). */
    @Column(name = "active")
    private Boolean active;

    @Column(name = "usernumber")
    private String number;

    /**
     * Primitive, so a null in this column cannot be loaded into the field; the same holds for the
     * three flags below.
     */
    @Column(name = "waitingforpasswordassign")
    private boolean waitingForPasswordAssign;

    @Column(name = "onlyssologin")
    private boolean onlySsoLogin;

    @Column(name = "anonymous")
    private boolean anonymous;

    @Column(name = "usemfa")
    private boolean useMfa;

    @Column(name = "mfasecret")
    private String mfaSecret;

    /**
     * Stored as the constant's name, so renaming an MFAMethod value stops existing rows from
     * loading.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "mfamethod")
    private MFAMethod mfaMethod;

    /**
     * A ManyToMany is lazy by default, so reading groups outside an open session can fail.
     */
    @ManyToMany
    @JoinTable(name = "usergrouptable",
            joinColumns = @JoinColumn(name = "userid"),
            inverseJoinColumns = @JoinColumn(name = "groupid"))
    private Set<UserGroup> groups = new HashSet<>();

    /**
     * Owned by the Position side through its user field, so adding to this set alone does not save
     * the link.
     */
    @OneToMany(mappedBy = "user")
    private Set<Position> positions = new HashSet<>();

    /** Language chosen at creation; stored as a user setting, not in this row. */
    @Transient
    private String language;

    public User(String userName) {
        this.userName = userName;
    }

    public User(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    public Boolean isActive() {
        return active == null ? Boolean.TRUE : active;
    }

    /**
     * Adds a group by name (used before the user is saved; the engine assigns the group).
     */
    public void addGroup(String groupName) {
        // Guards against a set replaced by setGroups(null).
        if (groups == null) {
            groups = new HashSet<>();
        }
        // Compared by name, so adding "admins" twice leaves one entry.
        boolean present = groups.stream().anyMatch(g -> Objects.equals(g.getName(), groupName));
        if (!present) {
            // The new group carries only its name.
            groups.add(new UserGroup(groupName));
        }
    }

    /**
     * "First Last"; the user name when neither is set.
     */
    public String getFullName() {
        // For firstName "Ann" and lastName null, "Ann " trims to "Ann". With both null, " " trims
        // to "", and the next line returns userName.
        String fullName = StringUtils.trimToEmpty(StringUtils.defaultString(firstName) + " "
                + StringUtils.defaultString(lastName));
        return fullName.isEmpty() ? userName : fullName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof User)) {
            return false;
        }
        // Uses the getter rather than the field, so proxy instances of User still compare by name.
        return Objects.equals(userName, ((User) o).getUserName());
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing only userName; a null name hashes to 0.
        return Objects.hashCode(userName);
    }

    @Override
    public String toString() {
        return userName;
    }
}
