/*
 * Holder linking an object id to an activity id and an Integer object version, built through
 * Lombok's builder or either constructor.
 */
package com.valdador.pwfl.indexer.workflow.scheduledtask;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor(onConstructor_ = @ConstructorProperties({"objectId", "activityId", "objectVersion"}))
@NoArgsConstructor
public class ActivityIntegrityMeta
{
	private Long objectId;
	private String activityId;
	// Integer here but Long in ActivityElasticVersionDetails, so Integer.equals against that Long
	// is always false; compare numeric values instead.
	private Integer objectVersion;
}
