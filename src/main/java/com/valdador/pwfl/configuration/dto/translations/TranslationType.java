package com.valdador.pwfl.configuration.dto.translations;

import lombok.Getter;

/**
 * Kinds of translations carried by the configuration transfer; each has the message key of its
 * label.
 */
@Getter
public enum TranslationType {
    SYSTEM("CONFIG_TRANSFER_Tlumaczenia_systemowe"),
    CUSTOM("CONFIG_TRANSFER_Tlumaczenia_wlasne"),
    CONFIG_ELEMENT("CONFIG_TRANSFER_Tlumaczenia_elementow_konfiguracji");

    private final String translationKey;

    TranslationType(String translationKey) {
        this.translationKey = translationKey;
    }
}
