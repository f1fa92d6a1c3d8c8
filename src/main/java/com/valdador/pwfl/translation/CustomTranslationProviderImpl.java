/*
 * Reads the custom translation entries for a locale from TranslationEntryDao and copies each
 * entry's id, key, value and locale into a CustomTranslationDto, keeping the DAO's order. The
 * class-level @Transactional runs the read inside a transaction.
 */
package com.valdador.pwfl.translation;

import com.valdador.pwfl.translation.dto.CustomTranslationDto;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional
public class CustomTranslationProviderImpl implements CustomTranslationProvider {

    @Autowired
    private TranslationEntryDao dao;

    /**
     * An empty DAO result gives an empty list.
     */
    @Override
    public List<CustomTranslationDto> getCustomTranslations(Locale locale) {
        return dao.findCustomTranslationsForLocale(locale)
                .stream()
                .map(translationEntry -> new CustomTranslationDto(
                        translationEntry.getId(),
                        translationEntry.getKey(),
                        translationEntry.getValue(),
                        translationEntry.getLocale())
                ).collect(Collectors.toList());
    }
}
