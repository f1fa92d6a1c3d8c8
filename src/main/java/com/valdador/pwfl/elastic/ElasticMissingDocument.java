/*
 * JPA entity for one row of pm_elastic_missing_docs. The row holds a process id, an optional
 * activity id and a toDelete flag that together describe one request to index or delete. Lombok
 * supplies a builder and both constructors, and the id is drawn from a database sequence of the
 * same name.
 */
package com.valdador.pwfl.elastic;

import jakarta.persistence.Column;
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
@Table(name = "pm_elastic_missing_docs")
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ElasticMissingDocument {

    private static final String SEQ = "pm_elastic_missing_docs_id_seq";

    @Setter
    @Getter
    @Id
    @Column(nullable = false)
    @GeneratedValue(strategy = GenerationType.AUTO, generator = SEQ)
    @SequenceGenerator(name = SEQ, sequenceName = SEQ)
    private Long id;

    @Setter
    @Getter
    @Column
    private String processId;

    @Setter
    @Getter
    @Column
    private String activityId;

    @Setter
    @Getter
    @Column
    private boolean toDelete;

}
