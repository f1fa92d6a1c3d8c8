/*
 * JPA entity for table pm_cuf_listconf, holding one configuration as flat columns; ids come from
 * the cuf_listconf_id_seq sequence.
 */
package com.valdador.pwfl.plannedtask.datafilesync;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Table(name = "pm_cuf_listconf")
@SequenceGenerator(name = "cuf_listconf_id_seq", sequenceName = "cuf_listconf_id_seq")
public class DataFileSyncConfigurationEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "cuf_listconf_id_seq")
    private Long id;

    private String listName;

    /**
     * Column names, their types and the criteria are stored as single semicolon-separated strings;
     * columnsTypes must hold as many entries as columns.
     */
    private String columns;

    private String columnsTypes;

    private String tableName;

    private String criteria;

    /**
     * Boxed, so it can be null; the mapper reads null as 0.
     */
    private Long lastModification;

}
