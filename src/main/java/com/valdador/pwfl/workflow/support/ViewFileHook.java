package com.valdador.pwfl.workflow.support;

/**
 * Hook called when showing a file to the user; returns the context to use further (it may change
 * the stream, mime type, name or sandboxing).
 */
public interface ViewFileHook {

	OpenedFileContext execute(OpenedFileContext fileContext);
}
