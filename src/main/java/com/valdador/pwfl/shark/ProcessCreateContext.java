/*
 * Per-thread value holding one target initiator string, with getters and a builder but no setters,
 * published through the static thread-local LOCAL.
 */
package com.valdador.pwfl.shark;

import com.valdador.pwfl.util.context.ThreadLocalContext;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder(toBuilder = true)
public class ProcessCreateContext {

	public static ThreadLocalContext<ProcessCreateContext> LOCAL = new ThreadLocalContext<>("process-created-context", true);

	private String targetInitiator;
}
