package com.valdador.pwfl.applications.appobject.service;

import com.valdador.pwfl.applications.application.dto.ApplicationDto;
import com.valdador.pwfl.applications.appobject.dto.ApplicationObjectDto;

import java.util.List;

/**
 * Application objects have one owning application but may be assigned to many applications; the
 * assignment also carries order and list visibility per application.
 */
public interface ApplicationObjectService {
    
    /**
     * @return all application objects
     */
    List<ApplicationObjectDto> getAllApplicationObjects();
    
    /**
     * @param applicationObjectId application object ID
     * @return application object
     */
    ApplicationObjectDto getApplicationObjectById(Long applicationObjectId);
    
    /**
     * @param applicationId application ID
     * @return application objects assigned to the given application
     */
    List<ApplicationObjectDto> getApplicationObjectsByApplicationId(Long applicationId);
    
    /**
     * @param applicationObjectId application Object ID
     * @return applications assigned to the given application Object
     */
    List<com.valdador.pwfl.applications.application.dto.ApplicationDto> getApplicationsByApplicationObjectId(Long applicationObjectId);
    
    /**
     * @param dto application object data
     * @return created application object
     */
    ApplicationObjectDto createApplicationObject(ApplicationObjectDto dto);
    
    /**
     * @param applicationObjectId application object ID
     * @param dto new application object data
     * @return updated application object
     */
    ApplicationObjectDto updateApplicationObject(Long applicationObjectId, ApplicationObjectDto dto);
    
    /**
     * @param applicationObjectId application object ID
     */
    void deleteApplicationObject(Long applicationObjectId);
    
    /**
     * Assigns application object to application
     */
    void assignToApplication(Long applicationObjectId, Long applicationId, boolean showOnObjectList);
    
    /**
     * Updates the show_on_object_list flag for an existing assignment
     */
    void updateAssignmentShowOnObjectList(Long applicationObjectId, Long applicationId, boolean showOnObjectList);
    
    /**
     * Removes application object from application
     */
    void removeFromApplication(Long applicationObjectId, Long applicationId);
    
    /**
     * Reorders application objects within an application
     * @param applicationId application ID
     * @param orderedObjectIds list of application object IDs in the desired order
     */
    void reorderAssignments(Long applicationId, List<Long> orderedObjectIds);
}
