/*
 * Each call looks MessageHelperBean up again through SpringContext instead of keeping a reference,
 * then delegates to it unchanged. The overloads without a locale take it from LocaleContextHolder,
 * inside the bean.
 */
package com.valdador.pwfl.i18n;

import java.util.Locale;

import com.valdador.pwfl.util.SpringContext;

/**
 * Static access to {@link MessageHelperBean} for code that is not a Spring bean.
 */
public final class MessageHelper {

	private MessageHelper() {
	}

	public static MessageHelperBean getInstance() {
		return SpringContext.getBean(MessageHelperBean.class);
	}

	public static String getMessage(String code, Object... args) {
		return getInstance().getMessage(code, args);
	}

	public static String getMessage(String code, Locale locale, Object... args) {
		return getInstance().getMessage(code, locale, args);
	}

	/**
	 * An undefined code gives back the code itself, and a null code gives null rather than a
	 * lookup.
	 */
	public static String getOptionalMessage(String code, Object... args) {
		return getInstance().getOptionalMessage(code, args);
	}

	public static String getOptionalMessage(String code, Locale locale, Object... args) {
		return getInstance().getOptionalMessage(code, locale, args);
	}
}
