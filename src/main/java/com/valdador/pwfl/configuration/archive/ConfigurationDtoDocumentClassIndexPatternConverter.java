/*
 * Converts index replacement patterns between entity and DTO form. Export drops repeated pattern
 * ids before copying the pattern, the replacement and the regex flag. Import copies the same three
 * fields and links each new pattern to the owning index supplied by the caller.
 */
package com.valdador.pwfl.configuration.archive;

import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.IndexPattern;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClassIndexPattern;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

class ConfigurationDtoDocumentClassIndexPatternConverter {

    public static List<ConfigurationDtoDocumentClassIndexPattern> convertToDto(List<IndexPattern> patterns) {
        return patterns.stream()
                .filter(distinctByKey(IndexPattern::getId))
                .map(ConfigurationDtoDocumentClassIndexPatternConverter::convertToDto)
                .collect(Collectors.toList());
    }

    public static ConfigurationDtoDocumentClassIndexPattern convertToDto(IndexPattern pattern) {
        ConfigurationDtoDocumentClassIndexPattern dto = new ConfigurationDtoDocumentClassIndexPattern();
        dto.setPattern(pattern.getPattern());
        dto.setReplacement(pattern.getReplacement());
        dto.setIsRegex(pattern.getIsRegex());
        return dto;
    }

    public static List<IndexPattern> convertToEntity(List<ConfigurationDtoDocumentClassIndexPattern> dto,
            DocumentClassIndex index) {
        return dto.stream()
                .map((ip) -> convertToEntity(ip, index))
                .collect(Collectors.toList());
    }

    public static IndexPattern convertToEntity(ConfigurationDtoDocumentClassIndexPattern dto,
            DocumentClassIndex index) {
        IndexPattern pattern = new IndexPattern();
        pattern.setPattern(dto.getPattern());
        pattern.setReplacement(dto.getReplacement());
        pattern.setIsRegex(dto.getIsRegex());
        // The back-reference is set from the caller's index argument, so every pattern built in
        // one list conversion points to the same index.
        pattern.setIndex(index);
        return pattern;
    }

    private static <T> Predicate<T> distinctByKey(Function<? super T, ?> keyExtractor) {
        // A new key set is created for each distinctByKey call, so duplicates are tracked only
        // within one list conversion; ConcurrentHashMap key sets reject null, so every id must be
        // non-null.
        Set<Object> seen = ConcurrentHashMap.newKeySet();
        return t -> seen.add(keyExtractor.apply(t));
    }
}
