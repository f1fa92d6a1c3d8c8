package com.valdador.pwfl.workflow.form.validator.error;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Errors and confirmations gathered while the validators of a form run, each error kept with the
 * id of the validator that was running when it was added (null outside any validator).
 */
public class ValidationErrors {

	private final Map<String, List<String>> errors = new LinkedHashMap<>();
	private final Map<String, DefinedConfirmation> confirmations = new LinkedHashMap<>();
	private final Set<String> invokedCallbackValidators = new LinkedHashSet<>();
	private String currentValidator;

	public void add(String message) {
		errors.computeIfAbsent(currentValidator, id -> new ArrayList<>()).add(message);
	}

	public void setCurrentValidator(String validatorId) {
		this.currentValidator = validatorId;
	}

	public void removeCurrentValidator() {
		this.currentValidator = null;
	}

	public boolean areEmpty() {
		return errors.isEmpty();
	}

	public boolean hasConfirmations() {
		return !confirmations.isEmpty();
	}

	public Set<String> getInvokedCallbackValidators() {
		return invokedCallbackValidators;
	}

	public Map<String, List<String>> getErrors() {
		return errors;
	}
}
