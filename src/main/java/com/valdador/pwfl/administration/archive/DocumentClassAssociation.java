/*
 * Persistent association between a parent and a child DocumentClass, owning two collections: the
 * index pairs that link documents and the child indexes to display. Both lists cascade every
 * operation and remove orphans, so editing a list and saving the association adds or deletes the
 * matching rows. Each element must point back to this association through its
 * documentClassAssociation field, which is the owning side.
 */
package com.valdador.pwfl.administration.archive;

import com.valdador.pwfl.archive.DocumentClass;

import java.util.ArrayList;
import java.util.List;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Links documents of a child class to documents of a parent class whose paired indexes hold the
 * same values; the displayed child indexes are shown with the parent document.
 */
@Entity
@Table(name = "pm_docclass_associations")
@SequenceGenerator(name = "pm_docclass_associations_id_seq", sequenceName = "pm_docclass_associations_id_seq")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DocumentClassAssociation {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_docclass_associations_id_seq")
    private Long id;

    @ManyToOne
    @JoinColumn(name = "parentclassid", nullable = false)
    private DocumentClass parentClass;

    @ManyToOne
    @JoinColumn(name = "childclassid", nullable = false)
    private DocumentClass childClass;

    @Column(name = "separator")
    private String separator;

    /**
     * Primitive, so an association built without it is false.
     */
    @Column(name = "associateonemptyvalues")
    private boolean associateOnEmptyValues;

    @OneToMany(mappedBy = "documentClassAssociation", cascade = CascadeType.ALL, orphanRemoval = true)
    @Builder.Default
    private List<AssociatedIndexes> associatedIndexes = new ArrayList<>();

    /**
     * Same lifecycle and builder default as associatedIndexes.
     */
    @OneToMany(mappedBy = "documentClassAssociation", cascade = CascadeType.ALL, orphanRemoval = true)
    @Builder.Default
    private List<DisplayedIndex> displayedChildIndexes = new ArrayList<>();
}
