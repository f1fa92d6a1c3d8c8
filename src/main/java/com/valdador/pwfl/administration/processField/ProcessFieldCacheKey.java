/*
 * Cache key made of a process definition id and an activity definition id; Lombok generates equals
 * and hashCode.
 */
package com.valdador.pwfl.administration.processField;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class ProcessFieldCacheKey {
	private String processDefinitionId;
	private String activityDefinitionId;
}
