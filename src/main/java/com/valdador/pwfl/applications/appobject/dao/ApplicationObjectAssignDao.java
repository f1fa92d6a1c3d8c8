package com.valdador.pwfl.applications.appobject.dao;

import com.valdador.pwfl.applications.appobject.entity.ApplicationObjectAssign;
import com.valdador.pwfl.support.EditableDao;

import java.util.List;

public interface ApplicationObjectAssignDao
    extends EditableDao<ApplicationObjectAssign, ApplicationObjectAssign.ApplicationObjectAssignId> {

    /**
     * Returns a single application's assignments with their objects, sorted by orderNo and then by
     * object id.
     */
    List<ApplicationObjectAssign> findByApplicationIdOrderByOrderNo(Long applicationId);

    List<ApplicationObjectAssign> findByApplicationObjectIdOrderByApplicationName(Long objectId);

    /**
     * Returns the maximum {@code orderNo} across all assignments of the given application,
     * or {@code null} when there are no assignments.
     */
    Integer findMaxOrderNoForApplication(Long applicationId);
}
