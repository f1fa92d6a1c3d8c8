package com.valdador.pwfl.administration.archive;

/**
 * The rights a user or group can have to a document class, each kept in the rights tree under
 * system.archive.docclasses.ID.subPath.
 */
public enum DocumentClassRightType {

    READ("read"),
    MODIFY("modify"),
    DELETE("delete"),
    PRINTING("printing"),
    RELEASE_ARCHIVE("release.archive"),
    RELEASE_PROCESS("release.process"),
    SHOW_BY_LINK("showbylink"),
    TASKS("tasks"),
    DETACH_ADDED_HERE("detach.addedhere"),
    DETACH_ALWAYS("detach.always");

    public final String subPath;

    DocumentClassRightType(String subPath) {
        this.subPath = subPath;
    }
}
