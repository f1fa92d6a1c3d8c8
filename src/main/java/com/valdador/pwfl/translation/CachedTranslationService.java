/*
 * Translates message keys by scope and locale using two in-memory caches. One maps a scope to its
 * translators by name and expires a minute after write. The other maps key, locale and scope to a
 * resolved message; it refreshes after a minute and expires after an hour. A miss in the key cache
 * loads the scope's translators and tries each in turn. The argument-taking translate bypasses the
 * key cache and formats through one named translator.
 */
package com.valdador.pwfl.translation;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.valdador.pwfl.cache.CacheFactory;
import com.valdador.pwfl.cache.PlusWorkflowCache;
import com.valdador.pwfl.cache.SystemCacheId;
import com.valdador.pwfl.cache.config.InMemoryCacheConfig;

import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.annotation.PostConstruct;

import lombok.Data;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;

@Service
public class CachedTranslationService implements TranslationService {

  @Autowired
  private CacheFactory cacheFactory;

  /**
   * Scope to translators by name, loaded from Translators.getAllByName.
   */
  private PlusWorkflowCache<TranslatorScope, Map<String, Translator>> translatorsCache;
  /**
   * Resolved messages, keyed by the value class declared below.
   */
  private PlusWorkflowCache<TranslationKey, String> keysCache;

  @PostConstruct
  private void init() {
    initTranslatorsCache();
    initKeysCache();
  }

  private void initTranslatorsCache() {
    var cacheConfig = InMemoryCacheConfig.<TranslatorScope, Map<String, Translator>>builder()
        .expireAfterWrite(Duration.ofMinutes(1L))
        .loadFunction(scope -> Translators.getAllByName(scope))
        .build();
    translatorsCache = cacheFactory.createInMemoryCache(SystemCacheId.TRANSLATORS_CACHE, cacheConfig);
  }

  private void initKeysCache() {
    var cacheConfig = InMemoryCacheConfig.<TranslationKey, String>builder()
        .refreshAfterWrite(Duration.ofMinutes(1L))
        .expireAfterWrite(Duration.ofHours(1L))
        .loadFunction(this::loadTranslationKey)
        .build();
    keysCache = cacheFactory.createInMemoryCache(SystemCacheId.TRANSLATION_KEY_CACHE, cacheConfig);
  }

  private String loadTranslationKey(TranslationKey translationKey) {
    var key = translationKey.getKey();
    var locale = translationKey.getLocale();
    TranslatorScope scope = translationKey.getScope();

    List<Translator> translators = getTranslators(scope);

    return findMessage(key, locale, translators);
  }

  /**
   * Returns the message from the first translator that does not throw NoTranslationException, in
   * the order of the cached map's values.
   */
  private String findMessage(String key, Locale locale, List<Translator> translators) {
    for (Translator translator : translators) {
      try {
        return translator.getMessage(key, locale);
      } catch (NoTranslationException ex) {
      }
    }

    // Reached when no translator has the key, including when the list is empty; the exception
    // surfaces through the cache load.
    throw new NoTranslationException(key);
  }

  @Override
  public String translate(String key, TranslatorScope scope) {
    // Uses the locale that Spring's LocaleContextHolder holds for the current thread.
    return translate(key, scope, LocaleContextHolder.getLocale());
  }

  @Override
  public String translate(String key, TranslatorScope scope, Locale locale) {
    try {
      return keysCache.get(new TranslationKey(key, locale, scope));
    } catch (Exception e) {
      // A NoTranslationException from the loader arrives as the cause of the cache's exception. It
      // is rethrown on its own with the key; any other failure is wrapped in a RuntimeException.
      if (e.getCause() instanceof NoTranslationException) {
        throw new NoTranslationException(key);
      }
      throw new RuntimeException(e);
    }
  }

  @Override
  public String translate(String text, String translatorName, TranslatorScope scope, String... args) {
    return translate(text, translatorName, scope, LocaleContextHolder.getLocale(), args);
  }

  @Override
  public String translate(String text, String translatorName, TranslatorScope scope, Locale locale, String... args) {
    // Not read from the key cache: the named translator is looked up on each call.
    Translator translator = Translators.get(translatorName, scope);
    // Checks the locale's message map first, so a missing text gives NoTranslationException before
    // any formatting with args.
    if (hasTranslation(translator, text, locale)) {
      return translator.getMessage(text, locale, args);
    }
    throw new NoTranslationException(text);
  }

  @Override
  public Map.Entry<String, Translator> getContainingTranslator(String key, TranslatorScope scope, Locale locale) {
    try {
      // The first translator whose messages for the locale contain the key wins, in the map's
      // iteration order.
      final Map<String, Translator> translators = getTranslatorsByName(scope);
      for (Map.Entry<String, Translator> entry : translators.entrySet()) {
        if (hasTranslation(entry.getValue(), key, locale)) {
          return entry;
        }
      }
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }

    // Fallback entry named "empty" when no translator holds the key.
    return Maps.immutableEntry("empty", EmptyTranslator.INSTANCE);
  }

  private List<Translator> getTranslators(TranslatorScope scope) {
    try {
      // Copied into a new list; a failed load is rethrown unchecked so callers see the real cause.
      return Lists.newArrayList(translatorsCache.get(scope).values());
    } catch (ExecutionException e) {
      throw new RuntimeException(e);
    }
  }

  private Map<String, Translator> getTranslatorsByName(TranslatorScope scope)
      throws ExecutionException {
    return translatorsCache.get(scope);
  }

  private boolean hasTranslation(Translator translator, String key, Locale locale) {
    final Map<String, String> messages = translator.getMessages(locale);
    // Exact key match against the translator's messages for that locale.
    return messages.containsKey(key);
  }

  public void invalidateAll() {
    // Both caches are cleared together so that resolved messages do not outlive the translators
    // they came from.
    translatorsCache.invalidateAll();
    keysCache.invalidateAll();
  }

  @Data
  private static final class TranslationKey {
    private final String key;
    private final Locale locale;
    private final TranslatorScope scope;
  }
}
