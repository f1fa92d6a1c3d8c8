package com.valdador.pwfl.core.function;

import com.valdador.pwfl.core.context.Context;
import com.valdador.pwfl.core.context.ContextNotActiveException;

import lombok.Builder;
import lombok.Getter;

/**
 * Process and activity in which functions are evaluated, kept for the running thread.
 */
@Getter
@Builder
public class FunctionContext implements Context {

    private static final String NAME = "function-context";
    private static final ThreadLocal<FunctionContext> CURRENT = new ThreadLocal<>();

    private final String packageId;
    private final String processDefId;
    private final String processId;
    private final String activityDefId;
    private final String activityId;
    private final boolean enableLog;

    /**
     * Binds the activity whose functions are evaluated to the running thread until deactivate; it
     * does not silence function call logging.
     */
    public static FunctionContext activate(String packageId, String processDefId, String processId, String activityDefId, String activityId) {
        FunctionContext context = builder().packageId(packageId).processDefId(processDefId).processId(processId)
                .activityDefId(activityDefId).activityId(activityId).enableLog(true).build();
        CURRENT.set(context);
        return context;
    }

    public static void deactivate() {
        CURRENT.remove();
    }

    public static boolean isActive() {
        return CURRENT.get() != null;
    }

    /**
     * @throws ContextNotActiveException when no context is active for the thread
     */
    public static FunctionContext current() {
        FunctionContext context = CURRENT.get();
        if (context == null) {
            throw new ContextNotActiveException(NAME);
        }
        return context;
    }

    @Override
    public String name() {
        return NAME;
    }

}
