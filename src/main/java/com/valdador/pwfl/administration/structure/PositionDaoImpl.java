package com.valdador.pwfl.administration.structure;

import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

/**
 * Hibernate implementation of {@link PositionDao}.
 * 
 */
@Repository("positionDao")
public class PositionDaoImpl extends HibernateEditableDao<Position, Long>
		implements PositionDao {

}
