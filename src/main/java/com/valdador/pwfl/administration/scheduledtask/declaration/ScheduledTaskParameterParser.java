/*
 * Turns the stored parameter rows of a scheduled task into parameter declarations, keyed by the id
 * of the matching component parameter definition. For each row, getParsed asks ScheduledTaskHelper
 * for the component parameter id and finds the definition with that id. It then checks the row's
 * stored type name against the definition's Java type, and builds either an array or a single
 * declaration, parsing each raw string with CoreTools. An empty raw value becomes a null value;
 * for a required parameter this is only logged as a warning. An unknown id, a type mismatch or an
 * unparsable value throws, so one bad row fails the whole parse.
 */
package com.valdador.pwfl.administration.scheduledtask.declaration;

import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.util.CoreTools;
import com.valdador.pwfl.administration.scheduledtask.service.ScheduledTaskHelper;
import com.valdador.pwfl.component.ParameterDefinition;
import com.valdador.pwfl.core.type.ArrayType;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.workflow.component.declaration.ArrayParameterDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ParameterDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ParameterValue;
import com.valdador.pwfl.workflow.component.declaration.SingleParameterDeclaration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class ScheduledTaskParameterParser {

    @Autowired
    private ScheduledTaskHelper scheduledTaskHelper;

    /**
     * An empty row list gives an empty map, and definitions with no row are simply absent from the
     * result. If two rows resolve to the same id, the later row overwrites the earlier one in the
     * HashMap.
     */
    public Map<String, ParameterDeclaration> getParsed(List<ScheduledTasksParametersTable> tableParameters,
                                                       List<ParameterDefinition<?>> componentParameters) {
        Map<String, ParameterDeclaration> result = new HashMap<>();

        for (ScheduledTasksParametersTable tableParameter : tableParameters) {
            String id = scheduledTaskHelper.getComponentParameterId(tableParameter);
            ParameterDefinition<?> componentParameter = findById(componentParameters, id);

            ParameterDeclaration declaration = createDeclaration(tableParameter, componentParameter);
            result.put(componentParameter.getId(), declaration);
        }
        return result;
    }

    /**
     * Linear search in which the first definition with an equal id wins. The RuntimeException
     * propagates out of getParsed, so no partial map is returned.
     */
    private ParameterDefinition<?> findById(List<ParameterDefinition<?>> componentParameters, String id) {
        for (ParameterDefinition<?> componentParameter : componentParameters) {
            if (componentParameter.getId()
                .equals(id)) {
                return componentParameter;
            }
        }
        throw new RuntimeException("Not found parameter for scheduled task with id: " + id);
    }

    private ParameterDeclaration createDeclaration(ScheduledTasksParametersTable tableParameter,
                                                   ParameterDefinition<?> componentParameter) {
        Type<?> type = componentParameter.getType();
        // Validating before branching means a row whose type does not match is never parsed.
        validateType(tableParameter.getParameter_type(), type);

        // The array branch casts the definition's type to ArrayType, so an array parameter is
        // expected to carry an ArrayType.
        if (componentParameter.isArray()) {
            return buildArrayDeclaration(tableParameter, componentParameter, type);
        } else {
            return buildSingleDeclaration(tableParameter, componentParameter, type);
        }
    }

    private ParameterDeclaration buildArrayDeclaration(ScheduledTasksParametersTable tableParameter,
                                                       ParameterDefinition<?> componentParameter, Type<?> type) {
        List<String> rawValues = scheduledTaskHelper.getComponentArrayValue(tableParameter);

        ArrayParameterDeclaration arrayDeclaration = new ArrayParameterDeclaration();
        Type<?> componentType = ((ArrayType) type).getElementType();
        // A parameter counts as required only when it is neither optional nor defaulted. For
        // example, optional=false with a default value gives false, so no warning is logged.
        boolean isParameterRequired = !componentParameter.isOptional() && !componentParameter.hasDefaultValue();

        for (String rawValue : rawValues) {
            // An empty element is still appended, as a null value, so the declaration keeps one
            // entry per raw value. For example, ["a", "", "b"] yields three values, the middle one
            // null.
            if (StringUtils.isEmpty(rawValue) && isParameterRequired) {
                log.warn("Parameter at position {} of type {} is required, but provided parameter has one of its values empty",
                        tableParameter.getParameter_position(), tableParameter.getParameter_type());
            }
            Object value = resolveValue(rawValue, componentType);
            // Unchecked cast so ParameterValue can hold the element type alongside an untyped
            // value.
            ParameterValue paramValue = new ParameterValue((Type<Object>) componentType, value);
            arrayDeclaration.addValue(paramValue);
        }

        return arrayDeclaration;
    }

    private SingleParameterDeclaration buildSingleDeclaration(ScheduledTasksParametersTable tableParameter,
                                                              ParameterDefinition<?> componentParameter, Type<?> type) {
        String rawValue = scheduledTaskHelper.getComponentValue(tableParameter);
        boolean isParameterRequired = !componentParameter.isOptional() && !componentParameter.hasDefaultValue();
        // Only a warning: the empty value still resolves to null and the declaration is built.
        if (StringUtils.isEmpty(rawValue) && isParameterRequired) {
            log.warn("Parameter at position {} of type {} is required, but provided parameter is empty",
                    tableParameter.getParameter_position(), tableParameter.getParameter_type());
        }


        Object value = resolveValue(rawValue, type);
        ParameterValue paramValue = new ParameterValue((Type<Object>) type, value);
        return new SingleParameterDeclaration(paramValue);
    }

    /**
     * Compares against Class.getName(), so the stored type must be the fully qualified name, for
     * example "java.lang.Integer". A short name such as "Integer" fails.
     */
    private void validateType(String tableType, Type<?> type) {
        if (!tableType.equals(type.javaType()
                .getName())) {
            throw new RuntimeException("Not passing types: " + tableType + ", " + type.javaType()
                    .getName());
        }
    }


    /**
     * Both null and "" short-circuit to null before parsing. Any non-empty string that CoreTools
     * parses to null is reported as an unsupported type, even when the type itself is the same one
     * used elsewhere.
     */
    private Object resolveValue(String value, Type<?> type) {
        if (StringUtils.isEmpty(value)) {
            return null;
        }

        Object parsedValue = CoreTools.parseStringToObject(value, type.javaType());
        if (parsedValue != null) {
            return parsedValue;
        }

        throw new IllegalArgumentException("Not supported type " + type.name() + " for scheduled task components");
    }

}
