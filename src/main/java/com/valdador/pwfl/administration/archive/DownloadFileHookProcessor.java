/*
 * Runs download-file hooks as one chain over an opened file context. Each hook from getHooks
 * receives the context returned by the previous one. The final context is returned, or the input
 * unchanged if there are no hooks. Since the processor itself implements DownloadFileHook, it can
 * be used wherever one hook is expected.
 */
package com.valdador.pwfl.administration.archive;

import com.valdador.pwfl.hook.AbstractHookProcessor;
import com.valdador.pwfl.hook.annotation.HookType;
import com.valdador.pwfl.hook.exception.HookException;
import com.valdador.pwfl.hook.exception.HookExecutorException;
import com.valdador.pwfl.workflow.support.DownloadFileHook;
import com.valdador.pwfl.workflow.support.OpenedFileContext;

@HookType(DownloadFileHook.class)
public class DownloadFileHookProcessor extends AbstractHookProcessor<DownloadFileHook> implements DownloadFileHook{
	
    @Override
    public OpenedFileContext execute(OpenedFileContext fileContext) {
    	
        for (DownloadFileHook hook: getHooks()){
            try{
                fileContext = hook.execute(fileContext);           
            }catch (HookException e){
                // A HookException stops the chain at once, so later hooks never run; the wrapper
                // names the failing hook's class.
                throw new HookExecutorException("Hook " + hook.getClass().getSimpleName() 
                		+ " zwrócił następujący wyjątek: '" + e.getMessage() + "'", e);      
            }
        }

        return fileContext;
    }
}
