package com.valdador.pwfl.web.dto.workflow.form;

import com.valdador.pwfl.workflow.form.AutoUpdate;

import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Request of an auto update: its definition (from the form definition) and the values of its data
 * source variables by variable id.
 */
@Getter
@Setter
@NoArgsConstructor
public class AutoUpdateDto {

	private AutoUpdate autoUpdate;
	private Map<String, Object> variables;
}
