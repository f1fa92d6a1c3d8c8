/*
 * Links a process definition to the document classes named in its imported configuration. Linking
 * happens only when the settings section is selected and holds a "processDocClassType" setting
 * whose value is "selected", and the document class section is selected and not empty. Each name
 * is resolved against the imported document classes. Unresolved names are logged and skipped. A
 * resolved class is saved only when a database count finds no existing link.
 */
package com.valdador.pwfl.configuration.imports.workflow.process;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcess;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcessSetting;
import com.valdador.pwfl.workflow.process.ProcessDocumentClass;
import com.valdador.pwfl.workflow.process.ProcessDocumentClassDao;

import java.util.List;
import java.util.Optional;

import org.apache.commons.collections.CollectionUtils;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ConfigurationImportProcessDocumentClasses {

    private static final Logger log = LoggerFactory.getLogger(ConfigurationImportProcessDocumentClasses.class);

    @Autowired
    private ProcessDocumentClassDao procDefDocClassDao;

    /**
     * Every listed class name that resolves creates a link row, unless the process already has a
     * link to that class, so importing the same list twice saves it once.
     */
    @Transactional
    public void importConfiguration(ConfigurationDtoProcess processDto, List<DocumentClass> importedDocClasses) {
        // The document class section alone is not enough: when settings are null or unselected,
        // nothing is linked even if the class list is selected.
        if (processDto.getSettings() != null && processDto.getSettings().getMetadata().isSelected()) {
            // If several settings share this name, findAny may pick any one of them.
            Optional<ConfigurationDtoProcessSetting> processDocClassSetting = processDto.getSettings().getList().stream()
                    .filter(s -> s.getProcessFieldName().equals("processDocClassType")).findAny();
            // Putting the literal first means a null setting value fails the check instead of
            // throwing.
            if (processDocClassSetting.isPresent() && "selected".equals(processDocClassSetting.get().getProcessFieldValue())) {
                if (processDto.getDocClasses() != null && processDto.getDocClasses().getMetadata().isSelected() &&
                        CollectionUtils.isNotEmpty(processDto.getDocClasses().getList())) {
                    for (String docClassName : processDto.getDocClasses().getList()) {
                        ProcessDocumentClass processDocClass = new ProcessDocumentClass();
                        processDocClass.setProcessDefId(processDto.getProcessDefId());

                        // Names are compared exactly, and if the imported list holds the same name
                        // twice, the first entry wins.
                        Optional<DocumentClass> docClass = importedDocClasses.stream().filter(dc -> dc.getName().equals(docClassName)).findFirst();
                        if (docClass.isPresent()) {
                            processDocClass.setDocclass(docClass.get());
                            // The count filters on both the process id and the class entity, so a
                            // link between this class and another process does not block this
                            // link.
                            if (procDefDocClassDao.countByCriteria(DetachedCriteria.forClass(ProcessDocumentClass.class)
                                    .add(Restrictions.eq("processDefId", processDto.getProcessDefId()))
                                    .add(Restrictions.eq("docclass", docClass.get()))) == 0) {
                                procDefDocClassDao.save(processDocClass);
                            }
                        } else {
                            // The import only logs a warning here; the loop continues with the
                            // next name and nothing is rolled back.
                            log.warn("Document class {} defined for process [{}] does not exists", docClassName, processDto.getProcessDefId());
                        }
                    }
                }
            }
        }
    }
}
