package com.talrarex.util.scheduledTasks;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Argumenty wywolania metody zadania i ich typy (null - metoda bezargumentowa).
 */
@Getter
@AllArgsConstructor
public class TaskMethodArgs {

	private final Object[] argsObjects;

	private final Class<?>[] argsClasses;
}
