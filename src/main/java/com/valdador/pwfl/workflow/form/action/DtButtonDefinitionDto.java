/*
 * Immutable snapshot of a DtButtonDefinition's id, name, icon, tooltip and disabled flag, each
 * read once at construction. fromDtButtons converts a whole list and keeps its order.
 */
package com.valdador.pwfl.workflow.form.action;

import com.valdador.pwfl.component.DtButtonDefinition;

import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;

@Getter
public class DtButtonDefinitionDto {
    private final String id;
    private final String name;
    private final String icon;
    private final String tooltip;
    private final boolean disabled;

    /**
     * An empty input gives an empty list. A null input throws NullPointerException when stream()
     * is called.
     */
    public static List<DtButtonDefinitionDto> fromDtButtons(List<DtButtonDefinition> buttons) {
        return buttons.stream().map(DtButtonDefinitionDto::new)
                .collect(Collectors.toList());

    }

    public DtButtonDefinitionDto(DtButtonDefinition button) {
        this.id = button.getId();
        this.name = button.getName();
        this.icon = button.getIcon();
        this.tooltip = button.getTooltip();
        this.disabled = button.isDisabled();
    }
}
