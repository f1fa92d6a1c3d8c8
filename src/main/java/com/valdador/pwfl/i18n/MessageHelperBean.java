package com.valdador.pwfl.i18n;

import java.util.Locale;

import org.springframework.context.MessageSource;
import org.springframework.context.MessageSourceAware;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.stereotype.Component;

/**
 * Messages of the system's message source in the locale of the current request/user
 * ({@link LocaleContextHolder}) or in a given locale.
 */
@Component
public class MessageHelperBean implements MessageSourceAware {

	private MessageSource messageSource;

	private MessageSourceAccessor messageSourceAccessor;

	@Override
	public void setMessageSource(MessageSource messageSource) {
		this.messageSource = messageSource;
		this.messageSourceAccessor = new MessageSourceAccessor(messageSource);
	}

	public MessageSourceAccessor getMessageSourceAccessor() {
		return messageSourceAccessor;
	}

	/**
	 * @throws org.springframework.context.NoSuchMessageException when the code is not defined
	 */
	public String getMessage(String code, Object... args) {
		return getMessage(code, LocaleContextHolder.getLocale(), args);
	}

	public String getMessage(String code, Locale locale, Object... args) {
		return messageSource.getMessage(code, args, locale);
	}

	/**
	 * Like getMessage, but an undefined code gives the code itself.
	 */
	public String getOptionalMessage(String code, Object... args) {
		return getOptionalMessage(code, LocaleContextHolder.getLocale(), args);
	}

	public String getOptionalMessage(String code, Locale locale, Object... args) {
		if (code == null) {
			return null;
		}
		return messageSource.getMessage(code, args, code, locale);
	}
}
