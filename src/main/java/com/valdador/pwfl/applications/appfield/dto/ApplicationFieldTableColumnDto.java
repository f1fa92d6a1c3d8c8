/*
 * Lombok data holder for one column of a table-type field: its name, label, column type and
 * position.
 */
package com.valdador.pwfl.applications.appfield.dto;

import com.valdador.pwfl.applications.appfield.enums.FieldTableColumnType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Kolumna pola typu tabela.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ApplicationFieldTableColumnDto {

    private Long id;
    private String name;
    private String label;
    private FieldTableColumnType columnType;
    /**
     * Boxed Integer, so a column can be left without a position.
     */
    private Integer orderNo;

}
