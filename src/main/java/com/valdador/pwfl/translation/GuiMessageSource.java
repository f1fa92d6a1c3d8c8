/*
 * Spring message source that resolves codes through SystemTranslationService for a fixed
 * translation key and scope. A null result lets AbstractMessageSource fall back to its parent
 * source or default handling. The service is fetched from the Spring context when an instance is
 * created, so the context must already be running.
 */
package com.valdador.pwfl.translation;

import com.valdador.pwfl.util.SpringContext;

import java.text.MessageFormat;
import java.util.Locale;

import org.springframework.context.support.AbstractMessageSource;

public class GuiMessageSource extends AbstractMessageSource {

    private final String translationKey;
    private final TranslatorScope scope;
    private final SystemTranslationService systemTranslationsService = SpringContext.getBean(SystemTranslationService.class);

    public GuiMessageSource(final String translationKey, final TranslatorScope scope) {
        this.translationKey = translationKey;
        this.scope = scope;
    }

    @Override
    protected MessageFormat resolveCode(final String code, final Locale locale) {
        return systemTranslationsService.findTranslation(translationKey, code, locale, scope)
                .map(entry -> new MessageFormat(entry.getValue(), locale))
                .orElse(null);
    }

    /**
     * AbstractMessageSource calls this when there are no arguments; the stored text is returned as
     * is, so MessageFormat quoting rules such as doubled apostrophes do not apply.
     */
    @Override
    protected String resolveCodeWithoutArguments(final String code, final Locale locale) {
        return systemTranslationsService.findTranslation(translationKey, code, locale, scope)
                .map(TranslationEntry::getValue)
                .orElse(null);
    }

}
