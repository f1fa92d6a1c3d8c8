package com.valdador.pwfl.web.dto.workflow.form;

import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Request of a data chooser's data: the legacy chooser class or, with a "componentId" custom key, a
 * registered data chooser component; page, sorting, the form criteria and the form's values.
 */
@Getter
@Setter
@NoArgsConstructor
public class DataChooserParams {

	private String className;
	private int start;
	private int limit;
	private String orderProperty;
	private String order;
	private Map<String, Object> criteria;
	private Map<String, String> customKeys;
	private Map<String, Object> context;
}
