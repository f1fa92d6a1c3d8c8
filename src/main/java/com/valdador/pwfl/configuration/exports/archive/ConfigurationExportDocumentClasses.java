/*
 * Builds the document class part of a configuration export. Document classes, their protection
 * connections and their condition protections are each read once. For every class, the matching
 * entries are then picked out of the preloaded lists by class id and converted into that class's
 * DTO. Rights come from the caller's list: those whose level refers to the class are converted,
 * and the fourth dot-separated segment of their level is replaced by the class name. The result is
 * sorted by each DTO's metadata display value.
 */
package com.valdador.pwfl.configuration.exports.archive;

import com.talrarex.database.authorization.Right;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassProtection;
import com.valdador.pwfl.archive.DocumentClassProtectionDao;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentProtection;
import com.valdador.pwfl.archive.DocumentProtectionDao;
import com.valdador.pwfl.configuration.converters.archive.ConfigurationDtoDocumentClassConditionProtectionConnectionConverter;
import com.valdador.pwfl.configuration.converters.archive.ConfigurationDtoDocumentClassConditionProtectionConverter;
import com.valdador.pwfl.configuration.converters.archive.ConfigurationDtoDocumentClassConverter;
import com.valdador.pwfl.configuration.converters.right.ConfigurationDtoRightConverter;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClass;
import com.valdador.pwfl.configuration.dto.common.right.ConfigurationDtoRight;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class ConfigurationExportDocumentClasses {

    private final DocumentClassService documentClassService;
    private final DocumentClassProtectionDao docClassProtectionDao;
    private final DocumentProtectionDao documentProtectionDao;

    /**
     * Runs the three reads and the per-class navigation, such as each protection's
     * getDocumentClass(), inside one transaction. Each class scans the full connection and
     * protection lists, so the work grows with the number of classes times the number of
     * protections.
     */
    @Transactional
    public List<ConfigurationDtoDocumentClass> exportConfiguration(List<Right> allRights) {
        List<ConfigurationDtoDocumentClass> docClassesDto = new ArrayList<>();
        List<DocumentClass> allDocClasses = documentClassService.getAll("indexes", "actions", "directory");
        List<DocumentClassProtection> allDocClassesProtectionConnections = docClassProtectionDao.getAll();
        List<DocumentProtection> allDocClassesProtections = documentProtectionDao.getAll();

        for (DocumentClass docClass : allDocClasses) {
            ConfigurationDtoDocumentClass docClassDto = ConfigurationDtoDocumentClassConverter.convertToDto(docClass);
            docClassDto.getRights().setList(getDocClassRights(docClass, allRights));

            List<DocumentClassProtection> docClassProtectionConnections = allDocClassesProtectionConnections.stream()
                    .filter(dcpc -> dcpc.getPk().getDocClassId().equals(docClass.getId()))
                    .collect(Collectors.toList());
            docClassDto.getConditionProtectionConnections().setList(ConfigurationDtoDocumentClassConditionProtectionConnectionConverter
                    .convertToDto(docClassProtectionConnections));

            List<DocumentProtection> docClassProtections = allDocClassesProtections.stream()
                    .filter(dcp -> dcp.getDocumentClass().getId().equals(docClass.getId()))
                    .collect(Collectors.toList());
            docClassDto.getConditionProtections().setList(ConfigurationDtoDocumentClassConditionProtectionConverter
                    .convertToDto(docClassProtections));

            docClassesDto.add(docClassDto);
        }
        // Sorts in natural String order, so the order is case-sensitive, and a null display value
        // would fail the comparison.
        return docClassesDto.stream().sorted(Comparator.comparing(v -> v.getMetadata().getDisplayValue()))
                .collect(Collectors.toList());
    }

    /**
     * Keeps the rights whose level ConfigurationDtoRight.levelContainsDocClass matches against
     * this class id; each class filters the full list independently, so one right can appear under
     * several classes if its level matches each of them.
     */
    private List<ConfigurationDtoRight> getDocClassRights(DocumentClass docClass, List<Right> allRights) {
        List<Right> dcRights = allRights.stream()
                .filter(r -> ConfigurationDtoRight.levelContainsDocClass(r.getLevel(), docClass.getId()))
                .collect(Collectors.toList());
        List<ConfigurationDtoRight> dcRightsDto = ConfigurationDtoRightConverter.convertToDto(dcRights);
        setDocClassesNamesInLevel(dcRightsDto, docClass.getName());
        return dcRightsDto;
    }

    /**
     * Each level must split into at least four parts on "."; index 3 is overwritten, so a level
     * p0.p1.p2.p3.p4 becomes p0.p1.p2.<name>.p4, and a level with fewer parts throws
     * ArrayIndexOutOfBoundsException.
     */
    private void setDocClassesNamesInLevel(List<ConfigurationDtoRight> rights, String dcName) {
        for (ConfigurationDtoRight right : rights) {
            String[] parts = StringUtils.splitByWholeSeparator(right.getLevel(), ".");
            parts[3] = dcName;
            right.setLevel(StringUtils.join(parts, "."));
        }
    }
}
