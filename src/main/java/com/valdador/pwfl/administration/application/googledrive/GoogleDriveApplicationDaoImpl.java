/*
 * Spring repository for Google Drive application configurations keyed by string id, with all
 * persistence inherited from the generic Hibernate DAO.
 */
package com.valdador.pwfl.administration.application.googledrive;

import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

@Repository
public class GoogleDriveApplicationDaoImpl extends HibernateEditableDao<GoogleDriveApplication, String> implements GoogleDriveApplicationDao {
}
