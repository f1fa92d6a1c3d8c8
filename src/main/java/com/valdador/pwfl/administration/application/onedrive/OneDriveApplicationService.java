/*
 * Service contract for OneDriveApplication records: generic editing, a lookup of the default
 * configuration, an update, and a save returning a String.
 */
package com.valdador.pwfl.administration.application.onedrive;

import com.valdador.pwfl.support.EditableService;

import java.util.Optional;

public interface OneDriveApplicationService extends EditableService<OneDriveApplication, String> {

    Optional<OneDriveApplication> findDefaultConfiguration(String... joins);

    void update(OneDriveApplication application);

    String save(OneDriveApplication application);
}
