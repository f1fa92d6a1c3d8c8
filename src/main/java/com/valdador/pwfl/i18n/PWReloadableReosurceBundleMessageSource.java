/*
 * Message source that lets server-scope translations of the "plusworkflow" bundle from
 * SystemTranslationService replace property-file messages, but only for codes the property files
 * already define.
 */
package com.valdador.pwfl.i18n;

import com.valdador.pwfl.translation.SystemTranslationService;
import com.valdador.pwfl.translation.TranslationEntry;
import com.valdador.pwfl.translation.TranslatorScope;

import java.text.MessageFormat;
import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;

public class PWReloadableReosurceBundleMessageSource extends BaseReloadableResourceBundleMessageSource{

	@Autowired
	private SystemTranslationService systemTranslationsService;
	
	@Override
	protected MessageFormat resolveCode(String code, Locale locale) {
		
		// A code missing from the property files returns null here, so a stored translation alone
		// never makes a code resolvable.
		MessageFormat resolvedMessage = super.resolveCode(code, locale);
		
		if(resolvedMessage == null) {
			return null;
		}
		
		// The translated value becomes a new MessageFormat for the locale, without the apostrophe
		// doubling applied to property-file values.
		return systemTranslationsService.findTranslation("plusworkflow", code, locale, TranslatorScope.SERVER)
		        .map(entry -> new MessageFormat(entry.getValue(), locale))
		        .orElse(resolvedMessage);
		
	}
	
	@Override
	protected String resolveCodeWithoutArguments(String code, Locale locale) {

		// Path for messages without arguments; a matching translation value is returned as stored,
		// with no formatting.
		String resolvedMessage = super.resolveCodeWithoutArguments(code, locale);

		if (resolvedMessage == null) {
			return null;
		}

		return systemTranslationsService.findTranslation("plusworkflow", code, locale, TranslatorScope.SERVER)
				.map(TranslationEntry::getValue)
				.orElse(resolvedMessage);
	}
	
}
