/*
 * Describes a task by a class name, method name and argument list held in memory, with no table
 * row behind it. The before and after hooks do nothing, the name is the same as the id, and there
 * is no working-time limit.
 */
package com.talrarex.util.scheduledTasks;

import java.util.Optional;

public class MemoryTask extends AbstractTask {
	private final String id;
	private final String className;
	private final String methodName;
	private final TaskMethodArgs arguments;


	public MemoryTask(String id, Class<?> clazz, String methodName, Class<?>[] parameterTypes, Object[] arguments) {
		this.id = id;
		// The canonical name is null for anonymous and local classes.
		this.className = clazz.getCanonicalName();
		this.methodName = methodName;
		this.arguments = new TaskMethodArgs(arguments, parameterTypes);
	}

	@Override
	protected void beforeExecute() throws Exception {

	}

	@Override
	protected void afterExecute(Object result, Throwable exception) {

	}

	@Override
	protected String getClassName() {
		return className;
	}

	@Override
	protected String getMethodName() {
		return methodName;
	}

	@Override
	protected TaskMethodArgs getTaskArguments() {
		return arguments;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getName() {
		return id;
	}

	@Override
	public Optional<Long> getMaxWorkingMinutes() {
		return Optional.empty();
	}

}
