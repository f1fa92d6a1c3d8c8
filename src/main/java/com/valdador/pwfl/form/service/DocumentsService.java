package com.valdador.pwfl.form.service;

import org.springframework.stereotype.Service;

/**
 * Document helpers of the form screens.
 */
@Service
public class DocumentsService {

    /**
     * True for the MS Office / OpenDocument extensions that the external previews (OneDrive,
     * Google Docs) open; matched by extension, ignoring case.
     */
    public boolean isMSOfficeDocument(String fileName) {
        String name = fileName.toLowerCase();
        return name.endsWith(".docx")
                || name.endsWith(".doc")
                || name.endsWith(".odt")
                || name.endsWith(".xlsx")
                || name.endsWith(".xls")
                || name.endsWith(".ods")
                || name.endsWith(".pptx")
                || name.endsWith(".ppt");
    }
}
