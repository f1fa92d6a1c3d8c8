package com.valdador.pwfl.workflow.support;

/**
 * Hook called when downloading a file (after its name is resolved); returns the context to use further (it may change
 * the stream, mime type, name or sandboxing).
 */
public interface DownloadFileHook {

	OpenedFileContext execute(OpenedFileContext fileContext);
}
