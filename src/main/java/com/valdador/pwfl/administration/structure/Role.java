/*
 * Role entity mapped to pm_roles, identified by package, optional process definition and
 * participant id, and linked to the positions that hold it.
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
import jakarta.persistence.ManyToMany;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A participant (role) of a process package. A null processDefId marks a package-level role.
 */
@Entity
@Table(name = "pm_roles")
@Getter
@Setter
@NoArgsConstructor
@SequenceGenerator(name = "pm_roles_id_seq", sequenceName = "pm_roles_id_seq")
public class Role implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Taken from the pm_roles_id_seq sequence, so it stays null until the entity is first saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_roles_id_seq")
    private Long id;

    @Column(name = "packageid")
    private String packageId;

    @Column(name = "processdefid")
    private String processDefId;

    @Column(name = "roleid")
    private String roleId;

    /**
     * Inverse side of the many-to-many: Position.roles owns the join table, so changing only this
     * set is not persisted.
     */
    @ManyToMany(mappedBy = "roles")
    private Set<Position> positions = new HashSet<>();

    /**
     * Sets the three identifying columns; the id is left to the sequence and the positions set
     * starts empty.
     */
    public Role(String packageId, String processDefId, String roleId) {
        this.packageId = packageId;
        this.processDefId = processDefId;
        this.roleId = roleId;
    }

    /**
     * The participant id of the package definition names the role.
     */
    public String getRoleName() {
        return roleId;
    }

    public boolean isPackageLevel() {
        return processDefId == null;
    }
}
