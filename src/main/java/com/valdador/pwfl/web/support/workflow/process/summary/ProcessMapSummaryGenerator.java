/*
 * Builds an HTML fragment summarising a generated process for display. It starts with a bold
 * localised heading, then adds the agent text if present, then optional sections for the process
 * name, activity names and variables. Each section has a bold localised label ending in a colon,
 * and lines are separated by <br>. Process, activity and variable names are HTML-escaped before
 * they are appended.
 */
package com.valdador.pwfl.web.support.workflow.process.summary;

import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.impl.util.StringUtils;
import com.valdador.pwfl.web.dto.workflow.process.map.ActivityDto;
import com.valdador.pwfl.web.dto.workflow.process.map.ProcessDto;

import java.util.stream.Collectors;

import org.apache.commons.text.StringEscapeUtils;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor(onConstructor = @__({@Autowired}))
public class ProcessMapSummaryGenerator {

	private final MessageHelperBean messageHelperBean;

	// Instance fields rather than static constants, though each bean instance holds the same
	// values.
	final String BOLD_TAG_BEGIN = "<b>";
	final String BOLD_TAG_END = "</b>";

	final String NEW_LINE_TAG = "<br>";


	public String generateSummary(String agentSummary, ProcessDto processDto){
		StringBuilder stringBuilder = new StringBuilder();

		stringBuilder.append(BOLD_TAG_BEGIN)
				.append(messageHelperBean.getMessage("Podsumowanie"))
				.append(BOLD_TAG_END)
				.append(NEW_LINE_TAG);

		// A null or blank agent summary leaves out the line entirely; other text is appended
		// without escaping.
		if (StringUtils.isNotBlank(agentSummary))
			stringBuilder.append(agentSummary)
					.append(NEW_LINE_TAG);

		if (StringUtils.isNotBlank(processDto.getName())) {
			stringBuilder.append(BOLD_TAG_BEGIN)
					.append(messageHelperBean.getMessage("Wygenerowano_proces"))
					.append(":")
					.append(BOLD_TAG_END)
					.append(NEW_LINE_TAG);

			stringBuilder.append(StringEscapeUtils.escapeHtml4(processDto.getName()))
					.append(NEW_LINE_TAG);
		}

		// Activities and variables must be non-null lists; an empty list omits the whole section,
		// label included.
		if (!processDto.getActivities().isEmpty()) {
			stringBuilder.append(BOLD_TAG_BEGIN)
					.append(messageHelperBean.getMessage("Wygenerowano_zadania"))
					.append(":")
					.append(BOLD_TAG_END)
					.append(NEW_LINE_TAG);

			// Example: activities named "A" and "B<1>" add "A<br>B&lt;1&gt;<br>".
			stringBuilder.append(processDto.getActivities().stream()
					.map(ActivityDto::getName)
					.map(StringEscapeUtils::escapeHtml4)
					.collect(Collectors.joining(NEW_LINE_TAG)))
					.append(NEW_LINE_TAG);
		}

		if (!processDto.getVariables().isEmpty()) {
			stringBuilder.append(BOLD_TAG_BEGIN)
					.append(messageHelperBean.getMessage("Wygenerowano_zmienne"))
					.append(":")
					.append(BOLD_TAG_END)
					.append(NEW_LINE_TAG);

			// Each variable becomes its escaped name followed by its localised type, e.g. name "x"
			// with type STRING gives "x(" + message for "VariableType_STRING" + ")". This last
			// section ends with no trailing <br>.
			stringBuilder.append(processDto.getVariables().stream()
					.map(variableDto -> StringEscapeUtils.escapeHtml4(variableDto.getName())+"("+messageHelperBean.getMessage("VariableType_"+variableDto.getType())+")")
					.collect(Collectors.joining(NEW_LINE_TAG)));
		}

		return stringBuilder.toString();
	}
}
