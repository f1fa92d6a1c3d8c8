/*
 * Converts index patterns between entities and configuration DTOs. Toward DTOs, duplicates by id
 * are dropped and the first occurrence is kept. Toward entities, every pattern is linked to the
 * index passed in.
 */
package com.valdador.pwfl.configuration.converters.archive;

import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.IndexPattern;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClassIndexPattern;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Converter for {@link IndexPattern}. This class contains methods for converting {@link IndexPattern}
 * object to {@link ConfigurationDtoDocumentClassIndexPattern} and versa.
 *
 */
public class ConfigurationDtoDocumentClassIndexPatternConverter {

	/**
	 * The ids 1, 2, 1 give two DTOs, for ids 1 and 2, in that order. Each id must be non-null,
	 * because the concurrent key set rejects null.
	 */
	public static List<ConfigurationDtoDocumentClassIndexPattern> convertToDto(List<IndexPattern> patterns) {
		return patterns
				.stream()
				.filter(distinctByKey(IndexPattern::getId))
				.map(ConfigurationDtoDocumentClassIndexPatternConverter::convertToDto)
				.collect(Collectors.toList());
	}

	/**
	 * Only pattern, replacement and regex flag are copied; the id is used only for deduplication.
	 */
	public static ConfigurationDtoDocumentClassIndexPattern convertToDto(IndexPattern pattern) {
		ConfigurationDtoDocumentClassIndexPattern dto = new ConfigurationDtoDocumentClassIndexPattern();
		dto.setPattern(pattern.getPattern());
		dto.setReplacement(pattern.getReplacement());
		dto.setIsRegex(pattern.getIsRegex());
		return dto;
	}

	/**
	 * All returned patterns point to the same index object.
	 */
	public static List<IndexPattern> convertToEntity(List<ConfigurationDtoDocumentClassIndexPattern> dto, DocumentClassIndex index) {
		return dto.stream().map(ip -> ConfigurationDtoDocumentClassIndexPatternConverter.convertToEntity(ip, index)).collect(Collectors.toList());
	}

	public static IndexPattern convertToEntity(ConfigurationDtoDocumentClassIndexPattern dto, DocumentClassIndex index) {
		IndexPattern pattern = new IndexPattern();
		pattern.setPattern(dto.getPattern());
		pattern.setReplacement(dto.getReplacement());
		pattern.setIsRegex(dto.getIsRegex());
		pattern.setIndex(index);
		return pattern;
	}	

	/**
	 * The returned predicate holds its own set of keys it has seen, so each call starts a fresh
	 * deduplication. add returns true only the first time a key appears, so later duplicates are
	 * filtered out.
	 */
	private static <T> Predicate<T> distinctByKey(Function<? super T, ?> keyExtractor) {
		Set<Object> seen = ConcurrentHashMap.newKeySet();
		return t -> seen.add(keyExtractor.apply(t));
	}
}
