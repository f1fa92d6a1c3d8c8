/*
 * Persists one Drive sharing grant of a workflow file: the grantee email, the grant type and
 * whether the grant is active. The unique constraint allows only one row per file and email, so
 * the DAO updates an existing row instead of adding a second one.
 */
package com.valdador.pwfl.google.drive.domain;

import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.workflow.form.documentview.google.drive.GoogleDriveFileGrantType;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

@Entity
@SequenceGenerator(name = "pm_google_drive_file_grant_id_seq", sequenceName = "pm_google_drive_file_grant_id_seq")
@Table(name = "pm_google_drive_file_grant", uniqueConstraints = {
        @UniqueConstraint(columnNames = {"fileid", "email"}, name = "file_id_user_email_unique")})
@Builder
@AllArgsConstructor
@NoArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
@Getter
@Setter
public class GoogleDriveFileGrant {

    // Ids come from the named database sequence.
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_google_drive_file_grant_id_seq")
    Long id;

    // Lombok @NonNull makes build(), the all-args constructor and the setter throw
    // NullPointerException on a null file. The no-args constructor does not check.
    @NonNull
    @JoinColumn(name = "fileid", nullable = false)
    @ManyToOne(fetch = FetchType.EAGER)
    WfFile file;

    @Column(nullable = false)
    String email;

    @Column(nullable = false)
    @Enumerated(EnumType.STRING)
    GoogleDriveFileGrantType type;

    // Deactivation sets this to false and keeps the row.
    @Column(nullable = false)
    Boolean active;
}
