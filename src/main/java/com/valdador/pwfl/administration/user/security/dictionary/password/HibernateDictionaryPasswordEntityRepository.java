/*
 * Exposes the same repository methods under a separate type for the Hibernate-backed
 * implementation.
 */
package com.valdador.pwfl.administration.user.security.dictionary.password;

import org.springframework.stereotype.Repository;

@Repository
interface HibernateDictionaryPasswordEntityRepository extends DictionaryPasswordEntityRepository {

}
