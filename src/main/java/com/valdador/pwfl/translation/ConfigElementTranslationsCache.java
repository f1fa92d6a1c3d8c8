/*
 * Caches translated config element field values for 30 seconds after write. Entries are keyed by
 * language, element type, entity id and field type. On a miss, the caller's supplier is passed to
 * the cache to produce the value. invalidateTranslations drops every field of one entity across
 * the languages listed in the supported-languages parameter; invalidateAll clears everything.
 */
package com.valdador.pwfl.translation;

import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemPropertiesBean;
import com.valdador.pwfl.cache.CacheFactory;
import com.valdador.pwfl.cache.PlusWorkflowCache;
import com.valdador.pwfl.cache.SystemCacheId;
import com.valdador.pwfl.cache.config.InMemoryCacheConfig;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.Supplier;

import javax.annotation.PostConstruct;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfigElementTranslationsCache {

  @Autowired
  private SystemPropertiesBean systemProperties;

  @Autowired
  private CacheFactory cacheFactory;

  private PlusWorkflowCache<ConfigElementTranslationsCacheKey, String> translationCache;

  @PostConstruct
  private void init() {
    translationCache = cacheFactory.createInMemoryCache(
        SystemCacheId.CONFIG_ELEMENT_TRANSLATIONS_CACHE,
        InMemoryCacheConfig.builder()
            .expireAfterWrite(Duration.ofSeconds(30L))
            .build());
  }

  public String getTranslation(Locale locale, TranslatedConfigElementType elementType, long entityId, TranslatedFieldType fieldType,
      Supplier<String> translationsFromBaseSupplier) {
    // Only the language part of the locale goes into the key, so en_US and en_GB share an entry.
    var cacheKey = new ConfigElementTranslationsCacheKey(locale.getLanguage(), elementType, entityId, fieldType);
    return translationCache.getUnchecked(cacheKey, translationsFromBaseSupplier::get);
  }

  public void invalidateAll() {
    translationCache.invalidateAll();
  }

  public void invalidateTranslations(TranslatedConfigElementType elementType, long entityId) {
    // Languages are separated by semicolons, e.g. "pl;en" yields pl and en. Each entry must equal
    // what Locale.getLanguage returns, or the rebuilt keys will miss the cached ones.
    var supportedLanguagesParam = systemProperties.getString(DefinedSystemParameter.SUPPORTED_LANGUAGES);
    var supportedLanguages = Arrays.asList(supportedLanguagesParam.split(";"));

    // Builds one key per language and field type: 2 languages and 3 field types give 6 keys.
    var keysToInvalidate = supportedLanguages.stream()
        .flatMap(
            supportedLanguage -> Arrays.stream(TranslatedFieldType.values())
                .map(fieldType ->
                    new ConfigElementTranslationsCacheKey(supportedLanguage, elementType, entityId, fieldType)
                )
        )
        .toList();

    translationCache.invalidateAll(keysToInvalidate);
  }

  /**
   * Equality over all four fields lets keys rebuilt during invalidation match the cached ones.
   */
  @AllArgsConstructor
  @EqualsAndHashCode
  @ToString
  @Getter
  private final class ConfigElementTranslationsCacheKey {
    private final String locale;
    private final TranslatedConfigElementType elementType;
    private final long entityId;
    private final TranslatedFieldType fieldType;
  }
}
