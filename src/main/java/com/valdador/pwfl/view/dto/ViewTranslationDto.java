package com.valdador.pwfl.view.dto;

import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One locale's text for one field of a saved search view.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ViewTranslationDto {

	private Long id;

	private String locale;

	private String value;

	private Long translatedViewId;

	private String translatedViewName;

	private TranslatedFieldType translatedFieldType;
}
