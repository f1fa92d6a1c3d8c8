/*
 * Immutable copy of a stored lite process document. from reads each of the six values off the
 * entity through its getters and hands them to the Lombok builder unchanged, so null values on the
 * entity stay null in the copy.
 */
package com.valdador.pwfl.xpdl.share.dto.lite;

import com.valdador.pwfl.xpdl.share.entity.lite.XpdlDocumentLite;

import java.time.LocalDateTime;

import lombok.Builder;
import lombok.Value;

/**
 * A lite process document as handed out by the service.
 */
@Value
@Builder
public class XpdlDocumentLiteDto {
    Long id;
    String userId;
    LocalDateTime createdDate;
    LocalDateTime modifiedDate;
    String processMapJson;
    String processName;

    /**
     * A null entity fails here with a NullPointerException on the first getter.
     */
    public static XpdlDocumentLiteDto from(XpdlDocumentLite entity) {
        return XpdlDocumentLiteDto.builder()
                .id(entity.getId())
                .userId(entity.getUserId())
                .createdDate(entity.getCreatedDate())
                .modifiedDate(entity.getModifiedDate())
                .processMapJson(entity.getProcessMapJson())
                .processName(entity.getProcessName())
                .build();
    }
}
