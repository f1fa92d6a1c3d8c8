/*
 * Declares queries over object instances filtered by app object, by application, or by both, plus
 * an existence check on app object that returns a flag instead of rows.
 */
package com.valdador.pwfl.applications.appinstance.dao;

import com.valdador.pwfl.applications.appinstance.entity.ApplicationObjectInstance;
import com.valdador.pwfl.support.EditableDao;

import java.util.List;

public interface ApplicationObjectInstanceDao extends EditableDao<ApplicationObjectInstance, Long> {

	List<ApplicationObjectInstance> findByAppObjectId(Long appObjectId);

	List<ApplicationObjectInstance> findByApplicationId(Long applicationId);
	
	List<ApplicationObjectInstance> findByApplicationIdAndAppObjectId(Long applicationId, Long appObjectId);

	boolean existsByAppObjectId(Long appObjectId);

}
