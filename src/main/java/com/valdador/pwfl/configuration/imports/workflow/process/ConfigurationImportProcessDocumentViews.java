/*
 * Adds imported document views to a process when no matching stored view exists. A stored view
 * matches when its name equals the DTO's name and, if the DTO names a document class, its class id
 * equals the id of that class in the imported class list. Matched views stay as they are. Each
 * unmatched view is converted, bound to the process, saved and recorded in the audit.
 */
package com.valdador.pwfl.configuration.imports.workflow.process;

import com.talrarex.database.documentViews.DocumentViewsTable;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentViewsService;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.workflow.process.ConfigurationDtoDocumentViewConverter;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoDocumentView;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcess;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ConfigurationImportProcessDocumentViews {

    @Autowired
    private DocumentViewsService documentViewsService;

    @Transactional
    public void importConfiguration(ConfigurationDtoProcess processDto, List<DocumentViewsTable> allProcessesViewInBase,
                                    List<DocumentClass> importedDocClasses, ConfigurationTransferAudit importAudit) {
        if (processDto.getDocumentViews() != null && processDto.getDocumentViews().getMetadata().isSelected() &&
                CollectionUtils.isNotEmpty(processDto.getDocumentViews().getList())) {

            // The views passed in must have a non-null process id; ConfigurationImportProcess
            // removes blank ones before calling.
            List<DocumentViewsTable> processDocumentViewsInBase = allProcessesViewInBase.stream()
                    .filter(v -> v.getProc_def_id().equals(processDto.getProcessDefId())).collect(Collectors.toList());

            for (ConfigurationDtoDocumentView viewDto : processDto.getDocumentViews().getList()) {
                Optional<DocumentViewsTable> documentViewInBase = findDocumentView(viewDto, processDocumentViewsInBase, importedDocClasses);

                if (documentViewInBase.isPresent()) {
                    if (viewDto.getMetadata().isCanBeOverride()) {
                        // TODO: I don't know what should we do in this case
                        viewDto.getMetadata().setCanBeOverride(false);
                    }
                } else {
                    DocumentViewsTable view = ConfigurationDtoDocumentViewConverter.convertToEntity(viewDto, importedDocClasses);
                    // The process id is overwritten after conversion, so the view is stored under
                    // this process.
                    view.setProc_def_id(processDto.getProcessDefId());
                    documentViewsService.addDocumentView(view);
                    importAudit.addElement(ConfigurationTransferAudit.ElementType.PROCESSES_DOCUMENT_VIEWS, processDto.getProcessDefId());
                }
            }
        }
    }

    /**
     * Returns the first stored view that matches, or empty. A null class name on the DTO matches
     * on name alone. A blank or unknown class name becomes a null id, which matches only views
     * whose class id is also null. For example, a DTO whose class "Invoice" is absent from
     * importedDocClasses matches a same-named view with no class, but not one with class id 5.
     */
    public Optional<DocumentViewsTable> findDocumentView(ConfigurationDtoDocumentView viewDto, List<DocumentViewsTable> processDocumentViewsInBase,
                                                         List<DocumentClass> importedDocClasses) {
        for (DocumentViewsTable view : processDocumentViewsInBase) {
            if (view.getDocument_view_name().equals(viewDto.getDocumentViewName())) {
                if (viewDto.getDocClass() != null) {
                    Long docClassId = null;
                    if (StringUtils.isNotBlank(viewDto.getDocClass())) {
                        Optional<DocumentClass> docClass = importedDocClasses.stream().filter(dc -> dc.getName().equals(viewDto.getDocClass())).findFirst();
                        if (docClass.isPresent()) {
                            docClassId = docClass.get().getId();
                        }
                    }
                    // Objects.equals treats two nulls as equal and does not throw, so a stored
                    // view without a class id is handled.
                    if (Objects.equals(view.getDoc_class_id(), docClassId)) {
                        return Optional.of(view);
                    }
                } else {
                    // When the DTO gives no class, the first view with that name is taken,
                    // whatever its class id.
                    return Optional.of(view);
                }
            }
        }
        return Optional.empty();
    }
}
