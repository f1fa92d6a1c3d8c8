/*
 * Spring repository giving MicrosoftGraphApiAuthentication the generic Hibernate editing
 * operations, with no queries of its own.
 */
package com.valdador.pwfl.administration.authentication.microsoftGraphApi;

import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

@Repository
public class MicrosoftGraphApiAuthenticationDaoImpl extends HibernateEditableDao<MicrosoftGraphApiAuthentication, String>
        implements MicrosoftGraphApiAuthenticationDao {
}
