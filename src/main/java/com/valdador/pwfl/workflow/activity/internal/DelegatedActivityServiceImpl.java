package com.valdador.pwfl.workflow.activity.internal;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.util.BaseFinderImpl;
import com.valdador.pwfl.workflow.activity.DelegatedActivity;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Delegations of activities (rows of pm_delegatedactivities) made by a user: the user (userId) who
 * passed the activity on to another one (delegatedUser).
 */
@Service("delegatedActivityService")
@Transactional
@Provides(DelegatedActivityService.class)
public class DelegatedActivityServiceImpl extends BaseFinderImpl<DelegatedActivity, Long, DelegatedActivityDao>
		implements DelegatedActivityService {

	@Autowired
	public void setDao(DelegatedActivityDao dao) {
		this.dao = dao;
	}

	/**
	 * The latest delegation of the activity by the user, or null.
	 */
	@Override
	public DelegatedActivity getActivityDelegation(String userName, String activityId) {
		List<DelegatedActivity> delegations = getActivityDelegations(userName, activityId);
		return delegations.isEmpty() ? null : delegations.get(0);
	}

	/**
	 * The delegations of the activity by the user, latest first.
	 */
	@Override
	public List<DelegatedActivity> getActivityDelegations(String userName, String activityId) {
		DetachedCriteria dc = DetachedCriteria.forClass(DelegatedActivity.class);
		dc.add(Restrictions.eq("userId", userName));
		dc.add(Restrictions.eq("activityId", activityId));
		dc.addOrder(Order.desc("id"));
		return findByCriteria(dc);
	}

	@Override
	public List<DelegatedActivity> getActivityDelegations(String userName) {
		DetachedCriteria dc = DetachedCriteria.forClass(DelegatedActivity.class);
		dc.add(Restrictions.eq("userId", userName));
		dc.addOrder(Order.desc("id"));
		return findByCriteria(dc);
	}

	@Override
	public void addActivityDelegation(DelegatedActivity delegatedActivity) {
		dao.save(delegatedActivity);
	}

	@Override
	public void deleteActivityDelegation(DelegatedActivity delegatedActivity) {
		dao.delete(delegatedActivity);
	}
}
