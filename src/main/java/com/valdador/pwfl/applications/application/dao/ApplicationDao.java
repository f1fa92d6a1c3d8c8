/*
 * Declares data access for applications, adding a listing sorted by display order.
 */
package com.valdador.pwfl.applications.application.dao;

import com.valdador.pwfl.applications.application.entity.Application;
import com.valdador.pwfl.support.EditableDao;

import java.util.List;

public interface ApplicationDao extends EditableDao<Application, Long> {

    List<Application> findAllOrderByOrderNo();
}
