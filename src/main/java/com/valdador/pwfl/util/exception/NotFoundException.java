/*
 * Unchecked service error for a missing object; escaping a Spring MVC handler, it makes the
 * response 404.
 */
package com.valdador.pwfl.util.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Szukany obiekt nie istnieje.
 */
@ResponseStatus(HttpStatus.NOT_FOUND)
public class NotFoundException extends ServiceException {

	public NotFoundException(String message) {
		super(message);
	}
}
