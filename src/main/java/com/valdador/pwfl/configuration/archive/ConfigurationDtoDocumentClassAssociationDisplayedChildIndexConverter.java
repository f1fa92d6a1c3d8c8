/*
 * Converts the child-class indexes that an association displays, each with an ordinal number.
 * Export records the index name and ordinal. Import resolves the index by name within the
 * association's child class among the imported indexes and links the new entity to the given
 * association. Lists built with toList are unmodifiable.
 */
package com.valdador.pwfl.configuration.archive;

import com.valdador.pwfl.administration.archive.DisplayedIndex;
import com.valdador.pwfl.administration.archive.DocumentClassAssociation;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClassAssociationDisplayedChildIndex;

import java.util.List;

class ConfigurationDtoDocumentClassAssociationDisplayedChildIndexConverter {

    static List<ConfigurationDtoDocumentClassAssociationDisplayedChildIndex> convertToDto(List<DisplayedIndex> displayedIndexes) {
        return displayedIndexes.stream()
                .map(ConfigurationDtoDocumentClassAssociationDisplayedChildIndexConverter::convertToDto)
                .toList();
    }

    private static ConfigurationDtoDocumentClassAssociationDisplayedChildIndex convertToDto(DisplayedIndex displayedIndex) {
        ConfigurationDtoDocumentClassAssociationDisplayedChildIndex dto = new ConfigurationDtoDocumentClassAssociationDisplayedChildIndex();
        dto.setIndexName(displayedIndex.getIndex().getName());
        // The ordinal is copied unchanged; nothing is renumbered or sorted here.
        dto.setOrdinalNumber(displayedIndex.getOrdinalNumber());

        return dto;
    }

    static List<DisplayedIndex> convertToEntity(List<ConfigurationDtoDocumentClassAssociationDisplayedChildIndex> displayedIndexDtos,
                                               DocumentClassAssociation docClassAssociation, List<DocumentClassIndex> importedIndexes) {
        // Every DTO in the list is converted; filtering to selected entries is left to the caller.
        return displayedIndexDtos.stream().map(dto -> convertToEntity(dto, docClassAssociation, importedIndexes)).toList();
    }

    private static DisplayedIndex convertToEntity(ConfigurationDtoDocumentClassAssociationDisplayedChildIndex displayedIndexDto,
                                                 DocumentClassAssociation docClassAssociation, List<DocumentClassIndex> importedIndexes) {
        // Matching on both class name and index name matters because parent and child may each
        // have an index with the same name. With child "Invoice" and index "Number", only
        // Invoice's "Number" is picked. The association must already have its child class set.
        DocumentClassIndex index = importedIndexes.stream()
                .filter(idx -> idx.getDocumentClass().getName().equals(docClassAssociation.getChildClass().getName())
                        && idx.getName().equals(displayedIndexDto.getIndexName()))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Document class index " + displayedIndexDto.getIndexName() + " does not exist in imported document class indexes"));

        // The back-reference to the association ties each displayed index to the association built
        // by the caller.
        return DisplayedIndex.builder()
                .index(index)
                .ordinalNumber(displayedIndexDto.getOrdinalNumber())
                .documentClassAssociation(docClassAssociation)
                .build();
    }
}
