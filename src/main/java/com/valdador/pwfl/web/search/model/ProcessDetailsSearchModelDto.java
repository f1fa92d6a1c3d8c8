/*
 * Holds one ValueSearchModelDto criterion per process detail, from definition id to deadline days,
 * for a process search form. Lombok generates the accessors, builder, equality and text form.
 * clone() gives a copy whose criteria can be changed without touching the source object.
 */
package com.valdador.pwfl.web.search.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@EqualsAndHashCode
@ToString
@Builder
@Getter
@Setter
@AllArgsConstructor
public class ProcessDetailsSearchModelDto implements Serializable, Cloneable{
    
    private ValueSearchModelDto processDefinitionId;  
    private ValueSearchModelDto name;
    private ValueSearchModelDto description;
    private ValueSearchModelDto initiator;
    private ValueSearchModelDto state;
    private ValueSearchModelDto createdDate;
    private ValueSearchModelDto finishedDate;
    private ValueSearchModelDto deadlineTimeDays;
    
    /**
     * Starts every criterion as an empty ValueSearchModelDto rather than null, so callers and
     * clone() can use each field directly.
     */
    public ProcessDetailsSearchModelDto() {
    	this.processDefinitionId = new ValueSearchModelDto();
    	this.name = new ValueSearchModelDto();
    	this.description = new ValueSearchModelDto();
    	this.initiator = new ValueSearchModelDto();
    	this.state = new ValueSearchModelDto();
    	this.createdDate = new ValueSearchModelDto();
    	this.finishedDate = new ValueSearchModelDto();
    	this.deadlineTimeDays = new ValueSearchModelDto();
    }
    
    @Override
    protected ProcessDetailsSearchModelDto clone() throws CloneNotSupportedException {
    	// super.clone() copies only the references, so both objects would share the same criteria.
    	// Each setter below swaps in a separate copy, so edits to the clone do not reach the
    	// original.
    	ProcessDetailsSearchModelDto cloned = (ProcessDetailsSearchModelDto) super.clone();
    	cloned.setProcessDefinitionId(processDefinitionId.clone());
    	cloned.setName(name.clone());
    	cloned.setDescription(description.clone());
    	cloned.setInitiator(initiator.clone());
    	cloned.setState(state.clone());
    	cloned.setCreatedDate(createdDate.clone());
    	cloned.setFinishedDate(finishedDate.clone());
    	cloned.setDeadlineTimeDays(deadlineTimeDays.clone());
    	return cloned;
	}
}
