/*
 * Registers the Hibernate-backed editable DAO for DocumentTemplateTable rows keyed by Long, with
 * no behaviour beyond the inherited base class.
 */
package com.valdador.pwfl.archive;

import com.talrarex.database.DocumentTemplateTable;
import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

@Repository("documentTemplateDao")
public class DocumentTemplateDaoImpl extends HibernateEditableDao<DocumentTemplateTable, Long> implements DocumentTemplateDao {

}
