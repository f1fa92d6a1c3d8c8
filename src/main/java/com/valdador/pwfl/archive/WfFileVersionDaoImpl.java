/*
 * Reads from WfFileVersion rows the id of the newest file recorded for a given file.
 */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.support.HibernateEditableDao;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository("fileVersionDao")
public class WfFileVersionDaoImpl extends HibernateEditableDao<WfFileVersion, Long> implements WfFileVersionDao {

    @Override
    public Long getNewestVersionFileId(Long fileId) {
        DetachedCriteria dc = DetachedCriteria.forClass(WfFileVersion.class);
        dc.add(Restrictions.eq("file.id", fileId));
        // Projects only newestFile.id, so no entity is loaded. uniqueResult returns null when no
        // row matches and throws when more than one does.
        dc.setProjection(Projections.property("newestFile.id"));
        return (Long) dc.getExecutableCriteria(getSession()).uniqueResult();
    }
}
