/*
 * Describes each column a workflow variable value can be stored in: how a string value is bound as
 * a named parameter of a Hibernate SQLQuery, and how the value is read back from a
 * WorkflowDataMeta row. Callers pass the string form to format, which hands it to the constant's
 * formatter lambda. Only the text column is marked as replaceable.
 */
package com.valdador.pwfl.workflow.variable.type;

import com.talrarex.database.workflow.WorkflowDataMeta;
import com.valdador.pwfl.workflow.variable.type.util.TripleConsumer;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.hibernate.SQLQuery;

@AllArgsConstructor
public enum WorkflowDataColumn {

	variablevaluevchar((query, parameterName, variableValue) -> query.setString(parameterName, variableValue), true) {
		@Override
		public Object getValueFromMeta(WorkflowDataMeta entity) {
			return entity.getVariableValueVChar();
		}
	},

	/**
	 * Parsing happens while binding, so text that is not a number makes format throw
	 * NumberFormatException.
	 */
	variablevaluedbl((query, parameterName, variableValue) -> query.setDouble(parameterName, Double.parseDouble(variableValue)), false) {
		@Override
		public Object getValueFromMeta(WorkflowDataMeta entity) {
			return entity.getVariableValueDbl();
		}
	},

	variablevaluelong((query, parameterName, variableValue) -> query.setLong(parameterName, Long.parseLong(variableValue)), false) {
		@Override
		public Object getValueFromMeta(WorkflowDataMeta entity) {
			return entity.getVariableValueLong();
		}
	},

	variablevaluebool((query, parameterName, variableValue) -> {
		boolean booleanValue = Boolean.parseBoolean(variableValue);
		// Stored as the text 1 or 0; parseBoolean gives true only for true in any case, so yes or
		// null are stored as 0.
		query.setString(parameterName, booleanValue ? "1" : "0");
	}, false) {
		@Override
		public Object getValueFromMeta(WorkflowDataMeta entity) {
			return entity.getVariableValueBool();
		}
	},

	variavlevaluedate((query, parameterName, variableValue) -> {
		try {
			// A new formatter per call, since SimpleDateFormat keeps mutable state; the checked
			// ParseException is wrapped because TripleConsumer.accept declares no checked
			// exceptions.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy MM dd HH:mm:ss");
			query.setDate(parameterName, dateFormat.parse(variableValue));
		} catch (ParseException ex) {
			throw new IllegalArgumentException(ex);
		}
	}, false) {
		@Override
		public Object getValueFromMeta(WorkflowDataMeta entity) {
			return entity.getVariableValueDate();
		}
	};

	private TripleConsumer<SQLQuery, String, String> formatter;

	@Getter
	private Boolean canBeReplaced;

	/**
	 * Delegates to the constant's lambda, so any parsing exception surfaces to the caller here.
	 */
	public void format(SQLQuery query, String parameterName, String value) {
		formatter.accept(query, parameterName, value);
	}

	public abstract Object getValueFromMeta(WorkflowDataMeta entity);
}
