/*
 * Data access for stored gadget property rows, adding nothing to the inherited editable Hibernate
 * DAO beyond binding its entity type.
 */
package com.valdador.pwfl.dashboard.internal.persistence;

import com.valdador.pwfl.dashboard.internal.DashboardGadgetProperty;
import com.valdador.pwfl.dashboard.persistence.GadgetPropertyDao;
import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

@Repository
public class GadgetPropertyDaoImpl extends HibernateEditableDao<DashboardGadgetProperty, Long> implements GadgetPropertyDao {

}
