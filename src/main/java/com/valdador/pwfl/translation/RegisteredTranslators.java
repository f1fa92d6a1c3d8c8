/*
 * Keeps the translators registered for one TranslatorScope, keyed by unique name, and finds the
 * one responsible for a given class. Registration works out each translator's package set and
 * class loader, looking through a GuiTranslator to its parent. Then, under a lock on the map, it
 * rejects class loader or package clashes before inserting by name. Lookup by class first takes
 * the translator whose registered package best fits the class's package, and falls back to one
 * registered with the class's own class loader.
 */
package com.valdador.pwfl.translation;

import static java.util.Collections.disjoint;
import static org.springframework.util.Assert.hasText;
import static org.springframework.util.Assert.isTrue;
import static org.springframework.util.Assert.notNull;

import com.google.common.collect.Maps;
import com.valdador.pwfl.util.PackageUtils;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
class RegisteredTranslators {

    /**
     * Fixed at construction; add and remove reject any translator whose scope is not this exact
     * instance.
     */
    private final TranslatorScope scope;

    /**
     * Writes happen under a lock on this map, so the clash checks and the insert in add form one
     * step, while get, getAll and forClass read it unlocked.
     */
    private final ConcurrentMap<String, RegisteredTranslator> translatorsByName = Maps.newConcurrentMap();

    public RegisteredTranslators(TranslatorScope scope) {
        notNull(scope, "[Assertion failed] - this argument is required; it must not be null");
        this.scope = scope;
    }

    public TranslatorScope getScope() {
        return this.scope;
    }

    public RegisteredTranslator get(String name) {
        hasText(name, "[Assertion failed] - this String argument must have text; it must not be null, empty, or blank");
        return translatorsByName.get(name);
    }

    /**
     * Fails with IllegalStateException on a class loader or package clash and with
     * IllegalArgumentException on a taken name, in that order. A repeated name that also clashes
     * therefore reports the clash.
     */
    public RegisteredTranslator add(String name, Translator translator, TranslatorScope scope) {
        notNull(translator, "[Assertion failed] - this argument is required; it must not be null");
        isTrue(this.scope == scope, "[Assertion failed] - this expression must be true");

        Set<String> packages = extractPackages(translator);
        ClassLoader classLoader = extractClassLoader(translator);
        RegisteredTranslator registeredTranslator = new RegisteredTranslator(name, translator, scope, packages, classLoader);
        // Checking and inserting under one lock stops two concurrent adds from both passing
        // ensureNoDuplicates.
        synchronized (translatorsByName) {
            ensureNoDuplicates(registeredTranslator);
            // On a taken name the registry contents are logged before failing, and the existing
            // entry stays in place.
            if (translatorsByName.putIfAbsent(name, registeredTranslator) != null) {
                log.info("Translators scope: " + this.scope);
                log.info("Registered translators: " + translatorsByName.values().stream()
                        .map(RegisteredTranslator::getName)
                        .collect(Collectors.joining(";")));
                throw new IllegalArgumentException("Translator with name [" + name + "] is already registered");
            }
        }
        return registeredTranslator;
    }

    /**
     * Each call returns a new list, so callers may change it without touching the registry.
     */
    public List<RegisteredTranslator> getAll() {
        List<RegisteredTranslator> translators = new LinkedList<>();

        for (Entry<String, RegisteredTranslator> registeredTranslator : this.translatorsByName.entrySet()) {
            translators.add(registeredTranslator.getValue());
        }


        return translators;
    }

    /**
     * Removes whatever is registered under this name, even a different RegisteredTranslator
     * instance.
     */
    public void remove(RegisteredTranslator translator) {
        notNull(translator, "[Assertion failed] - this argument is required; it must not be null");
        isTrue(scope == translator.getScope(), "[Assertion failed] - this expression must be true");
        log.info("Removed translator: " + translator.getName());
        synchronized (translatorsByName) {
            translatorsByName.remove(translator.getName());
        }
    }

    public RegisteredTranslator forClass(Class<?> clazz) {
        // A package match wins over a class loader match. The fallback takes the first translator
        // with the identical loader, and translators without a loader never match.
        RegisteredTranslator translator = getBestMatch(clazz.getPackage().getName());
        if (translator == null) {
            for (RegisteredTranslator registeredTranslator : translatorsByName.values()) {
                if (registeredTranslator.getClassLoader() != null
                        && registeredTranslator.getClassLoader() == clazz.getClassLoader()) {
                    translator = registeredTranslator;
                    break;
                }
            }
        }
        return translator;
    }

    private Set<String> extractPackages(Translator translator) {
        Translator unwrappedTranslator = unwrapped(translator);
        if (unwrappedTranslator instanceof PackageTranslator) {
            return ((PackageTranslator) unwrappedTranslator).translatedPackages();
        }
        return Collections.emptySet();
    }

    private ClassLoader extractClassLoader(Translator translator) {
        Translator unwrappedTranslator = unwrapped(translator);
        if (unwrappedTranslator instanceof ClassLoaderTranslator) {
            return ((ClassLoaderTranslator) unwrappedTranslator).translatedClassLoader();
        }
        return null;
    }

    private Translator unwrapped(Translator translator) {
        if (translator instanceof GuiTranslator) {
            return ((GuiTranslator) translator).getParent();
        }
        return translator;
    }

    /**
     * Loaders are compared by identity, and only when the new translator has one. Package sets
     * clash only on an exactly equal string, so a.b and a.b.c may both be registered and are told
     * apart later by getBestMatch. An empty package set never clashes.
     */
    private void ensureNoDuplicates(RegisteredTranslator translator) {
        if (translator.getClassLoader() != null) {
            ClassLoader classLoader = translator.getClassLoader();
            for (RegisteredTranslator registeredTranslator : translatorsByName.values()) {
                // Only logs how the loaders compare when an entry of the same name exists; it does
                // not change the outcome.
                if(registeredTranslator.getName().equals(translator.getName())){
                    boolean referenceComparison = classLoader == registeredTranslator.getClassLoader();
                    boolean equalsComparison = classLoader.equals(registeredTranslator.getClassLoader());
                    log.info(String.format("Reference: %b, equals: %b", referenceComparison, equalsComparison));
                }
                if (classLoader == registeredTranslator.getClassLoader()) {
                    throw new IllegalStateException(
                            "Classloader [" + translator.getClassLoader() + "] is already registered with ["
                                    + registeredTranslator + "] translator");
                }
            }
        }
        for (RegisteredTranslator registeredTranslator : translatorsByName.values()) {
            if (!disjoint(translator.getPackages(), registeredTranslator.getPackages())) {

                throw new IllegalStateException(
                        "Translators [" + translator + "] and [" + registeredTranslator + "] packages are overlapping");
            }
        }
    }

    /**
     * Returns at once on exact package equality. Otherwise it keeps the passing registered package
     * with the most segments. For example, if a.b and a both pass for class package a.b.c, a.b
     * wins with 2 segments against 1. On equal counts the first one found is kept, because the
     * comparison is strict. The result is null when nothing matches.
     */
    private RegisteredTranslator getBestMatch(String packageName) {
        String bestMatch = null;
        RegisteredTranslator bestMatchTranslator = null;
        String[] packageSegments =PackageUtils.splitPackage(packageName);
        for (Entry<String, RegisteredTranslator> registeredTranslator : translatorsByName.entrySet()) {
            if (registeredTranslator.getValue().getPackages().isEmpty()) {
                continue;
            }
            for (String registeredPackage : registeredTranslator.getValue().getPackages()) {
                if (registeredPackage.equals(packageName)) {
                    return registeredTranslator.getValue();
                }
                String[] registeredPackageSegments = PackageUtils.splitPackage(registeredPackage);
                if (registeredPackageSegments.length > packageSegments.length) {
                    continue;
                }
                if (!PackageUtils.segmentsMatch(packageSegments, registeredPackageSegments)) {
                    continue;
                }
                if (bestMatch == null) {
                    bestMatch = registeredPackage;
                    bestMatchTranslator = registeredTranslator.getValue();
                } else if (PackageUtils.splitPackage(bestMatch).length < registeredPackageSegments.length) {
                    bestMatch = registeredPackage;
                    bestMatchTranslator = registeredTranslator.getValue();
                }
            }
        }
        return bestMatchTranslator;
    }
}
