/*
 * Keeps registered message Translators grouped per TranslatorScope in a concurrent map, creating
 * an empty group the first time a scope is touched. register adds a translator under a name and
 * returns a Registration handle whose unregister removes it again. Both paths call invalidateAll
 * on the CachedTranslationService after changing the set. Lookups by name or class read one
 * scope's group and return EmptyTranslator.INSTANCE instead of null when nothing matches.
 */
package com.valdador.pwfl.translation;

import com.google.common.collect.Maps;
import com.valdador.plugin.framework.service.Provides;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

/**
 * Registry of message bundle translators.
 */
@Component
@Provides(TranslatorRegistry.class)
public class TranslatorRegistryImpl implements TranslatorRegistry {

    private final ConcurrentMap<TranslatorScope, RegisteredTranslators> translators = Maps.newConcurrentMap();

    CachedTranslationService cachedTranslationService;

    @Autowired
    public TranslatorRegistryImpl(CachedTranslationService cachedTranslationService) {
        this.cachedTranslationService = cachedTranslationService;
        // Runs inside the constructor, so Translators receives this registry before Spring
        // finishes creating the bean.
        Translators.setupTranslatorRegistry(this);
    }


    @Override
    public TranslatorRegistration register(String name, Translator translator, TranslatorScope scope) {
        Assert.notNull(translator, "[Assertion failed] - this argument is required; it must not be null");
        // EmptyTranslator is the lookup fallback, so it is refused here to keep it out of the
        // registry.
        Assert.isTrue(!(translator instanceof EmptyTranslator), "[Assertion failed] - this expression must be true");

        RegisteredTranslators scoped = scopedTranslators(scope);
        RegisteredTranslator registered = scoped.add(name, translator, scope);
        cachedTranslationService.invalidateAll();

        return new Registration(registered);
    }

    /**
     * Defaults to SERVER scope, the same scope forClass searches.
     */
    public Translator get(String name) {
        return get(name, TranslatorScope.SERVER);
    }

    public List<Translator> getAll(TranslatorScope scope) {
        List<Translator> translatorList = new LinkedList<>();
        // Creates an empty entry for this scope if nothing was ever registered in or looked up
        // for it yet.
        List<RegisteredTranslator> registeredTranslators = scopedTranslators(scope).getAll();
        for (RegisteredTranslator translator : registeredTranslators) {
            translatorList.add(translator.getTranslator());
        }
        return translatorList;
    }
    @Override
    public Map<String, Translator> getAllByName(TranslatorScope scope) {
        // If two registrations share a name, the one later in getAll order overwrites the earlier
        // in this map.
        Map<String, Translator>translatorsByName = Maps.newHashMap();

        List<RegisteredTranslator> registeredTranslators = scopedTranslators(scope).getAll();
        for(RegisteredTranslator translator: registeredTranslators) {
            translatorsByName.put(translator.getName(), translator.getTranslator());
        }
        return translatorsByName;
    }

    @Override
    public Translator get(String name, TranslatorScope scope) {
        // Spring's Assert throws IllegalArgumentException for a blank name or null scope; an
        // unknown name yields EmptyTranslator rather than null.
        Assert.hasText(name,
                "[Assertion failed] - this String argument must have text; it must not be null, empty, or blank");
        Assert.notNull(scope, "[Assertion failed] - this argument is required; it must not be null");
        RegisteredTranslators scoped = scopedTranslators(scope);
        return returnTranslator(scoped.get(name));
    }

    @Override
    public Translator forClass(Class<?> clazz) {
        Assert.notNull(clazz, "[Assertion failed] - this argument is required; it must not be null");
        // Class lookups search only the SERVER scope, so translators registered for BROWSER are
        // never matched here.
        RegisteredTranslators scoped = scopedTranslators(TranslatorScope.SERVER);
        return returnTranslator(scoped.forClass(clazz));
    }

    private Translator returnTranslator(RegisteredTranslator translator) {
        return translator != null ? translator.getTranslator() : EmptyTranslator.INSTANCE;
    }

    private RegisteredTranslators scopedTranslators(TranslatorScope scope) {
        // putIfAbsent is atomic on the concurrent map, so concurrent first calls for one scope end
        // up sharing the single group that get returns.
        translators.putIfAbsent(scope, new RegisteredTranslators(scope));
        return translators.get(scope);
    }

    @SuppressWarnings("rawtypes")
    private class Registration implements TranslatorRegistration {

        /**
         * The registered entry itself, whose scope tells unregister which group to remove it from.
         */
        private final RegisteredTranslator translator;

        public Registration(RegisteredTranslator translator) {
            this.translator = translator;
        }

        public String getTranslatorName() {
            return translator.getName();
        }

        public Translator translator() {
            return translator.getTranslator();
        }

        @Override
        public void unregister() {
            // Locks the map object while removing and invalidating, so concurrent unregister calls
            // run one at a time.
            synchronized (translators) {
                RegisteredTranslators scoped = scopedTranslators(translator.getScope());
                scoped.remove(translator);
                cachedTranslationService.invalidateAll();
            }
        }

    }

}
