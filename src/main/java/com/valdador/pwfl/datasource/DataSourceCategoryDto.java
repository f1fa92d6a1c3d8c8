/*
 * Carries a data source category's id and name as a plain value with field-based equality.
 */
package com.valdador.pwfl.datasource;

import com.valdador.pwfl.datasource.dao.DataSourceCategory;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class DataSourceCategoryDto {

    private Long id;
    private String name;

    /**
     * Copies the id and name; a null category throws NullPointerException.
     */
    public DataSourceCategoryDto(DataSourceCategory category) {
        this(category.getId(), category.getName());
    }
}
