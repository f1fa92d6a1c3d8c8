package com.valdador.pwfl.archive;

import com.valdador.pwfl.support.EditableDao;

/**
 * DAO for archive devices keyed by their Long id.
 */
public interface DeviceDao extends EditableDao<Device, Long> {
}
