/*
 * Converts associations between a parent and a child document class, together with their paired
 * indexes and the child indexes to display. Export names both classes and delegates the two index
 * lists to their converters. Import looks up both classes by name among the already imported
 * document classes and builds the association. It then converts only the selected index entries,
 * passing the association in so each index entity points back to it. A name missing from the
 * imported lists raises IllegalArgumentException, so classes and indexes have to be imported
 * before their associations.
 */
package com.valdador.pwfl.configuration.archive;

import com.valdador.pwfl.administration.archive.AssociatedIndexes;
import com.valdador.pwfl.administration.archive.DisplayedIndex;
import com.valdador.pwfl.administration.archive.DocumentClassAssociation;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClassAssociation;

import java.util.List;
import java.util.stream.Collectors;

class ConfigurationDtoDocumentClassAssociationConverter {
    static List<ConfigurationDtoDocumentClassAssociation> convertToDto(List<DocumentClassAssociation> docClassAssociation) {
        return docClassAssociation.stream()
                .map(ConfigurationDtoDocumentClassAssociationConverter::convertToDto)
                .collect(Collectors.toList());
    }

    private static ConfigurationDtoDocumentClassAssociation convertToDto(DocumentClassAssociation docClassAssociation) {
        // The child class name is the DTO's identifying name; the parent name is kept in a
        // separate field.
        ConfigurationDtoDocumentClassAssociation dto = new ConfigurationDtoDocumentClassAssociation(docClassAssociation.getChildClass().getName());
        dto.setParentClassName(docClassAssociation.getParentClass().getName());
        dto.setSeparator(docClassAssociation.getSeparator());
        dto.setAssociateOnEmptyValues(docClassAssociation.isAssociateOnEmptyValues());

        // Both lists are placed into containers the DTO already owns rather than replacing the
        // containers.
        dto.getAssociatedIndexes().setList(ConfigurationDtoDocumentClassAssociationIndexConverter.convertToDto(docClassAssociation.getAssociatedIndexes()));
        dto.getDisplayedChildIndexes().setList(ConfigurationDtoDocumentClassAssociationDisplayedChildIndexConverter.convertToDto(docClassAssociation.getDisplayedChildIndexes()));

        return dto;
    }

    static DocumentClassAssociation convertToEntity(ConfigurationDtoDocumentClassAssociation associationDto,
                                                   List<DocumentClass> importedDocClasses, List<DocumentClassIndex> importedIndexes) {
        // Both lookups use exact, case-sensitive names among imported classes only; existing
        // classes that were not imported are not found.
        DocumentClass parentClass = getDocumentClass(importedDocClasses, associationDto.getParentClassName());
        DocumentClass childClass = getDocumentClass(importedDocClasses, associationDto.getChildClassName());
        // Built without indexes first, because both index converters need the association as a
        // back-reference; the lists are attached afterwards.
        DocumentClassAssociation documentClassAssociation = DocumentClassAssociation.builder()
                .parentClass(parentClass)
                .childClass(childClass)
                .separator(associationDto.getSeparator())
                .associateOnEmptyValues(associationDto.isAssociateOnEmptyValues())
                .build();

        // Only selected entries are converted; unselected pairs in the DTO are dropped from the
        // entity.
        List<AssociatedIndexes> associatedIndexes = ConfigurationDtoDocumentClassAssociationIndexConverter.convertToEntity(
                associationDto.getAssociatedIndexes().getOnlySelectedElements(), documentClassAssociation, importedIndexes);
        documentClassAssociation.setAssociatedIndexes(associatedIndexes);

        List<DisplayedIndex> displayedChildIndexes = ConfigurationDtoDocumentClassAssociationDisplayedChildIndexConverter.convertToEntity(
                associationDto.getDisplayedChildIndexes().getOnlySelectedElements(), documentClassAssociation, importedIndexes);
        documentClassAssociation.setDisplayedChildIndexes(displayedChildIndexes);

        return documentClassAssociation;
    }

    /**
     * Returns the first class with that name and throws instead of returning null, so a dangling
     * name fails the whole conversion.
     */
    private static DocumentClass getDocumentClass(List<DocumentClass> importedDocClasses, String docClassName) {
        return importedDocClasses.stream()
                .filter(docClass -> docClass.getName().equals(docClassName))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Document class " + docClassName + " does not exist in imported document classes"));
    }
}
