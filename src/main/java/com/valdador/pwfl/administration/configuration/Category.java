/*
 * Persistent category grouping SystemParameter rows under a unique key. Its parameter list is the
 * inverse side of SystemParameter.category and is loaded sorted by parameter key. The list has no
 * cascade, so parameters are saved and linked from their own side.
 */
package com.valdador.pwfl.administration.configuration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Group of system parameters, identified by its key.
 */
@Entity
@Table(name = "pm_systemparametercategories")
@Getter
@Setter
@NoArgsConstructor
@SequenceGenerator(name = "pm_systemparametercategories_id_seq", sequenceName = "pm_systemparametercategories_id_seq")
public class Category implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_systemparametercategories_id_seq")
    private Long id;

    /**
     * Unique and required, so two categories cannot share a key.
     */
    @Column(name = "categorykey", unique = true, nullable = false)
    private String key;

    /**
     * Inverse side: adding to this list alone writes no categoryid. Set SystemParameter.category
     * instead; the ordering names that entity's key field.
     */
    @OneToMany(mappedBy = "category")
    @OrderBy("key")
    private List<SystemParameter> systemParameters = new ArrayList<>();

    /**
     * Leaves id null for the sequence to fill on persist.
     */
    public Category(String key) {
        this.key = key;
    }
}
