/*
 * Workflow component categories whose stored values are translation keys, resolved into display
 * names on each getName call through one translator shared by all constants.
 */
package com.valdador.pwfl.activity;

import com.valdador.pwfl.component.Category;
import com.valdador.pwfl.translation.LocalizedString;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.translation.Translators;

public enum Categories implements Category {

    LOOP("categories.loop"),
	ELASTICSEARCH("categories.elasticsearch");

    /**
     * Created lazily on the first getName call of any constant and then reused by every constant.
     */
    private static Translator translator = null;

    private String name;
	
    Categories(String name) {
        this.name = name;
    }
	
    @Override
	public String getName() {
        if (null == translator) {
            translator = Translators.get(Categories.class);
        }
			
        // The stored key is wrapped anew on every call, so no translated text is cached in the
        // constant.
        LocalizedString text = new LocalizedString(name, translator);
        return text.getOptional();
    }

}
