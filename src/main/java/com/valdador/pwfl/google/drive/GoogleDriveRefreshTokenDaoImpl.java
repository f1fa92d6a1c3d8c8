/*
 * Hibernate-backed data access for stored Google Drive refresh tokens, inheriting all operations
 * from HibernateEditableDao.
 */
package com.valdador.pwfl.google.drive;

import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

@Repository
public class GoogleDriveRefreshTokenDaoImpl extends HibernateEditableDao<GoogleDriveRefreshToken, Long> implements GoogleDriveRefreshTokenDao {
}
