/*
 * Mutable domain view of a dictionary password import job, carrying status, progress, creation
 * time and any error message, copied field by field to and from its persistent entity.
 */
package com.valdador.pwfl.administration.user.security.dictionary.job;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class DictionaryPasswordImportJob {

    private Long id;
    private DictionaryPasswordImportStatus status;
    private double progress;
    private Instant createdAt;
    private String errorMessage;

}
