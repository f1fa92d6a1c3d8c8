/*
 * Builds the display title of a reservation. Without a template, or with a blank one, the process
 * name is returned as is. Otherwise each ${id} placeholder is replaced by the formatted value of
 * the process variable with that id, placeholders for unknown ids stay literal, and the result is
 * stripped of HTML. Process context data is created lazily, at most once per title and only when a
 * placeholder is found.
 */
package com.valdador.pwfl.calendar.processReservation;

import com.valdador.pwfl.calendar.processReservation.domain.ProcessResourceReservation;
import com.valdador.pwfl.workflow.process.ProcessContextData;
import com.valdador.pwfl.workflow.process.ProcessContextDataFactory;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.variable.Variable;
import com.valdador.pwfl.workflow.variable.format.DisplayValueBuilder;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
class ReservationTitleResolver {

    /**
     * Group 1 captures the text up to the first closing brace, so "Room ${client} for ${days}"
     * yields client and days, while "${}" does not match because at least one character is
     * required.
     */
    private static final String VARIABLE_PLACEHOLDER_REGEX_PATTERN = "\\$\\{([^}]+)\\}";

    private final ProcessService processService;
    private final ProcessContextDataFactory processContextDataFactory;
    private final DisplayValueBuilder displayValueBuilder;

    String resolveTitle(ProcessResourceReservation reservation) {
        com.valdador.pwfl.workflow.process.Process process = processService.getProcess(reservation.processId().processId());

        // StringUtils.isBlank also treats a null string as blank, so a template that wraps null
        // takes this branch too.
        if (reservation.nameTemplate() == null || StringUtils.isBlank(reservation.nameTemplate().nameTemplate())) {
            return process.getName();
        }

        String title = resolveTitleFromTemplate(reservation.nameTemplate().nameTemplate(), process.getProcessId());
        // Sanitizing after substitution also strips markup that came from variable values; process
        // names on the other branch are not sanitized.
        return sanitizeTitle(title);
    }

    private String resolveTitleFromTemplate(String nameTemplate, String processId) {
        Pattern pattern = Pattern.compile(VARIABLE_PLACEHOLDER_REGEX_PATTERN);
        Matcher matcher = pattern.matcher(nameTemplate);
        StringBuilder stringBuilder = new StringBuilder();

        ProcessContextData processContextData = null;

        while (matcher.find()) {
            // Lazy creation means a template without placeholders never builds process context
            // data.
            if (processContextData == null) {
                processContextData = processContextDataFactory.create(processId);
            }
            String variableValue = resolveVariableValue(processContextData, matcher);
            // appendReplacement treats $ and \ in the replacement as special, which is why
            // resolveVariableValue quotes every value it returns.
            matcher.appendReplacement(stringBuilder, variableValue);
        }
        matcher.appendTail(stringBuilder);

        return stringBuilder.toString();
    }

    private String resolveVariableValue(ProcessContextData processContextData, Matcher matcher) {
        String variableId = matcher.group(1);
        Variable variable = processContextData.getVariables().get(variableId);

        if (variable != null) {
            // The display value is formatted from the variable's data field definition together
            // with its raw value.
            String displayValue = displayValueBuilder.buildDisplayValue(processContextData.getDataField(variable.getId()), variable.getValue());
            return Matcher.quoteReplacement(displayValue);
        }

        // An unknown id keeps the whole placeholder, so "${missing}" stays visible in the title.
        return Matcher.quoteReplacement(matcher.group(0));
    }

    /**
     * Sanitizes the input string by removing all HTML tags, keeping only their text.
     *
     * @param title the input string that may contain HTML tags
     * @return a sanitized string with all HTML tags removed
     */
    private String sanitizeTitle(String title) {
        return Jsoup.clean(title, Safelist.none());
    }

}
