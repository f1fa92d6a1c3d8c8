/*
 * Classifies an XPDL data field into a variable type, and through each constant's column tells
 * which WorkflowDataColumn holds its value. A DATA_CHOOSER attribute takes precedence; otherwise
 * the SUBTYPE attribute, or failing that the field's basic data type name, must spell a constant's
 * name exactly, and any other name resolves to UNKNOWN. Several constants share the text column,
 * so the type cannot be recovered from the column.
 */
package com.valdador.pwfl.workflow.variable.type;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;

@AllArgsConstructor
@Slf4j
public enum VariableType {

	STRING(WorkflowDataColumn.variablevaluevchar),
	INTEGER(WorkflowDataColumn.variablevaluelong),
	FLOAT(WorkflowDataColumn.variablevaluedbl),
	AMOUNT(WorkflowDataColumn.variablevaluedbl),
	DATE(WorkflowDataColumn.variablevaluevchar),
	DATETIME(WorkflowDataColumn.variablevaluevchar),
	BOOLEAN(WorkflowDataColumn.variablevaluebool),
	TEXTAREA(WorkflowDataColumn.variablevaluevchar),
	CHECKBOX(WorkflowDataColumn.variablevaluevchar),
	RADIOBUTTON(WorkflowDataColumn.variablevaluevchar),
	LISTBOX(WorkflowDataColumn.variablevaluevchar),
	LISTBOX_EDIT(WorkflowDataColumn.variablevaluevchar),
	LISTBOX_NO_FILTER(WorkflowDataColumn.variablevaluevchar),
	LISTBOX_NO_FILTER_EDIT(WorkflowDataColumn.variablevaluevchar),
	LISTBOX_EDIT_NO_FILTER(WorkflowDataColumn.variablevaluevchar),
	LISTBOX_NO_LAZY(WorkflowDataColumn.variablevaluevchar),
	LISTBOX_NO_FILTER_NO_LAZY(WorkflowDataColumn.variablevaluevchar),
	LISTBOX_NO_LAZY_NO_FILTER(WorkflowDataColumn.variablevaluevchar),
	USERLIST(WorkflowDataColumn.variablevaluevchar),
	ROLEUSERS(WorkflowDataColumn.variablevaluevchar),
	DATA_CHOOSER(WorkflowDataColumn.variablevaluevchar),
	TEXTAREA_DATA_CHOOSER(WorkflowDataColumn.variablevaluevchar),
	/**
	 * UNKNOWN has no column, so getWorkflowDataColumn returns null for it.
	 */
	UNKNOWN(null);

	@Getter
	private WorkflowDataColumn workflowDataColumn;

	public static VariableType getVariableType(DataField dataField) {
		ExtendedAttributes extAttrs = dataField.getExtendedAttributes();
		if (ExtAttrUtils.hasExtAttr(extAttrs, ExtAttr.DATA_CHOOSER)) {
			if (VariableType.isTextAreaSubType(extAttrs))
				return TEXTAREA_DATA_CHOOSER;
			return DATA_CHOOSER;
		}
		ExtendedAttribute subtypeAttr = extAttrs.getFirstExtendedAttributeForName(ExtAttr.SUBTYPE);
		// A SUBTYPE attribute overrides the basic type when both are present, e.g. a string field
		// with SUBTYPE LISTBOX resolves to LISTBOX.
		String variableType = subtypeAttr != null ? subtypeAttr.getVValue()
				: dataField.getDataType().getDataTypes().getBasicType().getType();
		try {
			// valueOf is case-sensitive, so SUBTYPE listbox or any unlisted name throws
			// IllegalArgumentException and ends as UNKNOWN.
			return VariableType.valueOf(variableType);
		} catch (IllegalArgumentException e) {
			log.info("Nieznany typ zmiennej: {}", variableType);
			return UNKNOWN;
		}
	}

	/**
	 * Compares the SUBTYPE value exactly with TEXTAREA, so a missing or empty value, or textarea
	 * in lower case, yields false and the field stays a plain DATA_CHOOSER.
	 */
	private static Boolean isTextAreaSubType(ExtendedAttributes extAttrs) {
		String subtype = ExtAttrUtils.getExtAttrValue(extAttrs, ExtAttr.SUBTYPE);
		if (StringUtils.isNotEmpty(subtype)) {
			return subtype.equals(TEXTAREA.name());
		}
		return false;
	}

}
