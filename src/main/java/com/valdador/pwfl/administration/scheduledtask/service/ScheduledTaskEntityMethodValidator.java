/*
 * Checks that a stored scheduled task's parameters match the signature of the method it is meant
 * to call, throwing on the first mismatch. It first walks the method's parameters and looks each
 * up in the entity, then walks the entity's parameters and looks each up in the method. Missing
 * required, extra and wrongly typed parameters are therefore rejected. Emptiness is read through
 * the helper, which handles both plain and component-wrapped values, and the strict flag decides
 * whether an empty required value fails or only logs a warning.
 */
package com.valdador.pwfl.administration.scheduledtask.service;

import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskMethodDto;
import com.valdador.pwfl.administration.scheduledtask.exception.ScheduledTaskParameterNotCompatibleException;
import com.valdador.pwfl.administration.scheduledtask.info.exceptions.ScheduledTaskParameterNotFoundException;
import com.valdador.pwfl.administration.scheduledtask.parameter.ScheduledTaskParameterFinder;

import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class ScheduledTaskEntityMethodValidator {

    @Autowired
    private ScheduledTaskHelper scheduledTaskHelper;

    @Autowired
    private ScheduledTaskParameterFinder scheduledTaskParameterFinder;


    public void validateEntityParametersAgainstMethod(
            ScheduledTasksTable entity, ScheduledTaskMethodDto methodDto, boolean strict) {

        // The method-to-entity pass runs first, so a missing required parameter is reported before
        // an extra entity parameter.
        assertThatEntityParametersAreConsistentAgainstMethod(entity, methodDto, strict);
        assertThatAllEntityParametersExistsInMethod(entity, methodDto);
    }

    private void assertThatEntityParametersAreConsistentAgainstMethod(
            ScheduledTasksTable entity, ScheduledTaskMethodDto methodDto, boolean strict) {

        for (ScheduledTaskMethodDto.Parameter methodParameterDto : methodDto.getParameters()) {

            // A parameter is required only when it is neither optional nor has a default; a
            // non-optional parameter with default "10" may be absent from the entity.
            boolean isParameterRequired = !methodParameterDto.getIsOptional() && methodParameterDto.getDefaultValue() == null;
            Optional<ScheduledTasksParametersTable> parameterEntityOpt =
                    scheduledTaskParameterFinder.findInEntity(entity).by(methodParameterDto);

            if (!parameterEntityOpt.isPresent()) {

                if (isParameterRequired) {
                    throw new ScheduledTaskParameterNotFoundException(
                            String.format("Parameter of method %s at position %d of type %s is required, but entity parameter is not present",
                                    methodDto, methodParameterDto.getPosition(), methodParameterDto));
                }

                // An absent parameter that is not required is accepted and gets no type or
                // emptiness check.
                continue;
            }

            ScheduledTasksParametersTable parameterEntity = parameterEntityOpt.get();
            // Types must match as exact strings; StringUtils.equals treats two nulls as equal and
            // a single null as different.
            if (!StringUtils.equals(parameterEntity.getParameter_type(), methodParameterDto.getType())) {
                throw new ScheduledTaskParameterNotCompatibleException(
                        String.format("Parameter of method %s at position %d of type %s is not compatible with entity parameter of type %s in entity of id %d",
                                methodDto, methodParameterDto.getPosition(), methodParameterDto, parameterEntity.getParameter_type(), entity.getId()));
            }

            boolean isParameterEmptyAnywhere = isParameterEmptyAnywhere(parameterEntity);
            // Emptiness matters only for required parameters; optional or defaulted ones may hold
            // empty values.
            if (isParameterRequired && isParameterEmptyAnywhere) {
                if (strict) {
                    throw new ScheduledTaskParameterNotCompatibleException(
                            String.format("Parameter of method %s at position %d of type %s is required, but entity parameter is empty or one of its values is empty",
                                    methodDto, methodParameterDto.getPosition(), methodParameterDto));
                }

                // In lenient mode the loop goes on to the next parameter after this warning.
                log.warn("Parameter of method {} at position {} of type {} is required, but entity parameter is empty or one of its values is empty",
                        methodDto, methodParameterDto.getPosition(), methodParameterDto);
            }
        }
    }

    /**
     * An array counts as empty when it has no elements or any element is null or "", so ["a",""]
     * is empty; a single value is empty only when it is null or "".
     */
    private boolean isParameterEmptyAnywhere(ScheduledTasksParametersTable parameterEntity) {
        if (scheduledTaskHelper.isArray(parameterEntity)) {
            List<String> values = scheduledTaskHelper.getParameterValues(parameterEntity);
            return values.isEmpty() || values.stream().anyMatch(StringUtils::isEmpty);
        } else {
            String value = scheduledTaskHelper.getParameterValue(parameterEntity);
            return StringUtils.isEmpty(value);
        }
    }

    /**
     * Fails on the first entity parameter with no counterpart in the method, so parameters left
     * over from another signature are rejected.
     */
    private void assertThatAllEntityParametersExistsInMethod(ScheduledTasksTable entity, ScheduledTaskMethodDto methodDto) {
        for (ScheduledTasksParametersTable entityParameter : entity.getScheduled_tasks_parameters()) {
            scheduledTaskParameterFinder.findInMethod(methodDto).by(entityParameter).orElseThrow(() ->
                    new ScheduledTaskParameterNotCompatibleException(
                            String.format("Entity parameter with id %s at position %d does not exists in method %s",
                                    entity.getId(), entityParameter.getParameter_position(), methodDto)));
        }
    }
}
