/*
 * Declares link lookups by linked instance, an existence check on that side, and deletion of all
 * links held by a parent instance.
 */
package com.valdador.pwfl.applications.appinstance.dao;

import com.valdador.pwfl.applications.appinstance.entity.ApplicationObjectLink;
import com.valdador.pwfl.support.EditableDao;

import java.util.List;

public interface ApplicationObjectLinkDao extends EditableDao<ApplicationObjectLink, Long> {

	List<ApplicationObjectLink> findByLinkedInstanceId(Long linkedInstanceId);

	void deleteByParentInstanceId(Long parentInstanceId);

	boolean existsByLinkedInstanceId(Long linkedInstanceId);

}
