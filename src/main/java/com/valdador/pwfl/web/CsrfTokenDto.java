/*
 * Immutable holder for a CSRF token value and the header and parameter names that carry it.
 */
package com.valdador.pwfl.web;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class CsrfTokenDto {
	private final String token;
	private final String headerName;
	private final String parameterName;
}
