/*
 * Read-only view of a share built from its entity, flattening the document reference to its id and
 * the state enum to its name.
 */
package com.valdador.pwfl.xpdl.share.dto.share;

import com.valdador.pwfl.xpdl.share.entity.share.XpdlDocumentShare;

import java.time.LocalDateTime;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class XpdlDocumentShareDto {
    Long id;
    long xpdlDocumentId;
    String userId;
    LocalDateTime commentDateUTc;
    String comment;
    String state;

    /**
     * Throws a NullPointerException when the entity's state or document is null, since both are
     * dereferenced here.
     */
    public static XpdlDocumentShareDto from(XpdlDocumentShare entity) {
        return XpdlDocumentShareDto.builder()
                .id(entity.getId())
                .userId(entity.getUserId())
                .commentDateUTc(entity.getCommentDateUTc())
                .comment(entity.getComment())
                .state(entity.getState().name())
                .xpdlDocumentId(entity.getXpdlDocument().getId())
                .build();
    }
}
