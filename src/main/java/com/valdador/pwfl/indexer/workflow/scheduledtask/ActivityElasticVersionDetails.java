/*
 * Holder pairing an activity id with a Long version.
 */
package com.valdador.pwfl.indexer.workflow.scheduledtask;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor(onConstructor_ = @ConstructorProperties({"activityId", "version"}))
public class ActivityElasticVersionDetails
{
	private String activityId;
	private Long version;
}
