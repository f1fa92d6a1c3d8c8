/*
 * Service contract for per-user most-used entries: a paged listing for one user and removal of
 * every stored entry, on top of the editable operations.
 */
package com.valdador.pwfl.dashboard.internal.gadget.mostUsed.service;

import com.valdador.pwfl.dashboard.internal.gadget.mostUsed.entities.MostUsed;
import com.valdador.pwfl.support.EditableService;

import java.util.List;

public interface MostUsedService extends EditableService<MostUsed, Long> {

    List<MostUsed> getMostUsedByUser(String userId, Integer start, Integer limit);

    void deleteAll();
}
