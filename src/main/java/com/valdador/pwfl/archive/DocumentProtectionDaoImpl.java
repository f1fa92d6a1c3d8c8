/*
 * Registers the Hibernate-backed editable DAO for DocumentProtection entities keyed by Long,
 * adding nothing to the inherited base class.
 */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

@Repository("documentProtectionDao")
public class DocumentProtectionDaoImpl extends HibernateEditableDao<DocumentProtection, Long> implements DocumentProtectionDao {

}
