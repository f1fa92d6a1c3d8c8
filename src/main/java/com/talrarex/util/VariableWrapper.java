/*
 * Holds either an XPDL data field or a formal parameter and gives one data-type lookup over
 * whichever of the two is set.
 */
package com.talrarex.util;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.DataType;
import org.enhydra.shark.xpdl.elements.FormalParameter;

@AllArgsConstructor
@Getter
@Setter
public class VariableWrapper {

	private DataField dataField;
	private FormalParameter formalParameter;
	
	public VariableWrapper(final DataField dataField) {
		this.dataField = dataField;
	}
	
	public VariableWrapper(final FormalParameter formalParameter) {
		this.formalParameter = formalParameter;
	}
	
	/**
	 * When both are set, which the all-args constructor allows, the data field wins. When neither
	 * is set, the result is null.
	 */
	public DataType getDataType() {
		if (dataField != null) {
			return dataField.getDataType();
		}
		if (formalParameter != null) {
			return formalParameter.getDataType();
		}
		return null;
	}
	
	public boolean isEmpty() {
		return dataField == null && formalParameter == null;
	}
	
}
