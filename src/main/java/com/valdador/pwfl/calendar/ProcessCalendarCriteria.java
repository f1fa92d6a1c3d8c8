/*
 * Plain value object for a process calendar criterion, holding the same fields as the persisted
 * criterion entity but without its calendar link.
 */
package com.valdador.pwfl.calendar;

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
     * Sets only the id; every other field stays null.
     */
    public ProcessCalendarCriteria(Long id) {
        this.id = id;
    }
}
