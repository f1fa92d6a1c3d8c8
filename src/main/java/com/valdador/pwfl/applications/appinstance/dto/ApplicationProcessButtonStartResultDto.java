/*
 * Reports the process and activity started from a button, and the after-create action to apply.
 */
package com.valdador.pwfl.applications.appinstance.dto;

import com.valdador.pwfl.applications.appfield.enums.ProcessButtonAfterCreateAction;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ApplicationProcessButtonStartResultDto {
    private String processId;

    private String activityId;

    /**
     * A primitive, so it reads false when never set, including through the builder.
     */
    private boolean hasOpenActivity;

    private ProcessButtonAfterCreateAction afterCreateAction;
}
