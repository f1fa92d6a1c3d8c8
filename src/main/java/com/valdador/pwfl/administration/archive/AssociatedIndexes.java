/*
 * Persistent pairing of a parent-class index with a child-class index inside one
 * DocumentClassAssociation. Each row belongs to its association, whose associatedIndexes list
 * cascades every operation and removes orphans.
 */
package com.valdador.pwfl.administration.archive;

import com.valdador.pwfl.archive.DocumentClassIndex;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A pair of indexes (parent class, child class) whose equal values associate two documents.
 */
@Entity
@Table(name = "pm_docclass_assoc_indexes")
@SequenceGenerator(name = "pm_docclass_assoc_indexes_id_seq", sequenceName = "pm_docclass_assoc_indexes_id_seq")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AssociatedIndexes {

    /**
     * Filled from the sequence named on the class when the row is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_docclass_assoc_indexes_id_seq")
    private Long id;

    /**
     * Owning side of the association's associatedIndexes list. The column is required, so set this
     * before saving.
     */
    @ManyToOne
    @JoinColumn(name = "associationid", nullable = false)
    private DocumentClassAssociation documentClassAssociation;

    /**
     * Matched against childIndex of the same row.
     */
    @ManyToOne
    @JoinColumn(name = "parentindexid", nullable = false)
    private DocumentClassIndex parentIndex;

    @ManyToOne
    @JoinColumn(name = "childindexid", nullable = false)
    private DocumentClassIndex childIndex;
}
