/*
 * Supplies the supported-locales setting as the raw string stored under the SUPPORTED_LANGUAGES
 * system parameter, read on each call with no parsing or caching here.
 */
package com.valdador.pwfl.xpdl.translation;

import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.i18n.utils.SupportedLanguagesProvider;

import org.springframework.stereotype.Component;

@Component
public class SupportedLanguagesProviderImpl implements SupportedLanguagesProvider {

	@Override
	public String getSupportedLocalesParam() {
		return SystemProperties.getString(DefinedSystemParameter.SUPPORTED_LANGUAGES);
	}
		
}
