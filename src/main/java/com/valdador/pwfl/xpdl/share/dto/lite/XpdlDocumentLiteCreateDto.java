/*
 * Immutable input for creating a lightweight document, validated on construction so that an
 * instance holds a non-blank user id, non-blank content and a non-blank name of at most 255
 * characters.
 */
package com.valdador.pwfl.xpdl.share.dto.lite;

import java.time.LocalDateTime;

import lombok.Value;

import org.apache.commons.lang3.StringUtils;

@Value
public class XpdlDocumentLiteCreateDto {
    String userId;
    LocalDateTime createdDate;
    LocalDateTime modifiedDate;
    String processMapJson;
    String processName;

    public XpdlDocumentLiteCreateDto(String userId, String processMapJson, String processName) {
        validateFields(userId, processMapJson, processName);
        this.userId = userId;
        // Both timestamps come from one now() call, so a new document starts with equal created
        // and modified times.
        this.createdDate = LocalDateTime.now();
        this.modifiedDate = this.createdDate;
        this.processMapJson = processMapJson;
        this.processName = processName;
    }

    private static void validateFields(String userId, String processMapJson, String processName) {
        if (StringUtils.isBlank(userId)) {
            throw new IllegalArgumentException("User ID cannot be blank");
        }
        if (StringUtils.isBlank(processMapJson)) {
            throw new IllegalArgumentException("XPDL content cannot be blank");
        }
        if (StringUtils.isBlank(processName)) {
            throw new IllegalArgumentException("Process name cannot be blank");
        }
        // This check follows the blank test, so processName is non-null here; 255 characters pass
        // and 256 fail.
        if (processName.length() > 255) {
            throw new IllegalArgumentException("Process name cannot be longer than 255 characters");
        }
    }
}
