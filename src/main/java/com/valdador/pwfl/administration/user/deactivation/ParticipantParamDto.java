/*
 * Mutable Lombok DTO for one participant in a param tree: its id and name, with its activity type
 * params as children under a process type.
 */
package com.valdador.pwfl.administration.user.deactivation;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Dto class for participant params
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ParticipantParamDto {

	private String id;
	private String name;
	private List<ActivityTypeParamDto> children;

}
