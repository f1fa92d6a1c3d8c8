/*
 * Spring repository for OneDrive application configurations keyed by string id, inheriting all
 * Hibernate persistence.
 */
package com.valdador.pwfl.administration.application.onedrive;

import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

@Repository
public class OneDriveApplicationDaoImpl extends HibernateEditableDao<OneDriveApplication, String> implements OneDriveApplicationDao {
}
