/*
 * Declares lookups of domains: by name with optional joins, all of them, or by id.
 */
package com.valdador.pwfl.administration.user;

import java.util.List;

public interface DomainService {

    Domain getByName(String name, String... joins);

    List<Domain> getDomainList();

    Domain getDomain(Long id);
}
