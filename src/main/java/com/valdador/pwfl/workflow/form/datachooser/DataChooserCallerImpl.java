/*
 * Runs a data chooser for a process variable. The chooser's JSON definition is read from the
 * DATA_CHOOSER_DEFINITION extended attribute of the variable's data field and parsed into a
 * declaration. Variables are built from the activity context, with form values laid over it.
 * Evaluation runs while DataChooserContext is activated; the evaluator stores the built parameters
 * into that context. The filled result is then cached per variable, declaration and context.
 */
package com.valdador.pwfl.workflow.form.datachooser;

import com.google.common.collect.Maps;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.dcValidator.CacheValidator.DataChooserCache;
import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.component.ComponentQueryData;
import com.valdador.pwfl.workflow.form.datachooser.declaration.DataChooserDeclaration;
import com.valdador.pwfl.workflow.form.datachooser.declaration.DataChooserReader;
import com.valdador.pwfl.workflow.variable.Variable;
import com.valdador.pwfl.workflow.variable.VariableFactory;

import java.util.Date;
import java.util.Map;

import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DataChooserCallerImpl implements DataChooserCaller {

    @Autowired
    private DataChooserReader dataChooserReader;
    @Autowired
    private VariableFactory variableFactory;
    @Autowired
    private ActivityService activityService;
    @Autowired
    private DataChooserEvaluator evaluator;

    /**
     * Convenience overload with an empty form context, so only activity values are used.
     */
    public DataChooserResult call(String variableId, String processId, String activityId, ComponentQueryData queryData) {
        return call(variableId, processId, activityId, queryData, Maps.<String, Object> newHashMap());
    }

    @Override
    public DataChooserResult call(String variableId, String processId, String activityId, DataChooserDeclaration declaration, ComponentQueryData queryData,
            Map<String, Variable> variables) {
        // The result starts from the query's pagination and is handed to the context, so the
        // invoked chooser can fill it before its data is cached.
        DataChooserResult result = new DataChooserResult(queryData.getPagination());
        // Activation has to come before the evaluator runs, because the evaluator stores
        // parameters into DataChooserContext.current().
        DataChooserContext.activate(processId, activityId, queryData, result, declaration.getMappings().values());
        try {
            ActivityContextMap contextMap = new ActivityContextMap(processId, activityId, variables);
            evaluator.call(declaration, contextMap);
            // Skipped when evaluation throws, so failed runs are never cached.
            DataChooserCache.get().put(variableId, declaration, contextMap, result.getData());
        } finally {
            // Runs on success and on failure, so no context stays active after the call.
            DataChooserContext.deactivate();
        }
        return result;
    }

    public DataChooserResult call(String variableId, String processId, String activityId, ComponentQueryData queryData, Map<String, Object> formContext) {
        // Resolves the process by id and the data field by the variable id; the chooser definition
        // lives in that field's extended attributes.
        ExtendedAttributes extAttrs = SharkFunctions.getWorkflowProcessById(processId)
                .getDataField(variableId)
                .getExtendedAttributes();
        String definitionJson = getDataChooserDefinition(extAttrs);

        DataChooserDeclaration declaration = dataChooserReader.readDataChooser(definitionJson);
        return call(variableId, processId, activityId, declaration, queryData, variables(formContext, processId, activityId));
    }

    /**
     * Returns null when the attribute is absent.
     */
    private String getDataChooserDefinition(ExtendedAttributes extAttrs) {
        ExtendedAttribute attribute = extAttrs.getFirstExtendedAttributeForName("DATA_CHOOSER_DEFINITION");
        if (attribute == null) {
            return null;
        }
        return attribute.getVValue();
    }

    private Map<String, Variable> variables(Map<String, Object> context, String processId, String activityId) {
        return variableFactory.createImmutableVariables(processId, activityId, readContext(context, processId, activityId), false);
    }

    /**
     * Keys come only from the activity context, so form entries with no matching activity key are
     * dropped. A null form context is treated as empty. A non-null form value replaces the
     * activity value. A Date with no form value is formatted with the yyyy-MM-dd HH:mm:ss pattern.
     */
    private Map<String, Object> readContext(Map<String, Object> formContext, String processId, String activityId) {
        Map<String, Object> context = Maps.newHashMap();
        formContext = (formContext == null) ? Maps.<String, Object> newHashMap() : formContext;

        Map<String, Object> activityContext = activityService.getActivityContext(processId, activityId);
        for (String id : activityContext.keySet()) {
            Object value = activityContext.get(id);
            Object sValue = formContext.get(id);
            if (sValue == null && value != null & value instanceof Date) {
                LocalDateTime date = new LocalDateTime(value);
                sValue = date.toString(DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss"));
            }
            context.put(id, sValue == null ? value : sValue);
        }
        return context;
    }
}
