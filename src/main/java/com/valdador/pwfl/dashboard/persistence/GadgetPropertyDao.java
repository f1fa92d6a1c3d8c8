package com.valdador.pwfl.dashboard.persistence;

import com.valdador.pwfl.dashboard.internal.DashboardGadgetProperty;
import com.valdador.pwfl.support.EditableDao;

/**
 * Data access for the stored property values of gadgets on user dashboards.
 */
public interface GadgetPropertyDao extends EditableDao<DashboardGadgetProperty, Long> {

}
