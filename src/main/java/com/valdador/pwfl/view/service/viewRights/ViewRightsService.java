/*
 * Declares checks of whether a user may see a saved view, looked up by id, by view object or by id
 * and owner, and a process within one.
 */
package com.valdador.pwfl.view.service.viewRights;

import com.valdador.pwfl.view.dto.ViewDto;

public interface ViewRightsService {

    boolean hasRightsToView(Long viewId);
    boolean hasRightsToView(ViewDto view, String username);
    boolean hasRightsToView(String viewId, String viewOwnerUserName, String username);
    boolean hasRightsToProcessInView(String processId, String viewOwnerUserName, String username);
}
