package com.valdador.pwfl.workflow.form.field;

import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.valdador.pwfl.workflow.form.FormField;
import com.valdador.pwfl.workflow.form.datachooser.declaration.DataChooserDeclaration;
import com.valdador.pwfl.workflow.form.datachooser.declaration.MappingDeclaration;
import com.valdador.pwfl.workflow.process.ProcessDefinition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import lombok.Getter;

/**
 * Field filled by a data chooser. Either a registered data chooser component (its declaration in
 * DATA_CHOOSER_DEFINITION; the form calls /form/datachooser with componentId, processId,
 * activityId and variableId as custom keys) or a legacy chooser class (the "key=value" lines of the
 * DATA_CHOOSER attribute: class, formCriteria, mappingN=id;variable;name, other keys custom).
 */
@Getter
public class DataChooser extends FormField {

	private String componentId;
	private String className;
	private List<String> criteria = new ArrayList<String>();
	private List<Mapping> mappings = new ArrayList<Mapping>();
	private Map<String, String> customKeys = new LinkedHashMap<String, String>();

	public DataChooser() {
	}

	public DataChooser(DataChooserDeclaration declaration, String variableId, String processId, String activityId,
			ProcessDefinition processDefinition, I18Nxpdl xpdl) {
		setVariableId(variableId);
		this.componentId = declaration.getId();
		customKeys.put("componentId", declaration.getId());
		customKeys.put("variableId", variableId);
		if (processId != null) {
			customKeys.put("processId", processId);
		}
		if (activityId != null) {
			customKeys.put("activityId", activityId);
		}
		for (MappingDeclaration mapping : declaration.getMappings().values()) {
			mappings.add(new Mapping(mapping.getId(), mapping.getVariable(),
					name(mapping.getName(), mapping.getVariable(), processDefinition, xpdl), mapping.isHidden()));
		}
	}

	public DataChooser(String definition, String variableId, ProcessDefinition processDefinition, I18Nxpdl xpdl) {
		setVariableId(variableId);
		customKeys.put("variableId", variableId);
		if (definition == null) {
			return;
		}
		for (String line : definition.split("\n")) {
			String[] property = line.split("=", 2);
			String key = property[0].trim();
			String value = property.length == 2 ? property[1].trim() : "";
			if (key.isEmpty()) {
				continue;
			}
			if (key.equals("class")) {
				className = value;
			} else if (key.equals("formCriteria")) {
				criteria = new ArrayList<String>(Arrays.asList(value.split(";")));
			} else if (key.startsWith("mapping")) {
				String[] mapping = value.split(";", 4);
				if (mapping.length >= 3) {
					mappings.add(new Mapping(mapping[0], mapping[1], name(mapping[2], mapping[1], processDefinition, xpdl), false));
				}
			} else {
				customKeys.put(key, value);
			}
		}
	}

	/**
	 * The mapping's own name; without one, the translated name of the variable it fills.
	 */
	private static String name(String name, String variableId, ProcessDefinition processDefinition, I18Nxpdl xpdl) {
		if (StringUtils.isNotBlank(name) || variableId == null || processDefinition == null || xpdl == null) {
			return name;
		}
		return xpdl.getString(XpdlKey.forPackage(processDefinition.getPackageId())
				.forProcess(processDefinition.getProcessDefinitionId())
				.forDataField(variableId)
				.getKey());
	}

	/**
	 * One column of the chooser's result and the variable it is written to.
	 */
	@Getter
	public static class Mapping {

		private final String id;
		private final String variableId;
		private final String name;
		private final boolean hidden;

		public Mapping(String id, String variableId, String name, boolean hidden) {
			this.id = id;
			this.variableId = variableId;
			this.name = name;
			this.hidden = hidden;
		}
	}
}
