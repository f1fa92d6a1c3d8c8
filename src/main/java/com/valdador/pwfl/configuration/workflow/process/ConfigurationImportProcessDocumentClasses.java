/*
 * Links imported document classes to one process definition and stores the process's
 * document-class type setting. importConfiguration does nothing unless the doc-class section
 * exists and is selected. In override mode it first removes every existing link of the process,
 * then stores the type setting, then resolves each listed class name against the already imported
 * classes. A link is added only for a class the process is not yet linked to. The imported class
 * list must come from an earlier import step; names missing from it are logged and skipped.
 */
package com.valdador.pwfl.configuration.workflow.process;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcess;
import com.valdador.pwfl.workflow.process.ProcessDataService;
import com.valdador.pwfl.workflow.process.ProcessDocumentClass;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Component
class ConfigurationImportProcessDocumentClasses {

    /**
     * Process-data key for the document-class type value; updateProcessDocClassTypeSetting saves
     * it with a null second argument.
     */
    static final String PROCESS_DOC_CLASS_TYPE_SETTING_NAME = "processDocClassType";

    @Autowired
    private ProcessService processService;

    @Autowired
    private ProcessDataService processDataService;

    @Transactional
    public void importConfiguration(ConfigurationDtoProcess processDto, List<DocumentClass> importedDocClasses, boolean isOverrideMode) {
        if (processDto.getDocClasses() == null || !processDto.getDocClasses().getMetadata().isSelected()) {
            return;
        }
        if (isOverrideMode) {
            deleteAllProcessDefDocumentClasses(processDto.getProcessDefId());
        }

        // This runs before the empty-list check, so a selected section with no classes still
        // updates the type setting.
        updateProcessDocClassTypeSetting(processDto);

        if (CollectionUtils.isEmpty(processDto.getDocClasses().getList())) {
            return;
        }
        for (String docClassName : processDto.getDocClasses().getList()) {

            ProcessDocumentClass processDocClass = new ProcessDocumentClass();
            processDocClass.setProcessDefId(processDto.getProcessDefId());

            // Names match exactly and case-sensitively; if two imported classes share a name, the
            // first one is used.
            Optional<DocumentClass> docClass = importedDocClasses.stream().filter(dc -> dc.getName().equals(docClassName)).findFirst();

            if (docClass.isEmpty()) {
                log.warn("Document class {} defined for process [{}] does not exists", docClassName, processDto.getProcessDefId());
                continue;
            }

            // A class already linked to the process is not linked a second time.
            if (processService.getProcessDefDocumentClasses(processDto.getProcessDefId()).stream()
                    .noneMatch(pdc -> pdc.getDocclass().getId().equals(docClass.get().getId()))) {
                processService.addDocClassToProcess(processDto.getProcessDefId(), docClass.get());
            }
        }
    }

    private void deleteAllProcessDefDocumentClasses(String processDefId) {
        processService.getProcessDefDocumentClasses(processDefId).stream()
                .map(ProcessDocumentClass::getId)
                .forEach(processService::deleteDocClassFromProcess);
    }

    /**
     * A null type value leaves any stored setting unchanged; any other value, even an empty
     * string, is saved.
     */
    private void updateProcessDocClassTypeSetting(ConfigurationDtoProcess processDto) {
        String docClassTypeValue = processDto.getDocClasses().getDocClassTypeValue();
        if (docClassTypeValue != null) {
            processDataService.saveProcessData(processDto.getProcessDefId(), null, PROCESS_DOC_CLASS_TYPE_SETTING_NAME, docClassTypeValue);
        }
    }

}
