package com.valdador.pwfl.administration.user;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

/**
 * An activity definition of a deactivation, with the users and groups that take over the
 * deactivated user's work on it. Assigned tells whether the user holds open assignments there.
 */
@Getter
@Setter
public class DeactivationActivity {

    private final String name;
    private final String activityDefId;
    private final boolean assigned;
    private List<User> users = new ArrayList<>();
    private List<UserGroup> groups = new ArrayList<>();

    public DeactivationActivity(String name, String activityDefId, boolean assigned) {
        this.name = name;
        this.activityDefId = activityDefId;
        this.assigned = assigned;
    }

    public void addUser(User user) {
        users.add(user);
    }

    public void addGroup(UserGroup group) {
        groups.add(group);
    }

    /**
     * The activity of the list with the same definition id, or null.
     */
    public static DeactivationActivity find(DeactivationActivity activity, List<DeactivationActivity> activities) {
        if (activities == null) {
            return null;
        }
        return activities.stream()
                .filter(a -> Objects.equals(a.getActivityDefId(), activity.getActivityDefId()))
                .findFirst()
                .orElse(null);
    }
}
