/*
 * Persists a dashboard owned by one user, with its gadgets, shares and translations, and exposes
 * it through the same Dashboard contract as system dashboards. Mapping annotations sit on the
 * getters, so JPA works through the accessors. Gadgets and shares are fully owned: every operation
 * cascades to them and orphans are dropped, while translations are only removed together with the
 * dashboard. Color is stored as a code string but held as a DivanteColor, and the creation date is
 * copied on the way in and out.
 */
package com.valdador.pwfl.dashboard.internal;

import com.valdador.plugin.dashboard.Dashboard;
import com.valdador.plugin.dashboard.Gadget;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.dashboard.internal.sharing.DashboardShare;
import com.valdador.pwfl.web.ui.DivanteColor;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;
import jakarta.persistence.UniqueConstraint;

import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;
import org.springframework.util.Assert;

/**
 * The unique constraint means one owner cannot have two dashboards with the same name.
 */
@Entity
@Table(name = "pm_dashboard", uniqueConstraints = @UniqueConstraint(columnNames = {"owner_id", "name"}))
@SequenceGenerator(name = "dashboard", sequenceName = "pm_dashboard_id")
public class UserDashboard implements Dashboard {
    // These are the names of the association properties below, for use where a query has to name
    // one of them. They must stay equal to the property names derived from the getters.
    public static final String JOIN_GADGETS = "dashboardGadgets";

    public static final String JOIN_SHARES = "dashboardShares";

    public static final String JOIN_TRANSLATIONS = "translations";

    private Long id;

    private User owner;

    private String name;

    private String description;

    private Date creationDate;

    // Insertion order is kept in memory, while rows loaded from the database arrive ordered by
    // positionY.
    private Set<DashboardGadget> dashboardGadgets = new LinkedHashSet<>();

    private Set<DashboardShare> dashboardShares = new HashSet<>();

    private String abbreviation;

    private DivanteColor color = DivanteColor.BLUE;

    private boolean hideCopyButton;

    // This has no initial value, so a new, unsaved dashboard returns null from getTranslations
    // until one is set.
    private List<UserDashboardTranslation> translations;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "dashboard")
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @ManyToOne
    @JoinColumn(name = "owner_id", nullable = false)
    @OnDelete(action = OnDeleteAction.CASCADE)
    public User getOwner() {
        return owner;
    }

    public void setOwner(User owner) {
        this.owner = owner;
    }

    @Override
    @Column(length = 100, nullable = false)
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Column(name = "created", nullable = false)
    @Temporal(TemporalType.TIMESTAMP)
    public Date getCreationDate() {
        // Copies are returned and stored, so callers cannot change the held date through their own
        // reference.
        return creationDate != null ? new Date(creationDate.getTime()) : null;
    }

    public void setCreationDate(Date creationDate) {
        Assert.notNull(creationDate, "creation date must not be null");
        this.creationDate = new Date(creationDate.getTime());
    }

    @OneToMany(mappedBy = "dashboard", cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("positionY ASC")
    @OnDelete(action = OnDeleteAction.CASCADE)
    public Set<DashboardGadget> getDashboardGadgets() {
        return dashboardGadgets;
    }

    public void setDashboardGadgets(Set<DashboardGadget> dashboardGadgets) {
        this.dashboardGadgets = dashboardGadgets;
    }

    @Override
    @Transient
    public Gadget[] getGadgets() {
        // Builds a new array from the set, in the set's iteration order.
        return dashboardGadgets.toArray(new Gadget[dashboardGadgets.size()]);
    }

    @Override
    public DashboardGadget getGadget(Long id) {
        // A linear scan compares gadget ids. An unknown id throws IllegalArgumentException instead
        // of returning null, unlike the index lookup in SystemDashboard.
        for (DashboardGadget gadget : dashboardGadgets) {
            if (gadget.getId().equals(id)) {
                return gadget;
            }
        }
        throw new IllegalArgumentException("Dashboard [" + this + "] does not contains gadget with id " + id);
    }

    // Shares are fetched eagerly, so loading a dashboard always loads its shares.
    @OneToMany(mappedBy = "dashboard", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
    @OnDelete(action = OnDeleteAction.CASCADE)
    public Set<DashboardShare> getDashboardShares() {
        return dashboardShares;
    }

    public void setDashboardShares(Set<DashboardShare> dashboardShares) {
        this.dashboardShares = dashboardShares;
    }

    @Column(name = "abbreviation")
    public String getAbbreviation() {
        return abbreviation;
    }

    public void setAbbreviation(String abbreviation) {
        this.abbreviation = abbreviation;
    }

    @Column(name = "color", nullable = false)
    public String getColor() {
        // Stores the color's code, not its enum constant name.
        return color.getCode();
    }

    // accepts either a color code or an enum constant name
    public void setColor(String color) {
        try {
            // If fromCode rejects the string, it is read as a constant name such as BLUE. A string
            // that matches neither throws IllegalArgumentException from valueOf.
            this.color = DivanteColor.fromCode(color);
        } catch (IllegalArgumentException e) {
            this.color = DivanteColor.valueOf(color);
        }
    }

    @Column(name = "hidecopybutton", nullable = false)
    public boolean isHideCopyButton() {
        return hideCopyButton;
    }

    public void setHideCopyButton(boolean hideCopyButton) {
        this.hideCopyButton = hideCopyButton;
    }

    @OneToMany(fetch = FetchType.LAZY, mappedBy = "translatedEntity", cascade = CascadeType.REMOVE)
    public List<UserDashboardTranslation> getTranslations() {
        return translations;
    }

    public void setTranslations(List<UserDashboardTranslation> translations) {
        this.translations = translations;
    }

    @Override
    public String toString() {
        // Reads the owner's user name, so owner must be set before this is called.
        return this.name + " (" + this.owner.getUserName() + ")";
    }
}
