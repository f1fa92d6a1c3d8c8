package com.valdador.pwfl.api.workflow.process.map;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Button that accepts an activity; targetActivityId names the activity it leads to.
 */
@Getter
@AllArgsConstructor
public class AcceptButton {

    private final String id;
    private final String name;
    private final String targetActivityId;
}
