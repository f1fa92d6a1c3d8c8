/*
 * Builds translation keys for a function and resolves them through a Translator chosen by the
 * method's declaring class. Each lookup passes a key scoped to the method's parameter types, the
 * plain function key as the single fallback code, and a default string. For a function "max" whose
 * parameter types are named X and Y, the keys are "function.max_X_Y" and "function.max".
 */
package com.valdador.pwfl.core.function;

import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.translation.LocalizedString;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.translation.TranslatorRegistry;

import org.springframework.util.Assert;

/**
 * Simple container for function translations
 *
 */
public class FunctionTranslations {


    private final Translator translator;
    private String prefix;
    private String prefixScoped;


    public FunctionTranslations(final Function function, final FunctionMethod method, final TranslatorRegistry registry) {
        this(function, method, registry.forClass(method.getDeclaringClass()));
    }

    public FunctionTranslations(final Function function, final FunctionMethod method, final Translator translator) {
        Assert.notNull(function, "[Assertion failed] - this argument is required; it must not be null");
        Assert.notNull(translator, "[Assertion failed] - this argument is required; it must not be null");

        this.translator = translator;
        this.prefix = "function." + function.getName();
        this.prefixScoped = this.prefix;

        // Define scoped prefix - method specific translations
        for (final Type<?> param : method.getParameterTypes()) {
            // Without parameters the scoped prefix equals the plain prefix, so both keys are
            // identical.
            this.prefixScoped = this.prefixScoped + "_" + param.name();
        }
    }

    public LocalizedString description() {
        // The description uses the bare prefixes with no suffix and defaults to an empty string.
        return this.translate("", "");
    }

    public LocalizedString parameterName(final String name) {
        // The parameter name defaults to the raw name. Descriptions and deprecation text default
        // to an empty string.
        return this.translate(".param." + name + ".name", name);
    }

    public LocalizedString parameterDescription(final String name) {
        return this.translate(".param." + name + ".desc", "");
    }

    public LocalizedString deprecationDescription() {
        return this.translate(".deprecated.description", "");
    }


    private LocalizedString translate(final String suffix, final String defaultString) {

        // The suffix is appended to both prefixes. For example, ".param.a.name" yields
        // "function.max_X_Y.param.a.name" with fallback "function.max.param.a.name".
        return this.translator.getLocalizedString(this.prefixScoped + suffix, new String[]{this.prefix + suffix}, defaultString);
    }

}
