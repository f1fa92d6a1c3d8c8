/*
 * Holder linking an object id to a process id and an Integer object version, built through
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
@AllArgsConstructor(onConstructor_ = @ConstructorProperties({"objectId", "processId", "objectVersion"}))
@NoArgsConstructor
public class ProcessIntegrityMeta
{
    private Long objectId;
    private String processId;
    // Integer here but Long in ProcessElasticVersionDetails, so Integer.equals against that Long
    // is always false; compare numeric values instead.
    private Integer objectVersion;
}
