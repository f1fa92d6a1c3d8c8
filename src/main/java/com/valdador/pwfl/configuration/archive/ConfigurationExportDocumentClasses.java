/*
 * Builds the export list of document class DTOs. Every document class is loaded with the relations
 * named in getAll, and all class protections, condition protections and associations are each
 * loaded once. Each class is converted, and the three lists are filtered in memory by its id and
 * attached to it, along with its rights taken from the caller's right list and its file name
 * template when one exists. Rights get the class name written into their level in place of the id.
 * The finished list is sorted by metadata display value.
 */
package com.valdador.pwfl.configuration.archive;

import com.talrarex.database.authorization.Right;
import com.valdador.pwfl.administration.archive.DocumentClassAssociation;
import com.valdador.pwfl.administration.archive.DocumentClassAssociationDao;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassProtection;
import com.valdador.pwfl.archive.DocumentClassProtectionDao;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentProtection;
import com.valdador.pwfl.archive.DocumentProtectionDao;
import com.valdador.pwfl.archive.FileNameTemplateDao;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClass;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoFileNameTemplate;
import com.valdador.pwfl.configuration.dto.common.right.ConfigurationDtoRight;
import com.valdador.pwfl.configuration.right.ConfigurationDtoRightConverter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Slf4j
@RequiredArgsConstructor(onConstructor_ = @Autowired)
public class ConfigurationExportDocumentClasses {

    private final DocumentClassService documentClassService;
    private final DocumentClassProtectionDao docClassProtectionDao;
    private final DocumentProtectionDao documentProtectionDao;
    private final DocumentClassAssociationDao documentClassAssociationDao;
    private final FileNameTemplateDao fileNameTemplateDao;

    /**
     * The four bulk reads and the per-class template lookups all run in this one transaction.
     */
    @Transactional
    public List<ConfigurationDtoDocumentClass> exportConfiguration(List<Right> allRights) {
        List<ConfigurationDtoDocumentClass> docClassesDto = new ArrayList<>();

        // Loading each table once up front means the loop does no queries for these lists; only
        // the file name template is fetched per class.
        List<DocumentClass> allDocClasses = documentClassService.getAll("indexes", "actions", "directory");
        List<DocumentClassProtection> allDocClassesProtections = docClassProtectionDao.getAll();
        List<DocumentProtection> allDocClassesConditionProtections = documentProtectionDao.getAll();
        List<DocumentClassAssociation> allDocClassesAssociations = documentClassAssociationDao.getAll();

        for (DocumentClass docClass : allDocClasses) {
            ConfigurationDtoDocumentClass docClassDto = ConfigurationDtoDocumentClassConverter.convertToDto(docClass);
            // Filling the DTO's rights list means it must exist after convertToDto; the same holds
            // for protections, condition protections and associations below.
            docClassDto.getRights().setList(getDocClassRights(docClass, allRights));

            // Plain protections are matched on the document class id inside their composite key.
            List<DocumentClassProtection> docClassProtections = allDocClassesProtections.stream()
                    .filter(dcpc -> dcpc.getPk().getDocClassId().equals(docClass.getId()))
                    .toList();
            docClassDto.getProtections().setList(ConfigurationDtoDocumentClassProtectionConverter.convertToDto(docClassProtections));

            // Condition protections are matched through their associated document class entity,
            // not a key field.
            List<DocumentProtection> docClassConditionProtections = allDocClassesConditionProtections.stream()
                    .filter(dcp -> dcp.getDocumentClass().getId().equals(docClass.getId()))
                    .toList();
            docClassDto.getConditionProtections().setList(ConfigurationDtoDocumentClassConditionProtectionConverter.convertToDto(docClassConditionProtections));

            // Only the parent side is compared, so an association is exported under its parent
            // class and not under the child class it points to.
            List<DocumentClassAssociation> docClassAssociations = allDocClassesAssociations.stream()
                    .filter(docClassAssociation -> docClassAssociation.getParentClass().getId().equals(docClass.getId()))
                    .toList();
            docClassDto.getAssociations().setList(ConfigurationDtoDocumentClassAssociationConverter.convertToDto(docClassAssociations));

            var fileNameTemplate = fileNameTemplateDao.findByDocumentClassId(docClass.getId());

            // The template DTO is set only when both the record and its template text are
            // non-null; otherwise the field stays as the converter left it.
            if (fileNameTemplate != null && fileNameTemplate.getTemplate() != null) {
                docClassDto.setFileNameTemplate(new ConfigurationDtoFileNameTemplate(fileNameTemplate.getTemplate()));
            }

            docClassesDto.add(docClassDto);
            // Logged after the DTO is fully populated, so the trace shows the attached
            // protections.
            logExportedDocClass(docClassDto);
        }

        // Sorting happens after all DTOs are built, giving the export a name order rather than
        // database order.
        return docClassesDto.stream()
                .sorted(Comparator.comparing(v -> v.getMetadata().getDisplayValue()))
                .collect(Collectors.toList());
    }

    /**
     * Keeps only rights whose type is 0 and whose level refers to this class id according to
     * levelContainsDocClass, converts them, then rewrites their levels with the class name. A
     * class with no matching rights yields an empty list.
     */
    private List<ConfigurationDtoRight> getDocClassRights(DocumentClass docClass, List<Right> allRights) {
        List<Right> dcRights = allRights.stream()
                .filter(r -> r.getType() == 0)
                .filter(r -> ConfigurationDtoRight.levelContainsDocClass(r.getLevel(), docClass.getId()))
                .collect(Collectors.toList());
        List<ConfigurationDtoRight> dcRightsDto = ConfigurationDtoRightConverter.convertToDto(dcRights);
        setDocClassesNamesInLevel(dcRightsDto, docClass.getName());
        return dcRightsDto;
    }

    /**
     * Works on the converted DTOs in place and changes only their level strings. For example, a
     * level "a.b.c.17.e" for a class named Invoices becomes "a.b.c.Invoices.e".
     */
    private void setDocClassesNamesInLevel(List<ConfigurationDtoRight> rights, String dcName) {
        for (ConfigurationDtoRight right : rights) {
            String[] parts = StringUtils.splitByWholeSeparator(right.getLevel(), ".");
            // the fourth segment of the level holds the document class id; replace it with the name
            parts[3] = dcName;
            right.setLevel(StringUtils.join(parts, "."));
        }
    }

    /**
     * Writes three trace lines per class: its name, its protections as "resourceId (group|user)",
     * and its condition protections as "condition (conditionType) - userId (group|user)". Each
     * list is joined with ", ", and an empty list gives an empty string.
     */
    private static void logExportedDocClass(ConfigurationDtoDocumentClass docClassDto) {
        log.trace("[CONFIG TRANSFER] Doc class {} loaded", docClassDto.getName());

        String protections = docClassDto.getProtections().getList().stream()
                .map(prot -> String.format("%s (%s)", prot.getResourceId(), prot.isGroup() ? "group" : "user"))
                .collect(Collectors.joining(", "));

        log.trace("[CONFIG TRANSFER] Doc class {} protections loaded: {}", docClassDto.getName(), protections);

        String conditionProtections = docClassDto.getConditionProtections().getList().stream()
                .map(prot -> String.format("%s (%s) - %s (%s)", prot.getCondition(), prot.getConditionType(), prot.getUserId(), prot.isGroup() ? "group" : "user"))
                .collect(Collectors.joining(", "));

        log.trace("[CONFIG TRANSFER] Doc class {} condition protections loaded: {}", docClassDto.getName(), conditionProtections);
    }
}
