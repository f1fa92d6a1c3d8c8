/*
 * Separate type so the Hibernate implementation can be injected by itself.
 */
package com.valdador.pwfl.administration.user.security.password;

import org.springframework.stereotype.Repository;

@Repository
interface HibernateDictionaryPasswordEntityRepository extends DictionaryPasswordEntityRepository {
}
