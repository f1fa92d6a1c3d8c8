package com.valdador.pwfl.applications.appinstance.service;

import com.valdador.pwfl.applications.appinstance.dto.ApplicationObjectInstanceDeleteInfoDto;
import com.valdador.pwfl.applications.appinstance.dto.ApplicationObjectInstanceDto;
import com.valdador.pwfl.applications.appinstance.dto.ApplicationObjectInstanceFormDto;
import com.valdador.pwfl.applications.appinstance.dto.ApplicationObjectInstanceSummaryDto;

import java.util.List;

/**
 * Operations on application object instances and their field values.
 */
public interface ApplicationObjectInstanceService {

    /**
     * Form data for one instance; userName decides which process buttons the user can start.
     */
    ApplicationObjectInstanceFormDto getInstanceForm(Long applicationId, Long appObjectId, Long instanceId, String userName);

    List<ApplicationObjectInstanceDto> getInstances(Long applicationId, Long appObjectId);

    List<ApplicationObjectInstanceSummaryDto> getInstancesSummary(Long applicationId, Long appObjectId);

    /**
     * Same summary, with the given fields as its columns.
     */
    List<ApplicationObjectInstanceSummaryDto> getInstancesSummary(Long applicationId, Long appObjectId, List<Long> columnFieldIds);

    ApplicationObjectInstanceDto getInstanceById(Long applicationId, Long appObjectId, Long instanceId);

    ApplicationObjectInstanceDto createInstance(Long applicationId, Long appObjectId, ApplicationObjectInstanceDto instanceDto);

    ApplicationObjectInstanceDto updateInstance(Long applicationId, Long appObjectId, Long instanceId, ApplicationObjectInstanceDto instanceDto);

    /**
     * deleteLinkedInstances decides whether the instances linked from this one are deleted too.
     */
    void deleteInstance(Long applicationId, Long appObjectId, Long instanceId, boolean deleteLinkedInstances);

    ApplicationObjectInstanceDeleteInfoDto getDeleteInfo(Long applicationId, Long appObjectId, Long instanceId);
}
