/*
 * Finds user groups through the shared base finder, adding a lookup of one group by its name with
 * optional eager joins.
 */
package com.valdador.pwfl.administration.user;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.util.BaseFinderImpl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("userGroupFinder")
@Transactional
@Provides(UserGroupFinder.class)
public class UserGroupFinderImpl extends BaseFinderImpl<UserGroup, Long, UserGroupDao> implements UserGroupFinder {

    /**
     * Spring injects the dao into the base class field the inherited queries use.
     */
    @Autowired
    public void setDao(UserGroupDao dao) {
        this.dao = dao;
    }

    @Override
    public UserGroup findByName(String name, String... joins) {
        return findOneByProperty("name", name, joins);
    }

}
