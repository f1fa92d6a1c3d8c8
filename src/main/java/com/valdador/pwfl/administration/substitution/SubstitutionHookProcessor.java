/*
 * Fans each SubstitutionHook call out to every hook returned by getHooks(), in that list's order.
 * A HookException from any hook stops the loop and is rethrown as a HookExecutorException that
 * names the hook class and keeps the original message and cause. Boolean checks stop at the first
 * hook that answers false, while list results pass from hook to hook. With no hooks, the defaults
 * are true, the input list, or null.
 */
package com.valdador.pwfl.administration.substitution;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.hook.AbstractHookProcessor;
import com.valdador.pwfl.hook.annotation.HookType;
import com.valdador.pwfl.hook.exception.HookException;
import com.valdador.pwfl.hook.exception.HookExecutorException;
import com.valdador.pwfl.workflow.process.ProcessType;

import java.util.List;

@HookType(SubstitutionHook.class)
public class SubstitutionHookProcessor extends AbstractHookProcessor<SubstitutionHook> implements SubstitutionHook {

    @Override
    public boolean confirmCreateSubstitution(String userName, Substitution substitution) {
        // Starting at true allows creation when no hooks are registered. The first false vetoes
        // it, and later hooks are not asked.
        boolean result = true;
        for (SubstitutionHook hook : getHooks()) {
            try {
                result = hook.confirmCreateSubstitution(userName, substitution);
                if (!result) {
                    break;
                }
            } catch (HookException e) {
                // The message carries the hook's simple class name and the original message, and
                // the cause is kept for the stack trace.
                throw new HookExecutorException("Hook " + hook.getClass().getSimpleName() + " zwrócił następujący wyjątek: '" + e.getMessage() + "'", e);
            }
        }

        return result;
    }

    @Override
    public void substitutionAdded(String userName, Substitution substitution) {
        for (SubstitutionHook hook : getHooks()) {
            try {
                // Every hook is notified in turn, but a failure in one skips the remaining hooks.
                hook.substitutionAdded(userName, substitution);
            } catch (HookException e) {
                throw new HookExecutorException("Hook " + hook.getClass().getSimpleName() + " zwrócił następujący wyjątek: '" + e.getMessage() + "'", e);
            }
        }
    }

    @Override
    public List<ProcessType> filterProcesses(String username, List<ProcessType> processes) {
        for (SubstitutionHook hook : getHooks()) {
            try {
                // Each hook receives the list returned by the previous one, so the filters
                // compound: with two hooks, the second sees only what the first returned.
                processes = hook.filterProcesses(username, processes);
            } catch (HookException e) {
                throw new HookExecutorException("Hook " + hook.getClass().getSimpleName() + " zwrócił następujący wyjątek: '" + e.getMessage() + "'", e);
            }
        }
        return processes;
    }

    @Override
    public boolean shouldAssign(String userName, String processDefId) {
        boolean shouldAssign = true;
        for (SubstitutionHook hook : getHooks()) {
            try {
                // The same veto rule as confirmCreateSubstitution applies, with the break placed
                // after the try block.
                shouldAssign = hook.shouldAssign(userName, processDefId);
            } catch (HookException e) {
                throw new HookExecutorException("Hook " + hook.getClass().getSimpleName() + " zwrócił następujący wyjątek: '" + e.getMessage() + "'", e);
            }
            if (!shouldAssign) {
                break;
            }
        }
        return shouldAssign;
    }

    @Override
    public List<User> getSubstitutes(String userName, String substitutedUser) {
        List<User> users = null;
        for (SubstitutionHook hook : getHooks()) {
            try {
                // Each hook overwrites users, so the last hook's answer is returned, or null when
                // there are no hooks.
                users = hook.getSubstitutes(userName, substitutedUser);
            } catch (HookException e) {
                throw new HookExecutorException("Hook " + hook.getClass().getSimpleName() + " zwrócił następujący wyjątek: '" + e.getMessage() + "'", e);
            }
        }
        return users;
    }

}
