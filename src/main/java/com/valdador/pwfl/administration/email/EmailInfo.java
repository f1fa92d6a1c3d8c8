package com.valdador.pwfl.administration.email;

import lombok.Builder;
import lombok.Getter;

/**
 * What an e-mail is about, for the log of sent mail (e.g. the scheduled task whose failure it
 * reports).
 */
@Getter
@Builder
public class EmailInfo {

    private final String scheduledTaskName;
}
