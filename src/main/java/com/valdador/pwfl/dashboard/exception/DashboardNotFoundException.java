/*
 * Unchecked exception for a missing dashboard; its message is rebuilt from the stored id on each
 * getMessage call.
 */
package com.valdador.pwfl.dashboard.exception;

public class DashboardNotFoundException extends RuntimeException{

    private static final long serialVersionUID = -7452350904998516384L;
    private String dashboardId;

    /**
     * Leaves the id null, so getMessage reports it as "null".
     */
    public DashboardNotFoundException(){
    }

    public DashboardNotFoundException(Long id) {
        this.dashboardId = id.toString();
    }

    public DashboardNotFoundException(String id) {
        this.dashboardId = id;
    }

    @Override
    public String getMessage() {
        return "Dashboard [" + dashboardId + "] does not exists";
    }

}
