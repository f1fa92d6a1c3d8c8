package com.valdador.pwfl.administration.application.googledrive;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The Google Drive application setting; one setting is the default. With displayWithoutGrants a
 * document is shown even when its drive file grants nothing to the user.
 */
@Entity
@Table(name = "pm_google_drive_app")
@Getter
@Setter
@NoArgsConstructor
public class GoogleDriveApplication {

    @Id
    @Column(name = "id", length = 255)
    private String id;

    @Column(name = "name", nullable = false, length = 255)
    private String name;

    @Column(name = "is_default", nullable = false)
    private Boolean defaultConfiguration;

    @Column(name = "display_without_grants")
    private boolean displayWithoutGrants;
}
