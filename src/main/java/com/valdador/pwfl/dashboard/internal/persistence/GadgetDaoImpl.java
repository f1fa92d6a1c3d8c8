/*
 * Data access for dashboard gadgets; all its behavior comes from the inherited editable Hibernate
 * DAO, with no queries of its own.
 */
package com.valdador.pwfl.dashboard.internal.persistence;

import com.valdador.pwfl.dashboard.internal.DashboardGadget;
import com.valdador.pwfl.dashboard.persistence.GadgetDao;
import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

@Repository
public class GadgetDaoImpl extends HibernateEditableDao<DashboardGadget, Long> implements GadgetDao {

}
