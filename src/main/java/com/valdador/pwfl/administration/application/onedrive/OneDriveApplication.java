package com.valdador.pwfl.administration.application.onedrive;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The OneDrive application setting: the directory of the drive documents are edited in; one
 * setting is the default.
 */
@Entity
@Table(name = "pm_one_drive_app")
@Getter
@Setter
@NoArgsConstructor
public class OneDriveApplication {

    @Id
    @Column(name = "id", length = 255)
    private String id;

    @Column(name = "name", nullable = false, length = 255)
    private String name;

    @Column(name = "is_default", nullable = false)
    private Boolean defaultConfiguration;

    @Column(name = "directory_name", length = 1024)
    private String directoryName;
}
