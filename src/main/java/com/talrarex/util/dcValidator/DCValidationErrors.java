/*
 * Collects validation errors in insertion order and reports whether any were added and which came
 * last.
 */
package com.talrarex.util.dcValidator;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;

public class DCValidationErrors {

	private List<DcValidationError> errors;

	public DCValidationErrors() {
		errors = Lists.newArrayList();
	}

	public boolean hasErrors() {
		return !errors.isEmpty();
	}

	/**
	 * Returns the held list itself, so changes made by the caller alter these errors.
	 */
	public List<DcValidationError> getErrors() {
		return errors;
	}

	/**
	 * Guava's getLast throws NoSuchElementException on an empty list, so call hasErrors first.
	 */
	public DcValidationError getLastError() {
		return Iterables.getLast(errors);
	}

	public void addError(DcValidationError error) {
		errors.add(error);
	}
}
