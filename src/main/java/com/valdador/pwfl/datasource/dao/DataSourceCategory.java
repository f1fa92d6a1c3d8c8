/*
 * JPA entity for a named category that groups data source declarations; its id comes from the
 * pm_datasource_category_id_seq sequence, and the name column may not be null.
 */
package com.valdador.pwfl.datasource.dao;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A user's category of data source declarations (the "my categories" branch of the data source tree).
 */
@Entity
@Table(name = "pm_datasource_category")
@SequenceGenerator(name = "pm_datasource_category_id_seq", sequenceName = "pm_datasource_category_id_seq")
@Getter
@Setter
@NoArgsConstructor
public class DataSourceCategory {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_datasource_category_id_seq")
    private Long id;

    @Column(nullable = false)
    private String name;

    /**
     * Inverse side of the link: the category_id column is written from DataSourceDeclaration's
     * category, so adding a declaration to this list alone stores nothing. The list starts empty,
     * never null.
     */
    @OneToMany(mappedBy = "category")
    private List<DataSourceDeclaration> dataSourceDeclarations = new ArrayList<>();

    public DataSourceCategory(String name) {
        this.name = name;
    }
}
