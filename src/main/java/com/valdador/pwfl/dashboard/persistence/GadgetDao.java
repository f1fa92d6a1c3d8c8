package com.valdador.pwfl.dashboard.persistence;

import com.valdador.pwfl.dashboard.internal.DashboardGadget;
import com.valdador.pwfl.support.EditableDao;

/**
 * Data access for gadgets on user dashboards.
 */
public interface GadgetDao extends EditableDao<DashboardGadget, Long> {

}
