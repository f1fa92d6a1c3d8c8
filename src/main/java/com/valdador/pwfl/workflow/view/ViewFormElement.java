package com.valdador.pwfl.workflow.view;

import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.translation.LocalizedString;

import java.util.LinkedHashMap;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * An element of the static (process independent) part of a view's search form: id, position, label,
 * value type, the field type shown (e.g. LISTBOX, null for a text field) and the values of a list.
 */
@Getter
@AllArgsConstructor
public class ViewFormElement {

	private final String id;
	private final int position;
	private final LocalizedString name;
	private final Type<?> type;
	private final String fieldType;
	private final LinkedHashMap<String, String> values;
}
