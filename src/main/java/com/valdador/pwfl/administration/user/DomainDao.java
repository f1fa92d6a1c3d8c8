/*
 * Persistence for LDAP domains, keyed by Long, with only the inherited editable operations.
 */
package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.support.EditableDao;

public interface DomainDao extends EditableDao<Domain, Long> {

}
