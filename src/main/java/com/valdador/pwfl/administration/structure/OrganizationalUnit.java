/*
 * Maps rows of pm_organizationalunits to a JPA entity whose id comes from its own sequence. The
 * parent link and the director link are owned many-to-one columns. The child set is only the
 * inverse side of the parent link. Units are built with a name and symbol, and the relations are
 * set later through the Lombok setters.
 */
package com.valdador.pwfl.administration.structure;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * An organisational unit: a node of the unit tree with its director's position.
 */
@Entity
@Table(name = "pm_organizationalunits")
@Getter
@Setter
@NoArgsConstructor
@SequenceGenerator(name = "pm_organizationalunits_id_seq", sequenceName = "pm_organizationalunits_id_seq")
public class OrganizationalUnit implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_organizationalunits_id_seq")
    private Long id;

    @Column(name = "name")
    private String name;

    @Column(name = "symbol")
    private String symbol;

    /**
     * A null parent marks a top-level unit, and the finder's left outer join keeps such units in
     * search results.
     */
    @ManyToOne
    @JoinColumn(name = "higherorganizationalunitid")
    private OrganizationalUnit higherOrganizationalUnit;

    @ManyToOne
    @JoinColumn(name = "directorpositionid")
    private Position directorPosition;

    /**
     * Filled from each child's higherorganizationalunitid column, so to move a unit, set its
     * higherOrganizationalUnit; adding to this set alone stores nothing.
     */
    @OneToMany(mappedBy = "higherOrganizationalUnit")
    private Set<OrganizationalUnit> subOus = new HashSet<>();

    /**
     * The id stays null until persist, when the sequence assigns it.
     */
    public OrganizationalUnit(String name, String symbol) {
        this.name = name;
        this.symbol = symbol;
    }
}
