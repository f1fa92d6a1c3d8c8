package com.valdador.pwfl.workflow.form.datachooser;

import com.valdador.pwfl.component.ParameterDefinition;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.translation.LocalizedString;

/**
 * A column of the records a data chooser returns, mapped onto a process variable. The self mapping
 * is the value of the variable the data chooser is declared on.
 */
public class Mapping<T> extends ParameterDefinition<T> {

	private final boolean self;

	public Mapping(String id, Type<T> type, LocalizedString name, LocalizedString description, boolean self) {
		super(id, type, name, description, true, null);
		this.self = self;
	}

	public boolean isSelf() {
		return self;
	}
}
