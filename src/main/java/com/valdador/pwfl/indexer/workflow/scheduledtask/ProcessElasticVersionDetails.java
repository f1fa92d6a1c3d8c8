/*
 * Holder pairing a process id with a Long version.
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
@AllArgsConstructor(onConstructor_ = @ConstructorProperties({"processId", "version"}))
public class ProcessElasticVersionDetails
{
    private String processId;
    private Long version;
}
