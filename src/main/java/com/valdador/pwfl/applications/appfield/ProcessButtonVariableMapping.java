package com.valdador.pwfl.applications.appfield;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.valdador.pwfl.applications.appfield.enums.ProcessButtonMappingSourceType;
import com.valdador.pwfl.applications.appfield.enums.ProcessButtonSystemKey;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Pojedyncze mapowanie: Twarda zmienna procesowa ↔ źródło wartości.
 * <p>
 * Źródło może być:
 * <ul>
 *   <li>polem aplikacji ({@code applicationFieldId})</li>
 *   <li>stałą wartością ({@code constantValue})</li>
 *   <li>kluczem systemowym ({@code systemKey})</li>
 * </ul>
 * Rodzaj źródła określa {@code sourceType}.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ProcessButtonVariableMapping {

    /**
     * ID twardej zmiennej procesowej.
     */
    private String processVariableId;

    /**
     * Typ źródła wartości.
     */
    private ProcessButtonMappingSourceType sourceType;

    /**
     * ID pola aplikacji (encja {@code ApplicationFieldDefinition}).
     */
    private Long applicationFieldId;

    /**
     * Stała wartość.
     */
    private Object constantValue;

    /**
     * Klucz systemowy.
     */
    private ProcessButtonSystemKey systemKey;
}
