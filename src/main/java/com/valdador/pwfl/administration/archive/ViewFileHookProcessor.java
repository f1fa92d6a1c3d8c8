/*
 * Chains view-file hooks over an opened file context in getHooks order. Each hook receives the
 * previous hook's returned context, and the last one is returned. The processor also implements
 * ViewFileHook, so callers treat the chain as one hook.
 */
package com.valdador.pwfl.administration.archive;

import com.valdador.pwfl.hook.AbstractHookProcessor;
import com.valdador.pwfl.hook.annotation.HookType;
import com.valdador.pwfl.hook.exception.HookException;
import com.valdador.pwfl.hook.exception.HookExecutorException;
import com.valdador.pwfl.workflow.support.OpenedFileContext;
import com.valdador.pwfl.workflow.support.ViewFileHook;

@HookType(ViewFileHook.class)
public class ViewFileHookProcessor extends AbstractHookProcessor<ViewFileHook> implements ViewFileHook{
	
    @Override
    public OpenedFileContext execute(OpenedFileContext fileContext) {
    	
        for (ViewFileHook hook: getHooks()){
            try{
                // Assignment, not mutation, carries results forward; zero hooks means the argument
                // is returned as is.
                fileContext = hook.execute(fileContext);           
            }catch (HookException e){
                // A failing hook aborts the rest of the chain, and its class name goes into the
                // wrapping exception.
                throw new HookExecutorException("Hook " + hook.getClass().getSimpleName()
                		+ " zwrócił następujący wyjątek: '" + e.getMessage() + "'", e);       
            }
        }

        return fileContext;
    }
}
