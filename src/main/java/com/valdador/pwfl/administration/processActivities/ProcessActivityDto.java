/*
 * Carrier for one process activity's id, raw name, translated name and description, filled by
 * ProcessActivitiesService through the Lombok builder.
 */
package com.valdador.pwfl.administration.processActivities;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ProcessActivityDto {
	
	private String activityId;
	private String activityName;
	private String activityTranslatedName;
	private String activityDescription;

}
