package com.valdador.pwfl.web.dto.workflow.process.map.element;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Layout of a process on the map: activity positions in the order of the model's activities.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class ProcessElementDto {

    private List<ActivityElementDto> activities = new ArrayList<>();
}
