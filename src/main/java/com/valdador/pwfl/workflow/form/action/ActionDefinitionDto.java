/*
 * Flattens an ActionDefinition into a serializable snapshot. It adds destinations, toolbar button
 * DTOs and UI fragments to the fields the parent DTO already copies.
 */
package com.valdador.pwfl.workflow.form.action;

import com.valdador.pwfl.component.ComponentDefinitionDto;

import java.util.Arrays;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ActionDefinitionDto extends ComponentDefinitionDto {

    private List<ActionDestination> destinations;
    private List<DtButtonDefinitionDto> dtButtons;
    private List<ActionUIFragment> fragments;

    public ActionDefinitionDto(ActionDefinition actionDefinition) {
        super(actionDefinition);
        destinations = actionDefinition.getDestinations();
        dtButtons = DtButtonDefinitionDto.fromDtButtons(actionDefinition.getDtButtons());
        // Arrays.asList wraps the fragments array as a fixed-size list backed by that same array,
        // so the array is not copied.
        fragments = Arrays.asList(actionDefinition.getFragments());
    }
}
