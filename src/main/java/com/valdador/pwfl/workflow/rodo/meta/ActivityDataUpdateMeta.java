/*
 * Adds activity ids and state to the process update fields; equals and hashCode compare only
 * fields declared here.
 */
package com.valdador.pwfl.workflow.rodo.meta;

import com.valdador.pwfl.workflow.activity.ActivityState;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class ActivityDataUpdateMeta extends ProcessDataUpdateMeta {

    private String activityId;
    private String activityDefId;
    private Long activityObjectId;

    private ActivityState activityState;

    /**
     * State is set only from text.
     */
    public void setActivityState(String rawState) {
        this.activityState = ActivityState.getState(rawState);
    }
}
