package com.valdador.pwfl.archive.fileName;

import com.valdador.pwfl.archive.WfFile;

/**
 * Service for archive files names
 */
public interface FileNameService {

    /**
     * Resolve file name based on document class's file name template
     *
     * @param wfFile Archive file
     * @return resolved file name (without extension)
     */
    String resolveFileName(WfFile wfFile);

    /**
     * Save a template for given document class
     *
     * @param documentClassId document class id
     * @param template file name template
     */
    void saveTemplate(Long documentClassId, String template);

    /**
     * Delete a template for given document class if it exists
     *
     * @param documentClassId document class id
     */
    void deleteTemplate(Long documentClassId);

    /**
     * Get template for given document class
     *
     * @param documentClassId document class id
     * @return file name template or null if it doesn't exist
     */
    String getFileNameTemplateForDocumentClass(Long documentClassId);
}
