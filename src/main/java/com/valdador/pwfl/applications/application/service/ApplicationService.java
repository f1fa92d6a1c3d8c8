package com.valdador.pwfl.applications.application.service;

import com.valdador.pwfl.applications.application.dto.ApplicationDto;

import java.util.List;

public interface ApplicationService {

    List<ApplicationDto> getAllApplications();

    ApplicationDto getApplicationById(Long id);

    ApplicationDto createApplication(ApplicationDto applicationDto);

    ApplicationDto updateApplication(Long id, ApplicationDto applicationDto);

    void deleteApplication(Long id);

    /**
     * Persists a new display order for all applications.
     *
     * @param orderedIds application identifiers in desired display order
     */
    void reorderApplications(List<Long> orderedIds);
}
