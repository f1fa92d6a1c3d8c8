/*
 * Spring repository for WfFile entities with Long ids; it adds nothing to the inherited generic
 * DAO.
 */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

/**
 * Lookups or injection by bean name must use "fileDao".
 */
@Repository("fileDao")
public class WfFileDaoImpl extends HibernateEditableDao<WfFile, Long> implements WfFileDao {

}
