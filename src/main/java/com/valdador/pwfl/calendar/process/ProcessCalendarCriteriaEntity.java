/*
 * Persists one process calendar criterion as a row in pm_process_calendar_criteria, using ids
 * drawn from pm_proc_cal_criteria_id_seq. Each row is tied to its calendar and holds a variable
 * id, a type, an operator and a value, and none of these columns may be null. Equality and hashing
 * compare the calendar only by its id.
 */
package com.valdador.pwfl.calendar.process;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Entity
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "pm_process_calendar_criteria")
@SequenceGenerator(name = "pm_proc_cal_criteria_id_seq", sequenceName = "pm_proc_cal_criteria_id_seq")
public class ProcessCalendarCriteriaEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_proc_cal_criteria_id_seq")
    private Long id;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "calendar_id", nullable = false)
    private ProcessCalendarEntity calendar;

    /**
     * The type is stored by constant name, so renaming a constant leaves existing rows holding a
     * name the enum no longer has.
     */
    @Column(name = "type", nullable = false)
    @Enumerated(EnumType.STRING)
    private ProcessCalendarCriteriaType type;

    @Column(name = "variable_id", nullable = false)
    private String variableId;

    @Column(name = "operator", nullable = false)
    @Enumerated(EnumType.STRING)
    private ProcessCalendarCriteriaOperator operator;

    @Column(name = "value", nullable = false)
    private String value;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ProcessCalendarCriteriaEntity that = (ProcessCalendarCriteriaEntity) o;
        // The calendar is compared by id only, so ProcessCalendarEntity.equals is never called,
        // and two unsaved rows with null ids and equal fields count as equal.
        return Objects.equals(id, that.id)
                && Objects.equals(calendar != null ? calendar.getId() : null,
                                  that.calendar != null ? that.calendar.getId() : null)
                && Objects.equals(type, that.type)
                && Objects.equals(variableId, that.variableId)
                && Objects.equals(operator, that.operator)
                && Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        // This hashes exactly the fields that equals compares, so the two stay consistent. Because
        // setters can change those fields, changing one while the entity sits in a hash set or map
        // makes it unfindable there.
        return Objects.hash(id,
                            calendar != null ? calendar.getId() : null,
                            type, variableId, operator, value);
    }
}
