package com.valdador.pwfl.administration.application.onedrive;

import java.util.Optional;

public interface OneDriveApplicationService {

    Optional<OneDriveApplication> findDefaultConfiguration(String... joins);

    void update(OneDriveApplication application);

    String save(OneDriveApplication application);
}
