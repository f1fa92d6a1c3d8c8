package com.valdador.pwfl.administration.application.googledrive;

import java.util.Optional;

public interface GoogleDriveApplicationService {

    Optional<GoogleDriveApplication> findDefaultConfiguration(String... joins);

    String save(GoogleDriveApplication application);

    void update(GoogleDriveApplication application);
}
