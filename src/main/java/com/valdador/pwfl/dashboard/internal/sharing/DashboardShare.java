/*
 * Base JPA entity for a dashboard share. Every subclass is stored as a row in pm_dashboard_share
 * and is told apart by the string in the type column. Each row points at one UserDashboard, and
 * ids come from the pm_dashboard_share_id_seq sequence. The mapping annotations sit on the
 * getters, so JPA uses property access and reads and writes state through the getters and setters
 * rather than the fields.
 */
package com.valdador.pwfl.dashboard.internal.sharing;

import com.valdador.pwfl.dashboard.internal.UserDashboard;

import jakarta.persistence.DiscriminatorColumn;
import jakarta.persistence.DiscriminatorType;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Inheritance;
import jakarta.persistence.InheritanceType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import org.springframework.util.Assert;

@Entity
@Table(name = "pm_dashboard_share")
@SequenceGenerator(name = "dashboard_share_seq", sequenceName = "pm_dashboard_share_id_seq")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "type", discriminatorType = DiscriminatorType.STRING)
public abstract class DashboardShare {

    /**
     * Discriminator values written to the type column; each concrete subclass names one in its
     * DiscriminatorValue.
     */
    public static final String SHARE_ALL = "ALL";
    public static final String SHARE_USER = "USER";
    public static final String SHARE_GROUP = "GROUP";

    private Long id;
    private UserDashboard dashboard;

    public DashboardShare() {
    }

    /**
     * Rejects a null dashboard with IllegalArgumentException, matching the non-null join column on
     * getDashboard. The no-argument constructor is there for JPA and skips this check.
     */
    public DashboardShare(UserDashboard dashboard) {
        Assert.notNull(dashboard, "Dashboard must not be null");
        this.dashboard = dashboard;
    }

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "dashboard_share_seq")
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @ManyToOne
    @JoinColumn(nullable = false)
    public UserDashboard getDashboard() {
        return dashboard;
    }

    public void setDashboard(UserDashboard dashboard) {
        this.dashboard = dashboard;
    }
}
