/*
 * Contract for reading the masked CSRF token from a request, which may be absent, and for
 * invalidating it while returning token details.
 */
package com.valdador.pwfl.web;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Optional;

public interface CsrfTokenService {

	Optional<CsrfTokenDto> getMaskedCsrfToken(HttpServletRequest request);

	CsrfTokenDto invalidateMaskedCsrfToken(HttpServletRequest request, HttpServletResponse response);

}
