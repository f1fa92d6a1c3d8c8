/*
 * Scheduled task node for the configuration transfer: its identity, the class and method to run,
 * when and how often it runs, its parameters and who is notified. Only name is set by the
 * constructor, and every other field is filled through setters. The three list containers start as
 * fresh instances, so they are non-null after construction.
 */
package com.valdador.pwfl.configuration.dto.scheduledTasks;

import com.google.gson.annotations.JsonAdapter;
import com.valdador.pwfl.administration.scheduledtask.info.PlanMode;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoDateAdapter;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoEditableProperty;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoListContainer;

import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: scheduled task.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoScheduledTask extends ConfigurationDtoConfigObject {

    private Long id;
    private String name;
    private String staticId;
    private String description;
    private String className;
    private String methodName;
    /**
     * Not a plain flag but an editable property node, unlike saveHistory and runOnce.
     */
    private ConfigurationDtoEditableProperty active;
    private Boolean saveHistory;
    /**
     * Gson reads and writes this date through ConfigurationDtoDateAdapter instead of its default
     * date handling; nextRun uses the same adapter.
     */
    @JsonAdapter(ConfigurationDtoDateAdapter.class)
    private Date firstRun;
    @JsonAdapter(ConfigurationDtoDateAdapter.class)
    private Date nextRun;
    private Boolean runOnce;
    private PlanMode planMode;
    private Long periodMilliseconds;
    private Long periodValue;
    private String periodUnit;
    private String cronExpression;
    private Integer startingHour;
    private Integer endingHour;
    private Integer targetHour;
    private Integer targetMinute;
    private Integer daysFromMonthEnd;
    private Long maxWorkingMinutes;
    private boolean canBeExported;
    private ConfigurationDtoListContainer<ConfigurationDtoScheduledTaskParameter> scheduledTaskParameters = new ConfigurationDtoListContainer<>();
    private ConfigurationDtoListContainer<ConfigurationDtoScheduledTaskEmailNotification> emailNotifications = new ConfigurationDtoListContainer<>();
    private ConfigurationDtoListContainer<ConfigurationDtoScheduledTaskUserNotification> userNameNotifications = new ConfigurationDtoListContainer<>();

    public ConfigurationDtoScheduledTask(String name) {
        super(name);
        this.name = name;
    }

    /**
     * Null-safe reading of the boxed runOnce: null and false both give false, and only
     * Boolean.TRUE gives true.
     */
    public boolean isRunOnce() {
        return Boolean.TRUE.equals(runOnce);
    }
}
