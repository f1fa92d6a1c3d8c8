/*
 * Manages application objects: reusable shared objects, or objects owned by one application,
 * linked to applications through ordered assignment rows. Reads map entities or assignment links
 * to DTOs; links add the per-application showOnObjectList flag. Assigning an object also assigns
 * every shared object its OBJECT fields point to, tracking visited ids to stop cycles, and takes
 * field override snapshots for objects the target application does not own. Deleting an object
 * removes overrides, links, instances and field definitions first, including OBJECT fields in
 * other objects that target it. Removing a link also drops that application's overrides for the
 * object.
 */
package com.valdador.pwfl.applications.appobject.service;

import com.valdador.pwfl.applications.appfield.ApplicationFieldConfig;
import com.valdador.pwfl.applications.appfield.ApplicationFieldOverrideSnapshots;
import com.valdador.pwfl.applications.appfield.dao.ApplicationFieldDefinitionDao;
import com.valdador.pwfl.applications.appfield.dao.ApplicationFieldOverrideDao;
import com.valdador.pwfl.applications.appfield.entity.ApplicationFieldDefinition;
import com.valdador.pwfl.applications.appfield.enums.FieldType;
import com.valdador.pwfl.applications.appinstance.dao.ApplicationFieldValueDao;
import com.valdador.pwfl.applications.appinstance.dao.ApplicationObjectInstanceDao;
import com.valdador.pwfl.applications.appinstance.entity.ApplicationObjectInstance;
import com.valdador.pwfl.applications.application.dao.ApplicationDao;
import com.valdador.pwfl.applications.application.dto.ApplicationDto;
import com.valdador.pwfl.applications.application.entity.Application;
import com.valdador.pwfl.applications.appobject.dao.ApplicationObjectAssignDao;
import com.valdador.pwfl.applications.appobject.dao.ApplicationObjectDao;
import com.valdador.pwfl.applications.appobject.dto.ApplicationObjectDto;
import com.valdador.pwfl.applications.appobject.entity.ApplicationObject;
import com.valdador.pwfl.applications.appobject.entity.ApplicationObjectAssign;
import com.valdador.pwfl.applications.appobject.entity.ApplicationObjectAssign.ApplicationObjectAssignId;
import com.valdador.pwfl.applications.support.IdsOrderSupport;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.util.exception.NotFoundException;
import com.valdador.pwfl.util.exception.ValidationException;
import com.valdador.pwfl.web.ui.DivanteColor;
import com.valdador.pwfl.web.ui.DivanteIcon;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Lombok builds a constructor over all the final fields and marks it for autowiring, so Spring
 * injects each DAO and the message helper once.
 */
@Service
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class ApplicationObjectServiceImpl implements ApplicationObjectService {

    private final ApplicationObjectDao applicationObjectDao;
    private final ApplicationObjectAssignDao applicationObjectAssignDao;
    private final ApplicationDao applicationDao;
    private final ApplicationFieldDefinitionDao applicationFieldDefinitionDao;
    private final ApplicationFieldOverrideDao applicationFieldOverrideDao;
    private final ApplicationObjectInstanceDao applicationObjectInstanceDao;
    private final ApplicationFieldValueDao applicationFieldValueDao;
    /**
     * Builds the localized text for every NotFoundException and ValidationException thrown here,
     * filling in ids as message arguments.
     */
    private final MessageHelperBean messageHelper;

    @Override
    @Transactional(readOnly = true)
    public List<ApplicationObjectDto> getAllApplicationObjects() {
        // Shared objects only (no owning application).
        return applicationObjectDao.findSharedObjects().stream()
                .map(this::toDto)
                .toList();
    }

    /**
     * Looks the object up by id and fails with NotFoundException when absent. The DTO has a null
     * showOnObjectList because it is not built from a link.
     */
    @Override
    @Transactional(readOnly = true)
    public ApplicationObjectDto getApplicationObjectById(Long id) {
        ApplicationObject applicationObject = applicationObjectDao.get(id);
        if (applicationObject == null) {
            throw new NotFoundException(messageHelper.getMessage("Nie_znaleziono_obiektu_o_id", id));
        }
        return toDto(applicationObject);
    }

    /**
     * The application id is not checked here, so an unknown id yields whatever the DAO finds.
     * Links come sorted by orderNo, and each DTO carries that link's showOnObjectList flag.
     */
    @Override
    @Transactional(readOnly = true)
    public List<ApplicationObjectDto> getApplicationObjectsByApplicationId(Long applicationId) {
        return applicationObjectAssignDao.findByApplicationIdOrderByOrderNo(applicationId).stream()
                .map(this::toDto)
                .toList();
    }

    /**
     * Checks that the object exists first, so a missing object gives a not-found error rather than
     * an empty list. Applications are listed in name order and read from each link's application
     * reference.
     */
    @Override
    @Transactional(readOnly = true)
    public List<ApplicationDto> getApplicationsByApplicationObjectId(Long applicationObjectId) {
        ApplicationObject applicationObject = applicationObjectDao.get(applicationObjectId);
        if (applicationObject == null) {
            throw new NotFoundException(messageHelper.getMessage("Nie_znaleziono_obiektu_o_id", applicationObjectId));
        }
        return applicationObjectAssignDao.findByApplicationObjectIdOrderByApplicationName(applicationObjectId).stream()
                .map(this::toApplicationDto)
                .toList();
    }

    /**
     * Copies only name, description, icon and color from the DTO. The owner is resolved before
     * saving, so an unknown owningApplicationId throws and nothing is stored. No assignment link
     * is created here, even for an owned object.
     */
    @Override
    @Transactional
    public ApplicationObjectDto createApplicationObject(ApplicationObjectDto dto) {
        ApplicationObject applicationObject = toEntity(dto);
        // A null owningApplicationId keeps the object shared; otherwise the given application owns it.
        Application owningApplication = resolveOwningApplication(dto.getOwningApplicationId());
        applicationObject.setOwningApplication(owningApplication);
        applicationObjectDao.save(applicationObject);
        return toDto(applicationObject);
    }

    /**
     * The owning application is left unchanged. Icon and color codes are converted the same way as
     * on create.
     */
    @Override
    @Transactional
    public ApplicationObjectDto updateApplicationObject(Long id, ApplicationObjectDto dto) {
        ApplicationObject applicationObject = applicationObjectDao.get(id);
        if (applicationObject == null) {
            throw new NotFoundException(messageHelper.getMessage("Nie_znaleziono_obiektu_o_id", id));
        }
        // Only metadata is updated here.
        applicationObject.setName(dto.getName());
        applicationObject.setDescription(dto.getDescription());
        applicationObject.setIconName(DivanteIcon.fromCode(dto.getIconName()));
        applicationObject.setIconColor(DivanteColor.fromCode(dto.getIconColor()));
        applicationObjectDao.update(applicationObject);
        return toDto(applicationObject);
    }

    /**
     * Steps run in this order: overrides keyed by the object, its links, its instances (flushed),
     * OBJECT fields elsewhere that target it, then its own field definitions and finally the
     * object. The object row is therefore deleted only after the rows tied to it. A missing id
     * throws before anything is deleted.
     */
    @Override
    @Transactional
    public void deleteApplicationObject(Long id) {
        ApplicationObject applicationObject = applicationObjectDao.get(id);
        if (applicationObject == null) {
            throw new NotFoundException(messageHelper.getMessage("Nie_znaleziono_obiektu_o_id", id));
        }
        applicationFieldOverrideDao.deleteByAppObjectId(id);
        deleteAssignmentsForObject(id);
        deleteInstancesForObject(id);
        deleteFieldsReferencingObjectAsNestedTarget(id);
        deleteFieldDefinitionsForObject(id);
        applicationObjectDao.delete(applicationObject);
    }

    // Nested OBJECT fields store the target object id in their config, so fields pointing at the
    // deleted object are found here and removed together with their overrides and values.
    private void deleteFieldsReferencingObjectAsNestedTarget(Long targetApplicationObjectId) {
        // Scans every OBJECT field of every object, not just those of the object being deleted. A
        // field whose config yields a null target never matches, because Objects.equals is false
        // for null against a real id.
        for (ApplicationFieldDefinition field : applicationFieldDefinitionDao.findByFieldType(FieldType.OBJECT)) {
            Long targetId = ApplicationFieldConfig.readTargetApplicationObjectId(field.getConfig());
            if (!Objects.equals(targetId, targetApplicationObjectId)) {
                continue;
            }
            applicationFieldOverrideDao.deleteByFieldDefinitionId(field.getId());
            applicationFieldValueDao.deleteByFieldDefinitionId(field.getId());
            applicationFieldDefinitionDao.delete(field);
        }
    }

    /**
     * Reuses the name-ordered lookup only to collect every link of the object. The order does not
     * matter here.
     */
    private void deleteAssignmentsForObject(Long appObjectId) {
        for (ApplicationObjectAssign assignment : applicationObjectAssignDao.findByApplicationObjectIdOrderByApplicationName(appObjectId)) {
            applicationObjectAssignDao.delete(assignment);
        }
    }

    /**
     * Runs after deleteFieldsReferencingObjectAsNestedTarget. At that point only this object's own
     * definitions remain to be removed.
     */
    private void deleteFieldDefinitionsForObject(Long appObjectId) {
        for (ApplicationFieldDefinition fieldDefinition : applicationFieldDefinitionDao.findByAppObjectId(appObjectId)) {
            applicationFieldDefinitionDao.delete(fieldDefinition);
        }
    }

    /**
     * Emptying the values collection first lets the instance be deleted without its values in the
     * same call.
     */
    private void deleteInstancesForObject(Long appObjectId) {
        for (ApplicationObjectInstance instance : applicationObjectInstanceDao.findByAppObjectId(appObjectId)) {
            // Clear field values before deleting the instance.
            instance.getFieldValues().clear();
            applicationObjectInstanceDao.delete(instance);
        }
        // Forces the pending instance and value deletes to the database before the later bulk
        // deletes and field-definition removals run in this transaction.
        applicationObjectInstanceDao.flush();
    }

    /**
     * Entry point for a fresh recursion. Each call gets a new visited set, so cycle tracking is
     * local to one assignment request.
     */
    @Override
    @Transactional
    public void assignToApplication(Long applicationObjectId, Long applicationId, boolean showOnObjectList) {
        assignToApplication(applicationObjectId, applicationId, showOnObjectList, new HashSet<>());
    }

    private void assignToApplication(Long applicationObjectId, Long applicationId, boolean showOnObjectList,
                                     Set<Long> visitedObjectIds) {
        // Set.add returns false for an id already seen. Example: A has an OBJECT field to B and B
        // has one back to A. Assigning A visits A, then B, and B's reference to A stops here
        // instead of looping.
        if (!visitedObjectIds.add(applicationObjectId)) {
            return;
        }
        ApplicationObject applicationObject = applicationObjectDao.get(applicationObjectId);
        if (applicationObject == null) {
            throw new NotFoundException(messageHelper.getMessage("Nie_znaleziono_obiektu_o_id", applicationObjectId));
        }
        Application application = applicationDao.get(applicationId);
        if (application == null) {
            throw new NotFoundException(messageHelper.getMessage("Nie_znaleziono_aplikacji_o_id", applicationId));
        }
        // Shared objects can be assigned anywhere; an owned object only to its own application.
        Application owningApplication = applicationObject.getOwningApplication();
        if (owningApplication != null && !Objects.equals(owningApplication.getId(), applicationId)) {
            throw new ValidationException(messageHelper.getMessage("Nie_mozna_przypiac_obiektu_innej_aplikacji"));
        }

        // The link key is the application id and object id pair. An existing link is kept as is,
        // along with its order and flag, but nested objects are still walked below. This lets
        // shared objects added to fields later be linked on a repeat call.
        ApplicationObjectAssignId linkId = new ApplicationObjectAssignId(applicationId, applicationObjectId);
        if (applicationObjectAssignDao.get(linkId) == null) {
            Integer maxOrder = applicationObjectAssignDao.findMaxOrderNoForApplication(applicationId);
            // New links go to the end: no links gives 1, and a current maximum of 4 gives 5.
            int nextOrder = maxOrder == null ? 1 : maxOrder + 1;
            ApplicationObjectAssign link = new ApplicationObjectAssign();
            link.setApplicationId(applicationId);
            link.setApplicationObjectId(applicationObjectId);
            link.setApplication(application);
            link.setApplicationObject(applicationObject);
            link.setOrderNo(nextOrder);
            link.setShowOnObjectList(showOnObjectList);
            applicationObjectAssignDao.save(link);
            // Snapshots are taken only when the link is new, never when it already existed.
            snapshotFieldOverridesForAssignment(application, applicationObjectId);
        }
        // Shared objects referenced through OBJECT fields are assigned to the same application too.
        assignNestedSharedObjects(applicationObjectId, applicationId, showOnObjectList, visitedObjectIds);
    }

    /**
     * Reloads the object by id. Override snapshots are skipped only when this application owns the
     * object; shared objects and objects owned elsewhere get one ensureSnapshot call per field
     * definition.
     */
    private void snapshotFieldOverridesForAssignment(Application application, Long applicationObjectId) {
        ApplicationObject applicationObject = applicationObjectDao.get(applicationObjectId);
        if (applicationObject != null
                && application != null
                && applicationObject.getOwningApplication() != null
                && Objects.equals(applicationObject.getOwningApplication().getId(), application.getId())) {
            // Object owned by this application: no override snapshots.
            return;
        }
        for (ApplicationFieldDefinition fieldDefinition : applicationFieldDefinitionDao.findByAppObjectId(applicationObjectId)) {
            ApplicationFieldOverrideSnapshots.ensureSnapshot(applicationFieldOverrideDao, application, fieldDefinition);
        }
    }

    /**
     * The object and the application are checked before the link, so each missing part gets its
     * own not-found message. Only the showOnObjectList flag changes; the order is untouched.
     */
    @Override
    @Transactional
    public void updateAssignmentShowOnObjectList(Long applicationObjectId, Long applicationId, boolean showOnObjectList) {
        ApplicationObject applicationObject = applicationObjectDao.get(applicationObjectId);
        if (applicationObject == null) {
            throw new NotFoundException(messageHelper.getMessage("Nie_znaleziono_obiektu_o_id", applicationObjectId));
        }
        Application application = applicationDao.get(applicationId);
        if (application == null) {
            throw new NotFoundException(messageHelper.getMessage("Nie_znaleziono_aplikacji_o_id", applicationId));
        }

        ApplicationObjectAssignId linkId = new ApplicationObjectAssignId(applicationId, applicationObjectId);
        ApplicationObjectAssign link = applicationObjectAssignDao.get(linkId);
        if (link == null) {
            throw new NotFoundException(messageHelper.getMessage(
                    "Nie_znaleziono_przypisania_obiektu_do_aplikacji", applicationObjectId, applicationId));
        }
        link.setShowOnObjectList(showOnObjectList);
        applicationObjectAssignDao.update(link);
    }

    /**
     * Follows only OBJECT fields of this object whose target id is present, not yet visited, still
     * exists and has no owner. Owned targets are skipped, so the recursion cannot hit the
     * ownership ValidationException. Every nested call shares the caller's showOnObjectList value
     * and visited set.
     */
    private void assignNestedSharedObjects(Long applicationObjectId, Long applicationId, boolean showOnObjectList,
                                           Set<Long> visitedObjectIds) {
        for (ApplicationFieldDefinition field : applicationFieldDefinitionDao.findByAppObjectId(applicationObjectId)) {
            if (field.getFieldType() != FieldType.OBJECT) {
                continue;
            }
            Long nestedObjectId = ApplicationFieldConfig.readTargetApplicationObjectId(field.getConfig());
            if (nestedObjectId == null || visitedObjectIds.contains(nestedObjectId)) {
                continue;
            }
            ApplicationObject nestedObject = applicationObjectDao.get(nestedObjectId);
            if (nestedObject == null || nestedObject.getOwningApplication() != null) {
                continue;
            }
            assignToApplication(nestedObjectId, applicationId, showOnObjectList, visitedObjectIds);
        }
    }

    /**
     * Missing objects or applications throw, but a missing link does not. The override cleanup
     * runs either way, so repeating the call is harmless. Removing a shared or foreign-owned
     * object is allowed.
     */
    @Override
    @Transactional
    public void removeFromApplication(Long applicationObjectId, Long applicationId) {
        ApplicationObject applicationObject = applicationObjectDao.get(applicationObjectId);
        if (applicationObject == null) {
            throw new NotFoundException(messageHelper.getMessage("Nie_znaleziono_obiektu_o_id", applicationObjectId));
        }
        Application application = applicationDao.get(applicationId);
        if (application == null) {
            throw new NotFoundException(messageHelper.getMessage("Nie_znaleziono_aplikacji_o_id", applicationId));
        }
        // An owned object cannot be detached from its own application.
        Application owningApplication = applicationObject.getOwningApplication();
        if (owningApplication != null && Objects.equals(owningApplication.getId(), applicationId)) {
            throw new ValidationException(messageHelper.getMessage("Nie_mozna_odpiac_obiektu_wlasnego_aplikacji"));
        }
        ApplicationObjectAssignId linkId = new ApplicationObjectAssignId(applicationId, applicationObjectId);
        ApplicationObjectAssign link = applicationObjectAssignDao.get(linkId);
        if (link != null) {
            applicationObjectAssignDao.delete(link);
        }
        applicationFieldOverrideDao.deleteByApplicationIdAndAppObjectId(applicationId, applicationObjectId);
    }

    /**
     * The requested ids must pass the exact-permutation check against the application's current
     * link ids. Otherwise a ValidationException is thrown before anything is written.
     */
    @Override
    @Transactional
    public void reorderAssignments(Long applicationId, List<Long> objectIds) {
        if (applicationDao.get(applicationId) == null) {
            throw new NotFoundException(messageHelper.getMessage("Nie_znaleziono_aplikacji_o_id", applicationId));
        }
        List<ApplicationObjectAssign> existing = applicationObjectAssignDao
                .findByApplicationIdOrderByOrderNo(applicationId);
        List<Long> expectedIds = existing.stream()
                .map(ApplicationObjectAssign::getApplicationObjectId)
                .toList();
        if (!IdsOrderSupport.isExactIdPermutation(expectedIds, objectIds)) {
            throw new ValidationException(messageHelper.getMessage("applications.reorder.invalidObjectIds"));
        }
        // An empty list that passed the check leaves nothing to reorder, so the method returns
        // without updates.
        if (CollectionUtils.isEmpty(objectIds)) {
            return;
        }
        // Indexes the current links by object id so each requested id maps straight to its link.
        // This relies on the permutation check to ensure every id has an entry.
        Map<Long, ApplicationObjectAssign> byObjectId = existing.stream()
                .collect(Collectors.toMap(ApplicationObjectAssign::getApplicationObjectId, a -> a));
        for (int i = 0; i < objectIds.size(); i++) {
            ApplicationObjectAssign link = byObjectId.get(objectIds.get(i));
            // Order numbers come from the list index and start at 0. Example: [7, 3] gives object
            // 7 order 0 and object 3 order 1. New links from assignToApplication still start at
            // the current maximum plus one.
            link.setOrderNo(i);
            applicationObjectAssignDao.update(link);
        }
    }

    /**
     * A null id means the object is shared, so null is returned without a lookup. A non-null id
     * that matches no application throws NotFoundException.
     */
    private Application resolveOwningApplication(Long owningApplicationId) {
        if (owningApplicationId == null) {
            return null;
        }
        Application application = applicationDao.get(owningApplicationId);
        if (application == null) {
            throw new NotFoundException(messageHelper.getMessage("Nie_znaleziono_aplikacji_o_id", owningApplicationId));
        }
        return application;
    }

    /**
     * Copies only id, name, description and orderNo from the linked application.
     */
    private ApplicationDto toApplicationDto(ApplicationObjectAssign link) {
        Application application = link.getApplication();
        return ApplicationDto.builder()
                .id(application.getId())
                .name(application.getName())
                .description(application.getDescription())
                .orderNo(application.getOrderNo())
                .build();
    }

    /**
     * Used for per-application listings, so the DTO reflects the link's showOnObjectList value.
     */
    private ApplicationObjectDto toDto(ApplicationObjectAssign link) {
        return toDto(link.getApplicationObject(), link.isShowOnObjectList());
    }

    private ApplicationObjectDto toDto(ApplicationObject applicationObject) {
        return toDto(applicationObject, null);
    }

    /**
     * showOnObjectList is null for objects read without a link. owningApplicationId is null for
     * shared objects. Icon and color are written back as their codes, the reverse of fromCode in
     * toEntity.
     */
    private ApplicationObjectDto toDto(ApplicationObject applicationObject, Boolean showOnObjectList) {
        Long owningApplicationId = applicationObject.getOwningApplication() == null
                ? null : applicationObject.getOwningApplication().getId();
        return ApplicationObjectDto.builder()
                .id(applicationObject.getId())
                .name(applicationObject.getName())
                .description(applicationObject.getDescription())
                .iconName(applicationObject.getIconName().getCode())
                .iconColor(applicationObject.getIconColor().getCode())
                .owningApplicationId(owningApplicationId)
                .showOnObjectList(showOnObjectList)
                .formCreatorGridRows(applicationObject.getFormCreatorGridRows())
                .labelLayout(applicationObject.getLabelLayout())
                .build();
    }

    /**
     * Builds a new, unsaved entity with no owner. The caller sets the owner and persists it.
     */
    private ApplicationObject toEntity(ApplicationObjectDto dto) {
        ApplicationObject applicationObject = new ApplicationObject();
        applicationObject.setName(dto.getName());
        applicationObject.setDescription(dto.getDescription());
        applicationObject.setIconName(DivanteIcon.fromCode(dto.getIconName()));
        applicationObject.setIconColor(DivanteColor.fromCode(dto.getIconColor()));
        return applicationObject;
    }
}
