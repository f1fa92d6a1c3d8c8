package com.valdador.pwfl.administration.processNotifications;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A recipient of a process e-mail notification: its type (user, group, variable...), its value
 * and whether it is excluded rather than included ("true"/"false").
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ProcessEmailNotificationRecipient {

    private String recipientType;
    private String recipientVal;
    private String recipientExcluded;
}
