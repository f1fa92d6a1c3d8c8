/*
 * Reads validator declarations from activity and process extended attributes by reusing the
 * button-component reading of its parent and wrapping each result as a ValidatorDeclaration. The
 * two overrides decide which attribute names count: VALIDATORS marks component entries and
 * VALIDATOR_TEMPLATES marks template entries.
 */
package com.valdador.pwfl.workflow.form.validator.declaration;

import com.google.common.collect.Lists;
import com.valdador.pwfl.workflow.form.component.declaration.ButtonComponentDeclaration;
import com.valdador.pwfl.workflow.form.component.declaration.ButtonComponentReader;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class ValidatorReader extends ButtonComponentReader {

	private static final String VALIDATORS_ATTRIBUTE = "VALIDATORS";
	private static final String VALIDATOR_TEMPLATES_ATTRIBUTE = "VALIDATOR_TEMPLATES";

	public List<ValidatorDeclaration> readFromExtendedAttributes(
			String[][] activityExtendedAttrs, String[][] processExtendedAttrs) {
		List<ValidatorDeclaration> validators = Lists.newArrayList();
		for (ButtonComponentDeclaration component : readComponentsFromExtendedAttributes(
				activityExtendedAttrs, processExtendedAttrs)) {
			// The parent's order is kept one to one; an empty parent result gives an empty list.
			validators.add(new ValidatorDeclaration(component));
		}
		return validators;
	}

	@Override
	public boolean isComponentAttribute(String attribute) {
		// Exact, case-sensitive match; a null attribute gives false, since equals is called on the
		// constant.
		if (VALIDATORS_ATTRIBUTE.equals(attribute)) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isComponentTemplateAttribute(String attribute) {
		// Same rule as for components: only the exact name VALIDATOR_TEMPLATES matches, and null
		// gives false.
		if (VALIDATOR_TEMPLATES_ATTRIBUTE.equals(attribute)) {
			return true;
		}
		return false;
	}
}
