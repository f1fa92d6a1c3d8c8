/*
 * Transfers one object instance: ids, name, a nested-form message flag and values keyed by string.
 */
package com.valdador.pwfl.applications.appinstance.dto;

import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ApplicationObjectInstanceDto {

	private Long id;
	private Long appObjectId;
	private String instanceName;
	private Boolean preferNestedFormEmptyMessage;
	/**
	 * The builder starts with an empty map instead of null.
	 */
	@Builder.Default
	private Map<String, Object> values = new HashMap<>();
}
