package com.valdador.pwfl.archive.filetype;

/**
 * Checks a file name against the allow and block lists of one document class.
 */
public interface FileTypeValidatorService {

    /**
     * Returns true if a file is allowed to be uploaded
     * @param documentClassId document class id
     * @param filename file name
     * @return true if a file is allowed to be uploaded
     */
    boolean isFileAllowed(long documentClassId, String filename);

}
