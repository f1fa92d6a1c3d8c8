/*
 * Stores, validates and reads instances of application objects, each holding typed field values
 * keyed by field definition. Every public operation first checks that the object is assigned to
 * the application, and all typed reads and writes go through handlers from the field type
 * registry. Create and update validate required fields and OBJECT references, write values onto
 * the entity, compose the instance name, persist it, then rebuild the link rows that mirror ids
 * held in OBJECT fields. Delete first strips the instance's id from other instances' OBJECT fields
 * and link rows, and can then recurse into the instances it referenced. Read paths turn entities
 * into form, summary or plain DTOs.
 */
package com.valdador.pwfl.applications.appinstance.service;

import com.valdador.pwfl.applications.appfield.ApplicationFieldConfig;
import com.valdador.pwfl.applications.appfield.dao.ApplicationFieldDefinitionDao;
import com.valdador.pwfl.applications.appfield.dto.ApplicationFieldDefinitionDto;
import com.valdador.pwfl.applications.appfield.entity.ApplicationFieldDefinition;
import com.valdador.pwfl.applications.appfield.enums.FieldType;
import com.valdador.pwfl.applications.appfield.service.ApplicationFieldDefinitionService;
import com.valdador.pwfl.applications.appfield.typehandler.ApplicationFieldTypeHandlerRegistry;
import com.valdador.pwfl.applications.appinstance.dao.ApplicationFieldValueDao;
import com.valdador.pwfl.applications.appinstance.dao.ApplicationObjectInstanceDao;
import com.valdador.pwfl.applications.appinstance.dao.ApplicationObjectLinkDao;
import com.valdador.pwfl.applications.appinstance.dto.ApplicationFieldFormDto;
import com.valdador.pwfl.applications.appinstance.dto.ApplicationObjectInstanceDeleteInfoDto;
import com.valdador.pwfl.applications.appinstance.dto.ApplicationObjectInstanceDto;
import com.valdador.pwfl.applications.appinstance.dto.ApplicationObjectInstanceFormDto;
import com.valdador.pwfl.applications.appinstance.dto.ApplicationObjectInstanceSummaryColumnDto;
import com.valdador.pwfl.applications.appinstance.dto.ApplicationObjectInstanceSummaryDto;
import com.valdador.pwfl.applications.appinstance.entity.ApplicationFieldValue;
import com.valdador.pwfl.applications.appinstance.entity.ApplicationObjectInstance;
import com.valdador.pwfl.applications.appinstance.entity.ApplicationObjectLink;
import com.valdador.pwfl.applications.application.dao.ApplicationDao;
import com.valdador.pwfl.applications.application.entity.Application;
import com.valdador.pwfl.applications.appobject.dao.ApplicationObjectAssignDao;
import com.valdador.pwfl.applications.appobject.dao.ApplicationObjectDao;
import com.valdador.pwfl.applications.appobject.entity.ApplicationObject;
import com.valdador.pwfl.applications.appobject.entity.ApplicationObjectAssign;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.security.rights.ProcessRightService;
import com.valdador.pwfl.util.exception.NotFoundException;
import com.valdador.pwfl.util.exception.ValidationException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Serwis do zarządzania instancjami obiektów aplikacji.
 */
@Service
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class ApplicationObjectInstanceServiceImpl implements ApplicationObjectInstanceService {

    private final ApplicationObjectInstanceDao instanceDao;
    private final ApplicationDao applicationDao;
    private final ApplicationObjectDao appObjectDao;
    private final ApplicationObjectAssignDao applicationObjectAssignDao;
    private final ApplicationFieldDefinitionDao fieldDefinitionDao;
    private final ApplicationFieldDefinitionService fieldDefinitionService;
    private final MessageHelperBean messageHelper;
    /**
     * Looked up by field type for every typed read and write, so each conversion between raw
     * request values and the stored columns is done in one place per type.
     */
    private final ApplicationFieldTypeHandlerRegistry fieldTypeHandlerRegistry;
    private final ApplicationFieldValueDao fieldValueDao;
    /**
     * Link rows mirror the instance ids stored inside OBJECT field values; syncObjectLinks
     * rebuilds them and deletion uses them to find referencing instances.
     */
    private final ApplicationObjectLinkDao objectLinkDao;
    private final ApplicationInstanceNameComposer instanceNameComposer;
    private final ProcessRightService processRightService;

    @Override
    @Transactional(readOnly = true)
    public ApplicationObjectInstanceFormDto getInstanceForm(Long applicationId, Long appObjectId, Long instanceId, String userName) {
        // Runs before any load, so an object that is not assigned to the application fails with
        // NotFoundException before the instance is looked up.
        requireAppObjectAssignedToApplication(applicationId, appObjectId);
        ApplicationObject appObject = appObjectDao.get(appObjectId);
        // Definitions come from the definition service, and values are matched to them by field
        // name, not by id.
        List<ApplicationFieldDefinitionDto> fieldDefs = fieldDefinitionService.getFieldsForApplication(applicationId, appObjectId);

        Long resolvedInstanceId = null;
        String instanceName = null;
        Map<String, Object> values = new HashMap<>();
        // With no instanceId the form describes a new instance: id and name stay null and every
        // field value is null.
        if (instanceId != null) {
            ApplicationObjectInstance instance = instanceDao.get(instanceId);
            // An instance that exists but belongs to another application or object is reported as
            // not found rather than shown.
            if (!isInstanceInScope(instance, applicationId, appObjectId)) {
                throw new NotFoundException(messageHelper.getMessage("Nie_znaleziono_instancji_o_id", new Object[]{instanceId}));
            }
            resolvedInstanceId = instance.getId();
            instanceName = instance.getInstanceName();
            values = extractValues(instance.getFieldValues());
        }

        // An effectively final copy is needed because the lambda below captures it and values may
        // have been reassigned.
        Map<String, Object> finalValues = values;
        List<ApplicationFieldFormDto> fields = fieldDefs.stream().map(fd -> ApplicationFieldFormDto.builder()
                .id(fd.getId())
                .name(fd.getName())
                .label(fd.getLabel())
                .fieldType(fd.getFieldType())
                .required(fd.isRequired())
                .config(fd.getConfig())
                .selectOptions(fd.getSelectOptions())
                .tableColumns(fd.getTableColumns())
                .value(finalValues.get(fd.getName()))
                .canStartProcess(resolveCanStartProcess(fd, userName))
                .build()).toList();

        return ApplicationObjectInstanceFormDto.builder()
                .instanceId(resolvedInstanceId)
                .instanceName(instanceName)
                .labelLayout(appObject.getLabelLayout())
                .fields(fields)
                .build();
    }

    /**
     * Returns a three-way result: null for any field that is not a PROCESS_BUTTON, false when the
     * config has no process definition id or the user name is blank, otherwise the rights check
     * for that user and process.
     */
    private Boolean resolveCanStartProcess(ApplicationFieldDefinitionDto fieldDefinition, String userName) {
        if (fieldDefinition.getFieldType() != FieldType.PROCESS_BUTTON) {
            return null;
        }
        String processDefId = ApplicationFieldConfig.readProcessDefId(fieldDefinition.getConfig());
        if (StringUtils.isBlank(processDefId) || StringUtils.isBlank(userName)) {
            return false;
        }
        return processRightService.hasRightsToCreateProcess(userName, processDefId);
    }

    @Override
    @Transactional(readOnly = true)
    public List<ApplicationObjectInstanceDto> getInstances(Long applicationId, Long appObjectId) {
        requireAppObjectAssignedToApplication(applicationId, appObjectId);
        return instanceDao.findByApplicationIdAndAppObjectId(applicationId, appObjectId)
                .stream()
                .map(this::toDto)
                .toList();
    }

    @Override
    @Transactional(readOnly = true)
    public List<ApplicationObjectInstanceSummaryDto> getInstancesSummary(Long applicationId, Long appObjectId) {
        // A null column list makes the summary use the default column selection.
        return getInstancesSummary(applicationId, appObjectId, null);
    }

    @Override
    @Transactional(readOnly = true)
    public List<ApplicationObjectInstanceSummaryDto> getInstancesSummary(Long applicationId,
                                                                         Long appObjectId,
                                                                         List<Long> columnFieldIds) {
        requireAppObjectAssignedToApplication(applicationId, appObjectId);

        List<ApplicationFieldDefinitionDto> fieldDefinitions =
                fieldDefinitionService.getFieldsForApplication(applicationId, appObjectId);
        List<ApplicationFieldDefinitionDto> tableFieldDefinitions =
                resolveSummaryFieldDefinitions(fieldDefinitions, columnFieldIds);

        return instanceDao.findByApplicationIdAndAppObjectId(applicationId, appObjectId)
                .stream()
                .map(i -> ApplicationObjectInstanceSummaryDto.builder()
                        .id(i.getId())
                        .instanceName(i.getInstanceName())
                        .columns(buildSummaryColumnsFromDtos(i, tableFieldDefinitions))
                        .build())
                .toList();
    }

    /**
     * With no requested ids the columns are the definitions whose config marks them for the
     * instance table, in service order; otherwise requested ids are kept in request order and
     * unknown ids dropped, e.g. requested [7, 99, 3] with 99 unknown gives definitions 7 then 3.
     */
    private List<ApplicationFieldDefinitionDto> resolveSummaryFieldDefinitions(
            List<ApplicationFieldDefinitionDto> fieldDefinitions,
            List<Long> columnFieldIds) {
        if (columnFieldIds == null || columnFieldIds.isEmpty()) {
            return fieldDefinitions.stream()
                    .filter(fd -> ApplicationFieldConfig.isShowInInstanceTable(fd.getConfig()))
                    .toList();
        }
        // Indexes definitions by id so each requested id is resolved with one map lookup; a
        // repeated requested id yields the same definition twice.
        Map<Long, ApplicationFieldDefinitionDto> fieldDefinitionsById = new HashMap<>();
        for (ApplicationFieldDefinitionDto fieldDefinition : fieldDefinitions) {
            fieldDefinitionsById.put(fieldDefinition.getId(), fieldDefinition);
        }
        List<ApplicationFieldDefinitionDto> requestedFieldDefinitions = new ArrayList<>();
        for (Long columnFieldId : columnFieldIds) {
            ApplicationFieldDefinitionDto fieldDefinition = fieldDefinitionsById.get(columnFieldId);
            if (fieldDefinition != null) {
                requestedFieldDefinitions.add(fieldDefinition);
            }
        }
        return requestedFieldDefinitions;
    }

    @Override
    @Transactional(readOnly = true)
    public ApplicationObjectInstanceDto getInstanceById(Long applicationId, Long appObjectId, Long instanceId) {
        requireAppObjectAssignedToApplication(applicationId, appObjectId);
        // Unlike getInstanceForm and deleteInstance, an out-of-scope or missing instance gives
        // null here instead of an exception.
        ApplicationObjectInstance instance = instanceDao.get(instanceId);
        if (!isInstanceInScope(instance, applicationId, appObjectId)) {
            return null;
        }
        return toDto(instance);
    }

    @Override
    @Transactional
    public ApplicationObjectInstanceDto createInstance(Long applicationId, Long appObjectId, ApplicationObjectInstanceDto objectInstance) {
        requireAppObjectAssignedToApplication(applicationId, appObjectId);
        // The assignment check does not load the application, so its existence is checked
        // separately here.
        Application application = applicationDao.get(applicationId);
        if (application == null) {
            throw new NotFoundException(messageHelper.getMessage("Nie_znaleziono_aplikacji_o_id", new Object[]{applicationId}));
        }
        ApplicationObject appObject = appObjectDao.get(appObjectId);
        if (appObject == null) {
            throw new NotFoundException(messageHelper.getMessage("Nie_znaleziono_obiektu_o_id", new Object[]{appObjectId}));
        }

        // Create reads entity definitions by object id from the DAO, while the name composer later
        // gets the definition list from the service for this application.
        List<ApplicationFieldDefinition> fieldDefinitions = fieldDefinitionDao.findByAppObjectId(appObjectId);
        // Both checks run before any entity is built, so a failed request saves nothing.
        validateRequiredFields(fieldDefinitions, objectInstance.getValues());
        validateObjectFieldReferences(applicationId, fieldDefinitions, objectInstance.getValues());

        ApplicationObjectInstance instance = new ApplicationObjectInstance();
        instance.setAppObject(appObject);
        instance.setApplication(application);

        // Values are applied before the name is resolved because the composer reads them from the
        // instance.
        applyValues(instance, fieldDefinitions, objectInstance.getValues());
        resolveInstanceNameOnCreate(
                applicationId,
                appObjectId,
                instance,
                objectInstance.getInstanceName(),
                Boolean.TRUE.equals(objectInstance.getPreferNestedFormEmptyMessage()));

        // The generated id is set on the entity because syncObjectLinks uses it as the parent id
        // and toDto returns it.
        Long id = instanceDao.save(instance);
        instance.setId(id);
        syncObjectLinks(instance);
        return toDto(instance);
    }

    @Override
    @Transactional
    public ApplicationObjectInstanceDto updateInstance(Long applicationId, Long appObjectId, Long instanceId, ApplicationObjectInstanceDto objectInstance) {
        requireAppObjectAssignedToApplication(applicationId, appObjectId);
        ApplicationObjectInstance instance = instanceDao.get(instanceId);
        if (!isInstanceInScope(instance, applicationId, appObjectId)) {
            return null;
        }
        // After the scope check this equals appObjectId; the definitions come from the instance's
        // own object.
        Long resolvedAppObjectId = instance.getAppObject().getId();
        List<ApplicationFieldDefinition> fieldDefinitions = fieldDefinitionDao.findByAppObjectId(resolvedAppObjectId);
        validateRequiredFields(fieldDefinitions, objectInstance.getValues());
        validateObjectFieldReferences(applicationId, fieldDefinitions, objectInstance.getValues());
        // Replaces the stored values with the request's, so a field absent or null in the request
        // loses its stored value.
        mergeFieldValues(instance, fieldDefinitions, objectInstance.getValues());
        // Update has no client-name fallback: a ValidationException from the composer propagates
        // and the update is not written.
        setComposedInstanceName(applicationId, resolvedAppObjectId, instance);
        instanceDao.update(instance);
        // Runs after update so the link rows match the merged OBJECT values.
        syncObjectLinks(instance);
        return toDto(instance);
    }

    @Override
    @Transactional
    public void deleteInstance(Long applicationId, Long appObjectId, Long instanceId, boolean deleteLinkedInstances) {
        requireAppObjectAssignedToApplication(applicationId, appObjectId);
        ApplicationObjectInstance instance = instanceDao.get(instanceId);
        if (!isInstanceInScope(instance, applicationId, appObjectId)) {
            throw new NotFoundException(messageHelper.getMessage("Nie_znaleziono_instancji_o_id", new Object[]{instanceId}));
        }
        // A fresh visited set per top-level call stops cycles of linked instances from recursing
        // forever.
        deleteInstanceInternal(instance, deleteLinkedInstances, new HashSet<>());
    }

    @Override
    @Transactional(readOnly = true)
    public ApplicationObjectInstanceDeleteInfoDto getDeleteInfo(Long applicationId, Long appObjectId, Long instanceId) {
        requireAppObjectAssignedToApplication(applicationId, appObjectId);
        ApplicationObjectInstance instance = instanceDao.get(instanceId);
        if (!isInstanceInScope(instance, applicationId, appObjectId)) {
            throw new NotFoundException(messageHelper.getMessage("Nie_znaleziono_instancji_o_id", new Object[]{instanceId}));
        }
        // referenced is true when some link row points at this instance; hasNestedObjects is true
        // when its OBJECT fields hold at least one numeric id and have a target object configured.
        return ApplicationObjectInstanceDeleteInfoDto.builder()
                .referenced(objectLinkDao.existsByLinkedInstanceId(instanceId))
                .hasNestedObjects(!collectLinkedObjectRefs(instance).isEmpty())
                .build();
    }

    /**
     * Computes and sets the composed instanceName from field values.
     */
    private void setComposedInstanceName(Long applicationId, Long appObjectId, ApplicationObjectInstance instance) {
        setComposedInstanceName(applicationId, appObjectId, instance, false);
    }

    /**
     * Recomputes the name from all stored field values each time, using the service definitions
     * for this application and object.
     */
    private void setComposedInstanceName(
            Long applicationId,
            Long appObjectId,
            ApplicationObjectInstance instance,
            boolean preferNestedFormEmptyMessage) {
        List<ApplicationFieldDefinitionDto> fieldDefs =
                fieldDefinitionService.getFieldsForApplication(applicationId, appObjectId);
        Map<String, Object> values = extractValues(instance.getFieldValues());
        instance.setInstanceName(
                instanceNameComposer.compose(fieldDefs, values, messageHelper, preferNestedFormEmptyMessage));
    }

    /**
     * The composer may reject the values with a ValidationException; a client-supplied name is
     * then used after trimming, e.g. "  Order 12 " becomes "Order 12", while a null or blank
     * client name rethrows the original exception.
     */
    private void resolveInstanceNameOnCreate(
            Long applicationId,
            Long appObjectId,
            ApplicationObjectInstance instance,
            String clientInstanceName,
            boolean preferNestedFormEmptyMessage) {
        try {
            setComposedInstanceName(applicationId, appObjectId, instance, preferNestedFormEmptyMessage);
        } catch (ValidationException ex) {
            String trimmedClientName = clientInstanceName != null ? clientInstanceName.trim() : "";
            if (trimmedClientName.isEmpty()) {
                throw ex;
            }
            instance.setInstanceName(trimmedClientName);
        }
    }

    /**
     * Deletes one instance and, when requested, recursively deletes the instances its OBJECT
     * fields referenced, sharing one visited set across the whole recursion.
     */
    private void deleteInstanceInternal(
            ApplicationObjectInstance instance,
            boolean deleteLinkedInstances,
            Set<Long> visitedInstanceIds) {
        Long instanceId = instance.getId();
        // Set.add returns false for an id already processed, so a chain such as A to B to A stops
        // when it returns to A.
        if (!visitedInstanceIds.add(instanceId)) {
            return;
        }

        // Read before deletion, because linked instances are only followed within the parent's
        // application.
        Long parentApplicationId = instance.getApplication() != null ? instance.getApplication().getId() : null;
        // References are gathered before the instance is deleted and flushed, while its field
        // values are still loaded.
        List<LinkedObjectRef> linkedRefs = deleteLinkedInstances ? collectLinkedObjectRefs(instance) : List.of();
        // Other instances' OBJECT values and the link rows pointing here are removed before the
        // instance itself is deleted.
        unlinkInstanceFromAllObjectFields(instanceId);
        instanceDao.delete(instance);
        // Flushing writes the deletions before the recursive loads below, which read linked
        // instances through the same DAO.
        instanceDao.flush();

        // Without cascade, or without a parent application to scope against, only this instance is
        // removed.
        if (!deleteLinkedInstances || parentApplicationId == null) {
            return;
        }

        for (LinkedObjectRef linkedRef : linkedRefs) {
            if (visitedInstanceIds.contains(linkedRef.instanceId())) {
                continue;
            }
            ApplicationObjectInstance linkedInstance = instanceDao.get(linkedRef.instanceId());
            // A linked id that no longer exists, or lies outside the parent's application or the
            // field's target object, is skipped rather than deleted.
            if (!isInstanceInScope(linkedInstance, parentApplicationId, linkedRef.targetObjectId())) {
                continue;
            }
            deleteInstanceInternal(linkedInstance, true, visitedInstanceIds);
        }
    }

    /**
     * Gathers (linked id, target object) pairs from every OBJECT field; the LinkedHashSet drops
     * repeated pairs and keeps first-seen order.
     */
    private List<LinkedObjectRef> collectLinkedObjectRefs(ApplicationObjectInstance instance) {
        LinkedHashSet<LinkedObjectRef> linkedRefs = new LinkedHashSet<>();
        for (ApplicationFieldValue fieldValue : instance.getFieldValues()) {
            if (fieldValue.getFieldDefinition().getFieldType() != FieldType.OBJECT) {
                continue;
            }
            Long targetObjectId = ApplicationFieldConfig.readTargetApplicationObjectId(
                    fieldValue.getFieldDefinition().getConfig());
            // An OBJECT field without a configured target object contributes no references.
            if (targetObjectId == null) {
                continue;
            }
            Object raw = readTypedValue(fieldValue, FieldType.OBJECT);
            if (!(raw instanceof Collection<?> collection)) {
                continue;
            }
            for (Object element : collection) {
                // Only numeric elements count as instance ids; other elements are ignored.
                if (element instanceof Number number) {
                    linkedRefs.add(new LinkedObjectRef(number.longValue(), targetObjectId));
                }
            }
        }
        return new ArrayList<>(linkedRefs);
    }

    /**
     * For each link row pointing at the removed id, rewrites the parent's OBJECT value without
     * that id and deletes the row; e.g. stored [4, 9, 4] with 4 removed becomes [9].
     */
    private void unlinkInstanceFromAllObjectFields(Long instanceIdToRemove) {
        for (ApplicationObjectLink link : objectLinkDao.findByLinkedInstanceId(instanceIdToRemove)) {
            ApplicationFieldValue fieldValue = fieldValueDao.findByInstanceIdAndFieldDefinitionId(
                    link.getParentInstance().getId(),
                    link.getFieldDefinition().getId());
            if (fieldValue != null) {
                Object raw = readTypedValue(fieldValue, FieldType.OBJECT);
                if (raw instanceof Collection<?> collection && !collection.isEmpty()) {
                    List<Long> remainingIds = new ArrayList<>();
                    boolean changed = false;
                    for (Object element : collection) {
                        // Only numeric elements are carried into remainingIds, so when the value
                        // is rewritten any non-numeric elements are dropped too.
                        if (element instanceof Number number) {
                            long id = number.longValue();
                            if (id == instanceIdToRemove) {
                                changed = true;
                            } else {
                                remainingIds.add(id);
                            }
                        }
                    }
                    // The field value is written only when the removed id was actually present,
                    // avoiding needless updates.
                    if (changed) {
                        setTypedValue(fieldValue, FieldType.OBJECT, remainingIds);
                        fieldValueDao.update(fieldValue);
                    }
                }
            }
            // The link row is deleted even when the parent's field value is missing or held no
            // matching id.
            objectLinkDao.delete(link);
        }
    }

    /**
     * Rebuilds links from scratch: all rows for this parent are deleted and flushed before new
     * rows are saved, so the deletes reach the database before the inserts.
     */
    private void syncObjectLinks(ApplicationObjectInstance instance) {
        objectLinkDao.deleteByParentInstanceId(instance.getId());
        objectLinkDao.flush();
        for (ApplicationFieldValue fieldValue : instance.getFieldValues()) {
            if (fieldValue.getFieldDefinition().getFieldType() != FieldType.OBJECT) {
                continue;
            }
            Object raw = readTypedValue(fieldValue, FieldType.OBJECT);
            if (!(raw instanceof Collection<?> collection)) {
                continue;
            }
            for (Object element : collection) {
                if (!(element instanceof Number number)) {
                    continue;
                }
                // Ids that do not resolve to an instance get no link row.
                ApplicationObjectInstance linkedInstance = instanceDao.get(number.longValue());
                if (linkedInstance == null) {
                    continue;
                }
                ApplicationObjectLink link = new ApplicationObjectLink();
                link.setParentInstance(instance);
                link.setFieldDefinition(fieldValue.getFieldDefinition());
                link.setLinkedInstance(linkedInstance);
                objectLinkDao.save(link);
            }
        }
    }

    /**
     * Checks that every id in each OBJECT field names an instance of that field's target object in
     * the same application; a null values map means nothing to check.
     */
    private void validateObjectFieldReferences(
            Long applicationId,
            List<ApplicationFieldDefinition> fieldDefinitions,
            Map<String, Object> values
    ) {
        if (values == null) {
            return;
        }
        for (ApplicationFieldDefinition fieldDefinition : fieldDefinitions) {
            if (fieldDefinition.getFieldType() != FieldType.OBJECT) {
                continue;
            }
            Object rawValue = values.get(fieldDefinition.getName());
            if (rawValue == null) {
                continue;
            }
            Long targetObjectId = ApplicationFieldConfig.readTargetApplicationObjectId(fieldDefinition.getConfig());
            if (targetObjectId == null) {
                // An OBJECT field that has a value but no configured target object cannot be
                // validated and is rejected.
                throw new ValidationException(messageHelper.getMessage("Pole_OBJECT_wymaga_targetApplicationObjectId"));
            }

            // Writing and reading through a throwaway field value parses the raw input the same
            // way it will be stored, so the ids checked are the ids that will be saved.
            ApplicationFieldValue tempValue = new ApplicationFieldValue();
            tempValue.setFieldDefinition(fieldDefinition);
            setTypedValue(tempValue, FieldType.OBJECT, rawValue);
            Object parsed = readTypedValue(tempValue, FieldType.OBJECT);
            if (!(parsed instanceof Collection<?> collection)) {
                continue;
            }
            for (Object element : collection) {
                if (!(element instanceof Number number)) {
                    continue;
                }
                long linkedInstanceId = number.longValue();
                ApplicationObjectInstance linkedInstance = instanceDao.get(linkedInstanceId);
                // A missing instance, one of another object, and one of another application all
                // raise the same error, naming the field label and the id.
                if (!isInstanceInScope(linkedInstance, applicationId, targetObjectId)) {
                    throw new ValidationException(messageHelper.getMessage(
                            "Invalid_object_field_instance_reference",
                            new Object[]{fieldDefinition.getLabel(), linkedInstanceId}));
                }
            }
        }
    }

    /**
     * In scope means non-null, of the given object, and attached to an application with the given
     * id; a null application is out of scope.
     */
    private boolean isInstanceInScope(ApplicationObjectInstance instance, Long applicationId, Long appObjectId) {
        if (instance == null) {
            return false;
        }
        if (!Objects.equals(instance.getAppObject().getId(), appObjectId)) {
            return false;
        }
        Application application = instance.getApplication();
        return application != null && Objects.equals(application.getId(), applicationId);
    }

    /**
     * Produces exactly one column per table definition, in that order; a definition with no stored
     * value gives a column whose value is null.
     */
    private List<ApplicationObjectInstanceSummaryColumnDto> buildSummaryColumnsFromDtos(
            ApplicationObjectInstance instance,
            List<ApplicationFieldDefinitionDto> tableFieldDefinitions) {
        Map<Long, ApplicationFieldValue> valuesByFieldDefinitionId = new HashMap<>();
        for (ApplicationFieldValue fieldValue : instance.getFieldValues()) {
            valuesByFieldDefinitionId.put(fieldValue.getFieldDefinition().getId(), fieldValue);
        }

        List<ApplicationObjectInstanceSummaryColumnDto> columns = new ArrayList<>();
        for (ApplicationFieldDefinitionDto fieldDefinition : tableFieldDefinitions) {
            ApplicationFieldValue fieldValue = valuesByFieldDefinitionId.get(fieldDefinition.getId());
            // The value is read with the type from the DTO definition passed in, not from the
            // stored value's own definition.
            Object value = fieldValue != null ? readTypedValue(fieldValue, fieldDefinition.getFieldType()) : null;
            columns.add(ApplicationObjectInstanceSummaryColumnDto.builder()
                    .fieldDefinitionId(fieldDefinition.getId())
                    .name(fieldDefinition.getName())
                    .label(fieldDefinition.getLabel())
                    .value(value)
                    .build());
        }
        return columns;
    }

    private List<ApplicationObjectInstanceSummaryColumnDto> buildSummaryColumns(
            ApplicationObjectInstance instance,
            List<ApplicationFieldDefinition> tableFieldDefinitions) {
        Map<Long, ApplicationFieldValue> valuesByFieldDefinitionId = new HashMap<>();
        for (ApplicationFieldValue fieldValue : instance.getFieldValues()) {
            valuesByFieldDefinitionId.put(fieldValue.getFieldDefinition().getId(), fieldValue);
        }

        List<ApplicationObjectInstanceSummaryColumnDto> columns = new ArrayList<>();
        for (ApplicationFieldDefinition fieldDefinition : tableFieldDefinitions) {
            ApplicationFieldValue fieldValue = valuesByFieldDefinitionId.get(fieldDefinition.getId());
            Object value = fieldValue != null ? readTypedValue(fieldValue, fieldDefinition.getFieldType()) : null;
            columns.add(ApplicationObjectInstanceSummaryColumnDto.builder()
                    .fieldDefinitionId(fieldDefinition.getId())
                    .name(fieldDefinition.getName())
                    .label(fieldDefinition.getLabel())
                    .value(value)
                    .build());
        }
        return columns;
    }

    /**
     * The assignment is looked up by its composite key of application id and object id.
     */
    private void requireAppObjectAssignedToApplication(Long applicationId, Long appObjectId) {
        ApplicationObjectAssign.ApplicationObjectAssignId assignmentId =
                new ApplicationObjectAssign.ApplicationObjectAssignId(applicationId, appObjectId);
        if (applicationObjectAssignDao.get(assignmentId) == null) {
            throw new NotFoundException(messageHelper.getMessage("Nie_znaleziono_obiektu_o_id", new Object[]{appObjectId}));
        }
    }

    /**
     * Collects every missing required label before throwing once, e.g. two empty required fields
     * labelled Name and Date give the message argument "Name, Date"; blank strings count as
     * missing, and fields that carry no value are skipped.
     */
    private void validateRequiredFields(List<ApplicationFieldDefinition> fieldDefinitions, Map<String, Object> values) {
        List<String> missing = new ArrayList<>();
        for (ApplicationFieldDefinition fd : fieldDefinitions) {
            if (!FieldType.isValueBearing(fd.getFieldType())) {
                continue;
            }
            if (!fd.isRequired()) {
                continue;
            }
            Object val = values != null ? values.get(fd.getName()) : null;
            if (val == null || (val instanceof String s && s.isBlank())) {
                missing.add(fd.getLabel());
            }
        }
        if (!missing.isEmpty()) {
            throw new ValidationException(messageHelper.getMessage("Brakuje_wartosci_dla_wymaganych_pol", new Object[]{String.join(", ", missing)}));
        }
    }

    /**
     * A null values map or a null entry leaves the field with no stored row; each non-null value
     * becomes a new field value added to the instance's list.
     */
    private void applyValues(ApplicationObjectInstance instance, List<ApplicationFieldDefinition> fieldDefinitions, Map<String, Object> values) {
        if (values == null) {
            return;
        }
        for (ApplicationFieldDefinition fd : fieldDefinitions) {
            if (!FieldType.isValueBearing(fd.getFieldType())) {
                continue;
            }
            Object valueForFieldName = values.get(fd.getName());
            if (valueForFieldName == null) {
                continue;
            }
            ApplicationFieldValue fv = new ApplicationFieldValue();
            fv.setInstance(instance);
            fv.setFieldDefinition(fd);
            setTypedValue(fv, fd.getFieldType(), valueForFieldName);
            instance.getFieldValues().add(fv);
        }
    }

    /**
     * Reuses existing rows by definition id and then removes every row not written in this call,
     * e.g. stored values for fields 1 and 2 with only field 1 in the request leaves just field 1.
     */
    private void mergeFieldValues(
            ApplicationObjectInstance instance,
            List<ApplicationFieldDefinition> fieldDefinitions,
            Map<String, Object> values
    ) {
        Map<Long, ApplicationFieldValue> existingByFieldDefinitionId = new HashMap<>();
        for (ApplicationFieldValue fieldValue : instance.getFieldValues()) {
            existingByFieldDefinitionId.put(fieldValue.getFieldDefinition().getId(), fieldValue);
        }

        Set<Long> retainedFieldDefinitionIds = new HashSet<>();
        if (values != null) {
            for (ApplicationFieldDefinition fieldDefinition : fieldDefinitions) {
                if (!FieldType.isValueBearing(fieldDefinition.getFieldType())) {
                    continue;
                }
                Object valueForFieldName = values.get(fieldDefinition.getName());
                if (valueForFieldName == null) {
                    continue;
                }
                ApplicationFieldValue fieldValue = existingByFieldDefinitionId.get(fieldDefinition.getId());
                if (fieldValue == null) {
                    fieldValue = new ApplicationFieldValue();
                    fieldValue.setInstance(instance);
                    fieldValue.setFieldDefinition(fieldDefinition);
                    instance.getFieldValues().add(fieldValue);
                } else {
                    // All typed columns are cleared first so a value stored in a different column
                    // earlier does not linger next to the new one.
                    clearTypedValue(fieldValue);
                }
                setTypedValue(fieldValue, fieldDefinition.getFieldType(), valueForFieldName);
                retainedFieldDefinitionIds.add(fieldDefinition.getId());
            }
        }

        // Also drops rows whose definition no longer appears in the list or has stopped carrying a
        // value, and all rows when values is null.
        instance.getFieldValues().removeIf(fieldValue ->
                !retainedFieldDefinitionIds.contains(fieldValue.getFieldDefinition().getId()));
    }

    /**
     * Resets all six typed columns on the field value.
     */
    private void clearTypedValue(ApplicationFieldValue fieldValue) {
        fieldValue.setValueText(null);
        fieldValue.setValueNumber(null);
        fieldValue.setValueBoolean(null);
        fieldValue.setValueDate(null);
        fieldValue.setValueDatetime(null);
        fieldValue.setValueJson(null);
    }

    private void setTypedValue(ApplicationFieldValue fv, FieldType fieldType, Object rawValue) {
        fieldTypeHandlerRegistry.require(fieldType).write(fv, rawValue);
    }

    private Object readTypedValue(ApplicationFieldValue fv, FieldType fieldType) {
        return fieldTypeHandlerRegistry.require(fieldType).read(fv);
    }

    /**
     * Keys the map by field name and reads each value with its own definition's type; if two
     * values share a name, the later one wins.
     */
    private Map<String, Object> extractValues(List<ApplicationFieldValue> fieldValues) {
        Map<String, Object> result = new HashMap<>();
        for (ApplicationFieldValue fv : fieldValues) {
            var fd = fv.getFieldDefinition();
            Object value = readTypedValue(fv, fd.getFieldType());
            result.put(fd.getName(), value);
        }
        return result;
    }

    /**
     * Values are read fresh from the entity, so the DTO reflects what was just saved or merged.
     */
    private ApplicationObjectInstanceDto toDto(ApplicationObjectInstance instance) {
        return ApplicationObjectInstanceDto.builder()
                .id(instance.getId())
                .appObjectId(instance.getAppObject().getId())
                .instanceName(instance.getInstanceName())
                .values(extractValues(instance.getFieldValues()))
                .build();
    }

    /**
     * Pairs a referenced instance id with the target object configured on the field that held it;
     * record equality lets the set in collectLinkedObjectRefs drop repeated pairs.
     */
    private record LinkedObjectRef(Long instanceId, Long targetObjectId) {
    }
}
