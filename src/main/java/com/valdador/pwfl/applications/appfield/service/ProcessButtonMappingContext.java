package com.valdador.pwfl.applications.appfield.service;

import java.time.Instant;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

/**
 * Runtime context for building process variables from {@link com.valdador.pwfl.applications.appfield.ProcessButtonVariableMapping}.
 * <p>
 * <strong>Build contract ({@link ProcessButtonVariableMapBuilder#build}):</strong>
 * <ul>
 *   <li>{@code FIELD}: {@code applicationFieldId} must be non-null and in {@link #knownFieldIds}; value from
 *       {@code Map.get} on {@link #fieldValuesByDefinitionId}.</li>
 *   <li>{@code FIELD}: if {@code Map.get} returns {@code null},
 *       zmienna procesu jest <strong>pomijana</strong> (brak {@code null} w wynikowej {@code Map}).</li>
 *   <li>{@code CONSTANT}: {@code constantValue} required.</li>
 *   <li>{@code SYSTEM}: {@code systemKey} required;  {@code CURRENT_USER} / {@code CURRENT_DATETIME}.</li>
 * </ul>
 * </p>
 * <p>
 * {@link #knownProcessVariableIds}: gdy {@code null}, walidacja {@code processVariableId} jest pomijana.
 * Pusty {@code Set} odrzuca <strong>wszystkie</strong> wpisy: każdy {@code processVariableId} musi należeć do zbioru.
 * </p>
 * <p>
 * <strong>{@link #knownFieldIds}:</strong> gdy {@code null} lub pusty, każde mapowanie {@code FIELD} jest odrzucane.
 * </p>
 */
@Value
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class ProcessButtonMappingContext {

    /**
     * Wartości pól: klucz {@code applicationFieldId} jak w konfiguracji mapowania.
     */
    @Builder.Default
    Map<Long, Object> fieldValuesByDefinitionId = Collections.emptyMap();

    /**
     * Id pól aplikacji dozwolonych w mapowaniach {@code FIELD}.
     */
    @Builder.Default
    Set<Long> knownFieldIds = Collections.emptySet();

    /**
     * Dozwolone {@code processVariableId}; {@code null} wyłącza walidację.
     */
    Set<String> knownProcessVariableIds;

    /**
     * Returned as is for SYSTEM CURRENT_USER mappings; when null, the process variable is put with
     * a null value.
     */
    String currentUserName;

    /**
     * Required whenever a CURRENT_DATETIME mapping is present, because it is formatted without a
     * null check.
     */
    Instant currentDateTime;
}
