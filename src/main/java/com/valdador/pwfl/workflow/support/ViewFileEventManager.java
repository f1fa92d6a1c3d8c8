/*
 * Passes the opened-file context to the registered ViewFileHook and returns the context that hook
 * produces, with no other processing.
 */
package com.valdador.pwfl.workflow.support;

import com.valdador.pwfl.hook.HookRegistry;
import com.valdador.pwfl.util.SpringContext;

public class ViewFileEventManager {

  public static OpenedFileContext execute(OpenedFileContext openedFileContext) {
    HookRegistry hookRegistry = SpringContext.getBean(HookRegistry.class);
    return hookRegistry.invoke(ViewFileHook.class).execute(openedFileContext);
  }

}
