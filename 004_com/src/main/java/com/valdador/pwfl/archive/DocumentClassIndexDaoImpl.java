package com.valdador.pwfl.archive;

import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

/**
 * Plain DAO for the indexes of a document class; all behaviour comes from the generic base class.
 */
@Repository("documentClassIndexDao")
public class DocumentClassIndexDaoImpl extends HibernateEditableDao<DocumentClassIndex, Long> implements
		DocumentClassIndexDao {

}
