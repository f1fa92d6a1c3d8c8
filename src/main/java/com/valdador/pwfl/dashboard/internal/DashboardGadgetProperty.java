/*
 * JPA entity mapped to the pm_dashboard_gadgetprop table, where each row holds one name and text
 * value tied to its gadget through the required gadget_id column.
 */
package com.valdador.pwfl.dashboard.internal;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Stored value of one property of a gadget on a user dashboard, keyed by gadget and name.
 */
@Entity
@Table(name = "pm_dashboard_gadgetprop")
@SequenceGenerator(name = "gadget_property", sequenceName = "pm_dashboard_gadgetprop_id")
@NoArgsConstructor
public class DashboardGadgetProperty {

    /**
     * Filled by the persistence provider from the pm_dashboard_gadgetprop_id sequence; null until
     * the entity is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "gadget_property")
    @Getter
    private Long id;

    /**
     * Required both in the mapping and in the column, so persisting a property without a gadget
     * fails.
     */
    @ManyToOne(optional = false)
    @JoinColumn(name = "gadget_id", nullable = false)
    @Getter
    @Setter
    private DashboardGadget gadget;

    @Column(length = 100, nullable = false)
    @Getter
    @Setter
    private String name;

    /**
     * Nullable, up to 4000 characters.
     */
    @Column(length = 4000)
    @Getter
    @Setter
    private String value;

    /**
     * Leaves the id unset so the sequence generator assigns it.
     */
    public DashboardGadgetProperty(String name, String value, DashboardGadget gadget) {
        this.name = name;
        this.value = value;
        this.gadget = gadget;
    }

}
