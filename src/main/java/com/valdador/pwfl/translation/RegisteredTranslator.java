/*
 * Holds a translator together with its name, scope, the packages it covers and the class loader it
 * came from, and renders them as text.
 */
package com.valdador.pwfl.translation;

import java.lang.ref.SoftReference;
import java.util.Set;

class RegisteredTranslator {

    private String name;
    private final Translator translator;
    private final TranslatorScope scope;
    private final Set<String> packages;
    /**
     * Held softly so that this record alone does not keep the class loader reachable;
     * getClassLoader returns null once the reference has been cleared.
     */
    private final SoftReference<ClassLoader> classLoader;

    public RegisteredTranslator(String name, Translator translator, TranslatorScope scope, Set<String> packages, ClassLoader classLoader) {
        this.name = name;
        this.translator = translator;
        this.scope = scope;
        this.packages = packages;
        this.classLoader = new SoftReference<>(classLoader);
    }

    public String getName() {
        return name;
    }

    public Set<String> getPackages() {
        return packages;
    }

    public Translator getTranslator() {
        return translator;
    }

    public TranslatorScope getScope() {
        return scope;
    }

    public ClassLoader getClassLoader() {
        return classLoader.get();
    }

    @Override
    public String toString() {
        // Produces text like name@SCOPE, followed by a space and the package set when it is not
        // empty; packages must be non-null here.
        StringBuilder sb = new StringBuilder()
                .append(name)
                .append("@")
                .append(scope);

        if (!packages.isEmpty()) {
            sb.append(" ")
                    .append(packages);
        }
        return sb.toString();
    }

}
