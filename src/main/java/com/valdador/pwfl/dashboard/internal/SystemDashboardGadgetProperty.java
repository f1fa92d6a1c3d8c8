/*
 * Stores one user's value for one named property of one system gadget. The row is keyed by the
 * gadget's string id, because system gadgets are not rows in the database. Only the value can
 * change after construction, and the no-argument constructor serves JPA loading.
 */
package com.valdador.pwfl.dashboard.internal;

import com.valdador.pwfl.administration.user.User;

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

@Entity
@Table(name = "pm_dashboard_systemgadgetprop")
@SequenceGenerator(name = "system_gadget_property", sequenceName = "pm_dashboard_sysgadgetprop_id")
@NoArgsConstructor
public class SystemDashboardGadgetProperty {

    /**
     * The annotations sit on fields, so JPA uses field access for this entity.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "system_gadget_property")
    @Getter
    private Long id;

    @ManyToOne
    @JoinColumn(name = "user_id", nullable = false)
    @Getter
    private User user;

    @Column(name = "system_gadget_id", nullable = false)
    @Getter
    private String systemGadgetId;

    @Column(length = 100)
    @Getter
    private String name;

    /**
     * Values longer than 4000 characters do not fit the column.
     */
    @Column(length = 4000)
    @Getter
    @Setter
    private String value;

    public SystemDashboardGadgetProperty(User user, String systemGadgetId, String name, String value) {
        this.user = user;
        this.systemGadgetId = systemGadgetId;
        this.name = name;
        this.value = value;
    }

}
