/*
 * Declares data access for MostUsedBanned entries: an existence check on matching fields and a
 * delete of all of one user's entries.
 */
package com.valdador.pwfl.dashboard.internal.gadget.mostUsed.dao;

import com.valdador.pwfl.dashboard.internal.gadget.mostUsed.entities.MostUsedBanned;
import com.valdador.pwfl.support.EditableDao;

public interface MostUsedBannedDao extends EditableDao<MostUsedBanned, Long> {

    boolean exists(MostUsedBanned mostUsedBanned);
    void resetForUser(String userId);
}
