/*
 * Creates document views for one process from the imported DTO, or updates them in override mode.
 * Views are matched to the process's preloaded views by name. findDocumentView accepts a match
 * only when the DTO's document class and user resolve against the classes and users imported
 * earlier. In override mode a usable match is overwritten field by field; otherwise it is left
 * alone. A DTO with no same-named view is converted and added. Every created or updated view adds
 * one audit entry for the process.
 */
package com.valdador.pwfl.configuration.workflow.process;

import com.talrarex.database.documentViews.DocumentViewDisplayLocation;
import com.talrarex.database.documentViews.DocumentViewsTable;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentViewsService;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoDocumentView;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcess;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Component
public class ConfigurationImportProcessDocumentViews {

    @Autowired
    private DocumentViewsService documentViewsService;

    @Transactional
    public void importConfiguration(ConfigurationDtoProcess processDto,
                                    List<DocumentViewsTable> allProcessesViewInBase,
                                    List<DocumentClass> importedDocClasses,
                                    List<User> importedUsers,
                                    ConfigurationTransferAudit importAudit,
                                    boolean isOverrideMode) {
        if (processDto.getDocumentViews() == null || !processDto.getDocumentViews().getMetadata().isSelected()) {
            return;
        }

        if (CollectionUtils.isEmpty(processDto.getDocumentViews().getList())) {
            return;
        }

        // The list is filtered once from every process's views; only these are candidates for name
        // matching.
        List<DocumentViewsTable> processDocumentViewsInBase = allProcessesViewInBase.stream()
                .filter(v -> v.getProc_def_id().equals(processDto.getProcessDefId()))
                .collect(Collectors.toList());
        for (ConfigurationDtoDocumentView viewDto : processDto.getDocumentViews().getList()) {

            Optional<ExistingDocumentView> documentViewInBase = findDocumentView(viewDto, processDocumentViewsInBase, importedDocClasses, importedUsers);

            if (documentViewInBase.isPresent()) {
                // Without override mode an existing view is skipped entirely and gets no audit
                // entry.
                if (isOverrideMode) {
                    ExistingDocumentView existingDocumentView = documentViewInBase.get();
                    // The stored entity itself is changed and handed back to the service. Its name
                    // is not touched, because the name is the match key.
                    DocumentViewsTable documentViewToUpdate = existingDocumentView.view();

                    documentViewToUpdate.setDocument_view_desc(viewDto.getDocumentViewDesc());
                    documentViewToUpdate.setTask_def_id(viewDto.getTaskDefId());
                    // User and class come from the resolved match, not the raw DTO. The class name
                    // has been turned into an id, and either value is null when the DTO left it
                    // blank.
                    documentViewToUpdate.setUser_id(existingDocumentView.userId());
                    documentViewToUpdate.setDoc_class_id(existingDocumentView.documentClassId());
                    documentViewToUpdate.setIs_descending(viewDto.isDescending());
                    documentViewToUpdate.setAmount(viewDto.getAmount());
                    documentViewToUpdate.setRegex(viewDto.getRegex());
                    // valueOf needs the DTO string to spell a DocumentViewDisplayLocation constant
                    // exactly. An unknown name throws IllegalArgumentException and null throws
                    // NullPointerException.
                    documentViewToUpdate.setShowOn(DocumentViewDisplayLocation.valueOf(viewDto.getShowOn()));
                    documentViewToUpdate.setDisplayByOffice365(viewDto.isDisplayByOffice365());
                    documentViewToUpdate.setDisplayByGoogleDocs(viewDto.isDisplayByGoogleDocs());

                    documentViewsService.changeDocumentView(documentViewToUpdate);
                    log.trace("[CONFIG TRANSFER] Document view {} in process {} updated", viewDto.getDocumentViewName(), processDto.getProcessDefId());
                    importAudit.addElement(ConfigurationTransferAudit.ElementType.PROCESSES_DOCUMENT_VIEWS, processDto.getProcessDefId());
                }
                continue;
            }

            // A same-named view whose class or user was not imported makes findDocumentView return
            // empty; it is left as it is and no second view is created.
            if (processDocumentViewsInBase.stream()
                    .anyMatch(v -> v.getDocument_view_name().equals(viewDto.getDocumentViewName()))) {
                continue;
            }
            DocumentViewsTable view = ConfigurationDtoDocumentViewConverter.convertToEntity(viewDto, importedDocClasses);
            view.setProc_def_id(processDto.getProcessDefId());

            documentViewsService.addDocumentView(view);
            log.trace("[CONFIG TRANSFER] Document view {} in process {} created", viewDto.getDocumentViewName(), processDto.getProcessDefId());
            importAudit.addElement(ConfigurationTransferAudit.ElementType.PROCESSES_DOCUMENT_VIEWS, processDto.getProcessDefId());
        }
    }

    /**
     * Returns the first view named like the DTO, paired with the resolved class id and user id. It
     * returns empty when no such view exists, or when the DTO names a class or user that was not
     * imported. A blank class or user counts as valid and gives null. Example: a blank class with
     * user u1 among the imported users gives the stored view, class id null and user u1; with user
     * u2, who was not imported, it gives empty.
     */
    public static Optional<ExistingDocumentView> findDocumentView(ConfigurationDtoDocumentView viewDto,
                                                 List<DocumentViewsTable> processDocumentViewsInBase,
                                                 List<DocumentClass> importedDocClasses,
                                                 List<User> importedUsers) {

        Optional<DocumentViewsTable> documentViewInBase = processDocumentViewsInBase.stream()
                .filter(view -> view.getDocument_view_name().equals(viewDto.getDocumentViewName()))
                .findFirst();

        if (documentViewInBase.isEmpty()) {
            return Optional.empty();
        }

        DocumentViewsTable view = documentViewInBase.get();

        if (!isValidDocumentClassSet(viewDto.getDocClass(), importedDocClasses)) {
            return Optional.empty();
        }

        // This must follow the validity check. For a non-blank name it relies on a match existing,
        // since get() on an empty Optional throws NoSuchElementException.
        Long documentClassId = getDocumentClassId(viewDto.getDocClass(), importedDocClasses);

        if (!isValidUserSet(viewDto.getUserId(), importedUsers)) {
            return Optional.empty();
        }

        return Optional.of(new ExistingDocumentView(view, documentClassId, viewDto.getUserId()));
    }

    private static boolean isValidDocumentClassSet(String importedDocClassName, List<DocumentClass> importedDocClasses) {
        // Blank (null, empty or whitespace-only) means the view has no class, which is allowed.
        if (StringUtils.isBlank(importedDocClassName)) {
            return true;
        }

        return importedDocClasses.stream().anyMatch(dc -> dc.getName().equals(importedDocClassName));
    }

    private static Long getDocumentClassId(String docClassName, List<DocumentClass> importedDocClasses) {
        if (StringUtils.isBlank(docClassName)) {
            return null;
        }
        return importedDocClasses.stream().filter(dc -> dc.getName().equals(docClassName)).map(DocumentClass::getId).findFirst().get();
    }

    private static boolean isValidUserSet(String userId, List<User> importedUsers) {
        // Users are matched by user name against the DTO's user id; a blank id means no user and
        // passes.
        return StringUtils.isBlank(userId) || importedUsers.stream().anyMatch(user -> user.getUserName().equals(userId));
    }

}
