/*
 * Mutable holder pairing a numeric dashboard id with a user name, with Lombok-generated accessors.
 */
package com.valdador.pwfl.dashboard.internal.persistence.support;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class DefaultDashboardForUser {

    private Long dashboardId;
    private String userName;
}
