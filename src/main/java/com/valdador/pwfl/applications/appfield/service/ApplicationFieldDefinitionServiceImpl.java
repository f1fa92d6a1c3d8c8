/*
 * Manages the field definitions of an application object and the per-application overrides of
 * their config, converting between entities and DTOs. Bulk saving deletes fields missing from the
 * request, validates the whole list, then creates or updates each field and applies form layout
 * settings, all in one transaction. Applications that are assigned an object but do not own it see
 * each field's base config merged with their override. New fields get a snapshot for each such
 * non-owning application. Select options and table columns are merged into the entity's child
 * lists by id.
 */
package com.valdador.pwfl.applications.appfield.service;

import com.valdador.pwfl.applications.appfield.ApplicationFieldConfig;
import com.valdador.pwfl.applications.appfield.ApplicationFieldOverrideSnapshots;
import com.valdador.pwfl.applications.appfield.FormCreatorLayout;
import com.valdador.pwfl.applications.appfield.dao.ApplicationFieldDefinitionDao;
import com.valdador.pwfl.applications.appfield.dao.ApplicationFieldOverrideDao;
import com.valdador.pwfl.applications.appfield.dto.ApplicationFieldDefinitionDto;
import com.valdador.pwfl.applications.appfield.dto.ApplicationFieldSelectOptionDto;
import com.valdador.pwfl.applications.appfield.dto.ApplicationFieldTableColumnDto;
import com.valdador.pwfl.applications.appfield.dto.ApplicationObjectNestingEdgeDto;
import com.valdador.pwfl.applications.appfield.entity.ApplicationFieldDefinition;
import com.valdador.pwfl.applications.appfield.entity.ApplicationFieldOverride;
import com.valdador.pwfl.applications.appfield.entity.ApplicationFieldSelectOption;
import com.valdador.pwfl.applications.appfield.entity.ApplicationFieldTableColumn;
import com.valdador.pwfl.applications.appfield.enums.FieldType;
import com.valdador.pwfl.applications.appinstance.dao.ApplicationFieldValueDao;
import com.valdador.pwfl.applications.application.dao.ApplicationDao;
import com.valdador.pwfl.applications.application.entity.Application;
import com.valdador.pwfl.applications.appobject.dao.ApplicationObjectAssignDao;
import com.valdador.pwfl.applications.appobject.dao.ApplicationObjectDao;
import com.valdador.pwfl.applications.appobject.entity.ApplicationObject;
import com.valdador.pwfl.applications.appobject.entity.ApplicationObjectAssign;
import com.valdador.pwfl.applications.appobject.enums.FormLabelLayout;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.util.exception.ConflictException;
import com.valdador.pwfl.util.exception.NotFoundException;
import com.valdador.pwfl.util.exception.ValidationException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Lombok builds a constructor over all final fields and marks it for autowiring, so every
 * collaborator below is injected through it.
 */
@Service
@AllArgsConstructor(onConstructor_ = {@Autowired})
public class ApplicationFieldDefinitionServiceImpl implements ApplicationFieldDefinitionService {

    private final ApplicationFieldDefinitionDao fieldDefinitionDao;
    private final ApplicationFieldOverrideDao fieldOverrideDao;
    private final ApplicationFieldValueDao fieldValueDao;
    private final ApplicationObjectDao appObjectDao;
    private final ApplicationDao applicationDao;
    private final ApplicationObjectAssignDao applicationObjectAssignDao;
    private final MessageHelperBean messageHelper;
    // The validators are shared by bulk saving and single-field operations; single-field paths
    // call only the image, avatar and process-button ones.
    private final ApplicationObjectNestingValidator nestingValidator;
    private final ApplicationFieldGroupValidator groupValidator;
    private final ApplicationProcessButtonFieldValidator processButtonFieldValidator;
    private final ApplicationImageFieldValidator imageFieldValidator;
    private final ApplicationUserAvatarFieldValidator userAvatarFieldValidator;

    @Override
    @Transactional(readOnly = true)
    public List<ApplicationFieldDefinitionDto> getFieldsByAppObjectId(Long appObjectId) {
        // Returns the stored base config with no override merged, whichever application asks.
        return fieldDefinitionDao.findByAppObjectId(appObjectId).stream()
                .map(this::toDto)
                .toList();
    }

    @Override
    @Transactional(readOnly = true)
    public ApplicationFieldDefinitionDto getFieldById(Long appObjectId, Long fieldId) {
        // A field of another object is reported as not found, the same as a missing id.
        ApplicationFieldDefinition field = requireFieldBelongingToAppObject(appObjectId, fieldId);
        return toDto(field);
    }

    @Override
    @Transactional
    public ApplicationFieldDefinitionDto createField(Long appObjectId, ApplicationFieldDefinitionDto dto) {
        // The object is loaded before any check so the new field can be linked to it; a missing
        // object stops creation before the duplicate-name lookup.
        ApplicationObject appObject = appObjectDao.get(appObjectId);
        if (appObject == null) {
            throw new NotFoundException(messageHelper.getMessage("Nie_znaleziono_obiektu_o_id", new Object[]{appObjectId}));
        }
        String fieldName = dto.getName();
        // The duplicate check uses the name exactly as sent, untrimmed, and it is also stored
        // untrimmed.
        if (fieldDefinitionDao.existsByAppObjectIdAndName(appObjectId, fieldName)) {
            throw new ConflictException(messageHelper.getMessage("Pole_o_kluczu_juz_istnieje", new Object[]{fieldName}));
        }
        // Passing null as the updated id means no stored field is left out when process buttons
        // are validated.
        validateSingleFieldOperation(appObjectId, dto, null);

        ApplicationFieldDefinition field = new ApplicationFieldDefinition();
        field.setAppObject(appObject);
        field.setName(fieldName);
        applyDtoToEntity(dto, field);
        // The generated id is set on the entity before snapshotting, because snapshots and the
        // returned DTO refer to the field by id.
        Long id = fieldDefinitionDao.save(field);
        field.setId(id);
        snapshotNewFieldForAssignedApplications(field);
        return toDto(field);
    }

    /**
     * Tworzy snapshot nowego pola dla aplikacji, do których obiekt jest przypisany, ale które nie są jego właścicielem.
     */
    private void snapshotNewFieldForAssignedApplications(ApplicationFieldDefinition field) {
        // Snapshots are made only here, on creation; updateField does not add snapshots for
        // applications assigned later.
        ApplicationObject appObject = field.getAppObject();
        Long appObjectId = appObject.getId();
        for (ApplicationObjectAssign assignment : applicationObjectAssignDao.findByApplicationObjectIdOrderByApplicationName(appObjectId)) {
            Application application = assignment.getApplication();
            // Assignments without an application and the owning application are skipped; if the
            // object has no owner, every assigned application gets a snapshot.
            if (application != null && !isOwnedByApplication(appObject, application.getId())) {
                ApplicationFieldOverrideSnapshots.ensureSnapshot(fieldOverrideDao, application, field);
            }
        }
    }

    // Null-safe: any missing object, id or owner yields false, so an unowned object is treated as
    // not owned by anyone.
    private static boolean isOwnedByApplication(ApplicationObject appObject, Long applicationId) {
        return appObject != null
                && applicationId != null
                && appObject.getOwningApplication() != null
                && Objects.equals(appObject.getOwningApplication().getId(), applicationId);
    }

    @Override
    @Transactional
    public ApplicationFieldDefinitionDto updateField(Long appObjectId, Long fieldId, ApplicationFieldDefinitionDto dto) {
        ApplicationFieldDefinition field = requireFieldBelongingToAppObject(appObjectId, fieldId);
        // A null name keeps the current one; any other name must equal it exactly, so renaming is
        // rejected.
        if (dto.getName() != null && !dto.getName().equals(field.getName())) {
            throw new ValidationException(messageHelper.getMessage("Nie_mozna_zmieniac_nazwy_pola"));
        }
        validateSingleFieldOperation(appObjectId, dto, fieldId);
        // Runs against the stored entity before applyDtoToEntity overwrites its config, so the old
        // target is still readable.
        rejectObjectFieldTargetChange(field, dto);
        applyDtoToEntity(dto, field);
        fieldDefinitionDao.update(field);
        return toDto(field);
    }

    @Override
    @Transactional
    public List<ApplicationFieldDefinitionDto> saveFields(
            Long appObjectId,
            List<ApplicationFieldDefinitionDto> fields,
            Integer formCreatorGridRows,
            FormLabelLayout labelLayout) {
        // A null list is rejected, but an empty list is valid and means remove every field of the
        // object.
        if (fields == null) {
            throw new ValidationException(messageHelper.getMessage("Lista_pol_nie_moze_byc_null"));
        }
        ApplicationObject appObject = appObjectDao.get(appObjectId);
        if (appObject == null) {
            throw new NotFoundException(messageHelper.getMessage("Nie_znaleziono_obiektu_o_id", new Object[]{appObjectId}));
        }

        // Ids present in the request are kept; every stored field whose id is absent is deleted
        // with its overrides and values before any validation.
        Set<Long> fieldIds = fields.stream()
                .map(ApplicationFieldDefinitionDto::getId)
                .filter(Objects::nonNull)
                .collect(Collectors.toCollection(HashSet::new));
        // If a later check throws, the exceptions here are unchecked, so Spring rolls back the
        // transaction and these deletions are undone.
        deleteFieldDefinitionsNotInIdSet(appObjectId, fieldIds);

        // With no fields left, the name and instance-name checks below are skipped, and layout is
        // validated against an empty list.
        if (fields.isEmpty()) {
            applyObjectLayoutSettings(appObject, formCreatorGridRows, labelLayout, fields);
            return List.of();
        }

        List<String> trimmedNames = new ArrayList<>(fields.size());
        for (ApplicationFieldDefinitionDto dto : fields) {
            if (StringUtils.isBlank(dto.getName())) {
                throw new ValidationException(messageHelper.getMessage("Nazwa_pola_jest_wymagana"));
            }
            // Names are trimmed only for the duplicate check: "code" and " code " count as
            // duplicates although neither is stored trimmed.
            trimmedNames.add(dto.getName().trim());
        }
        if (trimmedNames.stream().distinct().count() != trimmedNames.size()) {
            throw new ValidationException(messageHelper.getMessage("Duplikat_nazw_pol_w_zapisie"));
        }
        // Whole-list validation runs before anything is written, so a rule that spans fields sees
        // the full request instead of a half-saved state.
        nestingValidator.validateObjectFields(appObjectId, fields);
        groupValidator.validateGroups(fields);
        processButtonFieldValidator.validateProcessButtons(fields);
        imageFieldValidator.validateImages(fields);
        userAvatarFieldValidator.validateUserAvatars(fields);
        // Requires at least one plain field whose config includes it in the instance name.
        requireAtLeastOneIncludeInInstanceName(fields);

        List<ApplicationFieldDefinitionDto> result = new ArrayList<>(fields.size());
        // createField and updateField are called through this, so they run inside this method's
        // transaction. Each call also repeats its own single-field checks against the database as
        // it stands at that point, including fields saved earlier in this loop.
        for (ApplicationFieldDefinitionDto dto : fields) {
            if (dto.getId() != null) {
                result.add(updateField(appObjectId, dto.getId(), dto));
            } else {
                result.add(createField(appObjectId, dto));
            }
        }
        // Layout is checked after the fields are written; a rejected row count still aborts the
        // whole save.
        applyObjectLayoutSettings(appObject, formCreatorGridRows, labelLayout, fields);
        return result;
    }

    /**
     * Layout siatki i rozkładu etykiet kreatora.
     */
    private void applyObjectLayoutSettings(
            ApplicationObject appObject,
            Integer formCreatorGridRows,
            FormLabelLayout labelLayout,
            List<ApplicationFieldDefinitionDto> fields) {
        // Tracks whether anything changed, so the object is updated only when at least one setting
        // was supplied.
        boolean dirty = false;
        // Null rows leave the stored value unchanged. Otherwise the count must be at least 1 and
        // at least the minimum FormCreatorLayout computes from the fields, starting from its
        // default. For example, if the fields need 8 rows, a request for 6 is rejected.
        if (formCreatorGridRows != null) {
            if (formCreatorGridRows < 1) {
                throw new ValidationException(messageHelper.getMessage("Nieprawidlowa_liczba_wierszy_siatki_formularza"));
            }
            int minRequiredRows = FormCreatorLayout.computeMinGridRowsFromFields(fields, FormCreatorLayout.DEFAULT_GRID_ROWS);
            if (formCreatorGridRows < minRequiredRows) {
                throw new ValidationException(messageHelper.getMessage("Nieprawidlowa_liczba_wierszy_siatki_formularza"));
            }
            appObject.setFormCreatorGridRows(formCreatorGridRows);
            dirty = true;
        }
        if (labelLayout != null) {
            appObject.setLabelLayout(labelLayout);
            dirty = true;
        }
        if (dirty) {
            appObjectDao.update(appObject);
        }
    }

    @Override
    @Transactional(readOnly = true)
    public List<ApplicationFieldDefinitionDto> getFieldsForApplication(Long applicationId, Long appObjectId) {
        // A missing assignment is reported as object not found, before the object itself is
        // loaded.
        requireAssigned(applicationId, appObjectId);
        ApplicationObject appObject = appObjectDao.get(appObjectId);
        // The owning application edits the definitions directly, so it gets the base config with
        // no override merged.
        if (isOwnedByApplication(appObject, applicationId)) {
            return fieldDefinitionDao.findByAppObjectId(appObjectId).stream()
                    .map(this::toDto)
                    .toList();
        }
        // Fields without an override get a null override, which mergeConfigWithOverride receives
        // as is.
        Map<Long, ApplicationFieldConfig> overridesByFieldId = loadOverrideConfigs(applicationId, appObjectId);
        return fieldDefinitionDao.findByAppObjectId(appObjectId).stream()
                .map(field -> toDtoWithOverride(field, overridesByFieldId.get(field.getId())))
                .toList();
    }

    @Override
    @Transactional
    public List<ApplicationFieldDefinitionDto> saveFieldOverrides(Long applicationId, Long appObjectId, List<ApplicationFieldDefinitionDto> fields) {
        if (fields == null) {
            throw new ValidationException(messageHelper.getMessage("Lista_pol_nie_moze_byc_null"));
        }
        requireAssigned(applicationId, appObjectId);

        // The application entity is needed as the owner of newly created override rows.
        Application application = applicationDao.get(applicationId);
        if (application == null) {
            throw new NotFoundException(messageHelper.getMessage("Nie_znaleziono_aplikacji_o_id", new Object[]{applicationId}));
        }

        // Only fields of this object can be overridden; an id from another object fails the lookup
        // below.
        Map<Long, ApplicationFieldDefinition> definitionsById = fieldDefinitionDao.findByAppObjectId(appObjectId).stream()
                .collect(Collectors.toMap(ApplicationFieldDefinition::getId, field -> field));
        // Existing overrides are loaded so fields missing from the request keep their current
        // effect in the instance-name check.
        Map<Long, ApplicationFieldConfig> existingOverridesByFieldId = loadOverrideConfigs(applicationId, appObjectId);
        Map<Long, ApplicationFieldConfig> incomingOverridesByFieldId = new HashMap<>();

        for (ApplicationFieldDefinitionDto dto : fields) {
            if (dto.getId() == null) {
                throw new ValidationException(messageHelper.getMessage("Id_pola_jest_wymagane_dla_override"));
            }
            ApplicationFieldDefinition definition = definitionsById.get(dto.getId());
            if (definition == null) {
                throw new NotFoundException(messageHelper.getMessage("Nie_znaleziono_pola_o_id", new Object[]{dto.getId()}));
            }
            // Only the overridable part of the sent config is kept; object, group, image, avatar
            // and process-button fields always get the fixed defaults instead, whatever was sent.
            ApplicationFieldConfig overrideConfig = ApplicationFieldConfig.extractOverridableConfig(dto.getConfig());
            if (definition.getFieldType() == FieldType.OBJECT
                    || definition.getFieldType() == FieldType.GROUP
                    || definition.getFieldType() == FieldType.IMAGE
                    || definition.getFieldType() == FieldType.USER_AVATAR
                    || definition.getFieldType() == FieldType.PROCESS_BUTTON) {
                overrideConfig = ApplicationFieldConfig.objectFieldOverridableDefaults();
            }
            incomingOverridesByFieldId.put(dto.getId(), overrideConfig);
        }

        // Checks the effective configs after the change, before writing any override.
        requireAtLeastOneIncludeInInstanceNameForOverrides(
                definitionsById,
                existingOverridesByFieldId,
                incomingOverridesByFieldId);

        // A second pass, so nothing is written unless every entry and the instance-name rule
        // passed; fields missing from the request keep their stored overrides.
        for (ApplicationFieldDefinitionDto dto : fields) {
            ApplicationFieldDefinition definition = definitionsById.get(dto.getId());
            ApplicationFieldConfig overrideConfig = incomingOverridesByFieldId.get(dto.getId());
            upsertOverride(application, definition, overrideConfig);
        }

        // Returns the merged view as the application will now see it.
        return getFieldsForApplication(applicationId, appObjectId);
    }

    @Override
    @Transactional
    public void deleteOverridesForApplicationObject(Long applicationId, Long appObjectId) {
        // Removes this application's overrides for the object without first checking the
        // assignment.
        fieldOverrideDao.deleteByApplicationIdAndAppObjectId(applicationId, appObjectId);
    }

    @Override
    @Transactional(readOnly = true)
    public List<ApplicationObjectNestingEdgeDto> getObjectNestingEdges() {
        List<ApplicationObjectNestingEdgeDto> edges = new ArrayList<>();
        // Each OBJECT field with a target yields an edge from its object to the target object.
        // Fields with no target or no object id are skipped, so the list can be shorter than the
        // number of OBJECT fields.
        for (ApplicationFieldDefinition field : fieldDefinitionDao.findByFieldType(FieldType.OBJECT)) {
            Long targetId = ApplicationFieldConfig.readTargetApplicationObjectId(field.getConfig());
            if (targetId == null || field.getAppObject() == null || field.getAppObject().getId() == null) {
                continue;
            }
            edges.add(ApplicationObjectNestingEdgeDto.builder()
                    .sourceObjectId(field.getAppObject().getId())
                    .targetObjectId(targetId)
                    .build());
        }
        return edges;
    }

    private void requireAtLeastOneIncludeInInstanceName(List<ApplicationFieldDefinitionDto> fields) {
        // The five structural types never count. A list holding only such fields fails even if one
        // of them has the flag set.
        boolean any = fields.stream()
                .filter(dto -> dto.getFieldType() != FieldType.OBJECT
                        && dto.getFieldType() != FieldType.GROUP
                        && dto.getFieldType() != FieldType.IMAGE
                        && dto.getFieldType() != FieldType.USER_AVATAR
                        && dto.getFieldType() != FieldType.PROCESS_BUTTON)
                .anyMatch(dto -> ApplicationFieldConfig.isIncludeInInstanceName(dto.getConfig()));
        if (!any) {
            throw new ValidationException(messageHelper.getMessage("Co_najmniej_jedno_pole_musi_budowac_nazwe_instancji"));
        }
    }

    private void requireAtLeastOneIncludeInInstanceNameForOverrides(
            Map<Long, ApplicationFieldDefinition> definitionsById,
            Map<Long, ApplicationFieldConfig> existingOverridesByFieldId,
            Map<Long, ApplicationFieldConfig> incomingOverridesByFieldId) {
        boolean any = definitionsById.values().stream()
                .filter(definition -> definition.getFieldType() != FieldType.OBJECT
                        && definition.getFieldType() != FieldType.GROUP
                        && definition.getFieldType() != FieldType.IMAGE
                        && definition.getFieldType() != FieldType.USER_AVATAR
                        && definition.getFieldType() != FieldType.PROCESS_BUTTON)
                .anyMatch(definition -> {
                    // containsKey lets an incoming entry replace the stored override even when its
                    // value is null; only fields absent from the request fall back to the existing
                    // override.
                    ApplicationFieldConfig overrideConfig = incomingOverridesByFieldId.containsKey(definition.getId())
                            ? incomingOverridesByFieldId.get(definition.getId())
                            : existingOverridesByFieldId.get(definition.getId());
                    ApplicationFieldConfig effectiveConfig =
                            ApplicationFieldConfig.mergeConfigWithOverride(definition.getConfig(), overrideConfig);
                    return ApplicationFieldConfig.isIncludeInInstanceName(effectiveConfig);
                });
        if (!any) {
            throw new ValidationException(messageHelper.getMessage("Co_najmniej_jedno_pole_musi_budowac_nazwe_instancji"));
        }
    }

    private void requireAssigned(Long applicationId, Long appObjectId) {
        // The assignment is looked up by its composite key of application id and object id.
        ApplicationObjectAssign.ApplicationObjectAssignId assignmentId =
                new ApplicationObjectAssign.ApplicationObjectAssignId(applicationId, appObjectId);
        if (applicationObjectAssignDao.get(assignmentId) == null) {
            throw new NotFoundException(messageHelper.getMessage("Nie_znaleziono_obiektu_o_id", new Object[]{appObjectId}));
        }
    }

    private Map<Long, ApplicationFieldConfig> loadOverrideConfigs(Long applicationId, Long appObjectId) {
        Map<Long, ApplicationFieldConfig> overridesByFieldId = new HashMap<>();
        for (ApplicationFieldOverride override : fieldOverrideDao.findByApplicationIdAndAppObjectId(applicationId, appObjectId)) {
            // Keyed by field definition id; if two rows share a field, the later one wins.
            overridesByFieldId.put(override.getFieldDefinition().getId(), override.getConfig());
        }
        return overridesByFieldId;
    }

    private void upsertOverride(
            Application application,
            ApplicationFieldDefinition definition,
            ApplicationFieldConfig overrideConfig) {
        ApplicationFieldOverride existing = fieldOverrideDao.findByApplicationIdAndFieldDefinitionId(
                application.getId(),
                definition.getId());
        // A config with no overridable values means no override: the existing row is deleted and
        // nothing is saved, so the field falls back to the base config.
        if (!ApplicationFieldConfig.hasOverridableValues(overrideConfig)) {
            if (existing != null) {
                fieldOverrideDao.delete(existing);
            }
            return;
        }
        if (existing == null) {
            ApplicationFieldOverride created = new ApplicationFieldOverride();
            created.setApplication(application);
            created.setFieldDefinition(definition);
            created.setConfig(overrideConfig);
            fieldOverrideDao.save(created);
        } else {
            existing.setConfig(overrideConfig);
            fieldOverrideDao.update(existing);
        }
    }

    private ApplicationFieldDefinitionDto toDtoWithOverride(
            ApplicationFieldDefinition field,
            ApplicationFieldConfig overrideConfig) {
        ApplicationFieldDefinitionDto dto = toDto(field);
        // Only the config is merged; label, type, required flag, options and columns always come
        // from the base definition.
        dto.setConfig(ApplicationFieldConfig.mergeConfigWithOverride(field.getConfig(), overrideConfig));
        return dto;
    }

    private void deleteFieldDefinitionsNotInIdSet(Long appObjectId, Set<Long> keepIds) {
        List<ApplicationFieldDefinition> toRemove = fieldDefinitionDao.findByAppObjectId(appObjectId).stream()
                .filter(f -> !keepIds.contains(f.getId()))
                .toList();
        for (ApplicationFieldDefinition field : toRemove) {
            // Overrides and instance values of the field are deleted before the definition itself,
            // so the definition is removed last.
            fieldOverrideDao.deleteByFieldDefinitionId(field.getId());
            fieldValueDao.deleteByFieldDefinitionId(field.getId());
            fieldDefinitionDao.delete(field);
        }
    }

    private ApplicationFieldDefinition requireFieldBelongingToAppObject(Long appObjectId, Long fieldId) {
        ApplicationFieldDefinition field = fieldDefinitionDao.get(fieldId);
        // Assumes the stored field always has an object; ownership is compared by id.
        if (field == null || !Objects.equals(field.getAppObject().getId(), appObjectId)) {
            throw new NotFoundException(messageHelper.getMessage("Nie_znaleziono_pola_o_id", new Object[]{fieldId}));
        }
        return field;
    }

    private void validateSingleFieldOperation(Long appObjectId, ApplicationFieldDefinitionDto dto, Long updatedFieldId) {
        // Image and avatar fields are checked on their own; only process buttons need the object's
        // other fields.
        if (dto.getFieldType() == FieldType.IMAGE) {
            imageFieldValidator.validateImages(List.of(dto));
            return;
        }
        if (dto.getFieldType() == FieldType.USER_AVATAR) {
            userAvatarFieldValidator.validateUserAvatars(List.of(dto));
            return;
        }
        if (dto.getFieldType() != FieldType.PROCESS_BUTTON) {
            return;
        }
        // Builds the object's field list as it would look after this operation: the stored fields
        // minus the one being updated, plus the incoming DTO.
        List<ApplicationFieldDefinitionDto> effectiveFields = fieldDefinitionDao.findByAppObjectId(appObjectId).stream()
                .filter(field -> !Objects.equals(field.getId(), updatedFieldId))
                .map(this::toDto)
                .collect(Collectors.toCollection(ArrayList::new));
        effectiveFields.add(dto);
        processButtonFieldValidator.validateProcessButtons(effectiveFields);
    }

    private void rejectObjectFieldTargetChange(ApplicationFieldDefinition field, ApplicationFieldDefinitionDto dto) {
        // Applies only when the field is OBJECT both before and after. Changing the type, or a
        // null target on either side, passes this check.
        if (field.getFieldType() != FieldType.OBJECT || dto.getFieldType() != FieldType.OBJECT) {
            return;
        }
        Long existingTarget = ApplicationFieldConfig.readTargetApplicationObjectId(field.getConfig());
        Long newTarget = ApplicationFieldConfig.readTargetApplicationObjectId(dto.getConfig());
        // For example, a target of 5 changed to 7 is rejected, but 5 changed to null is allowed.
        if (existingTarget != null && newTarget != null && !Objects.equals(existingTarget, newTarget)) {
            throw new ValidationException(
                    messageHelper.getMessage("Nie_mozna_zmieniac_obiektu_docelowego_pola_OBJECT"));
        }
    }

    // The name is not set here; callers set it on creation, and updates may not change it.
    private void applyDtoToEntity(ApplicationFieldDefinitionDto dto, ApplicationFieldDefinition field) {
        field.setLabel(dto.getLabel());
        field.setFieldType(dto.getFieldType());
        field.setRequired(dto.isRequired());
        ApplicationFieldConfig config = dto.getConfig();
        // Each structural type has its config normalized before storing; other types store the DTO
        // config as sent.
        if (dto.getFieldType() == FieldType.OBJECT) {
            config = ApplicationFieldConfig.normalizeObjectFieldConfig(config);
        } else if (dto.getFieldType() == FieldType.GROUP) {
            config = ApplicationFieldConfig.normalizeGroupFieldConfig(config);
        } else if (dto.getFieldType() == FieldType.IMAGE) {
            config = ApplicationFieldConfig.normalizeImageFieldConfig(config);
        } else if (dto.getFieldType() == FieldType.USER_AVATAR) {
            config = ApplicationFieldConfig.normalizeUserAvatarFieldConfig(config);
        } else if (dto.getFieldType() == FieldType.PROCESS_BUTTON) {
            config = ApplicationFieldConfig.normalizeProcessButtonFieldConfig(config);
        }
        field.setConfig(config);
        mergeSelectOptions(field, dto.getSelectOptions());
        mergeTableColumns(field, dto.getTableColumns());
    }

    private void mergeSelectOptions(ApplicationFieldDefinition field, List<ApplicationFieldSelectOptionDto> dtos) {
        // A null list removes every option, the same as an empty one.
        if (dtos == null) {
            field.getSelectOptions().clear();
            return;
        }
        Set<Long> dtoIds = dtos.stream()
                .map(ApplicationFieldSelectOptionDto::getId)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        // Options whose ids are not in the request are removed. Options that have no id yet stay,
        // and ids not found on the field create new options below. For example, stored 1, 2, 3
        // with request ids 2 and null leaves 2 updated plus one new option.
        field.getSelectOptions().removeIf(opt -> opt.getId() != null && !dtoIds.contains(opt.getId()));

        Map<Long, ApplicationFieldSelectOption> byId = field.getSelectOptions().stream()
                .filter(o -> o.getId() != null)
                .collect(Collectors.toMap(ApplicationFieldSelectOption::getId, o -> o));
        for (ApplicationFieldSelectOptionDto optDto : dtos) {
            ApplicationFieldSelectOption option;
            if (optDto.getId() != null && byId.containsKey(optDto.getId())) {
                option = byId.get(optDto.getId());
            } else {
                option = new ApplicationFieldSelectOption();
                option.setFieldDefinition(field);
                // The back-reference and membership in the field's list are both set, so the new
                // option belongs to this field when it is saved.
                field.getSelectOptions().add(option);
            }
            option.setValue(optDto.getValue());
            option.setLabel(optDto.getLabel());
            option.setOrderNo(optDto.getOrderNo());
        }
    }

    private void mergeTableColumns(ApplicationFieldDefinition field, List<ApplicationFieldTableColumnDto> dtos) {
        // Same merge rules as select options: null clears, unknown or null ids create, existing
        // ids update.
        if (dtos == null) {
            field.getTableColumns().clear();
            return;
        }
        Set<Long> dtoIds = dtos.stream()
                .map(ApplicationFieldTableColumnDto::getId)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        field.getTableColumns().removeIf(col -> col.getId() != null && !dtoIds.contains(col.getId()));

        Map<Long, ApplicationFieldTableColumn> byId = field.getTableColumns().stream()
                .filter(c -> c.getId() != null)
                .collect(Collectors.toMap(ApplicationFieldTableColumn::getId, c -> c));
        for (ApplicationFieldTableColumnDto colDto : dtos) {
            ApplicationFieldTableColumn column;
            if (colDto.getId() != null && byId.containsKey(colDto.getId())) {
                column = byId.get(colDto.getId());
            } else {
                column = new ApplicationFieldTableColumn();
                column.setFieldDefinition(field);
                // New columns start with no config; existing columns keep theirs, since the DTO
                // carries none.
                column.setConfig(null);
                field.getTableColumns().add(column);
            }
            column.setName(colDto.getName());
            column.setLabel(colDto.getLabel());
            // The check runs after name and label are set and after a new column is added to the
            // list. The exception aborts the operation and, being unchecked, rolls back the
            // transaction.
            if (colDto.getColumnType() == null) {
                throw new ValidationException(messageHelper.getMessage("Typ_kolumny_jest_wymagany"));
            }
            column.setColumnType(colDto.getColumnType());
            column.setOrderNo(colDto.getOrderNo());
        }
    }

    // Used for every read and write result; the config is the definition's own, and callers merge
    // overrides onto it afterwards.
    private ApplicationFieldDefinitionDto toDto(ApplicationFieldDefinition field) {
        return ApplicationFieldDefinitionDto.builder()
                .id(field.getId())
                .name(field.getName())
                .label(field.getLabel())
                .fieldType(field.getFieldType())
                .required(field.isRequired())
                .config(field.getConfig())
                .selectOptions(toSelectOptionDtos(field.getSelectOptions()))
                .tableColumns(toTableColumnDtos(field.getTableColumns()))
                .build();
    }

    private List<ApplicationFieldSelectOptionDto> toSelectOptionDtos(List<ApplicationFieldSelectOption> options) {
        // A null collection becomes an empty list, so DTOs never carry null options or columns.
        if (options == null) {
            return new ArrayList<>();
        }
        return options.stream()
                .map(o -> ApplicationFieldSelectOptionDto.builder()
                        .id(o.getId())
                        .value(o.getValue())
                        .label(o.getLabel())
                        .orderNo(o.getOrderNo())
                        .build())
                .toList();
    }

    private List<ApplicationFieldTableColumnDto> toTableColumnDtos(List<ApplicationFieldTableColumn> columns) {
        if (columns == null) {
            return new ArrayList<>();
        }
        return columns.stream()
                .map(c -> ApplicationFieldTableColumnDto.builder()
                        .id(c.getId())
                        .name(c.getName())
                        .label(c.getLabel())
                        .columnType(c.getColumnType())
                        .orderNo(c.getOrderNo())
                        .build())
                .toList();
    }
}
