/*
 * Builds, once at class load, a fixed and ordered catalogue of the view form's fields, keyed by
 * each field's id and exposed through a static getter. Each element gets a position index from 0
 * to 19, a localized label from name(), and a Types constant. Three of them also get "LISTBOX" and
 * an empty LinkedHashMap. The static initializer fills the map before any code can read it, so
 * callers never see it half built.
 */
package com.valdador.pwfl.workflow.view;

import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.translation.LocalizedString;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.translation.Translators;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Getter;

public class ViewStaticForm {
	
	/**
	 * Static fields and blocks run in textual order, so this translator is already set when the
	 * static block below calls name().
	 */
	private static Translator translator = Translators.get(ViewStaticForm.class);
	
	@Getter private static Map<String, ViewFormElement> elements;
	
	static { 
		
		// The list order is the order the map keeps, and it matches the index given to each
		// element.
		List<ViewFormElement> form = new ArrayList<ViewFormElement>();
	
		// Each LISTBOX element gets its own new LinkedHashMap, so the three listbox fields never
		// share one map instance.
		form.add(new ViewFormElement("processType",                    0,  name("Typ_procesu"),                                                  Types.STRING,    "LISTBOX", new LinkedHashMap<String, String>()));  
		form.add(new ViewFormElement("procName",                       1,  name("Nazwa_procesu"),                                                Types.STRING,    null, null)); 
		form.add(new ViewFormElement("procDescr",                      2,  name("Opis_procesu"),                                                 Types.STRING,    null, null)); 
		form.add(new ViewFormElement("procInitiator",                  3,  name("Inicjator"),                                                    Types.STRING,    null, null)); 
		form.add(new ViewFormElement("procStateSelect",                4,  name("Status_procesu"),                                               Types.STRING,    "LISTBOX", new LinkedHashMap<String, String>()));  
		form.add(new ViewFormElement("realizationPercent",             5,  name("Procent_realizacji"),                                           Types.STRING,    null, null));
		form.add(new ViewFormElement("procStart",                      6,  name("Data_rozpoczecia"),                                             Types.DATETIME,  null, null)); 
		form.add(new ViewFormElement("procFinish",                     7,  name("Data_zakonczenia"),                                             Types.DATETIME,  null, null)); 
		form.add(new ViewFormElement("processDeadline",                8,  name("Przekroczenie_terminu_w_dn"),                                   Types.INTEGER,   null, null)); 
		form.add(new ViewFormElement("taskName",                       9,  name("Nazwa_zadania"),                                                Types.STRING,    null, null)); 
		form.add(new ViewFormElement("taskStateSelect",               10,  name("Status_zadania"),                                               Types.STRING,    "LISTBOX", new LinkedHashMap<String, String>()));  
		form.add(new ViewFormElement("taskUser",                      11,  name("Wykonawca"),                                                    Types.STRING,    null, null)); 
		// This reuses the same label key as procStart, but its id differs, so both entries stay in
		// the map.
		form.add(new ViewFormElement("taskStart",                     12,  name("Data_rozpoczecia"),                                             Types.DATETIME,  null, null)); 
		form.add(new ViewFormElement("taskFinish",                    13,  name("Data_zakonczenia"),                                             Types.DATETIME,  null, null)); 
		form.add(new ViewFormElement("taskDeadline",                  14,  name("Przekroczenie_terminu_zadania_w_dn"),                           Types.INTEGER,   null, null)); 
		form.add(new ViewFormElement("onlyActiveTask",                15,  name("Tylko_zadania_do_wykonania"),                                   Types.BOOLEAN,   null, null)); 
		form.add(new ViewFormElement("onlyLoggedUserTask",            16,  name("Tylko_moje_zadania"),                                           Types.BOOLEAN,   null, null)); 
		form.add(new ViewFormElement("procDefId",                     17,  name("n_a"),                                                          Types.STRING,    null, null)); 
		form.add(new ViewFormElement("taskDeadlineName",              18,  name("Nazwa_terminu_ostatecznego"),                                   Types.STRING,    null, null)); 
		form.add(new ViewFormElement("resultsInOneRow",               19,  name("Wyswietl_wyniki_zmiennych__tabelarycznych_w_jednym_wierszu"),   Types.BOOLEAN,   null, null));
		
		// The merge function keeps the later element when two ids collide, where a plain toMap
		// would throw IllegalStateException. The LinkedHashMap supplier keeps list order. With the
		// twenty unique ids above, the map holds 20 entries, and "processType" comes first.
		elements = form.stream().collect(Collectors.toMap(ViewFormElement::getId, Function.identity(),(oldValue, newValue) -> newValue, LinkedHashMap::new));
	}

	/* 
	 * Creates a localized name for the given translation key
	 */
	private static LocalizedString name(String key) {
		// Each call creates a new LocalizedString bound to the one shared translator.
		return new LocalizedString(key, translator);
	}
}
