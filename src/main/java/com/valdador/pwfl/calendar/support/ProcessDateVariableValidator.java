/*
 * Decides whether a process variable can serve as a calendar date source and whether it holds an
 * array. Ids of date or date-time system header fields pass without any lookup. Other ids are
 * looked up as data fields of the process definition, and their type comes from
 * VariableTypeResolver. A missing process or field raises ResolvingProcessVariableTypeException
 * with a localized message naming the variable and the process.
 */
package com.valdador.pwfl.calendar.support;

import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.administration.processHeaderField.ProcessHeaderFieldType;
import com.valdador.pwfl.administration.processHeaderField.ValueSearchModelType;
import com.valdador.pwfl.calendar.exception.ResolvingProcessVariableTypeException;
import com.valdador.pwfl.core.type.ArrayType;
import com.valdador.pwfl.core.type.DateTimeType;
import com.valdador.pwfl.core.type.DateType;
import com.valdador.pwfl.core.type.StringType;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.workflow.variable.VariableTypeResolver;

import java.util.Arrays;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class ProcessDateVariableValidator {

	/**
	 * Header field values whose search model type is DATE or DATETIME, built once when the class
	 * loads.
	 */
	public static final List<String> VALID_HEADER_IDS = Arrays.stream(ProcessHeaderFieldType.values())
			.filter(header -> header.getType().equals(ValueSearchModelType.DATE)
					|| header.getType().equals(ValueSearchModelType.DATETIME))
			.map(ProcessHeaderFieldType::getValue)
			.toList();

	private final VariableTypeResolver variableTypeResolver;
	private final MessageHelperBean messageHelper;

	public boolean isValidProcessDefDateVariable(String variableId, String processDefId) {
		if (VALID_HEADER_IDS.contains(variableId)) {
			return true;
		}

		WorkflowProcess workflowProcess = SharkFunctions.getWorkflowProcessByDefId(processDefId);

		// A missing process and a missing field both give the same exception and message.
		if (workflowProcess == null) {
			throw new ResolvingProcessVariableTypeException(
					messageHelper.getMessage("Nie_mozna_okreslic_typu_zmiennej_procesu",
							new Object[] { variableId, processDefId }));
		}
		DataField variableField = workflowProcess.getDataField(variableId);
		if (variableField == null) {
			throw new ResolvingProcessVariableTypeException(
					messageHelper.getMessage("Nie_mozna_okreslic_typu_zmiennej_procesu",
							new Object[] { variableId, processDefId }));
		}

		Type<?> type = variableTypeResolver.guessType(variableField);
		boolean arrayType = variableTypeResolver.isArrayType(variableField);
		// A scalar must be a date or date-time, but array elements may also be strings, so a plain
		// string variable is rejected while a string array is accepted.
		if (arrayType) {
			// Relies on guessType returning an ArrayType whenever isArrayType is true.
			Type<?> elementType = ((ArrayType) type).getElementType();
			return elementType instanceof StringType
					|| elementType instanceof DateType
					|| elementType instanceof DateTimeType;
		} else {
			return type instanceof DateType
					|| type instanceof DateTimeType;
		}
	}

	/**
	 * Uses the same lookup and errors as isValidProcessDefDateVariable, but only reports whether
	 * the data field is an array.
	 */
	public boolean isArrayType(String variableId, String processDefId) {
		if (VALID_HEADER_IDS.contains(variableId)) {
			return false; // system header fields are never arrays
		}

		WorkflowProcess workflowProcess = SharkFunctions.getWorkflowProcessByDefId(processDefId);

		if (workflowProcess == null) {
			throw new ResolvingProcessVariableTypeException(
					messageHelper.getMessage("Nie_mozna_okreslic_typu_zmiennej_procesu",
							new Object[] { variableId, processDefId }));
		}
		DataField variableField = workflowProcess.getDataField(variableId);
		if (variableField == null) {
			throw new ResolvingProcessVariableTypeException(
					messageHelper.getMessage("Nie_mozna_okreslic_typu_zmiennej_procesu",
							new Object[] { variableId, processDefId }));
		}

		return variableTypeResolver.isArrayType(variableField);
	}

}
