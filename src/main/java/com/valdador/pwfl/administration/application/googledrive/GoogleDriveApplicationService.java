package com.valdador.pwfl.administration.application.googledrive;

import com.valdador.pwfl.support.EditableService;

import java.util.Optional;

public interface GoogleDriveApplicationService extends EditableService<GoogleDriveApplication, String> {

    Optional<GoogleDriveApplication> findDefaultConfiguration(String... joins);

    String save(GoogleDriveApplication application);

    void update(GoogleDriveApplication application);
}
