/*
 * Mutable Lombok DTO for the top level of the param tree: a process definition, identified by
 * package id and definition id, whose children are participant params.
 */
package com.valdador.pwfl.administration.user.deactivation;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Dto class for process type params
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ProcessTypeParamDto {

	private String packageId;
	private String processDefId;
	private String name;
	private String description;
	private List<ParticipantParamDto> children;

}
