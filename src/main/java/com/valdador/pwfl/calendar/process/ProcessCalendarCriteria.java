/*
 * Holds one process calendar filter: a variable id, a type, an operator, a value and an id.
 */
package com.valdador.pwfl.calendar.process;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor
public class ProcessCalendarCriteria {
    private Long id;
    private ProcessCalendarCriteriaType type;
    private String variableId;
    private ProcessCalendarCriteriaOperator operator;
    private String value;

    /**
     * Sets only the id, so the other four fields stay null.
     */
    public ProcessCalendarCriteria(Long id) {
        this.id = id;
    }
}
