/*
 * Maps document view rows to transfer DTOs and back through static methods that hold no state. The
 * list method converts each view with the single-view method, then orders the result by view name,
 * which is also the display value, with null names last. Both directions find the document class
 * by searching the given class list, by id on export and by name on import, and take the first
 * match. Null boolean flags on the row export as false, and the display location travels as its
 * enum constant name.
 */
package com.valdador.pwfl.configuration.workflow.process;

import com.talrarex.database.documentViews.DocumentViewDisplayLocation;
import com.talrarex.database.documentViews.DocumentViewsTable;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoDocumentView;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Converts document views; the document class travels by name, since ids differ between systems.
 */
public class ConfigurationDtoDocumentViewConverter {

    public static List<ConfigurationDtoDocumentView> convertToDto(List<DocumentViewsTable> views, List<DocumentClass> docClasses) {
        // Sorting happens after conversion, so it compares DTO display values; views named "b",
        // null and "a" come out as a, b, null.
        return views.stream()
                .map(view -> convertToDto(view, docClasses))
                .sorted(Comparator.comparing(v -> v.getMetadata().getDisplayValue(), Comparator.nullsLast(Comparator.naturalOrder())))
                .collect(Collectors.toList());
    }

    /**
     * A view whose class is not among the given classes is exported with no class.
     */
    public static ConfigurationDtoDocumentView convertToDto(DocumentViewsTable view, List<DocumentClass> docClasses) {
        ConfigurationDtoDocumentView dto = new ConfigurationDtoDocumentView();
        dto.getMetadata().setDisplayValue(view.getDocument_view_name());
        dto.setDocumentViewName(view.getDocument_view_name());
        dto.setDocumentViewDesc(view.getDocument_view_desc());
        dto.setTaskDefId(view.getTask_def_id());
        dto.setUserId(view.getUser_id());
        // BooleanUtils.isTrue maps both null and FALSE to false, so a row with no stored flag
        // exports as not descending; the two display flags below work the same way.
        dto.setDescending(BooleanUtils.isTrue(view.getIs_descending()));
        dto.setAmount(view.getAmount());
        dto.setRegex(view.getRegex());
        dto.setShowOn(view.getShowOn() != null ? view.getShowOn().name() : null);
        dto.setDisplayByOffice365(BooleanUtils.isTrue(view.getDisplayByOffice365()));
        dto.setDisplayByGoogleDocs(BooleanUtils.isTrue(view.getDisplayByGoogleDocs()));
        // Objects.equals lets either id be null without throwing, and the class list is searched
        // from the start for each view.
        if (view.getDoc_class_id() != null) {
            docClasses.stream()
                    .filter(docClass -> Objects.equals(docClass.getId(), view.getDoc_class_id()))
                    .findFirst()
                    .ifPresent(docClass -> dto.setDocClass(docClass.getName()));
        }
        return dto;
    }

    /**
     * A new, unsaved view; its class is looked up by name among the given classes (no class when
     * none matches). The process is set by the importer.
     */
    public static DocumentViewsTable convertToEntity(ConfigurationDtoDocumentView dto, List<DocumentClass> docClasses) {
        DocumentViewsTable view = new DocumentViewsTable();
        view.setDocument_view_name(dto.getDocumentViewName());
        view.setDocument_view_desc(dto.getDocumentViewDesc());
        view.setTask_def_id(dto.getTaskDefId());
        view.setUser_id(dto.getUserId());
        view.setIs_descending(dto.isDescending());
        view.setAmount(dto.getAmount());
        view.setRegex(dto.getRegex());
        if (StringUtils.isNotBlank(dto.getShowOn())) {
            // valueOf throws IllegalArgumentException for a name that is not a constant of the
            // enum, which stops this conversion; a null or blank name leaves the location unset.
            view.setShowOn(DocumentViewDisplayLocation.valueOf(dto.getShowOn()));
        }
        view.setDisplayByOffice365(dto.isDisplayByOffice365());
        view.setDisplayByGoogleDocs(dto.isDisplayByGoogleDocs());
        // The DTO name is the receiver of equals, so classes with a null name never match; the
        // first class with an equal, case-sensitive name supplies the id.
        if (dto.getDocClass() != null) {
            docClasses.stream()
                    .filter(docClass -> dto.getDocClass().equals(docClass.getName()))
                    .findFirst()
                    .ifPresent(docClass -> view.setDoc_class_id(docClass.getId()));
        }
        return view;
    }
}
