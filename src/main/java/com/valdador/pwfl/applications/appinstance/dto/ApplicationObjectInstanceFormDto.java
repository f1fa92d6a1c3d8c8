/*
 * Transfers one instance's form: its id and name, the label layout and the list of field form
 * entries.
 */
package com.valdador.pwfl.applications.appinstance.dto;

import com.valdador.pwfl.applications.appobject.enums.FormLabelLayout;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ApplicationObjectInstanceFormDto {

	private Long instanceId;
	private String instanceName;
	private FormLabelLayout labelLayout;
	/**
	 * The builder starts with an empty list instead of null.
	 */
	@Builder.Default
	private List<ApplicationFieldFormDto> fields = new ArrayList<>();
}
