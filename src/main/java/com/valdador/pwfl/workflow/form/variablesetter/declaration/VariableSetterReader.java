/*
 * Reads variable setter declarations from activity and process extended attributes by reusing its
 * parent's button component parsing. The two overrides match attribute names exactly:
 * VARIABLES_SETTERS marks component attributes and VARIABLES_SETTER_TEMPLATES marks template
 * attributes.
 */
package com.valdador.pwfl.workflow.form.variablesetter.declaration;

import com.google.common.collect.Lists;
import com.valdador.pwfl.workflow.form.component.declaration.ButtonComponentDeclaration;
import com.valdador.pwfl.workflow.form.component.declaration.ButtonComponentReader;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class VariableSetterReader extends ButtonComponentReader {

	private static final String VARIABLESETTERS_ATTRIBUTE	= "VARIABLES_SETTERS";
	private static final String VARIABLESETTERS_TEMPLATES_ATTRIBUTE	= "VARIABLES_SETTER_TEMPLATES";

	
	public List<VariableSetterDeclaration> readFromExtendedAttributes(String[][] activityExtendedAttrs, String[][] processExtendedAttrs) {
		List<VariableSetterDeclaration> variableSetters = Lists.newArrayList();
		
		List<ButtonComponentDeclaration> components = readComponentsFromExtendedAttributes(activityExtendedAttrs, processExtendedAttrs);
		// Each parsed button declaration is wrapped in order, one setter per component, so an
		// empty parse returns an empty list rather than null.
		for (ButtonComponentDeclaration component: components) {
			variableSetters.add( new VariableSetterDeclaration(component) );
		}
		return variableSetters;
	}
	
	@Override
	public boolean isComponentAttribute(String attribute) {
		// A case-sensitive match; a null attribute returns false.
		if ( VARIABLESETTERS_ATTRIBUTE.equals(attribute) ) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isComponentTemplateAttribute(String attribute) {
		if ( VARIABLESETTERS_TEMPLATES_ATTRIBUTE.equals(attribute) ) {
			return true;
		}
		return false;
	}

}
