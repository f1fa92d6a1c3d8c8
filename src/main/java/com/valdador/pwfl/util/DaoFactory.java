/*
 * Looks up DAO beans from the Spring context for code running outside the container, caching the
 * context on first use. Most DAOs are fetched by bean name and cast, while RoleDao is fetched by
 * type.
 */
package com.valdador.pwfl.util;

import com.valdador.pwfl.administration.structure.OrganizationalUnitDao;
import com.valdador.pwfl.administration.structure.PositionDao;
import com.valdador.pwfl.administration.structure.RoleDao;
import com.valdador.pwfl.administration.user.UserDao;
import com.valdador.pwfl.administration.user.UserGroupDao;
import com.valdador.pwfl.workflow.activity.ActivityDao;
import com.valdador.pwfl.workflow.process.ProcessDao;

import org.springframework.context.ApplicationContext;

/**
 * Klasa umożliwiająca korzystanie z Dao poza kontenerem Springa.
 *
 */
public class DaoFactory {

    private static ApplicationContext appContext;

    /**
     * Fetches the context from SpringContext only while the cached value is null, so a null result
     * is retried on the next call.
     */
    private static ApplicationContext getAppContext() {
        if (appContext == null) {
            appContext = SpringContext.getInstance();
        }
        return appContext;
    }

    public static ActivityDao getActivityDao() {
        // A bean named activityDao of another type fails here with ClassCastException. The other
        // name-based getters behave the same way.
        return (ActivityDao) getAppContext().getBean("activityDao");
    }

    public static UserDao getUserDao() {
        return (UserDao) getAppContext().getBean("userDao");
    }
    
    public static PositionDao getPositionDao() {
        return (PositionDao) getAppContext().getBean("positionDao");
    }

    public static RoleDao getRoleDao() {
        // Lookup by type fails unless exactly one RoleDao bean exists in the context.
        return getAppContext().getBean(RoleDao.class);
    }

    public static OrganizationalUnitDao getOrganizationalUnitDao() {
        return (OrganizationalUnitDao) getAppContext().getBean(
                "organizationalUnitDao");
    }
    
    public static ProcessDao getProcessDao() {
        return (ProcessDao) getAppContext().getBean("processDao");
    }
    
    public static UserGroupDao getUserGroupDao() {
        return (UserGroupDao) getAppContext().getBean("userGroupDao");
    }
}
