/*
 * Persistent choice of one child-class index to display under a DocumentClassAssociation, together
 * with its position. Rows are owned through the association's displayedChildIndexes list, which
 * cascades all operations and removes orphans.
 */
package com.valdador.pwfl.administration.archive;

import com.valdador.pwfl.archive.DocumentClassIndex;

import jakarta.persistence.Column;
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
 * A child class index shown with the associated documents, in its order.
 */
@Entity
@Table(name = "pm_docclass_assoc_displayed")
@SequenceGenerator(name = "pm_docclass_assoc_displayed_id_seq", sequenceName = "pm_docclass_assoc_displayed_id_seq")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DisplayedIndex {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_docclass_assoc_displayed_id_seq")
    private Long id;

    /**
     * Owning side of displayedChildIndexes. It is required, so set it whenever an entry is added
     * to that list.
     */
    @ManyToOne
    @JoinColumn(name = "associationid", nullable = false)
    private DocumentClassAssociation documentClassAssociation;

    @ManyToOne
    @JoinColumn(name = "indexid", nullable = false)
    private DocumentClassIndex index;

    @Column(name = "ordinalnumber")
    private Integer ordinalNumber;
}
