/*
 * Immutable result of a process creation, carrying package id, process id and opened activity ids;
 * its constructor declares parameter names for bean-style binding.
 */
package com.valdador.pwfl.workflow.simulation.delegated.context.process;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
@AllArgsConstructor(onConstructor_={@ConstructorProperties({"packageId", "processId", "openedActivityIds"})})
public class CreatedProcessDto {

	private final String packageId;
	
	private final String processId;
	
	private final List<String> openedActivityIds;
	
}
