/*
 * DAO typed to License entities with Long ids; it declares nothing itself and takes its operations
 * from EditableDao.
 */
package com.valdador.pwfl.license;

import com.valdador.pwfl.support.EditableDao;

public interface LicenseDao extends EditableDao<License, Long> {
}
