package com.valdador.pwfl.translation.support;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A row of {@link com.valdador.pwfl.translation.TranslatedResultsQueryBuilder}: the entity with its
 * name and description in the requested locale (the entity's own text where no translation is).
 * Properties are filled by alias, so they are named as the query's aliases.
 */
@Data
@NoArgsConstructor
public class TranslatedResult<T> {

    private T entity;

    private String translatedName;

    private String translatedDescription;
}
