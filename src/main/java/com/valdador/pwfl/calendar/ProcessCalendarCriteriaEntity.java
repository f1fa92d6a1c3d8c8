/*
 * JPA entity for one criterion of a process calendar: a variable compared through an operator with
 * a stored value, of type basic or date. Each row belongs to exactly one calendar, which is loaded
 * eagerly with it. Equality compares ids, calendar id and content, while the hash uses only
 * content, so objects that are equal always hash alike.
 */
package com.valdador.pwfl.calendar;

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

@Entity
@Table(name = "pm_process_calendar_criteria")
@SequenceGenerator(name = "pm_proc_cal_criteria_id_seq", sequenceName = "pm_proc_cal_criteria_id_seq")
@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ProcessCalendarCriteriaEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_proc_cal_criteria_id_seq")
    private Long id;

    /**
     * The join column is non-null, so a criterion cannot be saved without its calendar; the
     * calendar is loaded together with the criterion.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "calendar_id", nullable = false)
    private ProcessCalendarEntity calendar;

    /**
     * Stored by constant name, so renaming an enum constant would leave existing rows unreadable.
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
        // Calendars are compared by id only, not with their own equals. Two unsaved criteria with
        // equal content and null ids count as equal.
        return Objects.equals(id, that.id) &&
                Objects.equals(calendar != null ? calendar.getId() : null, that.calendar != null ? that.calendar.getId() : null) &&
                Objects.equals(type, that.type) &&
                Objects.equals(variableId, that.variableId) &&
                Objects.equals(operator, that.operator) &&
                Objects.equals(value, that.value);
    }

    /**
     * Leaves out the generated ids, so the hash stays the same when the criterion or its calendar
     * is persisted.
     */
    @Override
    public int hashCode() {
        return Objects.hash(type, variableId, operator, value);
    }
}
