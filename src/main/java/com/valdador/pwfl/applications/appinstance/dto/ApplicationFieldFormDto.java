package com.valdador.pwfl.applications.appinstance.dto;

import com.valdador.pwfl.applications.appfield.ApplicationFieldConfig;
import com.valdador.pwfl.applications.appfield.dto.ApplicationFieldSelectOptionDto;
import com.valdador.pwfl.applications.appfield.dto.ApplicationFieldTableColumnDto;
import com.valdador.pwfl.applications.appfield.enums.FieldType;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One field of an instance form: the field definition with the instance's value and whether the
 * user may start the process of a process button.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ApplicationFieldFormDto {

	private Long id;
	private String name;
	private String label;
	private FieldType fieldType;
	private boolean required;
	private ApplicationFieldConfig config;
	@Builder.Default
	private List<ApplicationFieldSelectOptionDto> selectOptions = new ArrayList<>();
	@Builder.Default
	private List<ApplicationFieldTableColumnDto> tableColumns = new ArrayList<>();
	private Object value;
	private Boolean canStartProcess;
}
