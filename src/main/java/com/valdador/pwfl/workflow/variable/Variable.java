/*
 * A typed workflow variable whose value can be read, set, read as its basic type and marked
 * synchronized.
 */
package com.valdador.pwfl.workflow.variable;

import com.valdador.pwfl.core.type.Type;

public interface Variable {

	String getId();

	String getName();

	boolean isArray();

	Type<?> getType();

	<T> T getValue();

	void setValue(Object value);

	Object getValueAsBasicType();

	boolean hasPhantomValue();

	void valueSynchronized();
}
