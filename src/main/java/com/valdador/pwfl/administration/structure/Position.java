/*
 * Maps rows of pm_positions to a JPA entity. The user, unit and higher position are owned
 * many-to-one columns. Roles are linked through the pm_positions_roles join table, which this side
 * owns.
 */
package com.valdador.pwfl.administration.structure;

import com.valdador.pwfl.administration.user.User;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A position in the organisational structure: held by at most one user, placed in a unit, under a
 * higher position, with the process roles it carries.
 */
@Entity
@Table(name = "pm_positions")
@Getter
@Setter
@NoArgsConstructor
@SequenceGenerator(name = "pm_positions_id_seq", sequenceName = "pm_positions_id_seq")
public class Position implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_positions_id_seq")
    private Long id;

    @Column(name = "name")
    private String name;

    @Column(name = "symbol")
    private String symbol;

    /**
     * The finder joins this userid column to the user table to find a user's units.
     */
    @ManyToOne
    @JoinColumn(name = "userid")
    private User user;

    @ManyToOne
    @JoinColumn(name = "organizationalunitid")
    private OrganizationalUnit organizationalUnit;

    /**
     * Null for a position with no superior.
     */
    @ManyToOne
    @JoinColumn(name = "higherpositionid")
    private Position higherPosition;

    /**
     * This is the inverse side of OrganizationalUnit.directorPosition, so to change a unit's
     * director, set that field instead.
     */
    @OneToMany(mappedBy = "directorPosition")
    private Set<OrganizationalUnit> directoredUnits = new HashSet<>();

    /**
     * Because this side owns the link, changes to this set are written to pm_positions_roles.
     */
    @ManyToMany
    @JoinTable(name = "pm_positions_roles",
            joinColumns = @JoinColumn(name = "positionid"),
            inverseJoinColumns = @JoinColumn(name = "roleid"))
    private Set<Role> roles = new HashSet<>();

    /**
     * The id stays null until persist, when the sequence assigns it.
     */
    public Position(String name, String symbol) {
        this.name = name;
        this.symbol = symbol;
    }

    /**
     * A role already in the set, by Role's equals, is not added again.
     */
    public void addRole(Role role) {
        roles.add(role);
    }
}
