package com.valdador.pwfl.web.dto.authentication;

import com.valdador.pwfl.administration.user.Domain;

import lombok.Getter;

/**
 * A login domain as the login page lists it: the id to log in with (null for the system's own
 * users) and its name.
 */
@Getter
public class DomainDto {

	private final Long id;
	private final String name;

	public DomainDto(String name) {
		this.id = null;
		this.name = name;
	}

	public DomainDto(Domain domain) {
		this.id = domain.getId();
		this.name = domain.getDomainName();
	}
}
