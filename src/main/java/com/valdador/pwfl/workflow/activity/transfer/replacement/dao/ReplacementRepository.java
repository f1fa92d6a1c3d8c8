/*
 * Data-access contract for Replacement records with Long ids; it declares nothing itself, so its
 * operations come from EditableDao.
 */
package com.valdador.pwfl.workflow.activity.transfer.replacement.dao;

import com.valdador.pwfl.support.EditableDao;
import com.valdador.pwfl.workflow.activity.transfer.replacement.domain.Replacement;

public interface ReplacementRepository extends EditableDao<Replacement, Long> {
}
