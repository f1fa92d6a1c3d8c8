package com.valdador.pwfl.dashboard.internal.sharing;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.dashboard.internal.UserDashboard;

import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;
import org.springframework.util.Assert;

/**
 * Shares the dashboard with one user.
 */
@Entity
@DiscriminatorValue(DashboardShare.SHARE_USER)
public class UserShare extends DashboardShare {

    private User user;

    protected UserShare() {
    }

    /**
     * Both user and dashboard are required; the dashboard is checked first in the super
     * constructor.
     */
    public UserShare(User user, UserDashboard dashboard) {
        super(dashboard);
        Assert.notNull(user, "User must not be null");
        this.user = user;
    }

    /**
     * Deleting a user removes its share rows through the database cascade, not through Hibernate.
     */
    @ManyToOne
    @JoinColumn(name = "user_id")
    @OnDelete(action = OnDeleteAction.CASCADE)
    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
