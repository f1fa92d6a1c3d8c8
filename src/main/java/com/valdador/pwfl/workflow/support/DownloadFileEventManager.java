/*
 * Resolves the file's name through FileNameService, stores it on the opened-file context, then
 * passes that context to the registered DownloadFileHook and returns the context the hook gives
 * back.
 */
package com.valdador.pwfl.workflow.support;

import com.valdador.pwfl.archive.fileName.FileNameService;
import com.valdador.pwfl.hook.HookRegistry;
import com.valdador.pwfl.util.SpringContext;

public class DownloadFileEventManager {

  public static OpenedFileContext execute(OpenedFileContext openedFileContext) {
    // set resolved filename
    FileNameService fileNameService = SpringContext.getBean(FileNameService.class);
    openedFileContext.setFileName(fileNameService.resolveFileName(openedFileContext.getWfFile()));

    HookRegistry hookRegistry = SpringContext.getBean(HookRegistry.class);
    return hookRegistry.invoke(DownloadFileHook.class).execute(openedFileContext);
  }

}
