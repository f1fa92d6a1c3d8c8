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
     * Form data for one instance, with labels in the given language.
     */
    ApplicationObjectInstanceFormDto getInstanceForm(Long applicationId, Long appObjectId, Long instanceId, String language);

    List<ApplicationObjectInstanceDto> getInstances(Long applicationId, Long appObjectId);

    List<ApplicationObjectInstanceSummaryDto> getInstancesSummary(Long applicationId, Long appObjectId);

    /**
     * Same summary, limited to the given instance ids.
     */
    List<ApplicationObjectInstanceSummaryDto> getInstancesSummary(Long applicationId, Long appObjectId, List<Long> instanceIds);

    ApplicationObjectInstanceDto getInstanceById(Long applicationId, Long appObjectId, Long instanceId);

    ApplicationObjectInstanceDto createInstance(Long applicationId, Long appObjectId, ApplicationObjectInstanceDto instanceDto);

    ApplicationObjectInstanceDto updateInstance(Long applicationId, Long appObjectId, Long instanceId, ApplicationObjectInstanceDto instanceDto);

    /**
     * force decides whether deletion goes ahead despite what getDeleteInfo reports for the
     * instance.
     */
    void deleteInstance(Long applicationId, Long appObjectId, Long instanceId, boolean force);

    ApplicationObjectInstanceDeleteInfoDto getDeleteInfo(Long applicationId, Long appObjectId, Long instanceId);
}
