package com.valdador.plugin.framework.support;

import com.valdador.plugin.framework.Plugin;

import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * A message code resolved when read, in the current locale: through a plugin's messages or a
 * message source; the code itself when there is no such message.
 */
public class LocalizedMessage {

    private final Plugin plugin;

    private final MessageSource messageSource;

    private final String code;

    public LocalizedMessage(Plugin plugin, String code) {
        this.plugin = plugin;
        this.messageSource = null;
        this.code = code;
    }

    public LocalizedMessage(MessageSource messageSource, String code) {
        this.plugin = null;
        this.messageSource = messageSource;
        this.code = code;
    }

    /**
     * Null when the code is null.
     */
    public String getMessage() {
        if (code == null) {
            return null;
        }
        if (plugin != null) {
            return plugin.getMessage(code);
        }
        return messageSource.getMessage(code, null, code, LocaleContextHolder.getLocale());
    }

    @Override
    public String toString() {
        return code;
    }
}
