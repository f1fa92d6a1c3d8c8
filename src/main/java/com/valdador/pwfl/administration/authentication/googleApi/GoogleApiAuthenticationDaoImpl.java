/*
 * Spring repository giving GoogleApiAuthentication the generic Hibernate editing operations, with
 * no queries of its own.
 */
package com.valdador.pwfl.administration.authentication.googleApi;

import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

@Repository
public class GoogleApiAuthenticationDaoImpl extends HibernateEditableDao<GoogleApiAuthentication, String>
        implements GoogleApiAuthenticationDao {
}
