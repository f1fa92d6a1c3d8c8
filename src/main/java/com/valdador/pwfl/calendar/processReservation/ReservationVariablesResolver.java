/*
 * Turns the configured process fields of one process into calendar variables. It finds the
 * process's definition id, resolves the fields in the current request locale, drops fields whose
 * formatted value is blank, and maps the rest to CalendarVariable objects. The order of the
 * configured fields is kept.
 */
package com.valdador.pwfl.calendar.processReservation;

import com.valdador.pwfl.administration.processField.ConfiguredProcessFieldValueResolver;
import com.valdador.pwfl.calendar.CalendarVariable;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Component;

@Component
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@RequiredArgsConstructor(onConstructor_ = @ConstructorProperties({
        "processService", "configuredProcessFieldValueResolver"
}))
class ReservationVariablesResolver {

    ProcessService processService;
    ConfiguredProcessFieldValueResolver configuredProcessFieldValueResolver;

    // The locale comes from LocaleContextHolder, so the names and values follow whatever locale is
    // bound to the calling thread.
    List<CalendarVariable> resolve(String processId) {
        var process = this.processService.getProcess(processId);
        var processDefId = process.getProcessDefinition().getProcessDefinitionId();

        var resolvedVariables = this.configuredProcessFieldValueResolver.resolveForProcess(
                processId, processDefId, LocaleContextHolder.getLocale());

        // Fields with an empty or whitespace-only display value, which includes unset variables,
        // are left out. The calendar name uses the translated name, not the raw data field name.
        return resolvedVariables.stream()
                .filter(v -> StringUtils.isNotBlank(v.displayValue()))
                .map(v -> CalendarVariable.builder()
                        .id(v.variableId())
                        .name(v.translatedName())
                        .value(v.displayValue())
                        .build())
                .toList();
    }
}
