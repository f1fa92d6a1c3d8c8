/*
 * Identifies a permission holder by name and group flag; the compact constructor rejects null,
 * empty or whitespace-only names with a localized exception.
 */
package com.valdador.pwfl.administration.permissions;

import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.support.ParametrizedEmptyPropertyException;

import org.apache.commons.lang3.StringUtils;

public record ResourceId (String resourceName, boolean isGroup) {
	
	public ResourceId {
		if (StringUtils.isBlank(resourceName)) {
			throw new ParametrizedEmptyPropertyException(MessageHelper.getMessage("Nazwa_uzytkownika_grupy"));
		}
	}
}
