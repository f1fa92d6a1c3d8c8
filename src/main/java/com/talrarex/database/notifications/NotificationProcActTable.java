/*
 * A mutable record that links a notification definition id to a process definition id and an
 * activity definition id, all held as strings, plus a Long id of its own.
 */
package com.talrarex.database.notifications;

public class NotificationProcActTable {

    private Long id;
    private String notificationDefId ;
    private String processDefId;
    private String activityDefId;
    
    public NotificationProcActTable() {
        super();
    }
    
    /**
     * Sets the three link ids only. id stays null until setId is called.
     */
    public NotificationProcActTable(String notificationDefId, String processDefId, String activityDefId) {
        super();
        this.notificationDefId = notificationDefId;
        this.processDefId = processDefId;
        this.activityDefId = activityDefId;
    }

    public Long getId() {
        return id;
    }
    public void setId(Long id) {
        this.id = id;
    }
    
    public String getNotificationDefId() {
        return notificationDefId;
    }
    public void setNotificationDefId(String notificationDefId) {
        this.notificationDefId = notificationDefId;
    }
    
    public String getProcessDefId() {
        return processDefId;
    }
    public void setProcessDefId(String processDefId) {
        this.processDefId = processDefId;
    }
    
    public String getActivityDefId() {
        return activityDefId;
    }
    public void setActivityDefId(String activityDefId) {
        this.activityDefId = activityDefId;
    }
}
