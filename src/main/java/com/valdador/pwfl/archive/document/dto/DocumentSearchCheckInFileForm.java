/*
 * Form object that carries an uploaded multipart file together with a comment for checking in a
 * file.
 */
package com.valdador.pwfl.archive.document.dto;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.springframework.web.multipart.MultipartFile;

@RequiredArgsConstructor
@Getter
public final class DocumentSearchCheckInFileForm {

    private final MultipartFile file;
    private final String comment;
}
