/*
 * Imports archive document classes together with their indexes, actions, rights and protections.
 * Each DTO is converted and linked by name to an imported directory. It is then either matched by
 * name to a stored class, which is returned, or created and audited. For a created class the
 * helpers run in a fixed order. Indexes are added first, then mapIndexes pairs each exported index
 * id with the id the store gave the index of the same name. Actions and protections use that map
 * to rewrite index ids inside their text values, while rights and protection connections are keyed
 * to the class's new id.
 */
package com.valdador.pwfl.configuration.imports.archive;

import com.valdador.pwfl.archive.Directory;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassAction;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.DocumentClassIndexDao;
import com.valdador.pwfl.archive.DocumentClassProtection;
import com.valdador.pwfl.archive.DocumentClassProtectionDao;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentProtection;
import com.valdador.pwfl.archive.DocumentProtectionDao;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.converters.archive.ConfigurationDtoDocumentClassActionConverter;
import com.valdador.pwfl.configuration.converters.archive.ConfigurationDtoDocumentClassConditionProtectionConnectionConverter;
import com.valdador.pwfl.configuration.converters.archive.ConfigurationDtoDocumentClassConditionProtectionConverter;
import com.valdador.pwfl.configuration.converters.archive.ConfigurationDtoDocumentClassConverter;
import com.valdador.pwfl.configuration.converters.archive.ConfigurationDtoDocumentClassIndexConverter;
import com.valdador.pwfl.configuration.converters.archive.ConfigurationDtoDocumentClassIndexPatternConverter;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClass;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClassAction;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClassConditionProtection;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClassConditionProtectionConnection;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClassIndex;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClassIndexPattern;
import com.valdador.pwfl.configuration.dto.common.right.ConfigurationDtoRight;
import com.valdador.pwfl.configuration.imports.right.ConfigurationImportSystemRights;
import com.valdador.pwfl.configuration.archive.ConfigurationTransferValidatorDocumentClasses;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Component
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class ConfigurationImportDocumentClasses {

    private final DocumentClassService documentClassService;
    private final DocumentClassIndexDao documentClassIndexDao;
    /**
     * Used to save each right after its level is rewritten to the new class id.
     */
    private final ConfigurationImportSystemRights importRights;
    private final DocumentClassProtectionDao docClassProtectionDao;
    private final DocumentProtectionDao documentProtectionDao;

    @Transactional
    public List<DocumentClass> importConfiguration(List<ConfigurationDtoDocumentClass> docClassesDto,
                                                   List<Directory> importedDirectories, ConfigurationTransferAudit importAudit) {

        List<DocumentClass> importedDocClasses = new ArrayList<>();
        // Stored classes are loaded once, with the names indexes, actions and directory passed to
        // getAll, even when there is nothing to import.
        List<DocumentClass> docClassesInBase = documentClassService.getAll("indexes", "actions", "directory");

        if (CollectionUtils.isNotEmpty(docClassesDto)) {

            for (ConfigurationDtoDocumentClass dcDto : docClassesDto) {

                DocumentClass dc = ConfigurationDtoDocumentClassConverter.convertToEntity(dcDto);

                // The directory is set only when the DTO's directory is selected, and it must be
                // one of importedDirectories; a miss throws and aborts the import.
                if (dcDto.getDocClassDirectory() != null && dcDto.getDocClassDirectory().getMetadata().isSelected()) {
                    Optional<Directory> dir = importedDirectories.stream()
                            .filter(d -> d.getDirectoryName().equals(dcDto.getDocClassDirectory().getDirectoryName()))
                            .findFirst();
                    if (!dir.isPresent()) {
                        throw new IllegalArgumentException("Directory " + dcDto.getDocClassDirectory().getDirectoryName()
                                + "not exist in imported directories");
                    }
                    dc.setDirectory(dir.get());
                }

                Optional<DocumentClass> dcInBase = docClassesInBase.stream()
                        .filter(d -> d.getName().equals(dc.getName())).findAny();
                // A stored class of the same name is returned, and none of the DTO's indexes,
                // actions, rights or protections are added to it.
                if (dcInBase.isPresent()) {

                    // existing document classes are never overridden
                    dcDto.getMetadata().setCanBeOverride(false);
                    if (dcDto.getMetadata().isCanBeOverride()) {

                        dcInBase.get().setName(dc.getName());
                        dcInBase.get().setCipherAlgorithm(dc.getCipherAlgorithm());
                        dcInBase.get().setCompressing(dc.isCompressing());
                        dcInBase.get().setDescription(dc.getDescription());
                        dcInBase.get().setEncoding(dc.isEncoding());
                        dcInBase.get().setExpiration(dc.getExpiration());
                        dcInBase.get().setExpirationType(dc.getExpirationType());
                        dcInBase.get().setFtsServerId(dc.getFtsServerId());
                        dcInBase.get().setIndexing(dc.isIndexing());
                        dcInBase.get().setKeyLength(dc.getKeyLength());
                        dcInBase.get().setOrderId(dc.getOrderId());
                        dcInBase.get().setIconColor(dc.getIconColor());
                        dcInBase.get().setIconName(dc.getIconName());
                        dcInBase.get().setDirectory(dc.getDirectory());

                        documentClassService.updateDocumentClass(dcInBase.get());

                        // Old indexes and actions are removed before the imported ones are added,
                        // so the class ends up with only the imported set.
                        if (CollectionUtils.isNotEmpty(dcInBase.get().getIndexes())) {
                            dcInBase.get().getIndexes().forEach(dci ->
                                    documentClassService.removeIndexFromDocumentClass(dcInBase.get().getId(), dci.getName()));
                        }
                        if (CollectionUtils.isNotEmpty(dcInBase.get().getActions())) {
                            dcInBase.get().getActions().forEach(ac ->
                                    documentClassService.deleteDocumentClassAction(ac.getId()));
                        }

                        // dc takes the stored id so the helpers below point their records at the
                        // stored class.
                        dc.setId(dcInBase.get().getId());
                        importIndexes(dcDto, dc);
                        Map<Long, Long> indexesMap = mapIndexes(dcDto, dc.getId());
                        importActions(dcDto, dc, indexesMap);
                        importRights(dcDto, dc);
                        importProtectionConnections(dcDto, dc);
                        importProtections(dcDto, dc, indexesMap);

                    }

                    importedDocClasses.add(dcInBase.get());
                    continue;

                }

                // The class is created first because the helpers below use dc.getId().
                documentClassService.createDocumentClass(dc);
                importIndexes(dcDto, dc);
                // mapIndexes must follow importIndexes, since it reads the class's indexes back
                // from the store to learn their new ids.
                Map<Long, Long> indexesMap = mapIndexes(dcDto, dc.getId());
                importActions(dcDto, dc, indexesMap);
                importRights(dcDto, dc);
                importProtectionConnections(dcDto, dc);
                importProtections(dcDto, dc, indexesMap);
                importedDocClasses.add(dc);
                importAudit.addElement(ConfigurationTransferAudit.ElementType.DOC_CLASSES, dc.getName());
            }

        }

        return importedDocClasses;
    }

    /**
     * Adds each index of a selected index list to the class. Patterns, when present, are converted
     * with the index passed in so they belong to it. Nothing is added when the list is absent or
     * not selected.
     */
    private void importIndexes(ConfigurationDtoDocumentClass dcDto, DocumentClass dc) {

        if (dcDto.getIndexes() != null && dcDto.getIndexes().getMetadata().isSelected()) {
            for (ConfigurationDtoDocumentClassIndex indexDto : dcDto.getIndexes().getList()) {
                DocumentClassIndex index = ConfigurationDtoDocumentClassIndexConverter.convertToEntity(indexDto);
                if (indexDto.getPatterns() != null) {
                    List<ConfigurationDtoDocumentClassIndexPattern> patternsDto = indexDto.getPatterns().getList();
                    index.setPatterns(ConfigurationDtoDocumentClassIndexPatternConverter.convertToEntity(patternsDto, index));
                }
                documentClassService.addIndexToDocumentClass(dc.getId(), index);
            }

        }

    }

    /**
     * Each action's index references are rewritten through indexesMap before the action is added.
     * All actions are skipped when the list is absent or not selected.
     */
    private void importActions(ConfigurationDtoDocumentClass dcDto, DocumentClass dc, Map<Long, Long> indexesMap) {
        if (dcDto.getActions() != null && dcDto.getActions().getMetadata().isSelected()) {
            for (ConfigurationDtoDocumentClassAction actionDto : dcDto.getActions().getList()) {
                DocumentClassAction action = ConfigurationDtoDocumentClassActionConverter.convertToEntity(actionDto);
                rewriteIndexesId(action, indexesMap);
                documentClassService.addActionToDocumentClass(dc.getId(), action);
            }
        }
    }

    /**
     * Pairs each exported index id with the stored id of the same-named index in the given class,
     * asking for all its indexes with the range 0 to Integer.MAX_VALUE. For example, an exported
     * index amount with id 7 and a stored amount with id 42 give {7=42}. It ignores the selected
     * flag and returns an empty map when the DTO has no index list. An exported index with no
     * stored namesake gets no entry.
     */
    @Transactional
    public Map<Long, Long> mapIndexes(ConfigurationDtoDocumentClass dcDto, Long docClassId) {
        Map<Long, Long> indexesMap = new HashMap<>();
        if (dcDto.getIndexes() == null) {
            return indexesMap;
        }
        List<DocumentClassIndex> indexes = documentClassIndexDao.findByProperty("documentClass.id", docClassId, 0,
                Integer.MAX_VALUE);
        for (ConfigurationDtoDocumentClassIndex dtoIndex : dcDto.getIndexes().getList()) {
            for (DocumentClassIndex index : indexes) {
                if (dtoIndex.getName().equals(index.getName())) {
                    indexesMap.put(dtoIndex.getId(), index.getId());
                }
            }
        }
        return indexesMap;
    }

    /**
     * Only value2 is rewritten, and only when it is present and the validator reads it as an index
     * mapping; any other value is left as is.
     */
    private void rewriteIndexesId(DocumentClassAction action, Map<Long, Long> indexesMap) {
        String value = action.getValue2();
        if (value == null) {
            return;
        }
        if (!ConfigurationTransferValidatorDocumentClasses.isIndexMapping(value)) {
            return;
        }
        action.setValue2(newActionIndexMapping(indexesMap, value));
    }

    /**
     * Rebuilds an &-joined list of id=value pairs, replacing each old id with its new one. For
     * example, 7=a&9=b with the map {7=42} gives 42=a. An id that is not a number makes
     * Long.parseLong throw NumberFormatException.
     */
    private String newActionIndexMapping(Map<Long, Long> indexesMap, String value) {
        List<String> newIndexMapping = new ArrayList<>();
        String[] indexMapping = value.split("&");
        for (String mapping : indexMapping) {
            String[] splittedMapping = mapping.split("=");
            String oldId = splittedMapping[0];
            // A pair whose id is missing from the map is dropped; a pair without "=" throws
            // ArrayIndexOutOfBoundsException on splittedMapping[1].
            Long newId = indexesMap.get(Long.parseLong(oldId));
            if (newId == null) {
                continue;
            }
            newIndexMapping.add(newId.toString() + "=" + splittedMapping[1]);
        }
        return StringUtils.collectionToDelimitedString(newIndexMapping, "&");
    }

    /**
     * Saves each selected right after replacing, in its level, every occurrence of the class name
     * with the class's new id. The rights DTOs themselves are changed.
     */
    private void importRights(ConfigurationDtoDocumentClass docClassDto, DocumentClass docClass) {
        if (docClassDto.getRights() != null && docClassDto.getRights().getMetadata().isSelected()) {
            for (ConfigurationDtoRight right : docClassDto.getRights().getList()) {
                // Pattern.quote makes the name match literally and (?i) ignores case, so for class
                // Invoices with id 42 a level doc.invoices.read becomes doc.42.read.
                String correctRightLevel = right.getLevel().replaceAll("(?i)" + Pattern.quote(docClassDto.getName()), String.valueOf(docClass.getId()));
                right.setLevel(correctRightLevel);
                importRights.importRight(right);
            }
        }
    }

    /**
     * Each connection keeps what the converter set, except the class id in its key, which is
     * replaced with the new class id before saving.
     */
    private void importProtectionConnections(ConfigurationDtoDocumentClass docClassDto, DocumentClass docClass) {
        if (docClassDto.getConditionProtectionConnections() != null && docClassDto.getConditionProtectionConnections().getMetadata().isSelected()) {
            for (ConfigurationDtoDocumentClassConditionProtectionConnection protectionConnection : docClassDto.getConditionProtectionConnections().getList()) {
                DocumentClassProtection docClassProtection = ConfigurationDtoDocumentClassConditionProtectionConnectionConverter.convertToEntity(protectionConnection);
                docClassProtection.getPk().setDocClassId(docClass.getId());
                docClassProtectionDao.save(docClassProtection);
            }
        }
    }

    /**
     * Each protection is tied to the imported class, and the index id in its condition is
     * rewritten before it is saved.
     */
    private void importProtections(ConfigurationDtoDocumentClass docClassDto, DocumentClass docClass, Map<Long, Long> indexesMap) {
        if (docClassDto.getConditionProtections() != null && docClassDto.getConditionProtections().getMetadata().isSelected()) {
            for (ConfigurationDtoDocumentClassConditionProtection conditionProtection : docClassDto.getConditionProtections().getList()) {
                DocumentProtection docProtection = ConfigurationDtoDocumentClassConditionProtectionConverter.convertToEntity(conditionProtection);
                docProtection.setDocumentClass(docClass);
                rewriteIndexesId(docProtection, indexesMap);
                documentProtectionDao.save(docProtection);
            }
        }
    }

    /**
     * Rewrites the index id in the condition's leading token, which is expected to be idx000
     * followed by the old id. For example, idx0007 > 100 with the map {7=42} becomes idx00042 >
     * 100. A blank condition is left alone. A leading token that is not idx000 plus a number makes
     * Long.valueOf throw NumberFormatException.
     */
    private void rewriteIndexesId(DocumentProtection docProtection, Map<Long, Long> indexesMap) {
        String value = docProtection.getCondition();
        if (org.apache.commons.lang3.StringUtils.isNotBlank(value)) {
            String oldIndex = value.split(" ")[0];
            Long oldId = Long.valueOf(oldIndex.replace("idx000", ""));
            Long newId = indexesMap.get(oldId);
            // Only the leading token is swapped; a missing mapping writes the text "null" into it.
            docProtection.setCondition("idx000" + newId + value.substring(oldIndex.length()));
        }
    }

}
