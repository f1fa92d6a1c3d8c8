/*
 * Exports notification-to-activity links one for one, keeping the notification id, process id and
 * activity id, with the activity id as display value. There is no entity direction, and the list
 * keeps the input order.
 */
package com.valdador.pwfl.configuration.workflow.process;

import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcessNotificationActivity;
import com.valdador.pwfl.notification.NotificationProcActTable;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Converts the links between notifications and process activities.
 */
public class ConfigurationDtoProcessNotificationActivityConverter {

    public static List<ConfigurationDtoProcessNotificationActivity> convertToDto(List<NotificationProcActTable> procActs) {
        return procActs.stream()
                .map(ConfigurationDtoProcessNotificationActivityConverter::convertToDto)
                .collect(Collectors.toList());
    }

    public static ConfigurationDtoProcessNotificationActivity convertToDto(NotificationProcActTable procAct) {
        ConfigurationDtoProcessNotificationActivity dto = new ConfigurationDtoProcessNotificationActivity();
        dto.getMetadata().setDisplayValue(procAct.getActivityDefId());
        // Both the notification id and the process id are copied, so each exported link still
        // names the notification and the process it joins.
        dto.setNotificationDefId(procAct.getNotificationDefId());
        dto.setProcessDefId(procAct.getProcessDefId());
        dto.setActivityDefId(procAct.getActivityDefId());
        return dto;
    }
}
