/*
 * Turns the values of a workflow context map into typed Variable objects for each formal parameter
 * and data field of a process definition. The process-instance methods run inside a Shark
 * transaction to find the package and definition id, then join the package-based path, which
 * creates parameters first and data fields second. Each raw value is converted by resolveValue
 * according to the type guessed by VariableTypeResolver, and the variable is built mutable or
 * immutable; conversion failures are logged and give null values.
 */
package com.valdador.pwfl.workflow.variable;

import com.google.common.collect.Maps;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.core.type.ArrayType;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.transaction.SharkTransactionManager;
import com.valdador.pwfl.transaction.SharkTransactional;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.DataFields;
import org.enhydra.shark.xpdl.elements.FormalParameter;
import org.enhydra.shark.xpdl.elements.FormalParameters;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;
import org.joda.time.format.DateTimeParser;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Slf4j
@Component
@Provides(VariableFactory.class)
public class VariableFactoryImpl implements VariableFactory {

  /**
   * Separator for array values sent as one string.
   */
  private final static String ARRAY_VALUES_SPLITTER = ";";

  /**
   * Parsers are tried in order, so text with seconds matches the first pattern and text ending at
   * minutes matches the second; anything else fails to parse.
   */
  private static final DateTimeFormatter DATETIME_FORMATTER = new DateTimeFormatterBuilder()
      .append(null, new DateTimeParser[]{
          // to parse values in format "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd HH:mm"
          DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").getParser(),
          DateTimeFormat.forPattern("yyyy-MM-dd HH:mm").getParser()})
      .toFormatter();

  @Autowired
  private VariableTypeResolver variableTypeResolver;

  @Autowired
  private SharkTransactionManager sharkTxManager;

  @Override
  @SharkTransactional
  public Map<String, Variable> createVariables(String processId, String activityId,
      Map<String, Object> context, boolean compatibleValuesTypes) {
    return createVariables(processId, activityId, context, false, compatibleValuesTypes);
  }

  @Override
  @SharkTransactional
  public Map<String, Variable> createImmutableVariables(String processId, String activityId,
      Map<String, Object> context, boolean compatibleValuesTypes) {
    return createVariables(processId, activityId, context, true, compatibleValuesTypes);
  }

  @Override
  public Map<String, Variable> createVariables(Package pack, String processDefId,
      String activityDefId, Map<String, Object> context, boolean compatibleValuesTypes) {
    return createVariables(pack, processDefId, context, false, compatibleValuesTypes);
  }

  @Override
  public Map<String, Variable> createImmutableVariables(Package pack, String processDefId,
      String activityDefId, Map<String, Object> context, boolean compatibleValuesTypes) {
    return createVariables(pack, processDefId, context, true, compatibleValuesTypes);
  }

  private Map<String, Variable> createVariables(String processId, String activityId,
      Map<String, Object> context, boolean immutableVariables, boolean compatibleValuesTypes) {
    try {
      // Reads the current Shark transaction from the manager to look up the package and definition
      // id of the running process.
      SharkTransaction st = sharkTxManager.getSharkTransaction();
      Package pack = XpdlPackageManager.getInstance().getPackageByProcessId(st, processId);
      String processDefId = buildProcessDefId(st, processId);
      // Only an existing ActivityId entry is replaced with the given activity id; the caller's map
      // is changed in place, and no entry is added when the key is absent.
      if (context.containsKey("ActivityId")) {
        context.put("ActivityId", activityId);
      }
      return createVariables(pack, processDefId, context, immutableVariables,
          compatibleValuesTypes);
    } catch (Exception e) {
      // Any lookup or creation failure is rethrown as VariableCreationException, keeping the
      // cause.
      throw new VariableCreationException(e.getMessage(), e);
    }
  }

  private Map<String, Variable> createVariables(Package pack, String processDefId,
      Map<String, Object> context, boolean immutableVariables, boolean compatibleValuesTypes) {
    try {
      Map<String, Variable> variables = Maps.newHashMap();
      WorkflowProcess workflowProcess = pack.getWorkflowProcess(processDefId);
      // Parameters go in first, so a data field with the same id replaces the parameter's variable
      // in the result.
      variables.putAll(
          createFormalParameters(workflowProcess.getFormalParameters(), pack, processDefId, context,
              immutableVariables, compatibleValuesTypes));
      DataFields processFields = workflowProcess.getDataFields();
      for (int i = 0; i < processFields.size(); i++) {
        DataField field = (DataField) processFields.get(i);
        // A field with no entry in the context receives null, and every conversion path in
        // resolveValue keeps it null.
        Variable variable = createVariable(field, context.get(field.getId()),
            immutableVariables, compatibleValuesTypes);
        variables.put(variable.getId(), variable);
      }
      return variables;
    } catch (Exception e) {
      throw new VariableCreationException(e.getMessage(), e);
    }
  }


  private String buildProcessDefId(SharkTransaction sharkTransaction, String processId) {
    return SharkFunctions.getProcessDefId(sharkTransaction, processId);
  }

  private Variable createVariable(DataField field, Object value, boolean immutable,
      boolean compatibleValuesTypes) {
    // The guessed type may differ from the XPDL basic type read two lines below; both are handed
    // to the variable.
    Type<?> type = variableTypeResolver.guessType(field);
    Object resolvedValue = resolveValue(value, type, compatibleValuesTypes, field.getId());
    String basicType = field.getDataType().getDataTypes().getBasicType().getType();
    return createVariableInstance(field.getId(), field.getName(), type, Types.get(basicType),
        resolvedValue, immutable);
  }

  private Variable createVariableInstance(String id, String name, Type<?> type, Type<?> basicType,
      Object value, boolean immutable) {
    // If type.isInstance rejects the resolved value, the variable is declared with the XPDL basic
    // type instead of the guessed one.
    Type<?> safeType = type.isInstance(value) ? type : basicType;

    if (immutable) {
      return new ImmutableVariable(id, name, safeType, basicType, value);
    }
    return new VariableImpl(id, name, safeType, basicType, value);
  }

  private Map<String, Variable> createFormalParameters(FormalParameters formalParameters,
      Package pack, String processDefId, Map<String, Object> context, boolean immutableVariables,
      boolean compatibleValuesTypes) {
    Map<String, Variable> variables = Maps.newHashMap();
    for (int i = 0; i < formalParameters.size(); i++) {
      FormalParameter parameter = (FormalParameter) formalParameters.get(i);
      Variable variable = createFormalParameter(parameter, context.get(parameter.getId()), pack,
          processDefId, immutableVariables, compatibleValuesTypes);
      variables.put(variable.getId(), variable);
    }
    return variables;
  }

  private Variable createFormalParameter(FormalParameter parameter, Object value, Package pack,
      String processDefId, boolean immutable, boolean compatibleValuesTypes) {
    Type<?> type = variableTypeResolver.guessType(parameter, pack, processDefId);
    Object resolvedValue = resolveValue(value, type, compatibleValuesTypes, parameter.getId());
    String basicType = parameter.getDataType().getDataTypes().getBasicType().getType();
    // Mode is matched as a substring: OUT and INOUT keep the caller's flag, while a parameter
    // whose mode lacks OUT, such as IN, is always immutable.
    immutable = immutable || !parameter.getMode().contains("OUT");
    return createVariableInstance(parameter.getId(), null, type, Types.get(basicType),
        resolvedValue, immutable);
  }

  private Object resolveValue(Object value, Type<?> type, boolean compatibleValuesTypes,
      String variableId) {
    try {
      // Array types are split and converted element by element, whatever compatibleValuesTypes
      // says.
      if (type instanceof ArrayType) {
        if (value == null) {
          return value;
        }
        // Array values arrive as one ";"-joined string, or as the elements themselves; the -1 limit
        // keeps trailing empties, so "1;;" gives three elements, the last two null.
        String[] splitted = value instanceof String[] ? (String[]) value : ((String) value).split(ARRAY_VALUES_SPLITTER, -1);
        Object[] values = new Object[splitted.length];
        for (int i = 0; i < splitted.length; i++) {
          values[i] = resolveSingleValue(splitted[i], type, variableId);
        }
        return type.read(values);
      } else {
        // With compatible types the value is taken as already typed: only DATE text and DATETIME
        // Date objects are converted, everything else is returned unchanged.
        if (compatibleValuesTypes) {
          return parseSingleValue(value, type, variableId);
        }

        // Otherwise the value is first turned into text, so numbers, booleans and dates from any
        // source go through the string parsers.
        return resolveSingleValue(prepareStringValue(value), type, variableId);
      }
    } catch (Exception e) {
      // Conversion errors never reach the caller; the variable simply gets a null value.
      log.warn("Could not resolve value [" + value
          + "] of variable [" + variableId + "] with resolved type '" + type + "'");
      log.warn(e.getMessage(), e);
      return null;
    }
  }

  private String prepareStringValue(Object value) {
    if (value == null) {
      return null;
    }
    // Dates are formatted with seconds so the DATETIME formatter's first pattern can read them
    // back; a DATE type keeps only the first ten characters.
    if (value instanceof Date) {
      Date dateValue = (Date) value;
      java.text.SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

      return sdf.format(dateValue);
    }

    return value.toString();
  }

  private Object parseSingleValue(Object value, Type<?> type, String variableId) {
    if (type == Types.DATE) {
      // The cast requires a String; another value type throws ClassCastException and ends as null
      // in resolveValue.
      return StringUtils.hasText((String) value) ? LocalDate
          .parse(prepareDateValue((String) value), DateTimeFormat.forPattern("yyyy-MM-dd")) : null;
    }
    if (type == Types.DATETIME) {
      // Only java.util.Date values convert; DATETIME text in compatible mode yields null.
      return value != null && value instanceof Date ? new LocalDateTime((Date) value) : null;
    }

    return value;
  }

  private Object resolveSingleValue(String value, Type<?> type, String variableId) {
    if (type == Types.INTEGER || type == Types.INTEGER_ARRAY) {
      // integer values may be stored as doubles, ex. "1.0"
      if (StringUtils.hasText(value)) {
        if (value.contains(".")) {
          // The fraction is cut, not rounded: "1.0" gives 1 and "2.9" gives 2.
          return Double.valueOf(value).longValue();
        }
        return Long.valueOf(value);
      }
      return null;

    } else if (type == Types.FLOAT || type == Types.FLOAT_ARRAY) {
      return StringUtils.hasText(value) ?
          Double.valueOf(value) : null;
    } else if (type == Types.DATE || type == Types.DATE_ARRAY) {
      // Text shorter than the ten characters of yyyy-MM-dd gives null rather than a substring
      // error; longer text keeps only its date part.
      return StringUtils.hasText(value) && value.length() >= 10 ?
          LocalDate.parse(prepareDateValue(value), DateTimeFormat.forPattern("yyyy-MM-dd")) : null;
    } else if (type == Types.DATETIME || type == Types.DATETIME_ARRAY) {
      // Text with milliseconds is cut to 19 characters before parsing; text with only a date part
      // fails to parse and resolves to null through the catch.
      return StringUtils.hasText(value) ? LocalDateTime
          .parse(prepareDateTimeValue(value), DATETIME_FORMATTER) : null;
    } else if (type == Types.BOOLEAN || type == Types.BOOLEAN_ARRAY) {
      // Boolean.valueOf is true only for "true" in any case; "yes" or "1" give false.
      return StringUtils.hasText(value) ? Boolean.valueOf(value) : null;
    }
    return value;
  }

  private String prepareDateValue(String date) {
    // Only the DATE path of resolveSingleValue checks for ten characters first; on the compatible
    // path shorter text makes substring throw, and the value resolves to null.
    return date.substring(0, 10);
  }

  private String prepareDateTimeValue(String dateTime) {
    // cut off anything past "yyyy-MM-dd HH:mm:ss", ex. milliseconds
    if (dateTime != null && dateTime.length() > 19) {
      return dateTime.substring(0, 19);
    }
    return dateTime;
  }

}
