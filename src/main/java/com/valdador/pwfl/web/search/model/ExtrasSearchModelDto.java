/*
 * Groups two ValueSearchModelDto settings for attached documents, and the no-arg constructor fills
 * both with fresh instances rather than nulls.
 */
package com.valdador.pwfl.web.search.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@Data
@Builder
@AllArgsConstructor
public class ExtrasSearchModelDto implements Serializable, Cloneable {

    private ValueSearchModelDto showAttachedDocuments;
    private ValueSearchModelDto allowAttachDocuments;

    public ExtrasSearchModelDto() {
        showAttachedDocuments = new ValueSearchModelDto();
        allowAttachDocuments = new ValueSearchModelDto();
    }

    @Override
    protected ExtrasSearchModelDto clone() throws CloneNotSupportedException {
        // super.clone copies only references, so each nested object is cloned to keep the copy
        // independent; both fields must be non-null here, and the builder leaves any unset field
        // null.
        ExtrasSearchModelDto extrasSearchModelDtoClone = (ExtrasSearchModelDto) super.clone();
        extrasSearchModelDtoClone.setShowAttachedDocuments(showAttachedDocuments.clone());
        extrasSearchModelDtoClone.setAllowAttachDocuments(allowAttachDocuments.clone());
        return extrasSearchModelDtoClone;
    }
}
