package com.valdador.pwfl.web.dto.workflow.process.map.element;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Position of an activity on the map.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class ActivityElementDto {

    private Integer x;
    private Integer y;
}
