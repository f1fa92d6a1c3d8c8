/*
 * A plain two-field holder; after the no-argument constructor both parts are null.
 */
package com.valdador.pwfl.web.dto.workflow.process.map.element;

import com.valdador.pwfl.web.dto.workflow.process.map.ProcessDto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A process model together with its map layout.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class ZippedProcessDto {

    private ProcessDto model;
    /**
     * Positions follow the order of the model's activities; reorder both lists together.
     */
    private ProcessElementDto element;
}
