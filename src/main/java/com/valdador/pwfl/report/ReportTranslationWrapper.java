package com.valdador.pwfl.report;

import com.valdador.pwfl.translation.configElements.ReportTranslation;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

import lombok.Builder;
import lombok.Getter;

/**
 * A translation of a report's name or description as the services hand it out: read-only values of
 * its row and of the report it translates.
 */
@Getter
@Builder
public class ReportTranslationWrapper {

	private final Long id;
	private final String locale;
	private final String value;
	private final TranslatedFieldType translatedFieldType;
	private final Long translatedReportId;
	private final String translatedReportName;

	static ReportTranslationWrapper of(ReportTranslation translation) {
		return ReportTranslationWrapper.builder()
				.id(translation.getId())
				.locale(translation.getLocale())
				.value(translation.getValue())
				.translatedFieldType(translation.getTranslatedFieldType())
				.translatedReportId(translation.getTranslatedEntity().getId())
				.translatedReportName(translation.getTranslatedEntity().getReportName())
				.build();
	}
}
