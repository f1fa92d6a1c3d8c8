package com.valdador.pwfl.datasource.rest;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Rows of a data source preview with their total, and whether reading them succeeded (else the
 * message says why).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CountedResultDto<T> {

    private Long total;
    private List<T> data;
    private boolean success;
    private String message;
}
