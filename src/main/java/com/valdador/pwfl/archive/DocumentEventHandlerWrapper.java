package com.valdador.pwfl.archive;

import com.talrarex.enhydra.shark.transaction.WfActivityTransaction;
import com.talrarex.util.documents.DocumentEvent;
import com.talrarex.util.documents.handlers.DocumentEventHandler;

/**
 * Runs a document event handler of a plugin (a RUN_SCRIPT action) with the plugin's class loader
 * as the thread's context class loader, and gives the previous one back afterwards.
 */
public class DocumentEventHandlerWrapper implements DocumentEventHandler {

	private final ClassLoader classLoader;

	private final DocumentEventHandler handler;

	public DocumentEventHandlerWrapper(ClassLoader classLoader, DocumentEventHandler handler) {
		this.classLoader = classLoader;
		this.handler = handler;
	}

	@Override
	public void handleEvent(WfActivityTransaction st, DocumentEvent de) throws Exception {
		Thread thread = Thread.currentThread();
		ClassLoader previous = thread.getContextClassLoader();
		thread.setContextClassLoader(classLoader);
		try {
			handler.handleEvent(st, de);
		} finally {
			thread.setContextClassLoader(previous);
		}
	}
}
