/*
 * Carries two flags about an instance deletion: whether it is referenced and whether it has nested
 * objects.
 */
package com.valdador.pwfl.applications.appinstance.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ApplicationObjectInstanceDeleteInfoDto {

	private boolean referenced;
	private boolean hasNestedObjects;
}
