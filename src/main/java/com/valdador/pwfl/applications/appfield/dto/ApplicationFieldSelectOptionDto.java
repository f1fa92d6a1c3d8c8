/*
 * Plain Lombok data holder for one choice of a select field: stored value, shown label and
 * position.
 */
package com.valdador.pwfl.applications.appfield.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Opcja pola wyboru.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ApplicationFieldSelectOptionDto {

    private Long id;
    private String value;
    private String label;
    /**
     * Boxed, so an option can have no position.
     */
    private Integer orderNo;

}
