/*
 * Hibernate queries for directories: a uniqueness check on a name within a device and parent
 * directory, and a listing of a device's directories with optional eager fetches.
 */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;

import org.hibernate.FetchMode;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository("direcotryDao")
public class DirectoryDaoImpl extends HibernateEditableDao<Directory, Long> implements DirectoryDao {

    @Override
    public Boolean directoryWithNameAlreadyExists(Directory directory) {
        DetachedCriteria dc = DetachedCriteria.forClass(Directory.class)
                .add(Restrictions.eq("directoryName", directory.getDirectoryName()))
                .add(Restrictions.eq("device.id", directory.getDevice().getId()));
        // A top-level directory is compared only with other top-level directories of the same
        // device, so the name "docs" can exist once under each parent and once at the root of each
        // device.
        if(directory.getRootDir() != null){
            dc.add(Restrictions.eq("rootDir.id", directory.getRootDir().getId()));
        }else{
            dc.add(Restrictions.isNull("rootDir"));
        }
        return findOne(dc) != null;
    }

    @SuppressWarnings("unchecked")
    @Override
    @Transactional
    public List<Directory> getDirectoriesForDevice(Long deviceId, String ... joins) {
        DetachedCriteria dc = DetachedCriteria.forClass(Directory.class)
                .add(Restrictions.eq("device.id", deviceId));
        // Each join is an association path loaded in the same query; with no joins, associations
        // load as mapped.
        for (String join : joins) {
            dc.setFetchMode(join, FetchMode.JOIN);
        }
        return findByCriteria(dc);
    }    
    
}
