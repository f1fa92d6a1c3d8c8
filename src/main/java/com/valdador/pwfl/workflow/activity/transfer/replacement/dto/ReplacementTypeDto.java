/*
 * Sends a ReplacementType to clients as a value and text pair.
 */
package com.valdador.pwfl.workflow.activity.transfer.replacement.dto;

import com.valdador.pwfl.workflow.activity.transfer.replacement.domain.ReplacementType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ReplacementTypeDto {
    private String value;
    private String text;


    /**
     * Only value is set, from the constant name, so SELECTED gives "SELECTED" rather than the
     * enum's own "selected"; text stays null.
     */
    public static ReplacementTypeDto from(ReplacementType type) {
        return ReplacementTypeDto.builder()
                .value(type.name())
                .build();
    }
}
