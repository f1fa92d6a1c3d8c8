/*
 * JPA entity for a named group stored in grouptable. Its users set is the inverse side of the
 * groups mapping on User. Equality and hashing rest only on the unique name, so groups can be
 * compared before they have an id.
 */
package com.valdador.pwfl.administration.user;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A user group, kept in the workflow engine's grouptable; members through usergrouptable.
 */
@Entity
@Table(name = "grouptable")
@Getter
@Setter
@NoArgsConstructor
public class UserGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * There is no generator, so the objectid must be set before the group is persisted.
     */
    @Id
    @Column(name = "objectid")
    private Long objectId;

    @Column(name = "groupid", nullable = false, unique = true)
    private String name;

    @Column(name = "description")
    private String description;

    /**
     * This is the inverse side, so changing only this set writes no join rows. The owning groups
     * mapping on User decides membership.
     */
    @ManyToMany(mappedBy = "groups")
    private Set<User> users = new HashSet<>();

    public UserGroup(String name) {
        this.name = name;
    }

    /**
     * Only the name is compared, so two unsaved groups with the same name are equal, and two
     * groups with null names are equal too.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof UserGroup)) {
            return false;
        }
        return Objects.equals(name, ((UserGroup) o).getName());
    }

    /**
     * Hashes only the name, to match equals. Renaming a group while it sits in a HashSet breaks
     * lookups for it.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
