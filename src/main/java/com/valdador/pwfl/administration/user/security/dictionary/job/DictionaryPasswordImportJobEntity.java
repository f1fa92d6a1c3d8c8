/*
 * Persistent row for a dictionary password import job, stored in pm_dict_pass_import_job with ids
 * drawn from a same-named sequence. Being package-private, it is only reached through the
 * Hibernate repository in this package, which maps it to and from the public domain object.
 */
package com.valdador.pwfl.administration.user.security.dictionary.job;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@Entity
@AllArgsConstructor
@NoArgsConstructor
@Table(name = "pm_dict_pass_import_job")
@SequenceGenerator(name = "pm_dict_pass_import_job_seq", sequenceName = "pm_dict_pass_import_job_seq")
class DictionaryPasswordImportJobEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_dict_pass_import_job_seq")
    private Long id;

    @Column(nullable = false)
    @Enumerated(EnumType.STRING)
    private DictionaryPasswordImportStatus status;

    @Column(nullable = false)
    private double progress;

    @Column(name = "created_at", nullable = false)
    private Instant createdAt;

    /**
     * The only optional column; the other three fields are declared non-null.
     */
    @Column(name = "error_message")
    private String errorMessage;
}
