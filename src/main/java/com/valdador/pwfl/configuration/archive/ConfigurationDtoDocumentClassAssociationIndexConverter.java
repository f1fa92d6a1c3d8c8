/*
 * Converts pairs of matched indexes, one from the parent class and one from the child class of an
 * association. Export records both index names. Import resolves each name within its own class
 * among the imported indexes, using the association's parent and child classes, and builds
 * entities that point back to the association. Lists built with toList are unmodifiable.
 */
package com.valdador.pwfl.configuration.archive;

import com.valdador.pwfl.administration.archive.AssociatedIndexes;
import com.valdador.pwfl.administration.archive.DocumentClassAssociation;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClassAssociationIndex;

import java.util.List;

class ConfigurationDtoDocumentClassAssociationIndexConverter {
    static List<ConfigurationDtoDocumentClassAssociationIndex> convertToDto(List<AssociatedIndexes> associatedIndexes) {
        return associatedIndexes.stream()
                .map(ConfigurationDtoDocumentClassAssociationIndexConverter::convertToDto)
                .toList();
    }

    private static ConfigurationDtoDocumentClassAssociationIndex convertToDto(AssociatedIndexes associatedIndexes) {
        ConfigurationDtoDocumentClassAssociationIndex dto = new ConfigurationDtoDocumentClassAssociationIndex();
        // Only names are stored; which class each index belongs to follows from the association's
        // parent and child.
        dto.setParentIndexName(associatedIndexes.getParentIndex().getName());
        dto.setChildIndexName(associatedIndexes.getChildIndex().getName());

        return dto;
    }

    static List<AssociatedIndexes> convertToEntity(List<ConfigurationDtoDocumentClassAssociationIndex> associatedIndexes,
                                                   DocumentClassAssociation documentClassAssociation,
                                                   List<DocumentClassIndex> importedIndexes) {
        // Converts every entry passed in; the association converter supplies only the selected
        // ones.
        return associatedIndexes.stream()
                .map(index -> convertToEntity(index, documentClassAssociation, importedIndexes))
                .toList();
    }

    private static AssociatedIndexes convertToEntity(ConfigurationDtoDocumentClassAssociationIndex associationIndex,
                                                     DocumentClassAssociation documentClassAssociation,
                                                     List<DocumentClassIndex> importedIndexes) {
        // The parent name is resolved in the parent class and the child name in the child class,
        // so swapping the two would fail or pick a different index.
        DocumentClassIndex parentIndex = getIndex(importedIndexes, documentClassAssociation.getParentClass(), associationIndex.getParentIndexName());
        DocumentClassIndex childIndex = getIndex(importedIndexes, documentClassAssociation.getChildClass(), associationIndex.getChildIndexName());
        return AssociatedIndexes.builder()
                .parentIndex(parentIndex)
                .childIndex(childIndex)
                .documentClassAssociation(documentClassAssociation)
                .build();
    }

    /**
     * Compares document classes by name, not identity, and returns the first match. Each call
     * scans the whole list, so the work grows with the number of pairs times imported indexes. The
     * error message names only the index, not its class.
     */
    private static DocumentClassIndex getIndex(List<DocumentClassIndex> importedIndexes, DocumentClass documentClass, String indexName) {
        return importedIndexes.stream()
                .filter(index -> index.getDocumentClass().getName().equals(documentClass.getName()) &&
                        index.getName().equals(indexName))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Document class index " + indexName +
                        " does not exist in imported document class indexes"));
    }
}
