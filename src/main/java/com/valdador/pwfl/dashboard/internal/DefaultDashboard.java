/*
 * Persists which dashboard is the default for a user or a user group, one row per assignment. Each
 * constructor with arguments fills exactly one owner side (user or group) and one target side,
 * either a reference to a stored UserDashboard or the string id of a SystemDashboard. A
 * SystemDashboard has no table of its own, so that side is kept as a plain column. Mapping
 * annotations sit on the getters, so JPA reads and writes through these accessors rather than the
 * fields.
 */
package com.valdador.pwfl.dashboard.internal;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

@Entity
@Table(name = "pm_dashboard_default")
@SequenceGenerator(name = "dashboard_default", sequenceName = "pm_dashboard_default_id")
public class DefaultDashboard {

    private Long id;

    private User user;

    private UserGroup group;

    private UserDashboard dashboard;

    private String systemDashboardId;

    /**
     * Required by JPA to instantiate rows when loading; leaves every field null.
     */
    public DefaultDashboard() {
    }

    public DefaultDashboard(User user, UserDashboard dashboard) {
        this.user = user;
        this.dashboard = dashboard;
    }

    public DefaultDashboard(UserGroup group, UserDashboard dashboard) {
        this.group = group;
        this.dashboard = dashboard;
    }

    public DefaultDashboard(User user, SystemDashboard systemDashboard) {
        this.user = user;
        // Only the id is stored, so the system dashboard has to be looked up again by this id when
        // the row is read back.
        this.systemDashboardId = systemDashboard.getId();
    }

    public DefaultDashboard(UserGroup group, SystemDashboard systemDashboard) {
        this.group = group;
        this.systemDashboardId = systemDashboard.getId();
    }

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "dashboard_default")
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @ManyToOne
    @JoinColumn(name = "user_id")
    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    @ManyToOne
    @JoinColumn(name = "group_id")
    @OnDelete(action = OnDeleteAction.CASCADE)
    public UserGroup getGroup() {
        return group;
    }

    public void setGroup(UserGroup group) {
        this.group = group;
    }

    @ManyToOne
    @OnDelete(action = OnDeleteAction.CASCADE)
    public UserDashboard getDashboard() {
        return dashboard;
    }

    public void setDashboard(UserDashboard dashboard) {
        this.dashboard = dashboard;
    }

    @Column(name = "system_dashboard_id")
    public String getSystemDashboardId() {
        return systemDashboardId;
    }

    public void setSystemDashboardId(String systemDashboardId) {
        this.systemDashboardId = systemDashboardId;
    }

}
