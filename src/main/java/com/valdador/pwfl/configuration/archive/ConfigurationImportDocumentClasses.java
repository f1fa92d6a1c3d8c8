/*
 * Imports document-class definitions from configuration DTOs into the archive, creating classes
 * that do not exist yet and, in override mode, rewriting classes that match by name. For each DTO
 * it converts the class, resolves its directory from the directories imported earlier, and stores
 * indexes first. It then builds a map from the DTO's index ids to the stored index ids and uses it
 * to rewrite index references in actions and condition protections. Rights, protections and file
 * name templates follow. Associations are created only after every class has been processed,
 * because an association can point at a class that appears later in the same list.
 */
package com.valdador.pwfl.configuration.archive;

import com.valdador.pwfl.administration.archive.DocumentClassAssociation;
import com.valdador.pwfl.administration.archive.DocumentClassProtectionService;
import com.valdador.pwfl.archive.Directory;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassAction;
import com.valdador.pwfl.archive.DocumentClassAssociationService;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.DocumentClassIndexDao;
import com.valdador.pwfl.archive.DocumentClassProtection;
import com.valdador.pwfl.archive.DocumentClassProtectionDao;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentProtection;
import com.valdador.pwfl.archive.DocumentProtectionDao;
import com.valdador.pwfl.archive.FileNameTemplate;
import com.valdador.pwfl.archive.FileNameTemplateDao;
import com.valdador.pwfl.archive.IndexPattern;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClass;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClassAction;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClassActionsContainer;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClassAssociation;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClassAssociationsContainer;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClassConditionProtection;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClassIndex;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClassIndexPattern;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClassIndexesContainer;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClassProtection;
import com.valdador.pwfl.configuration.dto.common.right.ConfigurationDtoRight;
import com.valdador.pwfl.configuration.dto.common.right.ConfigurationDtoRightsContainer;
import com.valdador.pwfl.configuration.right.ConfigurationImportSystemRights;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * A Spring component whose collaborators are injected through the Lombok-generated constructor; it
 * holds no mutable fields, so all per-import data lives in local lists passed between the methods.
 */
@Slf4j
@Component
@AllArgsConstructor(onConstructor = @__({@Autowired}))
public class ConfigurationImportDocumentClasses {

	private final DocumentClassService documentClassService;
	private final DocumentClassIndexDao documentClassIndexDao;
	// Receives each right after its level string has been rewritten to use the target class id.
	private final ConfigurationImportSystemRights importRights;
	private final DocumentClassProtectionDao docClassProtectionDao;
	private final DocumentClassProtectionService documentClassProtectionService;
	private final DocumentProtectionDao documentProtectionDao;
	private final DocumentClassAssociationService documentClassAssociationService;
	private final FileNameTemplateDao fileNameTemplateDao;

	// Returns the added classes followed by the existing classes matched by name, whether or not
	// they were overridden. A null or empty DTO list returns an immutable empty list. Any selected
	// directory must be present in importedDirectories, otherwise getDirectory throws and the
	// transaction is rolled back.
	@Transactional
	public List<DocumentClass> importConfiguration(List<ConfigurationDtoDocumentClass> docClassesDto,
			List<Directory> importedDirectories, ConfigurationTransferAudit importAudit, boolean isOverrideMode) {
		List<DocumentClass> addedDocClasses = new ArrayList<DocumentClass>();
		List<DocumentClass> updatedDocClasses = new ArrayList<DocumentClass>();
		List<DocumentClassIndex> importedIndexes = new ArrayList<DocumentClassIndex>();

		// The array lists the relations loaded with each class; updateIndexes and
		// deleteExistingActions read indexes and actions straight from these entities.
		List<DocumentClass> docClassesInBase = documentClassService.getAll(new String[] { "indexes",
				"actions", "directory" });

		if (CollectionUtils.isEmpty(docClassesDto)) {
			return List.of();
		}
		for (ConfigurationDtoDocumentClass documentClassToImport : docClassesDto) {
			DocumentClass documentClass = ConfigurationDtoDocumentClassConverter.convertToEntity(documentClassToImport);

			// The directory is resolved only when the DTO carries a selected directory section.
			if (documentClassToImport.getDocClassDirectory() != null
					&& documentClassToImport.getDocClassDirectory().getMetadata().isSelected()) {
				Directory directory = getDirectory(importedDirectories, documentClassToImport);
				documentClass.setDirectory(directory);
			}

			// Matching uses exact, case-sensitive name equality against the classes loaded before
			// the loop.
			Optional<DocumentClass> dcInBase = docClassesInBase
					.stream().filter(d -> d.getName()
					.equals(documentClass.getName()))
					.findAny();

			// Without override mode an existing class is left unchanged, but it and its stored
			// indexes still join the results so that associations from newly added classes can
			// refer to it.
			if (dcInBase.isPresent()) {
				DocumentClass existingDocumentClass = dcInBase.get();
				if (isOverrideMode) {
					// Indexes must be updated or added before mapIndexes runs, so that indexes
					// created here receive ids that can go into the map.
					updateDocumentClass(existingDocumentClass, documentClass);
					updateIndexes(documentClassToImport.getIndexes(), existingDocumentClass);
					Map<Long, Long> indexesMap = mapIndexes(documentClassToImport, existingDocumentClass.getId());
					// Old actions are removed only when the DTO's action section is selected;
					// importActions then adds the DTO's actions in their place.
					deleteExistingActions(existingDocumentClass, documentClassToImport.getActions());

					importActions(documentClassToImport, existingDocumentClass, indexesMap);
					// When the rights section is selected, the class's existing protection entries
					// are removed before the DTO's rights are imported.
					deleteExistingRights(existingDocumentClass, documentClassToImport.getRights());

					importRights(documentClassToImport, existingDocumentClass);
					importProtections(documentClassToImport, existingDocumentClass);
					importConditionProtections(documentClassToImport, existingDocumentClass, indexesMap);
					importFileNameTemplate(documentClassToImport, existingDocumentClass);
					// Associations are only deleted here; they are recreated after the loop in
					// importAssociations.
					deleteExistingAssociations(existingDocumentClass, documentClassToImport.getAssociations());
					importAudit.addElement(ConfigurationTransferAudit.ElementType.DOC_CLASSES,
							documentClass.getName());
				}
				// The indexes are queried by class id after any updates, so indexes added by
				// updateIndexes are collected as well.
				List<DocumentClassIndex> indexes = documentClassIndexDao
						.findByDocumentClassId(existingDocumentClass.getId());
				importedIndexes.addAll(indexes);
				updatedDocClasses.add(existingDocumentClass);
				continue;
			}
			// Every later step reads documentClass.getId(), so the class has to be created before
			// its indexes, actions and rights.
			documentClassService.createDocumentClass(documentClass);
			log.trace("[CONFIG TRANSFER] Document class {} created", documentClassToImport.getMetadata()
					.getDisplayValue());

			List<DocumentClassIndex> indexes = importIndexes(documentClassToImport, documentClass);
			importedIndexes.addAll(indexes);

			// Example: a DTO index with id 12 named "Amount" and a stored index with id 305 and
			// the same name give the map {12→305}.
			Map<Long, Long> indexesMap = mapIndexes(documentClassToImport, documentClass.getId());

			importActions(documentClassToImport, documentClass, indexesMap);
			importRights(documentClassToImport, documentClass);
			importProtections(documentClassToImport, documentClass);
			importConditionProtections(documentClassToImport, documentClass, indexesMap);
			importFileNameTemplate(documentClassToImport, documentClass);
			addedDocClasses.add(documentClass);
			importAudit.addElement(ConfigurationTransferAudit.ElementType.DOC_CLASSES, documentClass.getName());
		}
		
		// Added classes come first, followed by matched existing ones. The list is handed to
		// importAssociations to resolve class references.
		List<DocumentClass> importedDocClasses = Stream.concat(addedDocClasses.stream(), updatedDocClasses.stream()).toList();
		importAssociations(docClassesDto, addedDocClasses, importedDocClasses, importedIndexes, isOverrideMode);
		return importedDocClasses;
	}

	// Copies the scalar settings and the directory from the converted entity onto the persistent
	// one. The id, indexes and actions are not copied; the index and action steps handle those.
	private void updateDocumentClass(DocumentClass existingDocumentClass, DocumentClass importedDocumentClass) {
		existingDocumentClass.setName(importedDocumentClass.getName());
		existingDocumentClass.setDescription(importedDocumentClass.getDescription());
		existingDocumentClass.setMaxFileSize(importedDocumentClass.getMaxFileSize());
		existingDocumentClass.setExpiration(importedDocumentClass.getExpiration());
		existingDocumentClass.setExpirationType(importedDocumentClass.getExpirationType());
		existingDocumentClass.setDirectory(importedDocumentClass.getDirectory());
		existingDocumentClass.setEncoding(importedDocumentClass.isEncoding());
		existingDocumentClass.setCompressing(importedDocumentClass.isCompressing());
		existingDocumentClass.setShowByLink(importedDocumentClass.isShowByLink());
		existingDocumentClass.setFtsServerId(importedDocumentClass.getFtsServerId());
		existingDocumentClass.setCipherAlgorithm(importedDocumentClass.getCipherAlgorithm());
		existingDocumentClass.setKeyLength(importedDocumentClass.getKeyLength());
		existingDocumentClass.setCipherMode(importedDocumentClass.getCipherMode());
		existingDocumentClass.setOrderId(importedDocumentClass.getOrderId());
		existingDocumentClass.setIndexing(importedDocumentClass.isIndexing());
		existingDocumentClass.setLogicalConnection(importedDocumentClass.getLogicalConnection());
		existingDocumentClass.setIconName(importedDocumentClass.getIconName());
		existingDocumentClass.setIconColor(importedDocumentClass.getIconColor());
		documentClassService.updateDocumentClass(existingDocumentClass);
		log.trace("[CONFIG TRANSFER] Doc class {} updated", existingDocumentClass.getName());
	}

	// Looks up the directory by exact name among the directories imported earlier; a missing
	// directory raises IllegalArgumentException rather than falling back to null.
	private Directory getDirectory(List<Directory> importedDirectories,
			ConfigurationDtoDocumentClass documentClassToImport) {
		if (documentClassToImport.getDocClassDirectory() == null) {
			return null;
		}
		return importedDirectories.stream().filter(
				d -> d.getDirectoryName().equals(documentClassToImport.getDocClassDirectory().getDirectoryName()))
				.findFirst()
				.orElseThrow(() -> new IllegalArgumentException("Directory " + documentClassToImport
						.getDocClassDirectory().getDirectoryName() + " does not exist in imported directories"));

	}

	// indexes

	private void updateIndexes(ConfigurationDtoDocumentClassIndexesContainer indexesContainer,
			DocumentClass existingDocumentClass) {
		// Only selected elements are applied. Stored indexes that the DTO does not list are kept,
		// because nothing here deletes indexes.
		if (indexesContainer == null || !indexesContainer.getMetadata().isSelected()) {
			return;
		}

		for (ConfigurationDtoDocumentClassIndex indexToImport : indexesContainer.getOnlySelectedElements()) {
			// An index is matched by name: a match is replaced in place, and a name with no match
			// is created as a new index.
			existingDocumentClass.getIndexes().stream().filter(index -> index.getName().equals(indexToImport.getName())).findFirst()
					.ifPresentOrElse(existingIndex -> updateIndex(existingIndex, indexToImport),
							() -> addIndex(existingDocumentClass, indexToImport));
		}
	}

	// Builds a fresh entity from the DTO and gives it the existing id, so the service replaces the
	// stored index instead of adding one. Patterns are set to null when the DTO has none.
	private void updateIndex(DocumentClassIndex existingIndex, ConfigurationDtoDocumentClassIndex indexDto) {
		DocumentClassIndex index = ConfigurationDtoDocumentClassIndexConverter.convertToEntity(indexDto);
		index.setId(existingIndex.getId());

		List<IndexPattern> patterns = indexDto.getPatterns() != null
				? ConfigurationDtoDocumentClassIndexPatternConverter.convertToEntity(indexDto.getPatterns().getList(), index)
				: null;
		index.setPatterns(patterns);

		documentClassService.updateIndexInDocumentClass(existingIndex.getDocumentClass().getId(), index);
		log.trace("[CONFIG TRANSFER] Document class {} index {} updated", existingIndex.getDocumentClass().getName(),
				index.getName());
	}

	// Creates every selected index on a new class. The returned list holds the entities created by
	// the service, not the converted DTO entities.
	private List<DocumentClassIndex> importIndexes(ConfigurationDtoDocumentClass dcDto, DocumentClass documentClass) {
		if (dcDto.getIndexes() == null || !dcDto.getIndexes().getMetadata().isSelected()) {
			return List.of();
		}
		List<DocumentClassIndex> importedIndexes = new ArrayList<>();
		for (ConfigurationDtoDocumentClassIndex indexToAdd : dcDto.getIndexes().getOnlySelectedElements()) {
			DocumentClassIndex importedIndex = addIndex(documentClass, indexToAdd);
			importedIndexes.add(importedIndex);
		}
		return importedIndexes;
	}

	// Patterns are converted with a reference to the new index entity so they belong to it when
	// the service creates it.
	private DocumentClassIndex addIndex(DocumentClass documentClass, ConfigurationDtoDocumentClassIndex indexDto) {
		DocumentClassIndex index = ConfigurationDtoDocumentClassIndexConverter.convertToEntity(indexDto);
		if (indexDto.getPatterns() != null) {
			List<ConfigurationDtoDocumentClassIndexPattern> patternsDto = indexDto.getPatterns().getList();
			index.setPatterns(ConfigurationDtoDocumentClassIndexPatternConverter
					.convertToEntity(patternsDto, index));
		}
		DocumentClassIndex createdIndex = documentClassService.createDocumentClassIndex(documentClass.getId(), index);
		log.trace("[CONFIG TRANSFER] Document class {} index {} added",
				documentClass.getName(), createdIndex.getName());
		return createdIndex;
	}

	// actions

	private void deleteExistingActions(DocumentClass existingDocumentClass,
			ConfigurationDtoDocumentClassActionsContainer actionsContainer) {
		if (actionsContainer == null || !actionsContainer.getMetadata().isSelected()) {
			return;
		}
		// Each action is deleted through the service by id. The in-memory list is then cleared so
		// the entity no longer holds the removed actions.
		existingDocumentClass.getActions().stream()
				.map(DocumentClassAction::getId)
				.forEach(documentClassService::deleteDocumentClassAction);

		existingDocumentClass.getActions().clear();

	}

	// Unlike indexes and associations, actions come from getList() rather than
	// getOnlySelectedElements(), so every listed action is imported once the section is selected.
	private void importActions(ConfigurationDtoDocumentClass dcDto, DocumentClass dc, Map<Long, Long> indexesMap) {
		if (dcDto.getActions() == null || !dcDto.getActions().getMetadata().isSelected()) {
			return;
		}

		for (ConfigurationDtoDocumentClassAction actionDto : dcDto.getActions().getList()) {
			DocumentClassAction action = ConfigurationDtoDocumentClassActionConverter.convertToEntity(actionDto);
			rewriteIndexesId(action, indexesMap);
			documentClassService.addActionToDocumentClass(dc.getId(), action);
			log.trace("[CONFIG TRANSFER] Document class {} action {} added",
					dcDto.getMetadata().getDisplayValue(), action.getName());
		}

	}

	// Pairs DTO index ids with stored index ids by name, scanning every DTO index against every
	// stored index of the class. The map is built even when the index section is not selected, as
	// long as the container is present; a null container yields an empty map.
	@Transactional
	public Map<Long, Long> mapIndexes(ConfigurationDtoDocumentClass dcDto, Long docClassId) {
		Map<Long, Long> indexesMap = new HashMap<Long, Long>();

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

	// value2 is rewritten only when the validator recognises it as an index mapping; any other
	// value is kept as it is.
	private void rewriteIndexesId(DocumentClassAction action, Map<Long, Long> indexesMap) {
		String value = action.getValue2();
		if (value == null || !ConfigurationTransferValidatorDocumentClasses.isIndexMapping(value)) {
			return;
		}
		action.setValue2(newActionIndexMapping(indexesMap, value));
	}

	// Each "&"-separated pair is split on "=" and its left side is swapped for the mapped id.
	// Example: "12=a&14=b" with {12→305, 14→306} becomes "305=a&306=b". Only the first two parts
	// of each pair are kept.
	private String newActionIndexMapping(Map<Long, Long> indexesMap, String value) {
		List<String> newIndexMapping = new ArrayList<String>();
		String[] indexMapping = value.split("&");
		for (String mapping : indexMapping) {
			String[] splittedMapping = mapping.split("=");
			String oldId = splittedMapping[0];
			Long newId = indexesMap.get(Long.parseLong(oldId));
			newIndexMapping.add(newId.toString() + "=" + splittedMapping[1]);
		}
		return StringUtils.collectionToDelimitedString(newIndexMapping, "&");
	}

	// rights

	private void deleteExistingRights(DocumentClass existingDocumentClass,
			ConfigurationDtoRightsContainer rightsContainer) {
		if (rightsContainer == null || !rightsContainer.getMetadata().isSelected()) {
			return;
		}
		documentClassProtectionService.deleteDocumentClassProtection(existingDocumentClass.getId());
	}

	// Replaces every occurrence of the DTO class name in each right's level, ignoring case and
	// treating the name literally, with the new class id. Example: name "Orders" and id 42 turn
	// "x_ORDERS_y" into "x_42_y". The DTO right object itself is modified before it is passed on.
	private void importRights(ConfigurationDtoDocumentClass docClassDto, DocumentClass docClass) {
		if (docClassDto.getRights() == null || !docClassDto.getRights().getMetadata().isSelected()) {
			return;
		}
		for (ConfigurationDtoRight right : docClassDto.getRights().getList()) {
			String correctRightLevel = right.getLevel().replaceAll(
					"(?i)" + Pattern.quote(String.valueOf(docClassDto.getName())),
					String.valueOf(docClass.getId()));
			right.setLevel(correctRightLevel);
			importRights.importRight(right);
		}
	}

	// protections

	private void importProtections(ConfigurationDtoDocumentClass docClassDto, DocumentClass docClass) {
		if (docClassDto.getProtections() == null || !docClassDto.getProtections().getMetadata().isSelected()) {
			return;
		}
		for (ConfigurationDtoDocumentClassProtection protectionConnection : docClassDto.getProtections()
				.getList()) {
			DocumentClassProtection docClassProtection = ConfigurationDtoDocumentClassProtectionConverter
					.convertToEntity(protectionConnection);
			// The composite key's class id is overwritten, so every protection attaches to the
			// target class whatever id the DTO carried.
			docClassProtection.getPk().setDocClassId(docClass.getId());
			docClassProtectionDao.save(docClassProtection);
			log.trace("[CONFIG TRANSFER] Document class {} protection {} ({}) added", docClassDto.getMetadata()
					.getDisplayValue(), protectionConnection.getResourceId(), protectionConnection.isGroup() ? "group" : "user");
		}
	}

	// condition protections

	private void importConditionProtections(ConfigurationDtoDocumentClass docClassDto, DocumentClass docClass,
			Map<Long, Long> indexesMap) {
		// Condition protections are added without removing existing ones, unlike actions and
		// rights.
		if (docClassDto.getConditionProtections() == null
				|| !docClassDto.getConditionProtections().getMetadata().isSelected()) {
			return;
		}
		for (ConfigurationDtoDocumentClassConditionProtection conditionProtection : docClassDto
				.getConditionProtections().getList()) {
			DocumentProtection docProtection = ConfigurationDtoDocumentClassConditionProtectionConverter
					.convertToEntity(conditionProtection);
			docProtection.setDocumentClass(docClass);
			rewriteIndexesId(docProtection, indexesMap);
			documentProtectionDao.save(docProtection);
			log.trace("[CONFIG TRANSFER] Document class {} condition protection {} ({}) added", docClassDto.getMetadata()
					.getDisplayValue(), conditionProtection.getCondition(), conditionProtection.getConditionType());
		}
	}

	// Only the first "idx000<digits>" token is located. String.replace then swaps every occurrence
	// of that exact token. Example: "idx00012>5" with {12→305} becomes "idx000305>5". The
	// condition is left unchanged when the id is not in the map. Because the digit match is
	// greedy, "idx0001234" yields the id 1234.
	private void rewriteIndexesId(DocumentProtection docProtection, Map<Long, Long> indexesMap) {
		String value = docProtection.getCondition();
		if (org.apache.commons.lang3.StringUtils.isBlank(value)) {
			return;
		}

		Pattern pattern = Pattern.compile("idx000(\\d+)");
		Matcher matcher = pattern.matcher(value);

		if (matcher.find()) {
			String oldIndex = matcher.group(0);
			Long oldId = Long.valueOf(matcher.group(1));
			Long newId = indexesMap.get(oldId);

			if (newId != null) {
				docProtection.setCondition(value.replace(oldIndex, "idx000" + newId));
			}
		}
	}

	// associations

	private void deleteExistingAssociations(DocumentClass existingDocumentClass,
			ConfigurationDtoDocumentClassAssociationsContainer associationsContainer) {
		// Removes the associations in which this class is the parent; associations that point to
		// it as a child are kept.
		if (associationsContainer == null || !associationsContainer.getMetadata().isSelected()) {
			return;
		}
		documentClassAssociationService
				.getDocClassAssociationsForParentDocClass(existingDocumentClass.getId())
				.stream().forEach(documentClassAssociationService::deleteDocumentClassAssociation);
	}

	private void importAssociations(List<ConfigurationDtoDocumentClass> docClassesDto,
			List<DocumentClass> addedDocClasses, List<DocumentClass> importedDocClasses, List<DocumentClassIndex> importedIndexes, boolean isOverrideMode) {
		
		// A DTO qualifies only if its association section is selected and has selected elements.
		// Outside override mode it must also be one of the classes added in this run, so existing
		// classes gain no associations.
		List<ConfigurationDtoDocumentClass> documentClassesToImportAssociations = docClassesDto.stream()
				.filter(docClass -> docClass.getAssociations() != null && docClass.getAssociations().getMetadata().isSelected()
						&& CollectionUtils.isNotEmpty(docClass.getAssociations().getOnlySelectedElements()))
				.filter(docClass -> { boolean hasBeenJustImported = addedDocClasses.stream().anyMatch(addedDocClass ->
						addedDocClass.getName().equals(docClass.getName())); return isOverrideMode || hasBeenJustImported; })
				.toList();
		
		for (ConfigurationDtoDocumentClass docClass : documentClassesToImportAssociations) {
			for (ConfigurationDtoDocumentClassAssociation association : docClass.getAssociations()
					.getOnlySelectedElements()) {

				// The converter receives the classes and indexes gathered in this run, including
				// existing classes matched by name, which supply the entities for both ends of the
				// association.
				DocumentClassAssociation documentClassAssociation = ConfigurationDtoDocumentClassAssociationConverter
						.convertToEntity(association, importedDocClasses, importedIndexes);
				documentClassAssociationService.createDocumentClassAssociation(documentClassAssociation);
				log.trace("[CONFIG TRANSFER] Document class {} association with document class {} added",
						association.getParentClassName(), association.getChildClassName());
			}
		}
	}

	// file name template

	private void importFileNameTemplate(ConfigurationDtoDocumentClass docClassDto, DocumentClass docClass) {
		// Unlike the other sections, the template ignores selection metadata and is applied
		// whenever a template string is present.
		if (docClassDto.getFileNameTemplate() == null || docClassDto.getFileNameTemplate().getTemplate() == null) {
			return;
		}
		// Acts as an upsert: it loads the class's template or builds a new one, and then saves it
		// if it has no id or updates it if it has one.
		FileNameTemplate fileNameTemplate = fileNameTemplateDao.findByDocumentClassId(docClass.getId());
		if (fileNameTemplate == null) {
			fileNameTemplate = FileNameTemplate.builder()
					.documentClass(docClass)
					.build();
		}
		fileNameTemplate.setTemplate(docClassDto.getFileNameTemplate().getTemplate());

		if (fileNameTemplate.getId() == null) {
			fileNameTemplateDao.save(fileNameTemplate);
		} else {
			fileNameTemplateDao.update(fileNameTemplate);
		}
		log.trace("[CONFIG TRANSFER] Document class {} file name template added", docClassDto.getMetadata()
				.getDisplayValue());
	}
}
