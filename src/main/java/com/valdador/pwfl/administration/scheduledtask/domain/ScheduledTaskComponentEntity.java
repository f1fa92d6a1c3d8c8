/*
 * JPA entity in table pm_scheduled_tasks_component that pairs a scheduled task id with a plugin
 * id. Its mapping annotations sit on the getter, so JPA uses property access and reads and writes
 * state through the getters and setters rather than the fields.
 */
package com.valdador.pwfl.administration.scheduledtask.domain;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

@Entity
@Table(name = "pm_scheduled_tasks_component")
@SequenceGenerator(name = "pm_scheduledtaskscomp_seq", sequenceName = "pm_scheduledtaskscomp_seq")
public class ScheduledTaskComponentEntity {

    private Long id;
    private Long scheduledTaskId;
    private String pluginId;

    /**
     * JPA needs this no-argument constructor to instantiate rows it loads.
     */
    public ScheduledTaskComponentEntity() {

    }

    /**
     * Leaves id null, so the sequence generator assigns it when the entity is persisted.
     */
    public ScheduledTaskComponentEntity(Long scheduledTaskId, String pluginId) {
        this.scheduledTaskId = scheduledTaskId;
        this.pluginId = pluginId;
    }

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_scheduledtaskscomp_seq")
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getScheduledTaskId() {
        return scheduledTaskId;
    }

    public void setScheduledTaskId(Long scheduledTaskId) {
        this.scheduledTaskId = scheduledTaskId;
    }

    public String getPluginId() { return pluginId; }

    public void setPluginId(String pluginId) { this.pluginId = pluginId; }


}
