/*
 * Share row with type ALL, linking a dashboard to no particular user or group; the protected
 * constructor serves JPA.
 */
package com.valdador.pwfl.dashboard.internal.sharing;

import com.valdador.pwfl.dashboard.internal.UserDashboard;

import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;

@Entity
@DiscriminatorValue(DashboardShare.SHARE_ALL)
public class EveryoneShare extends DashboardShare {

    protected EveryoneShare() {
    }

    public EveryoneShare(UserDashboard dashboard) {
        super(dashboard);
    }
}
