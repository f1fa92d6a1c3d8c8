/*
 * Hibernate Criteria implementation of the group DAO. Both checks build a detached criteria and
 * count its rows through countByCriteria, returning true for any positive count.
 */
package com.valdador.pwfl.calendar.resource.group;

import com.valdador.pwfl.support.HibernateEditableDao;

import javax.annotation.Nullable;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
class CalendarResourceGroupEntityDaoImpl
        extends HibernateEditableDao<CalendarResourceGroupEntity, Long>
        implements CalendarResourceGroupEntityDao {

    @Override
    public boolean existsAnyChildEntity(CalendarResourceGroupEntity resourceGroup) {
        // Matches the given group's own row only when it has at least one child group or resource,
        // so a group with two resources counts 1 and yields true.
        DetachedCriteria criteria = DetachedCriteria.forClass(CalendarResourceGroupEntity.class)
                .add(Restrictions.eq("id", resourceGroup.getId()))
                .add(
                        Restrictions.or(
                                Restrictions.isNotEmpty("resourceGroups"),
                                Restrictions.isNotEmpty("resources")
                        )
                );
        return countByCriteria(criteria) > 0;
    }

    @Override
    public boolean existsResourceGroupWithSameNameAndParentGroup(
            String resourceGroupName,
            @Nullable Long parentResourceGroupId,
            @Nullable Long resourceGroupId
    ) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(CalendarResourceGroupEntity.class);

        detachedCriteria.add(Restrictions.eq("name", resourceGroupName));

        // A null parent means a root group, so the name is compared among other roots with IS
        // NULL, since an SQL equality test never matches null.
        if (parentResourceGroupId == null) {
            detachedCriteria.add(Restrictions.isNull("parentResourceGroup"));
        } else {
            detachedCriteria.add(Restrictions.eq("parentResourceGroup.id", parentResourceGroupId));
        }

        // On update the group's own id is excluded, so saving it under an unchanged name is not a
        // duplicate; on create the id is null and nothing is excluded.
        if (resourceGroupId != null) {
            detachedCriteria.add(Restrictions.ne("id", resourceGroupId));
        }

        return countByCriteria(detachedCriteria) > 0;
    }
}
