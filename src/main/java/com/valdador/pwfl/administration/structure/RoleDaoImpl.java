/*
 * Looks up a Role by role id and package, trying a process-specific match first, then the
 * package-level role with null processDefId.
 */
package com.valdador.pwfl.administration.structure;

import com.valdador.pwfl.support.HibernateEditableDao;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository("roleDao")
public class RoleDaoImpl extends HibernateEditableDao<Role, Long> implements RoleDao {

    @Override
    public Role getRole(String packageId, String processDefId, String roleId) {
        DetachedCriteria dc = DetachedCriteria.forClass(Role.class);
        dc.add(Restrictions.eq("roleId", roleId));
        dc.add(Restrictions.eq("packageId", packageId));
        // eqOrIsNull turns a null processDefId into an IS NULL test, so a null argument matches
        // package-level roles directly.
        dc.add(Restrictions.eqOrIsNull("processDefId", processDefId));
        Role role = findOne(dc);
        // Only a non-blank processDefId retries, since with null the first query already matched
        // IS NULL.
        if(role == null && StringUtils.isNotBlank(processDefId)) {
            // fall back to the package-level role
            dc = DetachedCriteria.forClass(Role.class);
            dc.add(Restrictions.eq("roleId", roleId));
            dc.add(Restrictions.eq("packageId", packageId));
            dc.add(Restrictions.isNull("processDefId"));
            role = findOne(dc);
        }
        return role ;
    }

}
