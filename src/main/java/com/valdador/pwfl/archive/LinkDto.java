/*
 * Flattens a link into an immutable view carrying its translated name.
 */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.SpringContext;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A link with its name translated to the current locale.
 */
@Getter
@AllArgsConstructor
public class LinkDto {

	private final Long id;

	private final String name;

	private final String translatedName;

	public static LinkDto fromEntity(Link link) {
		// Looks the service up in the Spring context instead of injection, so this works only once
		// the context is running; the current request locale is used.
		String translatedName = SpringContext.getBean(LinkService.class)
				.getLinkTranslation(link.getId(), TranslatedFieldType.NAME);
		return new LinkDto(link.getId(), link.getName(), translatedName);
	}
}
