package com.valdador.pwfl.util.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Dane wejściowe nie przeszły walidacji.
 */
@ResponseStatus(HttpStatus.BAD_REQUEST)
public class ValidationException extends ServiceException {

	public ValidationException(String message) {
		super(message);
	}

	public ValidationException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Kod błędu, po którym wywołujący rozpoznaje przyczynę niezależnie od języka komunikatu.
	 */
	private String errorCode;

	public ValidationException(String message, String errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}
}
