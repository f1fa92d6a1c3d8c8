/*
 * Hibernate repository for MicrosoftGraphRefreshToken entities keyed by Long, inheriting all its
 * data access from HibernateEditableDao.
 */
package com.valdador.pwfl.microsoft.graph;

import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

@Repository
public class MicrosoftGraphRefreshTokenDaoImpl extends HibernateEditableDao<MicrosoftGraphRefreshToken, Long> implements MicrosoftGraphRefreshTokenDao {
}
