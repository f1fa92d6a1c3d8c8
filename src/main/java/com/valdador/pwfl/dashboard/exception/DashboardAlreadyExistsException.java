/*
 * Unchecked exception for a dashboard name clash; it can carry the clashing dashboard name and a
 * cause.
 */
package com.valdador.pwfl.dashboard.exception;

public class DashboardAlreadyExistsException extends RuntimeException {

    /**
     * Stays null when the message-only or message-and-cause constructor is used.
     */
    private String dashboardName;

    public DashboardAlreadyExistsException(String message)
    {
        super(message);
    }

    public DashboardAlreadyExistsException(String message, String dashboardName) {
        this(message, dashboardName, null);
    }

    public DashboardAlreadyExistsException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public DashboardAlreadyExistsException(String message, String dashboardName, Throwable throwable) {
        super(message, throwable);
        this.dashboardName = dashboardName;
    }

    public String getDashboardName() {
        return dashboardName;
    }
}
