/*
 * Checks that a data chooser's chosen value still matches a set of records. validate() wraps a
 * subclass's doValidate() with timing, logging and error collection. Subclasses pass their records
 * to validateAll, which looks for a row whose root-mapping column equals the chooser's value and
 * then checks each mapping of that row, first as text and then as numbers. Errors build up in a
 * DCValidationErrors that validate() replaces on each call, so getValidationErrors shows only the
 * latest run and is null before the first one.
 */
package com.talrarex.util.dcValidator;

import com.talrarex.util.dcValidator.CacheValidator.DataChooserCache;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

public abstract class AbstractDCValidator implements DCValidator {
	private static final Logger logger = LoggerFactory.getLogger(AbstractDCValidator.class);

	/**
	 * Label put at the start of every log message; the constructor rejects a blank one.
	 */
	private final String description;
	
	protected final DataChooserToValidate dataChooser;
	/**
	 * Replaced at the start of each validate() call; validateRow adds one entry for each mapped
	 * element that fails.
	 */
	private DCValidationErrors errors;

	public AbstractDCValidator(String description, DataChooserToValidate dataChooser) {
		Assert.hasText(description,
		        "[Assertion failed] - this String argument must have text; it must not be null, empty, or blank");
		Assert.notNull(dataChooser, "[Assertion failed] - this argument is required; it must not be null");
		this.description = description;
		this.dataChooser = dataChooser;
	}

	public DCValidationErrors getValidationErrors() {
		return errors;
	}

	/**
	 * A blank root value passes without calling doValidate. If doValidate returns false without
	 * recording anything, or throws, a generic error naming the chooser is added, so a failed run
	 * still reports an error.
	 */
	@Override
	public final boolean validate() {
		// Created before the try so the catch block can record it too.
		DcValidationError error = new DcValidationError(dataChooser.getName());
		
		boolean valid = true;
		long started = System.currentTimeMillis();
		try {
			errors = new DCValidationErrors();
			if (!dataChooser.isVariableSetDC()) {
				logger.info("{}: validation started for datachooser [{}]...", description, dataChooser.getName());
			} else {
				// rowNr is parsed as an int and logged plus one. A non-numeric rowNr throws here,
				// and the catch below turns that into an invalid result.
				logger.info("{}: validation started for datachooser [{}]. Validating row no. {} of variable set [{}]",
				        description, dataChooser.getName(), Integer.parseInt(dataChooser.getRowNr()) + 1,
				        dataChooser.getVariableSetTitle());
			}
			if (validatedDataChooserEmpty()) {
				valid = true;
				logger.info("{}: Validated DataChooser [{}] is empty (root value and mapping are empty)", description,
				        dataChooser.getName());
			} else {
				valid = doValidate();
				if (!valid && !errors.hasErrors()) {
					errors.addError(error);
				}
			}
		} catch (Exception e) {
			valid = false;
			errors.addError(error);
			logger.error("{}: Unexpected error during DC [{}] validation", description, dataChooser.getName(), e);
		}
		long elapsed = System.currentTimeMillis() - started;
		logger.info("{}: DataChooser [{}] validation completed in {} [ms] - {}", description, dataChooser.getName(),
		        elapsed, valid ? "VALID" : "INVALID");
		return valid;
	}
	
	/**
	 * Returns true when valid. It may add per-mapping errors through validateAll or validateRow,
	 * and any exception counts as invalid.
	 */
	protected abstract boolean doValidate() throws Exception;


	/**
	 * Returns true at the first row that passes validateRow. Rows whose root value differs are
	 * skipped without an error. A null or empty list returns false at once.
	 */
	protected boolean validateAll(List<Map<String, String>> data) {
		if (data == null || data.isEmpty()) {
			logger.info("{}: Empty validation data passed during datachooser [{}] validation", description,
			        dataChooser.getName());
			return false;
		}

		for (Map<String, String> row : data) {
			boolean valid = validateRow(row);
			if (valid) {
				return true;
			}
		}
		// Errors are only added when a row matched the root value but failed a mapping. An empty
		// error list therefore means no row had the chooser's value at all.
		if (errors.hasErrors()) {
			logger.info("{}: Did not found record matching datachooser [{}] value [{}] in records set with {} records"
			        + " due to invalid value of variable mapped by datachooser.", description, dataChooser.getName(),
			        dataChooser.getValue(), data.size());
		} else {
			logger.info("{}: Did not found record matching datachooser [{}] value [{}] in records set with {} records"
			        + " due to invalid datachooser value.", description, dataChooser.getName(),
			        dataChooser.getValue(), data.size());
		}
		return false;
	}

	/**
	 * Checks every mapping without stopping at the first failure, so each failing mapped element
	 * gets its own error.
	 */
	protected boolean validateRow(Map<String, String> row) {
		if (!rootValueEquals(row)) {
			return false;
		}
		logger.info("{}: Found record ({}) matching datachooser's [{}] root value - checking mappings", description, row,
		        dataChooser.getName());
		boolean mappingsValid = true;
		for (Mapping mapping : dataChooser.getMappings().values()) {
			// A record with no column for this mappingId gives null, which value() turns into ""
			// for the comparison.
			boolean valid = validateMapping(mapping, row.get(mapping.getMappingId()));
			if (!valid) {
				mappingsValid = false;
				DcValidationError error = new DcValidationError(dataChooser.getName(), mapping.getMappedEl());
				errors.addError(error);
			}
		}
		return mappingsValid;
	}

	/**
	 * Only the root value is checked; null or whitespace-only counts as empty.
	 */
	private boolean validatedDataChooserEmpty() {
		String rootValue = value(dataChooser.getValue());
		return rootValue.isEmpty();
	}

	/**
	 * Exact, case-sensitive comparison of trimmed strings; a missing root column becomes "".
	 */
	private boolean rootValueEquals(Map<String, String> row) {
		String value = value(dataChooser.getValue());
		String rootMappingValue = value(row.get(dataChooser.getRootMapping()));

		boolean equals = value.equals(rootMappingValue);
		logger.trace("{}: Datachooser [{}] root value comparision: {} {} {}", description, dataChooser.getName(), value,
		        equalsSign(equals), rootMappingValue);
		return equals;
	}

	private boolean validateMapping(Mapping mapping, String mappedValue) {
		String value = value(mapping.getValue());
		String mappingValue = value(mappedValue);
		logger.info("{}: Datachooser [{}] mapping [{}] validation started: {} == {}", description,
		        dataChooser.getName(), mapping.getMappingId(), value, mappingValue);

		if (value.equals(mappingValue)) {
			logger.info("{}: Datachooser [{}] mapping [{}] directly matches result set: \"{}\" == \"{}\"", description,
			        dataChooser.getName(), mapping.getMappingId(), mapping.getValue(), mappingValue);
			return true;
		}

		// Example: "1 234,50" against "1234.5" becomes 1234.50 (scale 2) and 1234.5 (scale 1).
		// Both are rounded to scale 1, giving 1234.5 == 1234.5, so they match.
		BigDecimal valueNumber = convertToNumber(value);
		BigDecimal mappingNumber = convertToNumber(mappingValue);
		if (valueNumber != null && mappingNumber != null) {
			int scale = resolveScale(valueNumber, mappingNumber);
			valueNumber = valueNumber.setScale(scale, RoundingMode.HALF_UP);
			mappingNumber = mappingNumber.setScale(scale, RoundingMode.HALF_UP);
			boolean equals = valueNumber.equals(mappingNumber);
			logger.info("{}: Datachooser [{}] mapping [{}] comparision with number conversion: {} {} {}", description,
			        dataChooser.getName(), mapping.getMappingId(), valueNumber, equalsSign(equals), mappingNumber);
			return equals;
		}

		logger.info("{}: Datachooser [{}] mapping [{}] do not match given value: \"{}\" != \"{}\"", description,
		        dataChooser.getName(), mapping.getMappingId(), value, mappingValue);
		return false;
	}

	/**
	 * Drops all whitespace and turns a comma into a dot. It returns null for anything BigDecimal
	 * cannot parse, such as "" or "1,234.5" (which becomes "1.234.5"), so the caller falls through
	 * to a mismatch.
	 */
	private BigDecimal convertToNumber(String value) {
		value = StringUtils.trimAllWhitespace(value);
		value = value.replace(",", ".");
		try {
			return new BigDecimal(value);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * The smaller scale is used, so the more precise value is rounded to the coarser one instead
	 * of padding the coarser one with zeros.
	 */
	private int resolveScale(BigDecimal val1, BigDecimal val2) {
		return Math.min(val1.scale(), val2.scale());
	}

	private String value(String value) {
		if (value == null) {
			return "";
		}
		return value.trim();
	}

	private String equalsSign(boolean equals) {
		return equals ? "==" : "!=";
	}

	/**
	 * The cache key is built from the chooser's name, activity id, criteria and custom keys.
	 */
	protected void cacheRecords(List<Map<String, String>> records) {
		DataChooserCache.get().put(dataChooser.getName(), dataChooser.getActivityId(), dataChooser.getCriteria(),
		        dataChooser.getCustomKeys(), records);
	}
}
