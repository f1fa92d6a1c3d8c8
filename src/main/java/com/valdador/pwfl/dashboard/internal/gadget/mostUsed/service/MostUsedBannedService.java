/*
 * Service contract for banned most-used entries: the inherited editable operations plus a save
 * that skips existing entries and a per-user reset.
 */
package com.valdador.pwfl.dashboard.internal.gadget.mostUsed.service;

import com.valdador.pwfl.dashboard.internal.gadget.mostUsed.entities.MostUsedBanned;
import com.valdador.pwfl.support.EditableService;

public interface MostUsedBannedService extends EditableService<MostUsedBanned, Long> {

    void saveIfNotExists(MostUsedBanned mostUsedBanned);

    void resetForUser(String userId);
}
