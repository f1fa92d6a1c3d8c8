package com.valdador.pwfl.archive;

import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

/**
 * Hibernate DAO for value patterns of document class indexes; all behaviour is inherited.
 */
@Repository("indexPatternDao")
public class IndexPatternDaoImpl extends HibernateEditableDao<IndexPattern, Long> implements IndexPatternDao {

}
