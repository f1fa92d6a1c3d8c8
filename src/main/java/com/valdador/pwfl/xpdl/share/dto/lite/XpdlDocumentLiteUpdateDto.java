/*
 * Immutable input for updating a lightweight document's content and name, validated like the
 * create input but without a user id or creation time.
 */
package com.valdador.pwfl.xpdl.share.dto.lite;

import java.time.LocalDateTime;

import lombok.Value;

import org.apache.commons.lang3.StringUtils;

@Value
public class XpdlDocumentLiteUpdateDto {
    LocalDateTime modifiedDate;
    String processMapJson;
    String processName;

    public XpdlDocumentLiteUpdateDto(String processMapJson, String processName) {
        validateFields(processMapJson, processName);
        // Only the modified time is stamped, taken when this object is built rather than when the
        // update is applied.
        this.modifiedDate = LocalDateTime.now();
        this.processMapJson = processMapJson;
        this.processName = processName;
    }

    private static void validateFields(String processMapJson, String processName) {
        if (StringUtils.isBlank(processMapJson)) {
            throw new IllegalArgumentException("XPDL content cannot be blank");
        }
        if (StringUtils.isBlank(processName)) {
            throw new IllegalArgumentException("Process name cannot be blank");
        }
        // Whitespace counts toward the 255 limit because the length is taken on the raw string.
        if (processName.length() > 255) {
            throw new IllegalArgumentException("Process name cannot be longer than 255 characters");
        }
    }
}
