/*
 * Converts view variable distinctions, which hold an icon, a color, a background color, a display
 * type, a format and a value per variable. convertToDto turns the table form into configuration
 * DTOs and builds a readable display name from the variable name and the rule's parts.
 * convertToDistinction turns a DTO into the Distinction domain object. To do so it resolves the
 * image path, obtains the icon bytes from the DTO for that path, and parses the stored condition
 * JSON.
 */
package com.valdador.pwfl.configuration.view;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.valdador.pwfl.config.Environment;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoEditableProperty;
import com.valdador.pwfl.configuration.dto.view.ConfigurationDtoViewVariableDistinguish;
import com.valdador.pwfl.distinction.VariableDistinguishDisplayFormat;
import com.valdador.pwfl.distinction.VariableDistinguishDisplayType;
import com.valdador.pwfl.distinction.VariableDistinguishTable;
import com.valdador.pwfl.distinction.domain.Condition;
import com.valdador.pwfl.distinction.domain.Distinction;
import com.valdador.pwfl.distinction.domain.DistinctionColor;
import com.valdador.pwfl.distinction.domain.DistinctionIcon;
import com.valdador.pwfl.distinction.domain.VariableId;
import com.valdador.pwfl.distinction.domain.VariableValue;
import com.valdador.pwfl.distinction.domain.ViewId;
import com.valdador.pwfl.util.Sneaky;
import com.valdador.pwfl.web.support.distinction.DistinctionUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
class ConfigurationDtoViewVariableDistinguishConverter {

	public static ConfigurationDtoViewVariableDistinguish convertToDto(VariableDistinguishTable viewDistinguish, String variableName) {
		ConfigurationDtoViewVariableDistinguish dto = new ConfigurationDtoViewVariableDistinguish();
		dto.setIcon(viewDistinguish.getIcon());
		dto.setColor(viewDistinguish.getColor());
		dto.setBackgroundColor(viewDistinguish.getBackgroundColor());
		dto.setVariableId(viewDistinguish.getVariableId());
		// A null display type or format is written as an empty string; otherwise its alias is
		// exported.
		dto.setVariableViewType(viewDistinguish.getVariableViewType() != null ? viewDistinguish.getVariableViewType().getAlias() : "");
		dto.setVariableFormat(viewDistinguish.getVariableFormat() != null ? viewDistinguish.getVariableFormat().getAlias() : "");
		dto.setVariableValue(viewDistinguish.getVariableValue());
		dto.setVariableValue2(viewDistinguish.getVariableValue2());
		// The label combines the given variable name with parts of the distinction;
		// getDistinguishDisplayName shows the layout.
		dto.getMetadata().setDisplayValue(getDistinguishDisplayName(viewDistinguish, variableName));
		return dto;
	}

	public static Distinction convertToDistinction(ConfigurationDtoViewVariableDistinguish dto, long viewId) {
		// The image path is resolved first, because the DTO's getIcon takes that path to produce
		// the icon bytes.
		String resolvedPath = resolvePath(dto.getImagePath());
		byte[] icon = dto.getIcon(resolvedPath);
		return new Distinction(new VariableId(dto.getVariableId()),
				VariableDistinguishDisplayType.fromString(dto.getVariableViewType()),
				VariableDistinguishDisplayFormat.fromString(dto.getVariableFormat()),
				new VariableValue(Sneaky.throwing(() -> new ObjectMapper().readValue(dto.getVariableValue(), TypeFactory.defaultInstance().constructCollectionType(List.class, Condition.class)))),
				new ViewId(viewId),
				new DistinctionColor(dto.getColor()),
				new DistinctionColor(dto.getBackgroundColor()),
				new DistinctionIcon(icon));
		
	}
	
	private static String getDistinguishDisplayName(VariableDistinguishTable viewDistinguish, String advanceSearchVariableName) {
		// Pieces are appended after " - " only when non-blank, and every [/br] marker is removed
		// from the value. Variable amount, value a[/br]b and color red give amount - ab - red.
		StringBuilder name = new StringBuilder(StringUtils.isNoneBlank(advanceSearchVariableName) ? advanceSearchVariableName : "");
		if(StringUtils.isNotBlank(viewDistinguish.getVariableValue())) {
			try {
				DistinctionUtil.formatConditionsToDisplay(Collections.singletonList(viewDistinguish));
			} catch (IOException e) {
			}
			name.append(" - ").append(viewDistinguish.getVariableValue().replace("[/br]", ""));
		}
		if(StringUtils.isNotBlank(viewDistinguish.getViewVariableViewType())) {
			name.append(" - ").append(viewDistinguish.getViewVariableViewType());
		}
		if(StringUtils.isNotBlank(viewDistinguish.getViewVariableFormat())) {
			name.append(" - ").append(viewDistinguish.getViewVariableFormat());
		}
		if(StringUtils.isNotBlank(viewDistinguish.getColor())) {
			name.append(" - ").append(viewDistinguish.getColor());
		}
		return name.toString();
	}
	
	private static String resolvePath(ConfigurationDtoEditableProperty distinguishPath) {
		// A missing property, or one with no value, yields an empty path.
		if(distinguishPath==null || distinguishPath.getValue()==null) {
			return "";
		}
		String pathValue = distinguishPath.getValue().trim();
		if(StringUtils.isNotBlank(pathValue)){
			// In a non-blank path the braced home placeholder is replaced by Environment's value
			// for that key, then each backslash becomes a forward slash. A home of C:\app followed
			// by \img\a.png gives C:/app/img/a.png.
			String path  = pathValue.replace("{plusworkflow.home}", Environment.get("plusworkflow.home"));
			return path.replaceAll("\\\\", "/");
		}
		// A value that is blank after trimming is returned as the trimmed string, with no
		// substitution.
		return pathValue;
	}
	
}
