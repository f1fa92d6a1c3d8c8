/*
 * Provides Device data access keyed by Long, entirely inherited from HibernateEditableDao.
 */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

/**
 * Registers the Spring bean under the explicit name deviceDao, used for lookup by name.
 */
@Repository("deviceDao")
public class DeviceDaoImpl extends HibernateEditableDao<Device, Long> implements DeviceDao {

}
