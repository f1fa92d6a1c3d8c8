package com.valdador.pwfl.util.exception;

import lombok.Getter;

/**
 * Błąd usługi z kluczem komunikatu i jego parametrami, do przetłumaczenia na język użytkownika;
 * message to tekst zapasowy.
 */
@Getter
public class LocalizedServiceException extends ServiceException {

	private final String messageKey;

	private final transient Object[] parameters;

	public LocalizedServiceException(String message, String messageKey, Object... parameters) {
		super(message);
		this.messageKey = messageKey;
		this.parameters = parameters;
	}
}
