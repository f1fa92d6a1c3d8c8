/*
 * Manages applications in the service layer. Reads return DTOs sorted by orderNo, with id breaking
 * ties. Create and update copy DTO fields onto entities, converting the icon and color codes
 * through DivanteIcon and DivanteColor. Reorder rewrites every orderNo from a validated id list.
 * Deletion removes dependents first (object instances, field overrides, object assignments and
 * owned objects) and the application last, within one transaction. Lookups and updates of an
 * unknown id return null rather than failing.
 */
package com.valdador.pwfl.applications.application.service;

import com.valdador.pwfl.applications.appfield.dao.ApplicationFieldOverrideDao;
import com.valdador.pwfl.applications.appinstance.dao.ApplicationObjectInstanceDao;
import com.valdador.pwfl.applications.appinstance.entity.ApplicationObjectInstance;
import com.valdador.pwfl.applications.application.dao.ApplicationDao;
import com.valdador.pwfl.applications.application.dto.ApplicationDto;
import com.valdador.pwfl.applications.application.entity.Application;
import com.valdador.pwfl.applications.appobject.dao.ApplicationObjectAssignDao;
import com.valdador.pwfl.applications.appobject.dao.ApplicationObjectDao;
import com.valdador.pwfl.applications.appobject.entity.ApplicationObject;
import com.valdador.pwfl.applications.appobject.entity.ApplicationObjectAssign;
import com.valdador.pwfl.applications.appobject.service.ApplicationObjectService;
import com.valdador.pwfl.applications.support.IdsOrderSupport;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.util.exception.ValidationException;
import com.valdador.pwfl.web.ui.DivanteColor;
import com.valdador.pwfl.web.ui.DivanteIcon;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class ApplicationServiceImpl implements ApplicationService {

    private final ApplicationDao applicationDao;
    private final ApplicationObjectAssignDao applicationObjectAssignDao;
    private final ApplicationObjectInstanceDao applicationObjectInstanceDao;
    private final ApplicationFieldOverrideDao applicationFieldOverrideDao;
    private final ApplicationObjectDao applicationObjectDao;
    private final ApplicationObjectService applicationObjectService;
    private final MessageHelperBean messageHelper;

    /**
     * The order comes from the DAO query: orderNo ascending, then id.
     */
    @Override
    @Transactional(readOnly = true)
    public List<ApplicationDto> getAllApplications() {
        List<Application> applications = applicationDao.findAllOrderByOrderNo();
        return applications.stream().map(this::toDto).toList();
    }

    /**
     * Returns null instead of throwing for an unknown id, so callers must check the result.
     */
    @Override
    @Transactional(readOnly = true)
    public ApplicationDto getApplicationById(Long id) {
        Application application = applicationDao.get(id);
        if (application == null) {
            return null;
        }
        return toDto(application);
    }

    /**
     * toEntity sets no id, and the result is built from the entity after save, so any values save
     * puts on it appear in the returned DTO.
     */
    @Override
    @Transactional
    public ApplicationDto createApplication(ApplicationDto applicationDto) {
        Application application = toEntity(applicationDto);
        applicationDao.save(application);
        return toDto(application);
    }

    /**
     * Every editable field is overwritten from the DTO, including orderNo, so a DTO carrying an
     * old orderNo also moves the application. Returns null when the id is unknown.
     */
    @Override
    @Transactional
    public ApplicationDto updateApplication(Long id, ApplicationDto applicationDto) {
        Application application = applicationDao.get(id);
        if (application == null) {
            return null;
        }
        application.setName(applicationDto.getName());
        application.setDescription(applicationDto.getDescription());
        application.setOrderNo(applicationDto.getOrderNo());
        application.setIconName(DivanteIcon.fromCode(applicationDto.getIconName()));
        application.setIconColor(DivanteColor.fromCode(applicationDto.getIconColor()));
        applicationDao.update(application);
        return toDto(application);
    }

    @Override
    @Transactional
    public void deleteApplication(Long id) {
        Application application = applicationDao.get(id);
        if (application == null) {
            return;
        }
        // Each instance's field value collection is emptied before the instance itself is deleted.
        for (ApplicationObjectInstance instance : applicationObjectInstanceDao.findByApplicationId(id)) {
            instance.getFieldValues().clear();
            applicationObjectInstanceDao.delete(instance);
        }
        // Sends the queued instance deletions to the database now, before the override deletion
        // below runs.
        applicationObjectInstanceDao.flush();
        applicationFieldOverrideDao.deleteByApplicationId(id);
        for (ApplicationObjectAssign assignment : applicationObjectAssignDao.findByApplicationIdOrderByOrderNo(id)) {
            applicationObjectAssignDao.delete(assignment);
        }
        // Owned objects are removed through the object service rather than the DAO, so that
        // service's own deletion steps run for each one.
        for (ApplicationObject ownedObject : applicationObjectDao.findByOwningApplicationId(id)) {
            applicationObjectService.deleteApplicationObject(ownedObject.getId());
        }
        // The application row goes last, after every dependent removed above.
        applicationDao.delete(application);
    }

    @Override
    @Transactional
    public void reorderApplications(List<Long> ids) {
        List<Application> existing = applicationDao.findAllOrderByOrderNo();
        // Validation runs before the empty check, so an empty list returns quietly only when it
        // passes the permutation check against the current applications.
        if (!IdsOrderSupport
                .isExactIdPermutation(existing.stream().map(Application::getId).toList(), ids)) {
            throw new ValidationException(
                    messageHelper.getMessage("applications.reorder.invalidApplicationIds"));
        }
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }
        // Indexes the current applications by id so each requested id finds its entity with one
        // map lookup.
        Map<Long, Application> byId = existing.stream()
                .collect(Collectors.toMap(Application::getId, application -> application));
        for (int i = 0; i < ids.size(); i++) {
            Application application = byId.get(ids.get(i));
            // Order numbers become list positions. For example, ids [7, 3, 5] give application 7
            // orderNo 0, application 3 orderNo 1 and application 5 orderNo 2.
            application.setOrderNo(i);
            applicationDao.update(application);
        }
    }

    /**
     * Calls getCode on both the icon name and the icon color, so both must be set on the entity.
     */
    private ApplicationDto toDto(Application application) {
        return ApplicationDto.builder()
                .id(application.getId())
                .name(application.getName())
                .description(application.getDescription())
                .orderNo(application.getOrderNo())
                .iconName(application.getIconName().getCode())
                .iconColor(application.getIconColor().getCode())
                .build();
    }

    /**
     * Builds a new entity with no id; the icon and color codes are converted through fromCode.
     */
    private Application toEntity(ApplicationDto dto) {
        Application application = new Application();
        application.setName(dto.getName());
        application.setDescription(dto.getDescription());
        application.setOrderNo(dto.getOrderNo());
        application.setIconName(DivanteIcon.fromCode(dto.getIconName()));
        application.setIconColor(DivanteColor.fromCode(dto.getIconColor()));
        return application;
    }
}
