/*
 * Spring repository for License entities with Long ids; its behavior is inherited from
 * HibernateEditableDao.
 */
package com.valdador.pwfl.license;

import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

@Repository("licenseDao")
public class LicenseDaoImpl extends HibernateEditableDao<License, Long> implements
		LicenseDao {
}
