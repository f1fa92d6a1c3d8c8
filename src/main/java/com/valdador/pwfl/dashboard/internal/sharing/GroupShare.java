/*
 * Share row with type GROUP that ties a dashboard to one UserGroup through the group_id column.
 */
package com.valdador.pwfl.dashboard.internal.sharing;

import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.dashboard.internal.UserDashboard;

import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;
import org.springframework.util.Assert;

@Entity
@DiscriminatorValue(DashboardShare.SHARE_GROUP)
public class GroupShare extends DashboardShare {

    private UserGroup group;

    protected GroupShare() {
    }

    public GroupShare(UserGroup group, UserDashboard dashboard) {
        super(dashboard);
        // The superclass checks the dashboard first, so a call where both arguments are null fails
        // with the dashboard message.
        Assert.notNull(group, "Group must not be null");
        this.group = group;
    }

    /**
     * OnDelete makes Hibernate generate ON DELETE CASCADE for this foreign key, so deleting a
     * group removes its share rows in the database without loading them.
     */
    @ManyToOne
    @JoinColumn(name = "group_id")
    @OnDelete(action = OnDeleteAction.CASCADE)
    public UserGroup getGroup() {
        return group;
    }

    public void setGroup(UserGroup group) {
        this.group = group;
    }
}
