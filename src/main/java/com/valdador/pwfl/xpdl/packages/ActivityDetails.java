/*
 * Immutable value holding one activity definition id, which bean-aware mappers can build by
 * property name.
 */
package com.valdador.pwfl.xpdl.packages;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties("activityDefinitionId")))
public class ActivityDetails {
    private	final String activityDefinitionId;
}
