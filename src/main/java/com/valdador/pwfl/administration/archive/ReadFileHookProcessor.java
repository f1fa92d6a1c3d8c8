/*
 * Runs read-file hooks in getHooks order, threading one opened file context through them. Each
 * hook's result becomes the next hook's input. Because the processor is itself a ReadFileHook, the
 * whole chain looks like a single hook to callers.
 */
package com.valdador.pwfl.administration.archive;

import com.valdador.pwfl.hook.AbstractHookProcessor;
import com.valdador.pwfl.hook.annotation.HookType;
import com.valdador.pwfl.hook.exception.HookException;
import com.valdador.pwfl.hook.exception.HookExecutorException;
import com.valdador.pwfl.workflow.support.OpenedFileContext;
import com.valdador.pwfl.workflow.support.ReadFileHook;

@HookType(ReadFileHook.class)
public class ReadFileHookProcessor extends AbstractHookProcessor<ReadFileHook> implements ReadFileHook{
	
    @Override
    public OpenedFileContext execute(OpenedFileContext fileContext) {
    	
        for (ReadFileHook hook: getHooks()){
            try{
                // Reassigning lets a hook return a different context object. With an empty hook
                // list, the original context comes back untouched.
                fileContext = hook.execute(fileContext);           
            }catch (HookException e){
                // The first HookException ends the loop; hooks after it are skipped.
                throw new HookExecutorException("Hook " + hook.getClass().getSimpleName()
                		+ " zwrócił następujący wyjątek: '" + e.getMessage() + "'", e);      
            }
        }

        return fileContext;
    }
}
