/*
 * Declares lookups of application objects that have no owning application, and of those owned by a
 * given application.
 */
package com.valdador.pwfl.applications.appobject.dao;

import com.valdador.pwfl.applications.appobject.entity.ApplicationObject;
import com.valdador.pwfl.support.EditableDao;

import java.util.List;

public interface ApplicationObjectDao extends EditableDao<ApplicationObject, Long> {

    List<ApplicationObject> findSharedObjects();

    List<ApplicationObject> findByOwningApplicationId(Long applicationId);
}
