/*
 * Stores one redirection: for a source user and one activity definition of a process definition,
 * the target users and groups, held in two join tables. generateSnapshot copies a redirection into
 * a new instance.
 */
package com.valdador.pwfl.workflow.activity;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * Redirection of the tasks of one activity (process definition + activity definition) from the
 * source user to the target users and groups (e.g. set up when the user is deactivated).
 */
@Entity
@Table(name = "pm_activity_redirection")
@SequenceGenerator(name = "pm_activity_redirection_id_seq", sequenceName = "pm_activity_redirection_id_seq")
@Getter
@Setter
public class ActivityRedirection {

    /**
     * Drawn from the pm_activity_redirection_id_seq generator named on the class.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_activity_redirection_id_seq")
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "source_user_id", nullable = false)
    private User sourceUser;

    @Column(name = "processdefid", nullable = false)
    private String processDefId;

    @Column(name = "activitydefid", nullable = false)
    private String activityDefId;

    /**
     * No mappedBy, so this side owns the pm_activity_redirection_users join rows and changes to
     * the set are written.
     */
    @ManyToMany
    @JoinTable(name = "pm_activity_redirection_users",
            joinColumns = @JoinColumn(name = "redirection_id"),
            inverseJoinColumns = @JoinColumn(name = "user_id"))
    private Set<User> targetUsers = new HashSet<>();

    /**
     * Also owned here; its rows live in pm_activity_redirection_groups.
     */
    @ManyToMany
    @JoinTable(name = "pm_activity_redirection_groups",
            joinColumns = @JoinColumn(name = "redirection_id"),
            inverseJoinColumns = @JoinColumn(name = "group_id"))
    private Set<UserGroup> targetGroups = new HashSet<>();

    /**
     * A new (unsaved) redirection with the same source, activity and targets.
     */
    public static ActivityRedirection generateSnapshot(ActivityRedirection redirection) {
        // The id stays null, so persisting the snapshot inserts a new row instead of updating the
        // original.
        ActivityRedirection snapshot = new ActivityRedirection();
        // The source user is the same instance, not a copy.
        snapshot.setSourceUser(redirection.getSourceUser());
        snapshot.setProcessDefId(redirection.getProcessDefId());
        snapshot.setActivityDefId(redirection.getActivityDefId());
        // A null set on the source leaves the snapshot with its own empty set from the field
        // initializer.
        if (redirection.getTargetUsers() != null) {
            // The new HashSets hold the same User and UserGroup objects, so adding to or removing
            // from either set leaves the other untouched.
            snapshot.setTargetUsers(new HashSet<>(redirection.getTargetUsers()));
        }
        if (redirection.getTargetGroups() != null) {
            snapshot.setTargetGroups(new HashSet<>(redirection.getTargetGroups()));
        }
        return snapshot;
    }
}
