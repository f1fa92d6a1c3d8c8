/*
 * Stores one sharing grant on a OneDrive item for an archived file and an e-mail address. The
 * unique constraint on fileid and email allows at most one row per pair, and ids come from a
 * database sequence. Lombok's null check on the file reference runs in the generated setter and
 * all-args constructor, so build() fails when no file is set. The no-args constructor skips that
 * check. The OneDrive service writes and reads these rows to mirror the grants sent to the remote
 * item.
 */
package com.valdador.pwfl.microsoft.graph.onedrive.domain;

import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.workflow.form.documentview.graphapi.onedrive.OneDriveItemGrantType;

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

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.Setter;

@Entity
@Table(name = "pm_one_drive_item_grant", uniqueConstraints = {
        @UniqueConstraint(name = "file_id_user_email_unique", columnNames = {"fileid", "email"})
})
@SequenceGenerator(name="pm_one_drive_item_grant_id_seq", sequenceName="pm_one_drive_item_grant_id_seq")
@Builder
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class OneDriveItemGrant {

    @Id
    @GeneratedValue(strategy= GenerationType.AUTO, generator="pm_one_drive_item_grant_id_seq")
    private Long id;

    @JoinColumn(nullable = false, name = "fileid")
    @ManyToOne(fetch = FetchType.EAGER)
    @NonNull
    private WfFile file;

    @Column(nullable = false)
    private String email;

    @Column(nullable = false)
    @Enumerated(value = EnumType.STRING)
    private OneDriveItemGrantType type;

    // Nullable: the service copies it from the grant request when saving, but never returns it
    // when listing grants.
    private String url;

    private Boolean requireSignInToView;

}
