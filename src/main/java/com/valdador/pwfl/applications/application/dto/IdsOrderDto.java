package com.valdador.pwfl.applications.application.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * <p>
 * Identifies a bulk reorder operation for a collection of records by ID.
 * <p>
 * The {@code ids} list expresses the desired display order of records.
 * The first element must be first in the order, proceeding sequentially.
 * <p>
 * The list must contain exactly every identifier of the collection being sorted
 * (duplicates or missing values are rejected by the service layer).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class IdsOrderDto {

    /**
     * Desired display order; index 0 becomes orderNo 0, index 1 becomes orderNo 1, and so on.
     */
    private List<Long> ids;
}
