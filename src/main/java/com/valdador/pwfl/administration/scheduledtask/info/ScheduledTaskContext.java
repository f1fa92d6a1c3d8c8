package com.valdador.pwfl.administration.scheduledtask.info;

import java.util.List;
import java.util.Objects;

import lombok.Getter;

/**
 * The stored parameters of a scheduled task, to read and change their values.
 */
@Getter
public class ScheduledTaskContext {

    private final List<ScheduledTaskParameterInfo> parameterInfos;

    public ScheduledTaskContext(List<ScheduledTaskParameterInfo> parameterInfos) {
        this.parameterInfos = parameterInfos;
    }

    /**
     * Sets the value of the component parameter with this id; IllegalArgumentException when the
     * task has no such parameter.
     */
    public void setValue(String parameterId, String value) {
        ScheduledTaskParameterInfo parameterInfo = parameterInfos.stream()
                .filter(info -> Objects.equals(info.getParameterId(), parameterId))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Scheduled task has no parameter [" + parameterId + "]"));
        parameterInfo.setValue(value);
    }
}
