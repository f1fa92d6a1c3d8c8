package com.valdador.pwfl.workflow.support;

/**
 * Hook called when reading a file (after the ReadFileEvent beans); returns the context to use further (it may change
 * the stream, mime type, name or sandboxing).
 */
public interface ReadFileHook {

	OpenedFileContext execute(OpenedFileContext fileContext);
}
