/*
 * Builds display-ready entries for the process fields configured for a process definition, or for
 * one activity of it, from the live values of a running process. Both public entry points load the
 * configured fields and stop early when there are none, then share one resolve step. That step
 * opens a Shark transaction, reads the process's XPDL package and its process or activity context,
 * and turns each field into a record. Each record holds the variable id, the data field name, a
 * translated name for the locale and a formatted value. Formatting sends numeric values to the
 * display value builder and all other values to the PDF variable formatter.
 */
package com.valdador.pwfl.administration.processField;

import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.core.type.ArrayType;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.summary.pdf.PdfGenerationVariableFormatter;
import com.valdador.pwfl.workflow.variable.ExtendedVariableTypeResolver;
import com.valdador.pwfl.workflow.variable.Variable;
import com.valdador.pwfl.workflow.variable.VariableFactory;
import com.valdador.pwfl.workflow.variable.format.DisplayValueBuilder;
import com.valdador.pwfl.workflow.variable.type.VariableType;

import java.beans.ConstructorProperties;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;
import org.enhydra.shark.xpdl.elements.DataField;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor(onConstructor_ = @ConstructorProperties({
        "processFieldService", "processService", "activityService", "variableFactory",
        "displayValueBuilder", "pdfGenerationVariableFormatter", "extendedVariableTypeResolver", "transactionWrapper"
}))
public class ConfiguredProcessFieldValueResolver {

    private final ProcessFieldService processFieldService;
    private final ProcessService processService;
    private final ActivityService activityService;
    private final VariableFactory variableFactory;
    private final DisplayValueBuilder displayValueBuilder;
    private final PdfGenerationVariableFormatter pdfGenerationVariableFormatter;
    private final ExtendedVariableTypeResolver extendedVariableTypeResolver;
    private final TransactionWrapper transactionWrapper;

    // The second argument passed to the field lookup is null. When no fields are configured, an
    // empty list is returned before any transaction is opened.
    public List<ResolvedProcessField> resolveForProcess(String processId, String processDefId, Locale locale) {
        var processFields = this.processFieldService.getProcessFields(processDefId, null);
        if (CollectionUtils.isEmpty(processFields)) {
            return List.of();
        }

        return this.resolve(processId, null, processDefId, processFields, locale);
    }

    // Uses only the fields configured for the given activity definition, and later reads that
    // activity's context instead of the process context.
    public List<ResolvedProcessField> resolveForActivity(String processId, String activityId, String processDefId, String activityDefId, Locale locale) {
        var processFields = this.processFieldService.getProcessFieldsForActivity(processDefId, activityDefId);
        if (CollectionUtils.isEmpty(processFields)) {
            return List.of();
        }

        return this.resolve(processId, activityId, processDefId, processFields, locale);
    }

    private List<ResolvedProcessField> resolve(String processId, @Nullable String activityId, String processDefId,
                                               List<ProcessField> processFields, Locale locale) {
        // Every read below, including the package lookup and the context fetch, runs inside the
        // callback, so it sees the same transaction handle t.
        return this.transactionWrapper.doInSneakySharkTransaction(t -> {
            I18Nxpdl i18n = new I18Nxpdl(locale);

            org.enhydra.shark.xpdl.elements.Package processPackage = XpdlPackageManager.getInstance().getPackageByProcessId(t, processId);
            Map<String, Object> processContext;
            // A null activityId marks a process-level call, so it picks which context map is read.
            // The same map is later used to format array values.
            if (activityId == null) {
                processContext = this.processService.getProcessContext(processId);
            } else {
                processContext = this.activityService.getActivityContext(processId, activityId);
            }
            Map<String, Variable> variables = this.variableFactory.createVariables(processId, activityId, processContext, false);

            return processFields.stream()
                    .map(processField -> {
                        // The data field can be absent from the XPDL. In that case the configured
                        // variable id is used as the name, and the translation also falls back to
                        // that id.
                        DataField dataField = processPackage.getWorkflowProcess(processDefId)
                                .getDataField(processField.getVariableId());
                        var originalName = dataField == null ? processField.getVariableId() : dataField.getName();

                        // The key is built from the package id, the process definition id and the
                        // variable id. When no translation exists for the locale,
                        // getStringWithDefault returns the untranslated name.
                        var i18nKey = XpdlKey.forPackage(processPackage.getId()).forProcess(processDefId)
                                .forDataField(processField.getVariableId()).getKey();
                        var translatedName = i18n.getStringWithDefault(i18nKey, originalName);

                        var variable = variables.get(processField.getVariableId());
                        var displayValue = this.formatDisplayValue(dataField, variable, processContext, locale);
                        var variableType = this.extendedVariableTypeResolver.resolveExtendedVariableType(dataField);

                        // Records keep the order of the configured field list, because the stream
                        // maps one to one without sorting or filtering.
                        return new ResolvedProcessField(processField.getVariableId(), originalName, translatedName, displayValue, variableType);
                    })
                    .toList();
        }, true);
    }

    // Returns an empty string for a missing variable or a null value. Otherwise it picks the
    // numeric builder or the PDF formatter for each value. Array variables are read again from the
    // raw context entry rather than from the variable's value.
    public String formatDisplayValue(DataField dataField, Variable variable, Map<String, Object> context, Locale locale) {
        if (variable == null || variable.getValue() == null) {
            return "";
        }

        if (variable.getType() instanceof ArrayType) {
            Object value = context.get(variable.getId());
            if (value == null) {
                return "";
            }

            var values = new ArrayList<String>();
            // The limit of -1 keeps empty and trailing parts. For example, "3;;7;" splits into
            // "3", "", "7" and "", so the joined result still has four ';'-separated slots in the
            // same positions.
            var valueList = Arrays.asList(value.toString().split(";", -1));
            for (int i = 0; i < valueList.size(); i++) {
                var x = valueList.get(i);
                var v = Objects.toString(x, "");
                // Each element here is a String, so the Number checks in the numeric helpers never
                // match. Only the variable's type being one of the integer or float types makes
                // the builder handle it. Otherwise the formatter gets the element's index i.
                var vv = this.isNumericVariable(dataField, x, variable.getType())
                        ? this.displayValueBuilder.buildDisplayValue(dataField, v)
                        : this.pdfGenerationVariableFormatter.getStringValue(variable, i, v, locale);
                values.add(vv);
            }

            return String.join(";", values);
        } else {
            var v = variable.getValue();
            var vv = Objects.toString(v, "");
            // For a scalar, a Number value counts as numeric when the data field is declared
            // INTEGER or FLOAT. The variable type alone also counts, so either condition sends the
            // value to the builder.
            return this.isNumericVariable(dataField, v, variable.getType())
                    ? this.displayValueBuilder.buildDisplayValue(dataField, vv)
                    : this.pdfGenerationVariableFormatter.getStringValue(variable, context, locale);
        }
    }

    // True when either the integer or the float test holds, so a value of either kind gets the
    // same display builder path.
    private boolean isNumericVariable(DataField dataField, Object varValue, Type<?> type) {
        return isIntegerValue(dataField, varValue, type) || isFormFloatValue(dataField, varValue, type);
    }

    private boolean isFormFloatValue(DataField dataField, Object value, Type<?> type) {
        // The data field's variable type is looked up only when the value is a Number, because &&
        // stops early. The type comparisons use identity with the shared Types constants.
        return (value instanceof Number && VariableType.getVariableType(dataField).equals(VariableType.FLOAT)) ||
                type == Types.FLOAT || type == Types.FLOAT_ARRAY;
    }

    private boolean isIntegerValue(DataField dataField, Object value, Type<?> type) {
        return (value instanceof Number num && VariableType.getVariableType(dataField).equals(VariableType.INTEGER)) ||
                type == Types.INTEGER || type == Types.INTEGER_ARRAY;
    }
}
