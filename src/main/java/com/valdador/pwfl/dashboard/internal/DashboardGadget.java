/*
 * JPA entity for a gadget placed on a user dashboard, stored in pm_dashboard_gadget with its
 * layout embedded and its saved property values held as DashboardGadgetProperty rows keyed by
 * name. The mapping annotations sit on the getters, so Hibernate reads and writes through them. A
 * new gadget is initialized from a definition in its constructor; a loaded one is initialized
 * afterwards by the post-load listener. In both cases processProperty lays saved values over the
 * properties taken from the definition.
 */
package com.valdador.pwfl.dashboard.internal;

import com.valdador.plugin.dashboard.gadget.GadgetDefinition;
import com.valdador.plugin.dashboard.gadget.Layout;
import com.valdador.plugin.dashboard.gadget.Property;

import jakarta.persistence.AttributeOverride;
import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.MapKey;
import jakarta.persistence.OneToMany;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.util.HashMap;
import java.util.Map;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

@Entity
@Table(name = "pm_dashboard_gadget")
@SequenceGenerator(name = "dashboard_gadget", sequenceName = "pm_dashboard_gadget_id")
public class DashboardGadget extends AbstractGadget {

    private Long id;
    private String key;

    private UserDashboard dashboard;
    /**
     * Default layout; the constructor may set its width from the definition.
     */
    private Layout layout = new Layout();

    /**
     * Empty for a newly constructed gadget, so processProperty changes nothing during
     * construction.
     */
    private Map<String, DashboardGadgetProperty> persistedProperties = new HashMap<>();

    /**
     * Do not use. For Hibernate only.
     */
    protected DashboardGadget() {
    }

    public DashboardGadget(GadgetDefinition definition) {
        // The key is stored in its own column so the definition can be found again by key when the
        // gadget is loaded.
        this.key = definition.getKey();
        initialize(definition);
        // Example: a default width of null or 0 keeps the layout's own width, while 4 sets it to
        // 4.
        if (definition.getDefaultWidth() != null && definition.getDefaultWidth() > 0) {
            layout.setWidth(definition.getDefaultWidth());
        }
    }

    @Override
    protected void processProperty(Property<?> property) {
        // If a saved value exists under this name, its raw value replaces the definition's
        // default; otherwise the property keeps the default.
        DashboardGadgetProperty persisted = persistedProperties.get(property.getName());
        if (persisted != null) {
            property.setRawValue(persisted.getValue());
        }
    }

    @Override
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "dashboard_gadget")
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    @Column(name = "\"key\"", nullable = false)
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    @ManyToOne(optional = false)
    @JoinColumn(nullable = false)
    public UserDashboard getDashboard() {
        return dashboard;
    }

    public void setDashboard(UserDashboard dashboard) {
        this.dashboard = dashboard;
    }

    @Override
    @Embedded
    @AttributeOverride(name = "order", column = @Column(name = "layoutorder"))
    public Layout getLayout() {
        return layout;
    }

    public void setLayout(Layout layout) {
        this.layout = layout;
    }

    /**
     * Eager fetching loads the saved values together with the gadget, and processProperty reads
     * them during initialization. orphanRemoval deletes a row once it is removed from this map,
     * and OnDelete asks the database to cascade deletes from the gadget row.
     */
    @OneToMany(mappedBy = "gadget", fetch = FetchType.EAGER, cascade = CascadeType.ALL, orphanRemoval = true)
    @MapKey(name = "name")
    @OnDelete(action = OnDeleteAction.CASCADE)
    public Map<String, DashboardGadgetProperty> getPersistedProperties() {
        return persistedProperties;
    }

    public void setPersistedProperties(Map<String, DashboardGadgetProperty> persistedProperties) {
        this.persistedProperties = persistedProperties;
    }
}
