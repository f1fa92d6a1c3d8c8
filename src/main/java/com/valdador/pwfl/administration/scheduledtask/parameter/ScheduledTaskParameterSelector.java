/*
 * Identifies a task parameter by component parameter id or, when that id is blank, by position.
 * Equality and text form follow whichever one is used.
 */
package com.valdador.pwfl.administration.scheduledtask.parameter;

import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

@AllArgsConstructor
@Getter
public class ScheduledTaskParameterSelector {
	
	private String componentParameterId;
	private Integer position;
	
	@Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        ScheduledTaskParameterSelector that = (ScheduledTaskParameterSelector) o;
        // Only this object's id decides the mode, so the comparison is not symmetric. Example:
        // this has id null and position 2, and that has id "x" and position 2, which gives true.
        // Swapping the two compares ids and gives false.
        if (StringUtils.isNotBlank(componentParameterId))
        	return Objects.equals(this.componentParameterId, that.componentParameterId);
        else
        	return Objects.equals(this.position, that.position);
    }
	
	@Override
	public String toString() {
		if (StringUtils.isNotBlank(componentParameterId))
			return "id " + componentParameterId;
		else
			return "position " + position;
	}
}
