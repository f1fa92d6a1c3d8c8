package com.valdador.pwfl.workflow.form.documentview.actions;

import lombok.Builder;
import lombok.Getter;

/**
 * A document shown in a document view: its file, name and document class, and whether it may be
 * shown by Office 365.
 */
@Getter
@Builder
public class DocumentViewDto {

    private final Long fileId;

    private final String fileName;

    private final Long documentClassId;

    private final boolean allowDisplayByOffice365;
}
