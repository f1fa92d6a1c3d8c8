/*
 * The @Repository bean behind ReplacementRepository; all of its behaviour comes from
 * HibernateEditableDao, typed to Replacement with Long ids.
 */
package com.valdador.pwfl.workflow.activity.transfer.replacement.dao;

import com.valdador.pwfl.support.HibernateEditableDao;
import com.valdador.pwfl.workflow.activity.transfer.replacement.domain.Replacement;

import org.springframework.stereotype.Repository;

@Repository
public class ReplacementRepositoryImpl extends HibernateEditableDao<Replacement, Long> implements ReplacementRepository {
}
