package com.valdador.pwfl.administration.processNotifications;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * An e-mail notification of a process: its definition (subject, template, condition, sending
 * days) with its recipients and the activities that trigger it. Stored as a notification
 * definition row with recipient and process-activity rows.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ProcessEmailNotification {

    private Long id;
    private String processDefId;
    private String name;
    private String subject;
    private String templatePath;
    private String conditionType;
    private String conditionValue;
    private String conditionVarName;
    private Boolean recipientPerformer;
    private Boolean dontSendOnWeekends;
    private Boolean dontSendOnHolidaysAndDaysOff;
    @Builder.Default
    private List<ProcessEmailNotificationRecipient> recipientList = new ArrayList<>();
    @Builder.Default
    private List<ProcessEmailNotificationActivity> activityList = new ArrayList<>();
}
