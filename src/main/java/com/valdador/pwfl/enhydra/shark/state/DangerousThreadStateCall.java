/*
 * Builder-made options for a call, held per thread through the named LOCAL context; the single
 * option is false unless the builder sets it.
 */
package com.valdador.pwfl.enhydra.shark.state;

import com.valdador.pwfl.util.context.ThreadLocalContext;

import lombok.Builder;
import lombok.Builder.Default;
import lombok.Getter;

@Builder(toBuilder = true)
public class DangerousThreadStateCall {

    public static ThreadLocalContext<DangerousThreadStateCall> LOCAL =
            new ThreadLocalContext<>("dangerous-thread-state-call", true);

    @Getter
    @Default
    private boolean allowRedundantHikariConnection = false;
}
