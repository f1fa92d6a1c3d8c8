package com.valdador.pwfl.xpdl.share.dto.share;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Input for sharing a lite document (map) with a user, or for that user's answer to the share:
 * the document id, the user and a comment.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class XpdlDocumentShareCreateDto {
    private long mapId;
    private String userId;
    private String comment;
}
