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
     * The context is fetched on first use and then cached for every later call.
     */
    private static ApplicationContext getAppContext() {
        if (appContext == null) {
            appContext = SpringContext.getInstance();
        }
        return appContext;
    }

    public static ActivityDao getActivityDao() {
        ActivityDao activityDao = (ActivityDao) getAppContext().getBean("activityDao");
        return activityDao;
    }

    public static UserDao getUserDao() {
        UserDao userDao = (UserDao) getAppContext().getBean("userDao");
        return userDao;
    }
    
    public static PositionDao getPositionDao() {
        PositionDao positionDao = (PositionDao) getAppContext().getBean("positionDao");
        return positionDao;
    }

    public static RoleDao getRoleDao() {
        // RoleDao is looked up by type, while the other DAOs are looked up by bean name.
        RoleDao roleDao = getAppContext().getBean(RoleDao.class);
        return roleDao;
    }

    public static OrganizationalUnitDao getOrganizationalUnitDao() {
        OrganizationalUnitDao organizationalUnitDao = (OrganizationalUnitDao) getAppContext().getBean(
                "organizationalUnitDao");
        return organizationalUnitDao;
    }
    
    public static ProcessDao getProcessDao() {
        ProcessDao processDao = (ProcessDao) getAppContext().getBean("processDao");
        return processDao;
    }
    
    public static UserGroupDao getUserGroupDao() {
        UserGroupDao userGroupDao = (UserGroupDao) getAppContext().getBean("userGroupDao");
        return userGroupDao;
    }
}
