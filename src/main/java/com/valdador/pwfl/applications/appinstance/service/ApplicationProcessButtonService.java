package com.valdador.pwfl.applications.appinstance.service;

import com.valdador.pwfl.applications.appinstance.dto.ApplicationProcessButtonStartResultDto;

public interface ApplicationProcessButtonService {

    /** @param userName name of the user creating the process */
    ApplicationProcessButtonStartResultDto start(
        Long applicationId,
        Long appObjectId,
        Long instanceId,
        Long fieldDefinitionId,
        String userName);
}
