/*
 * A mutable record for one recipient entry of a notification definition. It holds the definition
 * id, a recipient type code, a value and an exclusion marker, all as strings, plus a Long id. The
 * constants name the type codes. Most are single lowercase words, but userVariable keeps its camel
 * case, so a stored type must match each constant exactly as written.
 */
package com.talrarex.database.notifications;

public class NotificationRecipientTable {
    
    public static final String recipientUser = "user";
    public static final String recipientUserVariable = "userVariable";
    public static final String recipientGroup = "group";
    public static final String recipientPosition = "position";
    public static final String recipientParticipantHigherPosition = "participanthigherposition";
    public static final String recipientParticipant = "participant";
    public static final String recipientAllParticipants = "allparticipants";
    
    private Long id;
    private String notificationDefId ;
    private String recipientType ;
    private String recipientVal;
    /**
     * Kept as free text. Nothing in this class parses or validates it.
     */
    private String recipientExcluded;
    
    public NotificationRecipientTable() {
        super();
    }
    
    /**
     * Sets every field except id, which stays null until setId is called.
     */
    public NotificationRecipientTable(String notificationDefId, String recipientType, String recipientVal, String recipientExcluded) {
        super();
        this.notificationDefId = notificationDefId;
        this.recipientType = recipientType;
        this.recipientVal = recipientVal;
        this.recipientExcluded = recipientExcluded;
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
    
    public String getRecipientType() {
        return recipientType;
    }
    public void setRecipientType(String recipientType) {
        this.recipientType = recipientType;
    }
    
    public String getRecipientVal() {
        return recipientVal;
    }
    public void setRecipientVal(String recipientVal) {
        this.recipientVal = recipientVal;
    }
    
    public String getRecipientExcluded() {
        return recipientExcluded;
    }

    public void setRecipientExcluded(String recipientExcluded) {
        this.recipientExcluded = recipientExcluded;
    }
}
