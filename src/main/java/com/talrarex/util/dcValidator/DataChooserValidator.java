/*
 * Validates one data chooser by running validators in turn, each tried only when the one before
 * returned false. First comes an invalid-values cache check that can reject at once, then
 * CacheValidator, HistoryValidator and ForceValidator.
 */
package com.talrarex.util.dcValidator;

import com.talrarex.util.dcValidator.CacheValidator.CacheValidator;
import com.talrarex.util.dcValidator.CacheValidator.InvalidValuesCacheValidator;

import org.enhydra.shark.xpdl.elements.DataFields;

public class DataChooserValidator {

	private DCValidator validator;
	
	public DataChooserValidator(String sProcessId, String sActivityId,
			DataFields dataFields) {
	}

	public boolean validateDataChooser(DataChooserToValidate dctv) {
		if (isValueCachedAsInvalid(dctv)) {
			return false;
		}

		validator = new CacheValidator(dctv);

		boolean result = validator.validate();
		if (!result) {
			validator = new HistoryValidator(dctv);
			result = validator.validate();
			if (!result) {
				// force validation with additional error information
				validator = new ForceValidator(dctv);
				result = validator.validate();
			}
		}
		return result;
	}

	private boolean isValueCachedAsInvalid(DataChooserToValidate dctv) {
		validator = new InvalidValuesCacheValidator(dctv);
		return !validator.validate();
	}

	/**
	 * Returns null unless the chain reached ForceValidator, since the field holds the last
	 * validator run.
	 */
	public DcValidationError getValidationError() {
		if (validator instanceof ForceValidator) {
			return ((ForceValidator) validator).getValidationErrors().getLastError();
		}
		return null;
	}
}
