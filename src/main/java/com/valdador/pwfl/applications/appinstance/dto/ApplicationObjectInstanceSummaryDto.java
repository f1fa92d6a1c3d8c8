package com.valdador.pwfl.applications.appinstance.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One instance in the instance table: its name and the values of the shown columns.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ApplicationObjectInstanceSummaryDto {

	private Long id;
	private String instanceName;
	@Builder.Default
	private List<ApplicationObjectInstanceSummaryColumnDto> columns = new ArrayList<>();
}
